/*
 * Plays the path or URL from the "videoUrl" extra in a VideoView with a MediaController, starting
 * playback as soon as the screen is created.
 */
package com.solvodor.element.recorder;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.solvodor.element.camera.CameraResource;

/**
 * Full-screen player for the extra "videoUrl", a file path or a URL.
 */
public class VideoPlayerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(CameraResource.getIdByName(getApplication(), "layout", "activity_video_player"));
		VideoView videoView = findViewById(CameraResource.getIdByName(getApplication(), "id", "vv_player"));
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoPath(getIntent().getStringExtra("videoUrl"));
		videoView.start();
	}
}
