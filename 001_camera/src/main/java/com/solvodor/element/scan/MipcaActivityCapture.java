/*
 * Scans for a QR code by running each preview frame of the default camera through a ZXing
 * QRCodeReader. The first frame that decodes stops the preview callbacks and finishes the screen
 * with the text in "bm"; frames without a code are simply dropped. onResume opens the camera and
 * starts the preview, surfaceCreated restarts it once the surface exists, and releaseCamera frees
 * it on surface loss or onStop.
 */
package com.solvodor.element.scan;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.solvodor.element.camera.CameraResource;

/**
 * QR scan screen: decodes the back camera's preview frames until one holds a QR code, then finishes
 * with RESULT_OK and the code's text in "bm". Back finishes with RESULT_CANCELED.
 */
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private Camera mCamera;
	private SurfaceHolder mHolder;
	/**
	 * One reader serves every frame; it is reset after each decode attempt.
	 */
	private final QRCodeReader mReader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(CameraResource.getIdByName(getApplication(), "layout", "activity_capture"));
		SurfaceView preview = findViewById(CameraResource.getIdByName(getApplication(), "id", "sfv_capture"));
		mHolder = preview.getHolder();
		mHolder.addCallback(this);
	}

	private void startPreview() {
		try {
			mCamera.setDisplayOrientation(90);
			mCamera.setPreviewDisplay(mHolder);
			mCamera.setPreviewCallback(this);
			mCamera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mCamera == null) {
			try {
				// Camera.open() with no id opens the first back-facing camera and returns null
				// when there is none, so the null check below covers that as well as a thrown
				// exception.
				mCamera = Camera.open();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (mCamera == null) {
				Toast.makeText(this, "打开摄像头失败", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			startPreview();
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The first width*height bytes of a preview frame are luminance, which is all
		// PlanarYUVLuminanceSource reads; the crop spans the whole frame and is not mirrored.
		Camera.Size size = camera.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
				size.width, size.height, false);
		try {
			Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			// Callbacks stop before finishing so that a later frame cannot set the result or
			// finish a second time.
			camera.setPreviewCallback(null);
			Intent intent = new Intent();
			intent.putExtra("bm", result.getText());
			setResult(RESULT_OK, intent);
			finish();
		} catch (ReaderException e) {
			// no QR code in this frame: wait for the next one
		} finally {
			// Reset runs on both success and failure, so nothing from one frame carries into the
			// next.
			mReader.reset();
		}
	}

	private void releaseCamera() {
		if (mCamera != null) {
			// The callback is cleared before release so that no frame reaches a released camera.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mCamera != null)
			startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	@Override
	protected void onStop() {
		super.onStop();
		releaseCamera();
	}
}
