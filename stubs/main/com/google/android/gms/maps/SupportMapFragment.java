// Stand-in for com.google.android.gms.maps.SupportMapFragment (Google Maps SDK): a framework Fragment, so that
// layout <fragment> tags inflate, with a blank view and one GoogleMap stand-in that draws nothing.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}

	/** Hands the map to the callback later on the main thread, never within this call, as the real one does. */
	public void getMapAsync(final OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (map == null)
					map = new GoogleMap(getView());
				callback.onMapReady(map);
			}
		});
	}
}
