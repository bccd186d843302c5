/*
 * Manual driver that launches one activity under Robolectric, set up by system properties, and
 * prints what happens. It builds the intent from the activity, uri, finish_on_completion and
 * pre-roll properties, then in each run closes any ad that is showing, plays a prepared and
 * completed video when a uri is given, prints the result and tears the activity down. Local
 * broadcasts print as they arrive; global ones print at the end.
 */
package com.mirabex.tunekast3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.VideoView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.activities.VideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

/** Starts one activity as the host would: mvn -q test -Dtest=Launch -Dactivity=VideoActivity -Duri=... */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	@SuppressWarnings("unchecked")
	public void launch() throws Exception {
		// Sends Android log output to stdout, so the activity's and the ad controller's log lines
		// appear in the run.
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter(VideoActivity.VIDEO_START_ACTION);
		filter.addAction(VideoActivity.VIDEO_STOP_ACTION);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				System.out.println("local broadcast: " + intent.getAction() + " " + intent.getExtras());
			}
		}, filter);
		// Only the simple names of classes in the activities package resolve; an unknown name
		// throws ClassNotFoundException.
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
				"com.mirabex.tunekast3.activities." + System.getProperty("activity", "VideoActivity"));
		Intent intent = new Intent(app, type);
		String uri = System.getProperty("uri");
		if (uri != null) {
			intent.putExtra(VideoActivity.URI_PARAMETER, uri);
		}
		if (System.getProperty("finish_on_completion") != null) {
			// Boolean.getBoolean reads the system property and gives true only for the text true,
			// ignoring case.
			intent.putExtra(VideoActivity.FINISH_ON_COMPLETION_PARAMETER, Boolean.getBoolean("finish_on_completion"));
		}
		for (String name : new String[] {VideoActivity.PREROLL_VIDEO_TYPE, VideoActivity.PREROLL_VIDEO_RESET_TIMEOUT}) {
			if (System.getProperty(name) != null) {
				intent.putExtra(name, Integer.getInteger(name));
			}
		}
		// The runs property defaults to 1; every run builds a new activity but shares the
		// application, its preferences and the broadcast record.
		for (int run = 1; run <= Integer.getInteger("runs", 1); run++) {
			System.out.println("run " + run);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
			Activity activity = controller.get();
			Dialog ad = ShadowDialog.getLatestDialog();
			// The latest dialog can come from an earlier run and already be dismissed, so
			// isShowing is checked too.
			if (ad != null && ad.isShowing()) {
				System.out.println("ad shown, closing it");
				((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0).performClick();
				// Idling runs the tasks that closing the ad queued before the video is inspected.
				shadowOf(Looper.getMainLooper()).idle();
			}
			ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.video_view));
			if (uri != null && video.getOnPreparedListener() != null) {
				// Gives every source empty media info, so MediaPlayer.create can prepare the uri
				// in the shadow player instead of failing.
				ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
				MediaPlayer player = MediaPlayer.create(app, Uri.parse(uri));
				video.getOnPreparedListener().onPrepared(player);
				video.getOnCompletionListener().onCompletion(player);
			}
			System.out.println("video uri: " + video.getVideoURIString() + ", result code: "
					+ shadowOf(activity).getResultCode() + ", finished: " + activity.isFinishing());
			activity.finish();
			controller.pause().stop().destroy();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// This lists intents sent through the context, not those sent through
		// LocalBroadcastManager.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			System.out.println("global broadcast: " + sent.getAction() + " " + sent.getExtras());
		}
	}
}
