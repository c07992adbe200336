/*
 * Shows a live camera preview, takes a still photo after a successful autofocus, and writes it as
 * a JPEG to the file named by the caller's "uri" extra. The confirmed file's Uri goes back as the
 * activity result. The camera is opened in onResume. Its preview starts from onResume or from
 * surfaceCreated/surfaceChanged, whichever runs with both a camera and a surface. The camera is
 * released in onStop and surfaceDestroyed. The picture callback stores the rotated image in
 * mBitmap and switches to review mode. OK saves that image, while Cancel drops it and resumes the
 * preview.
 */
package com.solvodor.element.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class CameraActivity extends Activity implements SurfaceHolder.Callback{
	
	private Camera mCamera;
	private SurfaceView mPreview;
	private ImageView mImgPreview;
	private Button mCaptureBtn;
	private SurfaceHolder mHolder;
	private Button mOkBtn,mCancelBtn;
	/**
	 * Rotated capture waiting for OK or Cancel; null means there is nothing to save, and OK then
	 * only shows a toast.
	 */
	private Bitmap mBitmap;
	private LinearLayout mLl;
	private Uri uri;
	/**
	 * Camera selector from the intent: "1" opens camera id 1 and mirrors the capture, any other
	 * value opens id 0; only "0" also sets auto focus mode.
	 */
	private String mFlag;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		this.setContentView(CameraResource.getIdByName(getApplication(), "layout", "activity_camera")); 
		mFlag = getIntent().getStringExtra("flag");
		// The launching intent must carry a Uri under "uri"; it names the file the confirmed photo
		// is written to.
		uri = (Uri) getIntent().getExtras().get("uri");
		initView();
		mHolder = mPreview.getHolder();
		// Registering here lets preview start in surfaceCreated when the surface appears after
		// onResume has already opened the camera.
		mHolder.addCallback(this);
	}
	private void initView(){
		
		mPreview = findViewById(CameraResource.getIdByName(getApplication(), "id", "sfv_camera"));
		mPreview.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				mCamera.autoFocus(null);				
			}
		});
		
		mImgPreview = findViewById(CameraResource.getIdByName(getApplication(), "id", "iv_preview"));
		mImgPreview.setVisibility(View.GONE);
		
		mCaptureBtn = findViewById(CameraResource.getIdByName(getApplication(), "id", "btn_capture"));
		mCaptureBtn.setVisibility(View.VISIBLE);
		mCaptureBtn.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				// The picture is taken only when focus succeeds; a failed focus leaves the preview
				// running and the user must press again.
				mCamera.autoFocus(new Camera.AutoFocusCallback() {
					
					@Override
					public void onAutoFocus(boolean success, Camera camera) {
						if(success){
							mCamera.takePicture(null, null, mPictureCallback);
						}
					}
				});
			}
		});
	
		mLl = findViewById(CameraResource.getIdByName(getApplication(), "id", "ll"));
		mLl.setVisibility(View.GONE);
		mOkBtn = findViewById(CameraResource.getIdByName(getApplication(), "id", "btn_ok"));
		mOkBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String state = Environment.getExternalStorageState(); 
				if(!Environment.MEDIA_MOUNTED.equals(state)){
					Log.i("TestFile", "SD card is not avaiable/writeable right now.");  
					Toast.makeText(CameraActivity.this, "SD卡不可用", Toast.LENGTH_SHORT).show();
		            return;
				}
				if (mBitmap == null) {
					Toast.makeText(CameraActivity.this,  
                            "遇到点问题，请稍后再试", Toast.LENGTH_SHORT)  
                            .show();  
					return;
				}
				FileOutputStream b = null;  
				try {
					// The Uri's decoded path is used directly as a file path, so the extra must be
					// a file Uri.
					File file = new File(uri.getPath());
					if (!file.exists()) {
						file.createNewFile();
					}
					b = new FileOutputStream(file);
						mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, b);
						Intent data = new Intent();
						data.setData(Uri.fromFile(file));
						setResult(RESULT_OK, data);
						finish();
				} catch (Exception e){
					e.printStackTrace();
					mLl.setVisibility(View.GONE);
					mCaptureBtn.setVisibility(View.VISIBLE);
					mImgPreview.setVisibility(View.GONE);
					mCamera.startPreview();
					mBitmap = null;
				} finally {
					try {
						b.flush();
						b.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			}
		});
		mCancelBtn = findViewById(CameraResource.getIdByName(getApplication(), "id", "btn_cancel"));
		mCancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mLl.setVisibility(View.GONE);
				mCaptureBtn.setVisibility(View.VISIBLE);
				mImgPreview.setVisibility(View.GONE);
				mCamera.startPreview();
				mBitmap = null;
			}
		});
	}
	/**
	 * On failure the activity shows a toast and finishes; the returned mCamera stays null because
	 * onResume calls this only when it is null.
	 */
	private Camera getCamera(String flag){
		try {
			if("1".equals(flag))
				mCamera = Camera.open(1);
			else
				mCamera = Camera.open(0);
		
		} catch (Exception e) {
			Toast.makeText(this, "打开摄像头失败", Toast.LENGTH_LONG).show();  
			finish();
			e.printStackTrace();
		}  
		return mCamera;
	}
	private void setStartPreview(Camera camera, SurfaceHolder holder){
		try {  
			camera.setPreviewDisplay(holder);
			// Only the preview is rotated; the saved JPEG keeps sensor orientation, so
			// onPictureTaken rotates the bitmap itself.
			camera.setDisplayOrientation(90);
			Camera.Parameters parameters = mCamera.getParameters();
			
			int w = 0,h = 0;
			// Picks the first supported size, in the camera's list order, whose width is between
			// 800 and 1208 inclusive. If none qualifies, the middle entry is used: with 5 sizes,
			// index 5/2 = 2.
			List<Camera.Size> list = parameters.getSupportedPictureSizes();
			for (Camera.Size size : list) {
				if (size.width <= 1208 && size.width >= 800) {
					w = size.width;
					h = size.height;
					break;
				}
			}
			if (w == 0) {
				w = list.get(list.size() / 2).width;
				h = list.get(list.size() / 2).height;
			}
			parameters.setPictureFormat(ImageFormat.JPEG);// 设置拍照后存储的图片格式
			parameters.setPictureSize(w, h);
			if("0".equals(mFlag))
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			camera.setParameters(parameters);
			camera.startPreview();
		} catch (Exception e) {  
			Toast.makeText(this, "相机发生错误", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}  
	
	}
	/**
	 * Setting mCamera to null lets onResume reopen the camera; surface callbacks do nothing while
	 * it is null.
	 */
	private void releaseCamera(){
		if(mCamera != null){
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}
	@Override  
	protected void onResume() {  
		super.onResume();  
		// Opens only when null, because onStop releases the camera before the next onResume.
		if (mCamera == null) {  
			mCamera = getCamera(mFlag);
			if (mCamera != null && mHolder != null) {
				setStartPreview(mCamera, mHolder);  
			}
		}  
	}  
	@Override  
	public void onStop() {  
		super.onStop(); 
		releaseCamera();
	}  
	@Override  
	public void onDestroy() {  
		super.onDestroy();  
	}  
	private Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
		
		@Override
		public void onPictureTaken(final byte[] data, Camera camera) {
			// UI changes and the mBitmap update run on the UI thread, where the OK and Cancel
			// handlers also read mBitmap.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mCamera.stopPreview();
					mBitmap= BitmapFactory.decodeByteArray(data, 0, data.length);
					Matrix matrix = new Matrix(); 
					if("0".equals(mFlag))
						matrix.setRotate(90);//circumvolve 90
					else{
						// front camera: rotate and mirror horizontally
						matrix.setRotate(-90);
						// postScale runs after the rotation, so the rotated image is flipped left
						// to right.
						matrix.postScale(-1, 1);
					}
						
					// Applies the matrix to the whole decoded frame; filtering is on for smoother
					// rotation.
					mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
					mLl.setVisibility(View.VISIBLE);
					mCaptureBtn.setVisibility(View.GONE);
					mImgPreview.setVisibility(View.VISIBLE);
					mImgPreview.setImageBitmap(mBitmap);
				}
			});
		}
	};
	

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mCamera == null) return;
		setStartPreview(mCamera, mHolder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (mCamera == null) return;
		// Preview is stopped before parameters are reapplied for the new surface size.
		mCamera.stopPreview();
		setStartPreview(mCamera, mHolder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}
	
}
