package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play services' GoogleMap (no map tiles can be had here): keeps the markers and lines
 * it is given and where its camera looks; clickMarker() passes a tap on a marker to the click
 * listener as the real map would.
 */
public final class GoogleMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private final UiSettings uiSettings = new UiSettings();
	private OnMarkerClickListener markerClickListener;
	private boolean myLocationEnabled;
	private LatLng cameraTarget;
	private float zoom = 2f;
	private LatLngBounds cameraBounds;

	public Marker addMarker(MarkerOptions options) {
		Marker m = new Marker(options);
		markers.add(m);
		return m;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline p = new Polyline(options);
		polylines.add(p);
		return p;
	}

	/** Removes every marker and line. */
	public void clear() {
		for (Marker m : markers) {
			m.remove();
		}
		for (Polyline p : polylines) {
			p.remove();
		}
		markers.clear();
		polylines.clear();
	}

	public void moveCamera(CameraUpdate update) {
		cameraTarget = update.target;
		cameraBounds = update.bounds;
		if (!Float.isNaN(update.zoom)) {
			zoom = update.zoom;
		}
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	/**
	 * Sets the flag without the location-permission check, where Play services throws
	 * SecurityException when the permission is missing.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	/** A tap on the marker: the listener decides; when it does not consume it the info window opens. */
	public boolean clickMarker(Marker marker) {
		boolean consumed = markerClickListener != null && markerClickListener.onMarkerClick(marker);
		// Only the info window opens; Play services' default also moves the camera to center the
		// marker.
		if (!consumed) {
			marker.showInfoWindow();
		}
		return consumed;
	}

	/** Markers and lines on the map now (those not removed). */
	public List<Marker> getMarkers() {
		List<Marker> shown = new ArrayList<Marker>();
		for (Marker m : markers) {
			if (!m.isRemoved()) {
				shown.add(m);
			}
		}
		return shown;
	}

	public List<Polyline> getPolylines() {
		List<Polyline> shown = new ArrayList<Polyline>();
		for (Polyline p : polylines) {
			if (!p.isRemoved()) {
				shown.add(p);
			}
		}
		return shown;
	}

	public LatLng getCameraTarget() {
		return cameraTarget;
	}

	public float getZoom() {
		return zoom;
	}

	public LatLngBounds getCameraBounds() {
		return cameraBounds;
	}
}
