package com.google.android.gms.maps;

import android.content.Context;

/** Stand-in for Play services' MapsInitializer: the map stand-in needs no set-up; 0 means success. */
public final class MapsInitializer {
	public static int initialize(Context context) {
		return 0;
	}
}
