// Stand-in for uk.me.jstott.jcoord.LatLng (Jcoord library, not served): a latitude/longitude value in degrees.
package uk.me.jstott.jcoord;

public class LatLng {
	private final double latitude;
	private final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLat() {
		return latitude;
	}

	public double getLng() {
		return longitude;
	}
}
