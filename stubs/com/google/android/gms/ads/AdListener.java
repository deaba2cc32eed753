/*
 * Stand-in for the ad service's listener (com.google.android.gms.ads.AdListener). The stand-in
 * interstitial never shows, so it is never closed and onAdClosed is never called.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdClosed() {
	}
}
