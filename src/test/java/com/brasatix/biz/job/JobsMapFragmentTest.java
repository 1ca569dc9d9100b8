/*
 * Turns on the map setting on the server, opens the jobs list, and gets the GoogleMap through
 * getMapAsync. It finds the marker tagged with job id 9002 and checks its latitude, then clicks it
 * and expects that job to be selected with its Summary shown. Tapping Map then leaves the map
 * filling the screen.
 */
package com.brasatix.biz.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.brasatix.AppTestBase;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import console.Host;

/** With display.job.map.mobile the jobs list shares the screen with a map of the jobs; a marker tap selects its job in the list. */
public class JobsMapFragmentTest extends AppTestBase {

	@Test
	public void markersShowTheJobsAndATapSelectsOne() throws Exception {
		server.bridge().putRecord("<P N=\"display.job.map.mobile\" V=\"1\"/>");
		startAndLogIn("1111");
		tap("2 Jobs");
		// A one-element array lets the lambda store the map; the callback is expected during the
		// idle that follows, so map[0] is read only after that idle.
		GoogleMap[] map = new GoogleMap[1];
		((MapView) Host.find("#mapView")).getMapAsync(m -> map[0] = m);
		Host.idle(1);
		Marker obrien = null;
		for (Marker m : map[0].getMarkers()) {
			// Calling equals on the Integer keeps markers with a null tag from matching.
			if (Integer.valueOf(9002).equals(m.getTag())) obrien = m;
		}
		assertEquals(39.80, obrien.getPosition().latitude, 1e-6);
		map[0].clickMarker(obrien);
		Host.idle(1);
		assertEquals(9002, JobListController.selectedJob.getId());
		assertTrue(onScreen("\"Summary\""));

		tap("Map");
		assertTrue("the map fills the screen", onScreen("\"Split view\"") && onScreen("\"List\""));
	}
}
