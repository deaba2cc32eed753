/*
 * Stand-in for the ad service's request (com.google.android.gms.ads.AdRequest). It carries
 * nothing: the stand-in ad views never load an ad.
 */
package com.google.android.gms.ads;

public class AdRequest {

	private AdRequest() {
	}

	public static class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
