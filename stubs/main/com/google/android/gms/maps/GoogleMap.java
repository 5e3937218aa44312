// Stand-in for com.google.android.gms.maps.GoogleMap (Google Maps SDK, a renderer): draws nothing; keeps what the
// app adds and sets (markers, polylines, circles, camera, style, listeners) so that a run or test can read it back.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnCameraMoveListener {
		void onCameraMove();
	}

	private static final float MIN_ZOOM = 2, MAX_ZOOM = 21;

	private final View view;
	private final List<Marker> markers = new ArrayList<>();
	private final List<Polyline> polylines = new ArrayList<>();
	private final List<Circle> circles = new ArrayList<>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
	private OnMapClickListener onMapClickListener;
	private OnMarkerClickListener onMarkerClickListener;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private InfoWindowAdapter infoWindowAdapter;
	private OnCameraChangeListener onCameraChangeListener;
	private OnCameraMoveListener onCameraMoveListener;

	/** Made by SupportMapFragment; view is the map's view (null when it has none), whose size gives the visible region. */
	GoogleMap(View view) {
		this.view = view;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		polylines.add(polyline);
		return polyline;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options);
		circles.add(circle);
		return circle;
	}

	/** Removes the markers, polylines and circles; the camera and listeners stay. */
	public void clear() {
		markers.clear();
		polylines.clear();
		circles.clear();
	}

	/** Moves at once; the camera listeners hear of it afterwards on the main thread, as on a device. */
	public void moveCamera(CameraUpdate update) {
		camera = new CameraPosition(update.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom)));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (onCameraMoveListener != null)
					onCameraMoveListener.onCameraMove();
				if (onCameraChangeListener != null)
					onCameraChangeListener.onCameraChange(camera);
			}
		});
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	/**
	 * Fixed at 21, while the real maximum depends on the location and map type.
	 */
	public float getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public float getMinZoomLevel() {
		return MIN_ZOOM;
	}

	public Projection getProjection() {
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		boolean laidOut = view != null && view.getWidth() > 0 && view.getHeight() > 0;
		int w = laidOut ? view.getWidth() : dm.widthPixels;
		int h = laidOut ? view.getHeight() : dm.heightPixels;
		return new Projection(camera, w / dm.density, h / dm.density);
	}

	/**
	 * Always returns true and applies nothing, while the real map returns false when the style
	 * JSON cannot be parsed.
	 */
	public boolean setMapStyle(MapStyleOptions style) {
		return true;
	}

	/**
	 * Does nothing, while the real map shows the my-location layer and throws SecurityException
	 * without location permission.
	 */
	public void setMyLocationEnabled(boolean enabled) {
	}

	/**
	 * Always true, while the real map reports whether indoor maps could be turned on.
	 */
	public boolean setIndoorEnabled(boolean enabled) {
		return true;
	}

	/**
	 * This and the other listeners are only kept; nothing in this stub calls them, since no taps
	 * reach it.
	 */
	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	public void setOnCameraMoveListener(OnCameraMoveListener listener) {
		onCameraMoveListener = listener;
	}

	// Read-back for runs and tests (not in the real API).

	public List<Marker> getMarkers() {
		return markers;
	}

	public List<Polyline> getPolylines() {
		return polylines;
	}

	public List<Circle> getCircles() {
		return circles;
	}

	public OnMapClickListener getOnMapClickListener() {
		return onMapClickListener;
	}

	public OnMarkerClickListener getOnMarkerClickListener() {
		return onMarkerClickListener;
	}

	public OnInfoWindowClickListener getOnInfoWindowClickListener() {
		return onInfoWindowClickListener;
	}

	public InfoWindowAdapter getInfoWindowAdapter() {
		return infoWindowAdapter;
	}
}
