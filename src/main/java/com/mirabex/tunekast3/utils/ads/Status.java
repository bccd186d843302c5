/*
 * Turns an interstitial status code into the text logged for it; a code without a case, such as
 * 101, prints as its digits.
 */
package com.mirabex.tunekast3.utils.ads;

public class Status {

	public static String print(int status) {
		switch (status) {
			case 1: return "received";
			case 2: return "failed to receive";
			case 4: return "failed to show";
			case 5: return "started";
			case 6: return "closed";
			case 9: return "no more providers";
			default: return String.valueOf(status);
		}
	}
}
