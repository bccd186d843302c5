/*
 * Plays a video address from the launching intent full screen, optionally after an interstitial
 * ad. onCreate reads the preroll mode and restart delay, then hands checkAndShowPreRollVideo to
 * addAdRequest. That check either requests an ad or calls startVideo directly. When an ad is
 * requested, adStatusListener asks again after a failure and calls startVideo once the ad closes
 * or no providers remain. startVideo reads the uri and finish-on-completion extras, starts
 * playback and sets isStarted, which lets the back key work from then on, while local start and
 * stop broadcasts bracket the activity's life.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.utils.ads.AdStatusListener;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.ads.Status;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.util.Calendar;

import roboguice.inject.InjectView;

public class VideoActivity
		extends BaseAdActivity
		implements MediaPlayer.OnCompletionListener,
		           MediaPlayer.OnPreparedListener,
		           MediaPlayer.OnErrorListener {
	
	/**
	 * Extra keys read in startVideo: the video address, and whether to close when playback ends.
	 */
	public static final String URI_PARAMETER = "uri";
	public static final String FINISH_ON_COMPLETION_PARAMETER = "finish_on_completion";
	public static final String VIDEO_START_ACTION = "com.mirabex.WWWQHD2.VideoActivity.StartAction";
	public static final String VIDEO_STOP_ACTION = "com.mirabex.WWWQHD2.VideoActivity.StopAction";
	public static final String PREROLL_VIDEO_TYPE = "PREROLL_VIDEO_TYPE";
	public static final String PREROLL_VIDEO_RESET_TIMEOUT = "PREROLL_VIDEO_RESET_TIMEOUT";
	/**
	 * Preroll mode from the intent: -1 always requests the ad, 0 and 1 request it only once the
	 * restart delay has passed, and any other value skips the ad.
	 */
	private int prerollVideoType = -1;
	/**
	 * Restart delay in seconds, read as an int extra and multiplied by 1000 before it is compared
	 * with elapsed milliseconds.
	 */
	private long prerollVideoRestartDelay = 0;

	public static final String VIDEO_ACTIVITY_PRE_ROLL_VIDEO_TAG = "VideoActivityPreRollVideo";
	public static final String PREROLL_VIDEO_PARAMETERS = "PREROLL_VIDEO_PARAMETERS";

	@InjectView(R.id.video_progressbar)
	private View progressBar;
	@InjectView(R.id.video_textview)
	private TextView progressTextView;
	@InjectView(R.id.video_view)
	private VideoView videoView;
	@InjectView(R.id.video_close)
	private View closeButton;

	private Uri mUri;

	@Inject
	private ParserFactory parserFactory;

	private boolean finishOnCompletion;
	/**
	 * Stays false until startVideo runs, and while it is false onBackPressed ignores the back key.
	 */
	private boolean isStarted;
	// ad
	private AdManager.AdInterstitialPlace prerollVideoPlace;
	/**
	 * Drives the ad phase: the statuses that end it call startVideo, and failures request a new
	 * interstitial for the same place with this same listener.
	 */
	private AdStatusListener adStatusListener = new AdStatusListener() {
		@Override
		public int onStatusChanged(int status, Object... args) {
			// 100: do nothing, 101: display the received interstitial
			int result = 100;
			String statusStr = Status.print(status);
			switch (status) {
				case 1: {
					LogFactory.get().i(InterstitialController.class, statusStr + ": Video Interstitial " + getMyName() + " received, display");
					result = 101;
				}
				break;

				case 5: {
					LogFactory.get().i(InterstitialController.class, statusStr + ": Ad Video Interstitial started at " + getMyName());
				}
				break;

				case 2: {
					LogFactory.get().i(InterstitialController.class, "Fail to receive Video Interstitial (" + getMyName() + ")");
					// Retries with the place stored by requestPreRollVideo; within this listener
					// the video starts only on status 6 or 9.
					interstitialController.createInterstitial(prerollVideoPlace, adStatusListener);
				}
				break;

				case 6: {
					LogFactory.get().i(InterstitialController.class, statusStr + ": Ad Video Interstitial closed at " + getMyName());
					// The time is saved before the video starts, so the next check measures the
					// restart delay from the moment this ad closed.
					saveStartPreRollTimeIfNeeded();
					startVideo();
				}
				break;

				case 9: {
					LogFactory.get().i(InterstitialController.class, statusStr + ": No more ad providers - show video at " + getMyName());
					startVideo();
				}
				break;

				case 4: {
					LogFactory.get().i(InterstitialController.class, statusStr + ": Fail to show Video Interstitial at " + getMyName());
					interstitialController.createInterstitial(prerollVideoPlace, adStatusListener);
				}
				break;

				default: {
					LogFactory.get().i(InterstitialController.class, statusStr + ": Video Interstitial " + getMyName() + ", status does not processed");
				}
			}


			return result;
		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		Window window = getWindow();

		// set full screen for device which has status bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Window features must be requested before setContentView, so both requests come first.
		requestWindowFeature(Window.FEATURE_PROGRESS);

		window.setFormat(PixelFormat.TRANSLUCENT);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.video_activity);
		isStarted = false;
		// Announces playback to local receivers; onPause sends the matching stop broadcast only
		// when the activity is finishing.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(VIDEO_START_ACTION));

		closeButton.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		LogFactory.get().i(VideoActivity.class, "show ad video");
		prerollVideoType = getIntent().getIntExtra(PREROLL_VIDEO_TYPE, -1);
		prerollVideoRestartDelay = getIntent().getIntExtra(PREROLL_VIDEO_RESET_TIMEOUT, 0);
		addAdRequest(new Runnable() {
			@Override
			public void run() {
				checkAndShowPreRollVideo();
			}
		});
	}

	/**
	 * Chooses between the ad and the video. With type 0 and a delay of 600, an ad that last closed
	 * 500,000 ms ago gives 500,000, which is not above 600,000, so the video starts at once; after
	 * 700,000 ms the ad is requested instead.
	 */
	private void checkAndShowPreRollVideo()
	{
		if (prerollVideoType == -1) {
			// always show
			requestPreRollVideo();
		} else {
			// types 0 and 1 are limited by the restart delay
			if (prerollVideoType == 1 || prerollVideoType == 0) {
				long startTime = interstitialController.prefs().videoEpisodePreRollVideoLastPlayTime().get();
				if (Calendar.getInstance().getTimeInMillis() - startTime > prerollVideoRestartDelay * 1000) {
					// show if restart is allowed
					requestPreRollVideo();
				} else {
					// else just start episode
					startVideo();
				}
			} else {
				startVideo();
			}
		}
	}

	/**
	 * Only modes 0 and 1 record the time, which matches the modes that checkAndShowPreRollVideo
	 * limits by the delay.
	 */
	private void saveStartPreRollTimeIfNeeded() {
		if (prerollVideoType == 1 || prerollVideoType == 0) {
			long startTime = Calendar.getInstance().getTimeInMillis();
			interstitialController.prefs().videoEpisodePreRollVideoLastPlayTime().set(startTime);
		}
	}

	private void requestPreRollVideo() {
		// Kept in a field so the listener can retry with the same place after a failure.
		prerollVideoPlace = interstitialController.createAdInterstitialPlace("ad_before_video", "video", this);
		interstitialController.createInterstitial(prerollVideoPlace, adStatusListener);
	}

	/**
	 * Reached from the preroll check or the ad listener. A missing or empty uri extra ends the
	 * activity. Otherwise this activity becomes the view's completion, prepared and error
	 * listener, and playback starts at once, with onPrepared later hiding the loading indicators.
	 */
	private void startVideo() {
		isStarted = true;
		closeButton.setVisibility(View.VISIBLE);
		String uri = "";
		if (getIntent().getExtras() != null) {
			uri = getIntent().getExtras().getString(URI_PARAMETER);
			finishOnCompletion = getIntent().getExtras().getBoolean(FINISH_ON_COMPLETION_PARAMETER, false);
		}

		if (TextUtils.isEmpty(uri)) {
			LogFactory.get().i(VideoActivity.class, "video url is empty - finish");
			finish();
		} else {
			LogFactory.get().i(VideoActivity.class, "video url=" + uri);

			videoView.setKeepScreenOn(true);
			progressBar.setKeepScreenOn(true);
			closeButton.setKeepScreenOn(true);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			mUri = Uri.parse(uri);

			videoView.setOnCompletionListener(this);
			videoView.setOnPreparedListener(this);
			videoView.setOnErrorListener(this);

			videoView.setVideoURI(mUri);
			MediaController mediaController = new MediaController(this);
			videoView.setMediaController(mediaController);
			videoView.requestFocus();
			videoView.start();
		}
	}

	@Override
	public void onBackPressed() {
		if (isStarted) {
			super.onBackPressed();
		}
	}


	/**
	 * Reports stopped only when the audio service and the video view are both idle.
	 */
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
		// The stop broadcast is limited to a finishing activity, so a pause that is not followed
		// by finishing does not announce the end of the video.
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


	public boolean onError(MediaPlayer player, int what, int extra) {
		LogFactory.get().i(VideoActivity.class, "Error");
		// Returning false leaves the error to VideoView's default handling.
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		// RESULT_OK is set on every completion, but the activity closes itself only when the
		// intent asked for it.
		setResult(Activity.RESULT_OK);
		if (finishOnCompletion) {
			finish();
		}
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		LogFactory.get().i(VideoActivity.class, "Prepared");
		progressBar.setVisibility(View.GONE);
		progressTextView.setVisibility(View.GONE);
	}

	@Override
	protected String getMyName() {
		return "VideoActivity";
	}
}
