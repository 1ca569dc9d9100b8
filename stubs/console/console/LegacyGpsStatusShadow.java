/*
 * Part of the STAND-IN device (stubs/console): Android 15 still accepts GpsStatus listeners from an app that
 * targets API 29, as this one does; Robolectric's LocationManager refuses them on every app from API 31 on.
 * This shadow keeps such listeners as the platform does for that target. Named in robolectric.properties.
 */
package console;

import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class LegacyGpsStatusShadow extends ShadowLocationManager {

	private final List<GpsStatus.Listener> listeners = new ArrayList<>();

	@Implementation
	@Override
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		// Returns true without the fine-location permission check the platform's LocationManager
		// makes, where a missing permission throws SecurityException.
		if (!listeners.contains(listener)) listeners.add(listener);
		return true;
	}

	@Implementation
	@Override
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		listeners.remove(listener);
	}

	@Override
	public List<GpsStatus.Listener> getGpsStatusListeners() {
		return new ArrayList<>(listeners);
	}
}
