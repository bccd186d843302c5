/*
 * Holds one interstitial slot: its name, type and host activity, plus the set of provider names
 * already tried, which InterstitialController fills so that each provider is asked only once.
 */
package com.mirabex.tunekast3.controllers;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

public class AdManager {

	public static class AdInterstitialPlace {
		public final String name;
		public final String type;
		public final Activity activity;
		public final Set<String> triedProviders = new HashSet<String>();

		public AdInterstitialPlace(String name, String type, Activity activity) {
			this.name = name;
			this.type = type;
			this.activity = activity;
		}
	}
}
