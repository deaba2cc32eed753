/*
 * Stand-in for the ad service's banner view (com.google.android.gms.ads.AdView). No ad service
 * is reachable here: the view inflates from the layout, takes a request and stays empty.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** No ad is ever loaded, so nothing is shown. */
	public void loadAd(AdRequest request) {
	}
}
