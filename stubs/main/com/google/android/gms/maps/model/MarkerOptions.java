// Stand-in for com.google.android.gms.maps.model.MarkerOptions (Google Maps SDK).
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	LatLng position;
	String title;
	String snippet;
	BitmapDescriptor icon;
	float rotation;

	/**
	 * A null latlng is kept in this stub, whereas the Maps SDK throws IllegalArgumentException.
	 */
	public MarkerOptions position(LatLng latlng) {
		position = latlng;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions rotation(float rotation) {
		this.rotation = rotation;
		return this;
	}
}
