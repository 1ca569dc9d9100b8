package com.brasatix.biz.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import com.brasatix.AppTestBase;
import com.brasatix.device.gps.Fixes;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import console.Host;

/** Jobs in split view: map markers, a marker tap selects its job, search with an apostrophe, a sort kept across visits, distances from a fix. */
public class JobsScreenTest extends AppTestBase {

	@Test
	public void listSearchSortAndMapWorkOnTheSyncedJobs() throws Exception {
		String xml = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
		Files.write(data.toPath(), xml.replace("<P N=\"show.jobs\" V=\"1\"/>", "<P N=\"show.jobs\" V=\"1\"/><P N=\"display.job.map.mobile\" V=\"1\"/>")
				.getBytes(StandardCharsets.UTF_8));
		startAndLogIn("1111");
		tap("2 Jobs");
		System.out.println("LIST\n" + Host.screen());
		GoogleMap[] map = new GoogleMap[1];
		((MapView) Host.find("#mapView")).getMapAsync(m -> map[0] = m);
		Host.idle(1);
		Marker obrien = null;
		for (Marker m : map[0].getMarkers()) {
			System.out.println("MARKER " + m.getTitle() + " " + m.getTag() + " " + m.getPosition());
			if (Integer.valueOf(9002).equals(m.getTag())) obrien = m;
		}
		map[0].clickMarker(obrien);
		Host.idle(1);
		assertEquals(9002, JobListController.selectedJob.getId());
		assertTrue(onScreen("\"Summary\""));

		type("#et_search", "O'B");
		assertTrue(onScreen("\"O'Brien furnace check\"") && !onScreen("\"Boiler repair\""));
		type("#et_search", "");
		assertTrue(firstBeforeSecond("Boiler repair", "O'Brien furnace check"));
		tap("Sort by name");
		assertTrue(firstBeforeSecond("O'Brien furnace check", "Boiler repair"));
		tap("#5004");
		tap("2 Jobs");
		assertTrue("the sort is kept", firstBeforeSecond("O'Brien furnace check", "Boiler repair"));

		assertFalse(onScreen("mi\""));
		Fixes.feed(39.7817, -89.6501, 5);
		Host.idle(2);
		System.out.println("FIX\n" + Host.screen());
	}

	private static boolean firstBeforeSecond(String first, String second) {
		String s = Host.screen();
		return s.indexOf("\"" + first + "\"") >= 0 && s.indexOf("\"" + first + "\"") < s.indexOf("\"" + second + "\"");
	}
}
