/*
 * A Cordova plugin that opens native screens for a photo, a gallery pick, video recording or
 * playback, and QR scanning. Most answers go back to the JavaScript callback through
 * onActivityResult. Photos and gallery picks use request 345, pass through an optional square crop
 * (request 404), and then go to saveAndBack. saveAndBack runs on a background thread. It writes a
 * JPEG under /NT/picture/ on external storage and answers with a JSON string holding the path and
 * the Base64 image. The callback, action, picture name, crop flag and temp file are static and
 * overwritten by every execute call. A result is therefore handled with the state and callback of
 * the most recent call.
 */
package com.solvodor.element.camera.plugin;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.solvodor.element.camera.CameraActivity;
import com.solvodor.element.recorder.RecorderActivity;
import com.solvodor.element.recorder.VideoPlayerActivity;
import com.solvodor.element.scan.MipcaActivityCapture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class NTCameraPlugin extends CordovaPlugin {
	private static CallbackContext mCallbackContext;
	private static Activity mActivity;
	private Uri imgUri;
	/**
	 * Relative to the external storage root; saveAndBack prepends that root the same way.
	 */
	private String dirName = "/NT/picture/";
	private static File tempFile;
	private static String picname;
	private static String mAction;
	private static boolean isDataBox = false,isCrop = false;
 
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		this.webView = webView;
	}	
	/**
	 * Returns the first camera index facing front, or -1 when no camera faces front or there are
	 * no cameras.
	 */
	private int findFrontCamera() {  
        int cameraCount = 0; 
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();  
        cameraCount = Camera.getNumberOfCameras();  
        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {  
            Camera.getCameraInfo(camIdx, cameraInfo);  
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {  
                return camIdx;  
            }  
        }  
        return -1;  
    }  
   
    /**
     * Same scan as findFrontCamera but for a back-facing camera, returning -1 when none is found.
     */
    private int findBackCamera() {  
        int cameraCount = 0; 
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();  
        cameraCount = Camera.getNumberOfCameras();  
        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {  
            Camera.getCameraInfo(camIdx, cameraInfo);  
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {  
                return camIdx;  
            }  
        }  
        return -1;  
    }  
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		mCallbackContext = callbackContext;
		mActivity = cordova.getActivity();
		mAction = action;
		if (action.equals("showPictureTaker")) {
			
			// Arguments: 0 picture name, 1 camera flag, 2 data box flag, 3 crop flag ("1" means
			// true).
			picname = args.getString(0);
			String flag = args.getString(1);
			isDataBox = "1".equals(args.getString(2)); 
			isCrop = "1".equals(args.getString(3));
			// An empty flag means "0". A flag other than "0" or "1" is checked against the back
			// camera and passed on unchanged; CameraActivity then opens camera 0.
			if(TextUtils.isEmpty(flag))
				flag = "0";
			if("0".equals(flag)){
				if(-1 == findBackCamera()){
					Toast.makeText(this.webView.getContext(), "后置摄像头不可用", Toast.LENGTH_LONG).show();
					// Returning true without a plugin result leaves the JavaScript callback
					// unanswered.
					return true;
				}
			}else if("1".equals(flag)){
				if(-1 == findFrontCamera()){
					Toast.makeText(this.webView.getContext(), "后置摄像头不可用", Toast.LENGTH_LONG).show();
					return true;
				}
			}else{
				if(-1 == findBackCamera()){
					Toast.makeText(this.webView.getContext(), "后置摄像头不可用", Toast.LENGTH_LONG).show();
					return true;
				}
			}
			File dirFile = new File(Environment.getExternalStorageDirectory().toString() + dirName);
			if(!dirFile.exists())
				dirFile.mkdirs();
			// CameraActivity writes the capture here, and the crop step may write to it again.
			tempFile = new File(dirFile + "/temp.jpg");
			Intent mIntent = new Intent(cordova.getActivity(), CameraActivity.class);
			
			mIntent.putExtra("flag", flag);
			mIntent.putExtra("uri", Uri.fromFile(tempFile));
			cordova.startActivityForResult(this, mIntent, 345);
			// NO_RESULT with keepCallback keeps the JavaScript callback open until
			// onActivityResult answers it.
			PluginResult mPlugin = new PluginResult(PluginResult.Status.NO_RESULT);
			mPlugin.setKeepCallback(true);
			mCallbackContext.sendPluginResult(mPlugin);
		}else if(action.equals("showImageSwitcher")){
			File dirFile = new File(Environment.getExternalStorageDirectory().toString() + dirName);
			if(!dirFile.exists())
				dirFile.mkdirs();
			tempFile = new File(dirFile + "/temp.jpg");
			picname = args.getString(0);
			isDataBox = "1".equals(args.getString(1));
			isCrop = "1".equals(args.getString(2));
			// Uses request 345 as the camera path does, so onActivityResult handles the picked
			// image the same way.
			Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			cordova.startActivityForResult(this, i, 345);
		}else if (action.equals("showVideo")) {
			// Arguments: 0 file name, 1 duration, 3 camera flag; the raw flag, possibly empty,
			// goes to the recorder.
			String flag = args.getString(3);
			if(TextUtils.isEmpty(flag))
				flag = "0";
			if("0".equals(flag)){
				if(-1 == findBackCamera()){
					Toast.makeText(this.webView.getContext(), "后置摄像头不可用", Toast.LENGTH_LONG).show();
					return true;
				}
			}else if("1".equals(flag)){
				if(-1 == findFrontCamera()){
					Toast.makeText(this.webView.getContext(), "后置摄像头不可用", Toast.LENGTH_LONG).show();
					return true;
				}
					
			}else{
				if(-1 == findBackCamera()){
					Toast.makeText(this.webView.getContext(), "后置摄像头不可用", Toast.LENGTH_LONG).show();
					return true;
				}
			}
			Intent intent = new Intent(this.webView.getContext(), RecorderActivity.class);
			intent.putExtra("filename", args.getString(0));
			intent.putExtra("duration", args.getString(1));
			intent.putExtra("flag", args.getString(3));
			cordova.startActivityForResult(this, intent, 346);
			
		}else if(action.equals("playVideo")){
			Intent intent = new Intent(this.webView.getContext(), VideoPlayerActivity.class);
			intent.putExtra("videoUrl", args.getString(0));
			intent.putExtra("isDataBox", args.getString(1));
			// Started without a result, so this action never answers the callback.
			cordova.getActivity().startActivity(intent);
		}else if (action.equals("showQR")) {
			Intent intent = new Intent(this.webView.getContext(), MipcaActivityCapture.class);
			cordova.startActivityForResult(this, intent, 347);
		}
		return true;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if(requestCode == 345){
			if(resultCode == Activity.RESULT_OK){
				
				// A file Uri from CameraActivity or a content Uri from the gallery; startPhotoZoom
				// reuses it.
				imgUri = intent.getData();
				if(isCrop){
					startPhotoZoom(imgUri);
					return;
				}
				
				Bitmap bitmap = null;
				ContentResolver cr = cordova.getActivity().getContentResolver();
				
				try {
					bitmap =  MediaStore.Images.Media.getBitmap(cr, imgUri);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(this.webView.getContext(), "遇到点问题，请稍后再试", Toast.LENGTH_SHORT).show();
					mCallbackContext.error("error");
					return;
				}
				if (bitmap == null) {
					Toast.makeText(this.webView.getContext(), "遇到点问题，请稍后再试", Toast.LENGTH_SHORT).show();
					mCallbackContext.error("error");
					return;
				}
				saveAndBack(bitmap);
			}else {
				mCallbackContext.error("error");
			}
		}else if (requestCode == 346) {
			if(resultCode == Activity.RESULT_OK){
				String url = intent.getStringExtra("bm");
				// The recorder must return a path under "bm" and a Bitmap under "img". If compress
				// returns false, no answer is sent.
				Bitmap bitmap = (Bitmap) intent.getExtras().get("img");//bitmap
				ByteArrayOutputStream jpeg_data = new ByteArrayOutputStream();
				try {
					if(bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpeg_data)){
						
						byte[] code = jpeg_data.toByteArray();
						byte[] output = Base64.encode(code, Base64.NO_WRAP);
						String js_out = new String(output);
						// Built by string concatenation; Base64 output contains no quotes or
						// backslashes, so only the path affects the JSON's validity.
						String re = "{\"path\":\"" + url + "\",\"content\":\"" + js_out + "\"}"; 
						mCallbackContext.success(re);
						js_out = null;
						output = null;
						code = null;
					}	
				} catch (Exception e) {
					e.printStackTrace();
					mCallbackContext.error("error");
				}
			}else {
				mCallbackContext.error("error");
			}
		}else if (requestCode == 347) {
			if(resultCode == Activity.RESULT_OK){
				String url = intent.getStringExtra("bm");
				// Returns the scanner's "bm" string as the success value.
				mCallbackContext.success(url);
			}else {
				mCallbackContext.error("error");
			}
		}else if(requestCode == 404){
			if(resultCode == Activity.RESULT_OK){
				
				Bitmap bitmap = null;
				try {
					// A gallery crop wrote to tempFile. A camera crop wrote back over imgUri,
					// which is CameraActivity's temp file.
					if(mAction.equals("showImageSwitcher")){
						bitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
					}else if (mAction.equals("showPictureTaker")) {
						ContentResolver cr = cordova.getActivity().getContentResolver();
						bitmap =  MediaStore.Images.Media.getBitmap(cr, imgUri);
					}else {
						Toast.makeText(this.webView.getContext(), "遇到点问题，请稍后再试", Toast.LENGTH_SHORT).show();
						mCallbackContext.error("error");
						return;
					}
				} catch (Exception e) {
					Toast.makeText(this.webView.getContext(), "遇到点问题，请稍后再试", Toast.LENGTH_SHORT).show();
					Log.e("TestFile", "图片获取失败");
				}
				if (bitmap == null) {
					Toast.makeText(this.webView.getContext(), "遇到点问题，请稍后再试", Toast.LENGTH_SHORT).show();
					mCallbackContext.error("error");
					return;
				}
				saveAndBack(bitmap);
			}else {
				mCallbackContext.error("error");
			}
		}
	}
	private void saveAndBack(final Bitmap bitmap){
		
		// Disk writes and Base64 encoding run off the UI thread; toasts are posted back through
		// mActivity.
		new Thread(){
			@Override
			public void run() {
				String sdPath = Environment.getExternalStorageDirectory().toString();
				String state = Environment.getExternalStorageState();  
				if (!Environment.MEDIA_MOUNTED.equals(state)) {  
					Log.i("TestFile", "SD card is not avaiable/writeable right now.");  
					mActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(webView.getContext(), "SD卡不可用", Toast.LENGTH_SHORT).show();
						}
					});
					mCallbackContext.error("error");
		            return;
				}
				// The pattern gives 8 date digits, an underscore and 6 time digits; this is used
				// when no picture name was given.
				String date = DateFormat.format("yyyyMMdd_HHmmss", Calendar.getInstance(Locale.CHINA)).toString();
				String fileDir = sdPath+dirName;
				
				File file = new File(fileDir);
				if(!file.exists())
					file.mkdirs();
				
				String fileName = "";
				// For example, picname "a" gives <storage root>/NT/picture/a.jpg.
				if (picname != null && !"".equals(picname)) {
					fileName = fileDir + picname;
				}else {
					fileName = fileDir + date;
				}
				fileName +=  ".jpg";
				FileOutputStream b = null;  
				try { 
					File newFile = new File(fileName);
					// Rejects names that leave the picture directory, such as "../x". The
					// IOException lands in the generic catch, which shows a toast and answers
					// "error".
					if (!isInsideDir(file, newFile)) {
						throw new IOException("Invalid picture name: " + picname);
					}
					b = new FileOutputStream(newFile);
					// Quality 50; the answer's content is compressed again at the same quality
					// below.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 50, b);// 把数据写入文件  
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					mCallbackContext.error("error");
					return;
				}catch (Exception e){
					e.printStackTrace();
					mActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(webView.getContext(), "图片保存失败", Toast.LENGTH_SHORT).show();
						}
					});
					mCallbackContext.error("error");
					return;
				}finally {
					if (b != null) {
						try {
							b.flush();
							b.close();
						} catch (IOException e) {
							mCallbackContext.error("error");
						}
					}
				}
				// Encodes with NO_WRAP so the Base64 is one line inside the JSON string.
				ByteArrayOutputStream jpeg_data = new ByteArrayOutputStream();
				try {
					if(bitmap.compress(Bitmap.CompressFormat.JPEG, 50, jpeg_data)){
						byte[] code = jpeg_data.toByteArray();
						byte[] output = Base64.encode(code, Base64.NO_WRAP);
						String js_out = new String(output);
						String re = "{\"path\":\"" + fileName + "\",\"content\":\"" + js_out + "\"}"; 
						mCallbackContext.success(re);
						js_out = null;
						output = null;
						code = null;
					}	
				} catch (Exception e) {
					e.printStackTrace();
					mCallbackContext.error("error");
				}
				// Reached only after a successful save, because every earlier failure returns
				// first.
				if (tempFile != null) {
					tempFile.delete();
					tempFile = null;
				}
			}
		}.start();
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links. The appended separator means base
	 * "/x/picture/" does not match "/x/picture2/a.jpg".
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
	
	private void startPhotoZoom(Uri uri) {
		 
		// Requests a 1:1 crop scaled to 400×400 pixels; the result returns under request 404.
		Intent intent = new Intent("com.android.camera.action.CROP"); 
		intent.setDataAndType(uri, "image/*");
		//下面这个crop=true是设置在开启的Intent中设置显示的view可以剪裁
		intent.putExtra("crop", "true");
	
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 400);
		intent.putExtra("outputY", 400);
		intent.putExtra("scale", true);
		// A gallery crop writes to tempFile for the 404 branch to decode. A camera crop overwrites
		// the source Uri as JPEG.
		if (mAction.equals("showImageSwitcher")) {
			intent.putExtra("return-data", true);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
		}else {
			intent.putExtra("return-data", false);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			
		}
		intent.putExtra("noFaceDetection", true); 
		cordova.startActivityForResult(this, intent, 404);
	}
}
