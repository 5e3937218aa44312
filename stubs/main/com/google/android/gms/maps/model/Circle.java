// Stand-in for com.google.android.gms.maps.model.Circle (Google Maps SDK): keeps its centre and radius; nothing is drawn.
package com.google.android.gms.maps.model;

public final class Circle {
	private final LatLng center;
	private final double radius;

	/** Made by GoogleMap.addCircle. */
	public Circle(CircleOptions options) {
		center = options.center;
		radius = options.radius;
	}

	public LatLng getCenter() {
		return center;
	}

	public double getRadius() {
		return radius;
	}
}
