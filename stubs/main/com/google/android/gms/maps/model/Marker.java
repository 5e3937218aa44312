// Stand-in for com.google.android.gms.maps.model.Marker (Google Maps SDK): keeps what is set on it; nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
	private final Collection<Marker> map;
	private final LatLng position;
	private final BitmapDescriptor icon;
	private final float rotation;
	private String title;
	private String snippet;
	private boolean infoWindowShown;

	/** Made by GoogleMap.addMarker; map is the map's marker list, which remove() leaves. */
	public Marker(MarkerOptions options, Collection<Marker> map) {
		this.map = map;
		position = options.position;
		icon = options.icon;
		rotation = options.rotation;
		title = options.title;
		snippet = options.snippet;
	}

	public LatLng getPosition() {
		return position;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public float getRotation() {
		return rotation;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public void setAnchor(float anchorU, float anchorV) {
	}

	public void showInfoWindow() {
		infoWindowShown = true;
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	public void remove() {
		infoWindowShown = false;
		map.remove(this);
	}
}
