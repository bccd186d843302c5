/*
 * Robolectric tests for VideoActivity's pre-roll ad and playback. Each test launches the activity
 * with a fixed file URI and an optional pre-roll type. It then checks the latest showing dialog as
 * the ad, the VideoView shadow for the loaded URI and listeners, the stored last play time and the
 * log. closeAd clicks the ad's only view and idles the main looper, so whatever closing queued
 * runs before the assertions.
 */
package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.mirabex.tunekast3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
	private static final String URI = "file:///sdcard/movie.mp4";

	static Intent intent(Class<? extends Activity> type, Integer prerollType) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra(VideoActivity.URI_PARAMETER, URI);
		// A null type leaves the extra out; the tests below show that an ad then comes before
		// every launch and no play time is stored.
		return prerollType == null ? intent : intent.putExtra(VideoActivity.PREROLL_VIDEO_TYPE, prerollType);
	}

	private static VideoActivity launch(Intent intent) {
		return Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
	}

	private static long lastPlayTime() {
		// Reads the same file and key that InterstitialController.AdPrefs writes, giving 0 until
		// an ad play is recorded.
		return RuntimeEnvironment.getApplication().getSharedPreferences("ads", Context.MODE_PRIVATE)
				.getLong("videoEpisodePreRollVideoLastPlayTime", 0);
	}

	static ShadowVideoView video(Activity activity) {
		return shadowOf((VideoView) activity.findViewById(R.id.video_view));
	}

	private static Dialog shownAd() {
		Dialog ad = ShadowDialog.getLatestDialog();
		// The latest dialog may already be dismissed, so a hidden one counts as no ad.
		return ad != null && ad.isShowing() ? ad : null;
	}

	private static void closeAd() {
		((ViewGroup) shownAd().findViewById(android.R.id.content)).getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playsUriWithoutAd() {
		VideoActivity activity = launch(intent(VideoActivity.class, 2));
		assertNull(shownAd());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.video_close).getVisibility());
		ShadowVideoView video = video(activity);
		assertEquals(URI, video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		// VideoView keeps its MediaController in the private mMediaController field, which is read
		// by reflection to prove that a controller was attached.
		assertNotNull(ReflectionHelpers.getField(activity.findViewById(R.id.video_view), "mMediaController"));

		video.getOnPreparedListener().onPrepared(null);
		assertEquals(View.GONE, activity.findViewById(R.id.video_progressbar).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.video_textview).getVisibility());
		// Returning false leaves the error unhandled here, so VideoView's own error reporting
		// still runs.
		assertFalse(video.getOnErrorListener().onError(null, 1, 0));
		video.getOnCompletionListener().onCompletion(null);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// Completion sets RESULT_OK but leaves the activity open unless the finish-on-completion
		// extra is true, as the second launch checks.
		assertFalse(activity.isFinishing());
		activity.findViewById(R.id.video_close).performClick();
		assertTrue(activity.isFinishing());

		activity = launch(intent(VideoActivity.class, 2).putExtra(VideoActivity.FINISH_ON_COMPLETION_PARAMETER, true));
		video(activity).getOnCompletionListener().onCompletion(null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backIsIgnoredUntilTheVideoStarted() {
		ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, intent(VideoActivity.class, 2)).create();
		// Only create has run and the looper has not been idled, so back is ignored; once idling
		// runs the queued tasks, back finishes the activity.
		controller.get().onBackPressed();
		assertFalse(controller.get().isFinishing());
		shadowOf(Looper.getMainLooper()).idle();
		controller.get().onBackPressed();
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void adIsShownAtEveryLaunchWithoutType() {
		for (int run = 0; run < 2; run++) {
			VideoActivity activity = launch(intent(VideoActivity.class, null));
			assertNotNull(shownAd());
			assertNull(video(activity).getVideoURIString());
			activity.onBackPressed();
			// Back is ignored while the ad covers the video, and the URI loads only after the ad
			// closes.
			assertFalse(activity.isFinishing());
			closeAd();
			assertEquals(URI, video(activity).getVideoURIString());
		}
		assertEquals(0, lastPlayTime());
	}

	@Test
	public void adIsThrottledByTheResetTimeout() {
		long before = System.currentTimeMillis();
		launch(intent(VideoActivity.class, 0).putExtra(VideoActivity.PREROLL_VIDEO_RESET_TIMEOUT, 300));
		closeAd();
		// Type 0 records when the ad played, at or after the moment the test began.
		assertTrue(lastPlayTime() >= before);

		VideoActivity activity = launch(intent(VideoActivity.class, 1).putExtra(VideoActivity.PREROLL_VIDEO_RESET_TIMEOUT, 300));
		assertNull(shownAd());
		assertEquals(URI, video(activity).getVideoURIString());

		RuntimeEnvironment.getApplication().getSharedPreferences("ads", Context.MODE_PRIVATE).edit()
				.putLong("videoEpisodePreRollVideoLastPlayTime", before - 301000).commit();
		launch(intent(VideoActivity.class, 1).putExtra(VideoActivity.PREROLL_VIDEO_RESET_TIMEOUT, 300));
		assertNotNull(shownAd());
		closeAd();
	}

	@Test
	public void videoStartsWithoutNetwork() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the ad load fails, so the video starts; the log shows the receive
		// failure and then the exhausted provider.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		VideoActivity activity = launch(intent(VideoActivity.class, 0));
		assertNull(shownAd());
		assertEquals(URI, video(activity).getVideoURIString());
		assertEquals(0, lastPlayTime());
		assertLogged("Fail to receive Video Interstitial", "No more ad providers");
	}

	@Test
	public void adFailsToShowWhenFinishing() {
		ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, intent(VideoActivity.class, null)).create();
		// Finishing before the looper runs the queued ad request makes show refuse, which logs a
		// failure to show and then no more providers.
		controller.get().finish();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shownAd());
		assertLogged("failed to show", "No more ad providers");
		// isIdle proves that nothing is left queued after the failure, so no further ad attempt is
		// pending.
		assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
	}

	static void assertLogged(String... parts) {
		for (String part : parts) {
			// Each part must appear in some logged message under any tag; the assertion message
			// names the part that is missing.
			boolean found = false;
			for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
				found |= item.msg.contains(part);
			}
			assertTrue(part, found);
		}
	}
}
