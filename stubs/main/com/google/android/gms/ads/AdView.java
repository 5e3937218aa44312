// Stand-in for com.google.android.gms.ads.AdView (Google Mobile Ads, an ad service): an empty view that loads nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** No ad service here: the request is dropped and the view stays empty. */
	public void loadAd(AdRequest adRequest) {
	}
}
