/*
 * Singleton that makes one interstitial attempt per place and keeps ad timing. createInterstitial
 * marks the single provider as tried on the place, loads an ad for the place's activity, and
 * reports each step to the listener with the codes in the class comment. The listener's reply to
 * code 1 decides whether the ad is shown. prefs() gives typed access to the private "ads"
 * preferences file, which holds the last pre-roll play time.
 */
package com.mirabex.tunekast3.utils.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.controllers.AdManager;
import com.standin.ads.Interstitial;

/**
 * Asks the place's next untried provider for an interstitial and reports each step to the listener:
 * 1 received, 2 failed to receive, 4 failed to show, 5 started, 6 closed, 9 no more providers.
 */
@Singleton
public class InterstitialController {
	private static final String PROVIDER = "standin";

	@Inject
	private Application application;

	public AdManager.AdInterstitialPlace createAdInterstitialPlace(String name, String type, Activity activity) {
		return new AdManager.AdInterstitialPlace(name, type, activity);
	}

	public void createInterstitial(AdManager.AdInterstitialPlace place, final AdStatusListener listener) {
		// Set.add returns false when the provider is already recorded, so a second call for the
		// same place reports 9 at once without loading; each place gets at most one load.
		if (!place.triedProviders.add(PROVIDER)) {
			listener.onStatusChanged(9);
			return;
		}
		LogFactory.get().i(InterstitialController.class, "request " + PROVIDER + " interstitial for " + place.name);
		Interstitial interstitial = new Interstitial(place.activity);
		if (!interstitial.load()) {
			listener.onStatusChanged(2);
		} else if (listener.onStatusChanged(1) == 101) {
			boolean shown = interstitial.show(new Runnable() {
				@Override
				public void run() {
					listener.onStatusChanged(6);
				}
			});
			// Code 5 or 4 is reported after show returns; 6 arrives separately through the close
			// callback.
			listener.onStatusChanged(shown ? 5 : 4);
		}
	}

	public AdPrefs prefs() {
		return new AdPrefs(application.getSharedPreferences("ads", Context.MODE_PRIVATE));
	}

	public static class AdPrefs {
		private final SharedPreferences preferences;

		AdPrefs(SharedPreferences preferences) {
			this.preferences = preferences;
		}

		public LongPref videoEpisodePreRollVideoLastPlayTime() {
			return new LongPref(preferences, "videoEpisodePreRollVideoLastPlayTime");
		}
	}

	public static class LongPref {
		private final SharedPreferences preferences;
		private final String key;

		LongPref(SharedPreferences preferences, String key) {
			this.preferences = preferences;
			this.key = key;
		}

		public long get() {
			// A key that was never written reads as 0.
			return preferences.getLong(key, 0);
		}

		public void set(long value) {
			preferences.edit().putLong(key, value).apply();
		}
	}
}
