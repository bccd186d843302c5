/*
 * Checks behavior shared by VideoActivity and VideoPrerollActivity: the local start and stop
 * broadcasts, and finishing at launch when the URI extra is missing or empty. Pre-roll type 2 is
 * passed so that no ad runs first.
 */
package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoBroadcastsTest {
	/**
	 * Both activity types are driven with VideoActivity's extra names and action names.
	 */
	private static final List<Class<? extends Activity>> TYPES = List.of(VideoActivity.class, VideoPrerollActivity.class);

	@Test
	public void startAndStopAreBroadcastLocally() {
		final List<String> received = new ArrayList<String>();
		IntentFilter filter = new IntentFilter(VideoActivity.VIDEO_START_ACTION);
		filter.addAction(VideoActivity.VIDEO_STOP_ACTION);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent.getAction());
			}
		}, filter);
		for (Class<? extends Activity> type : TYPES) {
			received.clear();
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, VideoActivityTest.intent(type, 2)).setup();
			// A pause and resume after setup must not send a second start; exactly one START is
			// expected.
			controller.pause().resume();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(List.of(VideoActivity.VIDEO_START_ACTION), received);
			controller.get().finish();
			// Stop is sent once the finishing activity pauses and the looper is idled.
			controller.pause();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(List.of(VideoActivity.VIDEO_START_ACTION, VideoActivity.VIDEO_STOP_ACTION), received);
		}
	}

	@Test
	public void emptyOrMissingUriFinishes() {
		for (Class<? extends Activity> type : TYPES) {
			for (Intent intent : List.of(new Intent(RuntimeEnvironment.getApplication(), type),
					VideoActivityTest.intent(type, 2).putExtra(VideoActivity.URI_PARAMETER, ""))) {
				ShadowLog.clear();
				assertTrue(Robolectric.buildActivity(type, intent.putExtra(VideoActivity.PREROLL_VIDEO_TYPE, 2)).setup().get().isFinishing());
				// Index 1 is the activity's second log line under its simple class name.
				assertEquals("video url is empty - finish", ShadowLog.getLogsForTag(type.getSimpleName()).get(1).msg);
			}
		}
	}
}
