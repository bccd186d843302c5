/*
 * Plays a preroll video from the launching intent full screen and reports the outcome. onCreate
 * shows the loading indicator, sends a local start broadcast and hands startVideo to addAdRequest.
 * startVideo only configures the view, and onPrepared starts the player. hasNoErrors and played
 * record what happened: onCompletion sends a stop broadcast with success and displayed extras and
 * finishes, while onDestroy sends a failure result if completion never happened.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

public class VideoPrerollActivity extends BaseAdActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

	public static final String URI_PARAMETER = "uri";
	public static final String FINISH_ON_COMPLETION_PARAMETER = "finish_on_completion";
	public static final String VIDEO_START_ACTION = "com.mirabex.WWWQHD2.VideoActivity.StartAction";
	public static final String VIDEO_STOP_ACTION = "com.mirabex.WWWQHD2.VideoActivity.StopAction";
	public static final String PREROLL_VIDEO_TYPE = "PREROLL_VIDEO_TYPE";
	public static final String PREROLL_VIDEO_RESET_TIMEOUT = "PREROLL_VIDEO_RESET_TIMEOUT";
	public static final String PREROLL_VIDEO_PARAMETERS = "PREROLL_VIDEO_PARAMETERS";
	
	public static final String VIDEO_ACTIVITY_PRE_ROLL_VIDEO_TAG = "VideoActivityPreRollVideo";

	@InjectView(R.id.video_view)
	private VideoView videoView;
	@InjectView(R.id.video_progressbar)
	private View progressBar;
	@InjectView(R.id.video_textview)
	private TextView progressTextView;

	private Uri mUri;
	private boolean finishOnCompletion;
	@Inject
	private ParserFactory parserFactory;

	/**
	 * Cleared by an error callback and combined with played to build the outcome extras.
	 */
	private boolean hasNoErrors = true;
	/**
	 * Set only in onCompletion; onDestroy checks it to decide whether the failure broadcast still
	 * has to be sent.
	 */
	private boolean played = false;
	private MediaPlayer mediaPlayer;
	private boolean isStarted;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		Window window = getWindow();

		// set full screen for device which has status bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_PROGRESS);

		window.setFormat(PixelFormat.TRANSLUCENT);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.video_preroll_activity);
		isStarted = false;
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(VIDEO_START_ACTION));

		progressBar.setVisibility(View.VISIBLE);
		LogFactory.get().i(VideoPrerollActivity.class, "show ad video");
		// The video setup runs as the Runnable handed to addAdRequest.
		addAdRequest(new Runnable() {
			@Override
			public void run() {
				startVideo();
			}
		});
	}

	/**
	 * Nothing plays here: the uri is set, and playback begins in onPrepared. A missing or empty
	 * uri extra finishes the activity, and onDestroy then reports failure.
	 */
	private void startVideo() {
		isStarted = true;
		String uri = "";
		if (getIntent().getExtras() != null) {
			uri = getIntent().getExtras().getString(URI_PARAMETER);
			finishOnCompletion = getIntent().getExtras().getBoolean(FINISH_ON_COMPLETION_PARAMETER, false);
		}

		if (TextUtils.isEmpty(uri)) {
			LogFactory.get().i(VideoPrerollActivity.class, "video url is empty - finish");
			finish();
		} else {
			LogFactory.get().i(VideoPrerollActivity.class, "video url=" + uri);

			videoView.setKeepScreenOn(true);
			progressBar.setKeepScreenOn(true);
			mUri = Uri.parse(uri);

			videoView.setOnCompletionListener(this);
			videoView.setOnPreparedListener(this);

			// Any playback error marks the run as failed; returning false leaves the error to
			// VideoView's default handling.
			videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					hasNoErrors = false;
					return false;
				}
			});

			videoView.setVideoURI(mUri);
			videoView.requestFocus();
		}
	}

	/**
	 * Back is ignored, so the user cannot skip the preroll with the back key.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected boolean isPlayerStopped() {
		int serviceState = audioServiceController.getRawAudioServiceState();
		// raw states 0 and 3 mean the audio service is not playing
		boolean serviceStoped = serviceState == 0 || serviceState == 3;
		boolean videoStoped = !videoView.isPlaying();
		return serviceStoped && videoStoped;
	}

	@Override
	protected void onPause() {
		super.onPause();
		videoView.stopPlayback();
		// Only a finishing pause sends this plain local stop broadcast; the stop broadcast that
		// carries a result comes from onCompletion or onDestroy.
		if (this.isFinishing()) {
			videoView.stopPlayback();

			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(VIDEO_STOP_ACTION));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		videoView.resume();
	}

	/**
	 * Marks the run as failed, so a later completion reports both extras as false.
	 */
	public boolean onError(MediaPlayer player, int what, int extra) {
		LogFactory.get().i(VideoPrerollActivity.class, "Error");
		hasNoErrors = false;
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		// played is set first, so success equals hasNoErrors here: with no error both extras are
		// true, and after an error both are false.
		played = true;
		setResult(Activity.RESULT_OK);
		Intent intent = new Intent();
		intent.setAction(VIDEO_STOP_ACTION);
		intent.putExtra("success", hasNoErrors && played);
		intent.putExtra("displayed", hasNoErrors);
		// Sent with sendBroadcast rather than the local manager, unlike the stop broadcast in
		// onPause.
		sendBroadcast(intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		// If the video never completed, receivers still get a stop broadcast with both flags
		// false; after onCompletion this is skipped, so only one result broadcast goes out.
		if (!played) {
			Intent intent = new Intent();
			intent.setAction(VIDEO_STOP_ACTION);
			intent.putExtra("success", false);
			intent.putExtra("displayed", false);
			sendBroadcast(intent);
		}
		super.onDestroy();
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		LogFactory.get().i(VideoPrerollActivity.class, "Prepared");
		this.mediaPlayer = mediaPlayer;
		progressTextView.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		// Playback starts here, once the player is ready, rather than in startVideo.
		mediaPlayer.start();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the fullscreen flag after a configuration change.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		                     WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	protected String getMyName() {
		return "VideoPrerollActivity";
	}
}
