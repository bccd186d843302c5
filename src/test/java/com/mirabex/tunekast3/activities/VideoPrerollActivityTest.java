/*
 * Tests VideoPrerollActivity launched with no pre-roll type. Playback starts only when the video
 * is prepared, completion finishes the activity, and exactly one global stop broadcast reports
 * success and whether the video was displayed. An error or an early finish sets both flags false,
 * back is swallowed, and a configuration change keeps the same instance and its fullscreen flag.
 */
package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoPrerollActivityTest {

	private static ActivityController<VideoPrerollActivity> launch() {
		return Robolectric.buildActivity(VideoPrerollActivity.class, VideoActivityTest.intent(VideoPrerollActivity.class, null)).setup();
	}

	private static void assertResult(boolean success, boolean displayed) {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals(1, sent.size());
		assertEquals(VideoPrerollActivity.VIDEO_STOP_ACTION, sent.get(0).getAction());
		// Each default is the opposite of the expected value, so a missing extra fails the check.
		assertEquals(success, sent.get(0).getBooleanExtra("success", !success));
		assertEquals(displayed, sent.get(0).getBooleanExtra("displayed", !displayed));
	}

	@Test
	public void playsFromPreparedAndReportsSuccess() {
		ActivityController<VideoPrerollActivity> controller = launch();
		ShadowVideoView video = VideoActivityTest.video(controller.get());
		// The video is not started at launch; onPrepared below starts the player.
		assertNotEquals(ShadowVideoView.START, video.getCurrentVideoState());
		// Empty media info lets MediaPlayer.create prepare the file URI in the shadow player.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		MediaPlayer player = MediaPlayer.create(controller.get(), Uri.parse("file:///sdcard/movie.mp4"));
		assertFalse(player.isPlaying());
		video.getOnPreparedListener().onPrepared(player);
		assertTrue(player.isPlaying());
		video.getOnCompletionListener().onCompletion(player);
		assertTrue(controller.get().isFinishing());
		// The broadcast is checked only after full teardown.
		controller.pause().stop().destroy();
		assertResult(true, true);
	}

	@Test
	public void errorBeforeCompletionReportsFailure() {
		ShadowVideoView video = VideoActivityTest.video(launch().get());
		video.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		// Completion after an error still reports failure, with displayed false.
		video.getOnCompletionListener().onCompletion(null);
		assertResult(false, false);
	}

	@Test
	public void finishedBeforeCompletionReportsFailure() {
		Intent intent = VideoActivityTest.intent(VideoPrerollActivity.class, null).putExtra(VideoActivity.URI_PARAMETER, "");
		ActivityController<VideoPrerollActivity> controller = Robolectric.buildActivity(VideoPrerollActivity.class, intent).setup();
		// An empty URI finishes the activity at launch; teardown must still send one stop
		// broadcast with both flags false.
		controller.pause().stop().destroy();
		assertResult(false, false);
	}

	@Test
	public void backIsSwallowedAndFullscreenSurvivesConfigurationChange() {
		ActivityController<VideoPrerollActivity> controller = launch();
		VideoPrerollActivity activity = controller.get();
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		// Clearing the flag by hand shows that the configuration change itself restores
		// fullscreen.
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);
		// The same instance means the activity handled the change itself rather than being
		// recreated.
		assertTrue(activity == controller.get());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
	}
}
