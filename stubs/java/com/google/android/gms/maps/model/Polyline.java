/*
 * Unlike Play services' Polyline, nothing is drawn, and remove only sets a flag that isRemoved
 * reports.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Play services' Polyline: a line the map stand-in keeps until removed. */
public final class Polyline {
	private final List<LatLng> points;
	private final float width;
	private final int color;
	private boolean removed;

	public Polyline(PolylineOptions options) {
		points = new ArrayList<LatLng>(options.points);
		width = options.width;
		color = options.color;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public float getWidth() {
		return width;
	}

	public int getColor() {
		return color;
	}

	public void remove() {
		removed = true;
	}

	public boolean isRemoved() {
		return removed;
	}
}
