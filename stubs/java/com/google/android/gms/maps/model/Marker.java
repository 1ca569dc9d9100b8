/*
 * Nothing is drawn here; remove only sets a flag, where Play services takes the marker off its
 * map.
 */
package com.google.android.gms.maps.model;

/** Stand-in for Play services' Marker: a marker the map stand-in keeps, with its icon, tag and info-window state. */
public final class Marker {
	private final LatLng position;
	private final String title;
	private final String snippet;
	private BitmapDescriptor icon;
	private Object tag;
	private boolean infoWindowShown;
	private boolean removed;

	public Marker(MarkerOptions options) {
		this.position = options.position;
		this.title = options.title;
		this.snippet = options.snippet;
		this.icon = options.icon;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public void showInfoWindow() {
		infoWindowShown = !removed;
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	public void remove() {
		removed = true;
		infoWindowShown = false;
	}

	public boolean isRemoved() {
		return removed;
	}
}
