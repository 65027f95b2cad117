/*
 * Reads two URLs from the starting intent and plays the first in a VideoView. The completion
 * callback then switches from the pre-roll to the main video. The playingPreRoll flag is the only
 * state linking the two steps.
 */
package com.elvator.hurricanes;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

/**
 * Plays the pre-roll, then the video, full screen; with no pre-roll the video plays at once.
 */
public class VideoActivity extends Activity implements MediaPlayer.OnCompletionListener {
	private VideoView videoView;
	private String videoUrl;
	private boolean playingPreRoll;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video);
		videoView = (VideoView) findViewById(R.id.video_view);
		videoView.setOnCompletionListener(this);

		String preRollUrl = getIntent().getStringExtra("pre_roll_url");
		videoUrl = getIntent().getStringExtra("video_url");
		// A missing extra and an empty string both count as no pre-roll, so the main video plays
		// straight away.
		playingPreRoll = preRollUrl != null && preRollUrl.length() > 0;
		play(playingPreRoll ? preRollUrl : videoUrl);
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		// Once the main video has run, the flag is already false, so its completion starts nothing
		// more.
		if (playingPreRoll) {
			playingPreRoll = false;
			play(videoUrl);
		}
	}

	private void play(String url) {
		videoView.setVideoURI(Uri.parse(url));
		videoView.start();
	}
}
