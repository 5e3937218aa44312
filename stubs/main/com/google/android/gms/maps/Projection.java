// Stand-in for com.google.android.gms.maps.Projection (Google Maps SDK): the visible region worked out from the
// camera and the map view's size in Web Mercator (a world 256 dp wide at zoom 0), as the real map shows it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
	private final CameraPosition camera;
	private final double widthDp;
	private final double heightDp;

	Projection(CameraPosition camera, double widthDp, double heightDp) {
		this.camera = camera;
		this.widthDp = widthDp;
		this.heightDp = heightDp;
	}

	public VisibleRegion getVisibleRegion() {
		double world = 256 * Math.pow(2, camera.zoom);
		double x = (camera.target.longitude + 180) / 360 * world;
		double sin = Math.sin(Math.toRadians(camera.target.latitude));
		double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
		LatLng nearLeft = toLatLng(x - widthDp / 2, y + heightDp / 2, world);
		LatLng farRight = toLatLng(x + widthDp / 2, y - heightDp / 2, world);
		LatLng nearRight = new LatLng(nearLeft.latitude, farRight.longitude);
		LatLng farLeft = new LatLng(farRight.latitude, nearLeft.longitude);
		return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
	}

	private static LatLng toLatLng(double x, double y, double world) {
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * Math.min(Math.max(y, 0), world) / world))));
		double lng = Math.min(Math.max(x, 0), world) / world * 360 - 180;
		return new LatLng(lat, lng);
	}
}
