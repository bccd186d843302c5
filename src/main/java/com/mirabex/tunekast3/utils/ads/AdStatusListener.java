/*
 * Callback for interstitial status codes; InterstitialController shows the ad only when the reply
 * is 101.
 */
package com.mirabex.tunekast3.utils.ads;

public interface AdStatusListener {
	int onStatusChanged(int status, Object... args);
}
