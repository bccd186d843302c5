/*
 * Abstract base for ad-showing activities: Guice injects the shared interstitial and audio
 * controllers, and subclasses supply their name and player state, which onPause logs.
 */
package com.mirabex.tunekast3.activities;

import android.os.Handler;
import android.os.Looper;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;

import roboguice.activity.RoboActivity;

public abstract class BaseAdActivity extends RoboActivity {
	@Inject
	protected InterstitialController interstitialController;
	@Inject
	protected AudioServiceController audioServiceController;

	/** Runs the request once the activity is set up. */
	protected void addAdRequest(Runnable request) {
		// Posting to the main looper defers the request until the current message has returned,
		// such as a lifecycle callback that is still running.
		new Handler(Looper.getMainLooper()).post(request);
	}

	@Override
	protected void onPause() {
		super.onPause();
		LogFactory.get().i(BaseAdActivity.class, getMyName() + " paused, player stopped: " + isPlayerStopped());
	}

	protected abstract boolean isPlayerStopped();

	protected abstract String getMyName();
}
