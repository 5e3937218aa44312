// Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads, an ad service): an empty request.
package com.google.android.gms.ads;

public final class AdRequest {
	private AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
