// Stand-in for com.google.android.gms.maps.MapView (Google Maps SDK): a blank view; its lifecycle calls do nothing.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	public MapView(Context context) {
		super(context);
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}
}
