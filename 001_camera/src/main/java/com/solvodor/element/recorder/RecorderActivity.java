/*
 * Records a video with the camera chosen by the intent into an MP4 under external storage, then
 * returns its path and a first-frame thumbnail. onCreate fixes the output path and hooks the
 * preview surface; onResume opens the camera and starts the preview, and surfaceCreated starts it
 * again once the surface exists. One button toggles between startRecord and stopRecord, keyed on
 * whether mRecorder is null, and reaching the maximum duration also stops. releaseRecorder hands
 * the camera back from the recorder, and releaseCamera frees both when the surface goes or on
 * onStop.
 */
package com.solvodor.element.recorder;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.solvodor.element.camera.CameraResource;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

/**
 * Video recording screen. Extras: "filename" (empty for a time stamp), "duration" (the longest
 * recording in seconds) and "flag" ("1" the front camera, else the back one). The video goes to
 * NT/video/<filename>.mp4; when stopped it finishes with RESULT_OK, "bm" the video's path and "img"
 * a thumbnail. Back finishes with RESULT_CANCELED.
 */
public class RecorderActivity extends Activity implements SurfaceHolder.Callback {

	/**
	 * Opened in onResume and null whenever not held; releaseCamera nulls it so that the next
	 * onResume opens it again.
	 */
	private Camera mCamera;
	/**
	 * Non-null only between the start of startRecord and releaseRecorder; the record button reads
	 * it to choose between start and stop.
	 */
	private MediaRecorder mRecorder;
	private SurfaceHolder mHolder;
	private Button mRecordBtn;
	private String mFlag, mPath;
	/**
	 * Longest recording in seconds; 0 or less sets no limit.
	 */
	private int mDuration;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(CameraResource.getIdByName(getApplication(), "layout", "activity_recorder"));
		mFlag = getIntent().getStringExtra("flag");
		try {
			// Integer.parseInt throws NumberFormatException on null too, so a missing extra also
			// ends up as 0.
			mDuration = Integer.parseInt(getIntent().getStringExtra("duration"));
		} catch (NumberFormatException e) {
			mDuration = 0;
		}
		String name = getIntent().getStringExtra("filename");
		// An empty or missing name is replaced by the current time in the yyyyMMdd_HHmmss pattern.
		if (TextUtils.isEmpty(name))
			name = DateFormat.format("yyyyMMdd_HHmmss", Calendar.getInstance(Locale.CHINA)).toString();
		// The folder is created before the recorder ever writes into it.
		File dir = new File(Environment.getExternalStorageDirectory() + "/NT/video/");
		if (!dir.exists())
			dir.mkdirs();
		// For example, the name "clip" gives <external storage>/NT/video/clip.mp4.
		mPath = new File(dir, name + ".mp4").getAbsolutePath();

		SurfaceView preview = findViewById(CameraResource.getIdByName(getApplication(), "id", "sfv_recorder"));
		mHolder = preview.getHolder();
		// With this as the callback, surface creation restarts the preview and surface loss
		// releases the camera.
		mHolder.addCallback(this);
		mRecordBtn = findViewById(CameraResource.getIdByName(getApplication(), "id", "btn_record"));
		mRecordBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mRecorder == null)
					startRecord();
				else
					stopRecord();
			}
		});
	}

	/**
	 * MediaRecorder needs this order: the camera unlocked and set, sources before the output
	 * format, the format before the encoders, and the output file and surface before prepare and
	 * start. Any failure releases the recorder and relocks the camera, so the next tap starts
	 * afresh.
	 */
	private void startRecord() {
		try {
			// Unlocking lets the recorder drive the camera; releaseRecorder locks it back for the
			// preview.
			mCamera.unlock();
			mRecorder = new MediaRecorder();
			mRecorder.setCamera(mCamera);
			mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			mRecorder.setOutputFile(mPath);
			mRecorder.setPreviewDisplay(mHolder.getSurface());
			// Seconds become milliseconds, e.g. 10 becomes 10000.
			if (mDuration > 0)
				mRecorder.setMaxDuration(mDuration * 1000);
			// When the limit is hit, stopRecord finishes the screen just as a second tap would.
			mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
				@Override
				public void onInfo(MediaRecorder mr, int what, int extra) {
					if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
						stopRecord();
				}
			});
			mRecorder.prepare();
			mRecorder.start();
			mRecordBtn.setText("停止");
		} catch (Exception e) {
			e.printStackTrace();
			releaseRecorder();
			Toast.makeText(this, "录像失败", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Even if stop throws, the recorder is released and the result still carries the path.
	 */
	private void stopRecord() {
		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		releaseRecorder();
		// The thumbnail is the frame at time 0; if it can't be read, "img" is left out and the
		// result is still RESULT_OK.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		Intent data = new Intent();
		data.putExtra("bm", mPath);
		try {
			retriever.setDataSource(mPath);
			data.putExtra("img", retriever.getFrameAtTime(0));
			retriever.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Relocks the camera only when a recorder existed, so calling it twice does nothing the second
	 * time.
	 */
	private void releaseRecorder() {
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
			if (mCamera != null)
				mCamera.lock();
		}
	}

	/**
	 * The recorder goes first so the camera is locked again before stopPreview and release.
	 */
	private void releaseCamera() {
		releaseRecorder();
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * Rotates the preview 90 degrees; a failure, such as a surface that isn't ready yet, is only
	 * logged, and surfaceCreated calls this again.
	 */
	private void startPreview() {
		try {
			mCamera.setDisplayOrientation(90);
			mCamera.setPreviewDisplay(mHolder);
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
				// A flag of "1" opens camera id 1; anything else, null included, opens id 0.
				mCamera = Camera.open("1".equals(mFlag) ? 1 : 0);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, "打开摄像头失败", Toast.LENGTH_LONG).show();
				// Finishing without setResult leaves the result as RESULT_CANCELED.
				finish();
				return;
			}
			startPreview();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The surface can arrive after onResume has opened the camera, so the preview is started
		// once more here.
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
		// onStop and surfaceDestroyed can both run; releaseCamera handles the second call because
		// the fields are already null.
		releaseCamera();
	}
}
