/*
 * Builds three Location2 records through at(), two with coordinates and one without, and sorts
 * them both ways with the comparator LocationListController makes for the distance menu item. The
 * GPS providers are set to an empty array and the controller's distanceProvider is set to a GpsFix
 * by hand. distanceTo is also checked against a fixed value.
 */
package com.brasatix.biz.location;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.brasatix.device.gps.GpsFix;
import com.brasatix.device.gps.GpsProvider;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.MenuItem2;

/** The locations' distance sort: nearest (or farthest) first from the fix, those without coordinates last. */
@RunWith(RobolectricTestRunner.class)
public class DistanceSortTest {

	static Location2 at(String name, Double lat, Double lon) {
		Address a = new Address("1 Main St", null, "Springfield", "IL", null, null);
		// With lat null, the address gets no coordinates, and the sort then places it last in both
		// directions.
		if (lat != null) {
			a.setValue("LATITUDE", lat);
			a.setValue("LONGITUDE", lon);
		}
		Location2 l = new Location2();
		l.setValue("NAME", name);
		l.setValue("ADDRESS", a);
		return l;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static List<String> sorted(LocationListController c, boolean desc, Location2... ls) {
		// The Comparator is used raw on Location2 items, hence the suppressed warnings.
		Comparator cmp = c.createComparator(new MenuItem2(0, 0, "locations.sort.distance.asc", 0, "locations.sort.distance.desc", 0), desc);
		List<Location2> list = new ArrayList<>(Arrays.asList(ls));
		list.sort(cmp);
		List<String> names = new ArrayList<>();
		for (Location2 l : list) names.add(l.getString("NAME"));
		return names;
	}

	@Test
	public void nearestOrFarthestFirstAndNoCoordinatesLast() {
		ServiceManager.getInstance().setGpsProviders(new GpsProvider[0], null);
		LocationListController c = new LocationListController();
		GpsFix fix = new GpsFix(0, System.currentTimeMillis());
		fix.setDouble("LATITUDE", 39.806);
		fix.setDouble("LONGITUDE", -89.644);
		c.distanceProvider = fix;
		// From the fix at 39.806, -89.644, Hospital lies 0.001 degrees off on each axis, while
		// Depot lies 0.036 south and 0.016 west, so Hospital is nearest.
		Location2 depot = at("Depot", 39.77, -89.66), hospital = at("Hospital", 39.807, -89.643), none = at("Shed", null, null);
		assertEquals(Arrays.asList("Hospital", "Depot", "Shed"), sorted(c, false, none, depot, hospital));
		// Descending swaps only the located pair, and Shed stays last, so a missing position is
		// not simply given an infinite distance.
		assertEquals(Arrays.asList("Depot", "Hospital", "Shed"), sorted(c, true, hospital, none, depot));
		// 0.036 degrees of latitude is about 4.0 km and 0.016 of longitude at this latitude about
		// 1.4 km, which gives about 4.2 km, or 2.63 miles, inside 2.6 ± 0.1.
		assertEquals(2.6, c.distanceTo(depot), 0.1);
	}
}
