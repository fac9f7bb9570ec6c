/*
 * Plays the stream named by the "URI" extra in a VideoView with playback controls, starting at
 * once, and keeps Constants.background true while the activity is paused and false while it is
 * resumed.
 */
package com.api.talririo;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.MediaController;
import android.widget.VideoView;

/** Plays a video site's stream (extra "URI") when no other player takes it. */
public class rtspActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; requesting a window feature after the content is set
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.videoview);

		VideoView video = (VideoView) findViewById(R.id.surface_view);
		video.setMediaController(new MediaController(this));
		video.setVideoURI(Uri.parse(getIntent().getStringExtra("URI")));
		video.requestFocus();
		video.start();
	}

	public void onResume() {
		Constants.background = false;
		super.onResume();
	}

	public void onPause() {
		Constants.background = true;
		super.onPause();
	}
}
