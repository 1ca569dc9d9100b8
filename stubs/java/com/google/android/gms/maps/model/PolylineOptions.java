package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Play services' PolylineOptions: the points and look of a line. */
public final class PolylineOptions {
	final List<LatLng> points = new ArrayList<LatLng>();
	float width = 10f;
	int color = 0xFF000000;
	boolean geodesic;

	public PolylineOptions add(LatLng point) {
		points.add(point);
		return this;
	}

	public PolylineOptions width(float width) {
		this.width = width;
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	public PolylineOptions geodesic(boolean geodesic) {
		this.geodesic = geodesic;
		return this;
	}

	public List<LatLng> getPoints() {
		return points;
	}
}
