package com.google.android.gms.maps.model;

/** Stand-in for Play services' BitmapDescriptor: the image of a marker (here: a drawable resource id). */
public final class BitmapDescriptor {
	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	public int getResourceId() {
		return resourceId;
	}
}
