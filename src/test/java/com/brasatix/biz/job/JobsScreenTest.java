/*
 * Opens the synced jobs list and checks a relative due time and the New status. It searches with
 * an apostrophe, then checks the default order, the sort by name, and that the sort survives
 * leaving and reopening the list. firstBeforeSecond reads job names straight from the ListView's
 * adapter, which list() finds by a depth-first walk from Host.top().
 */
package com.brasatix.biz.job;

import static org.junit.Assert.assertTrue;


import org.junit.Test;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.brasatix.AppTestBase;

import console.Host;

/** Jobs list: the synced jobs with schedule and status, search with an apostrophe, a sort kept across visits (no distances without a fix). */
public class JobsScreenTest extends AppTestBase {

	@Test
	public void searchAndSortWorkOnTheSyncedJobs() throws Exception {
		startAndLogIn("1111");
		tap("2 Jobs");
		// the job is due an hour after the stand-in started: "In 59 minutes", or less on a slow machine
		assertTrue(Host.screen().matches("(?s).*\"In [1-5]?\\d minutes\".*") && onScreen("\"New\""));
		type("#et_search", "O'B");
		assertTrue(onScreen("\"O'Brien furnace check\"") && !onScreen("\"Boiler repair\""));
		// Clearing the search brings both jobs back before the order checks.
		type("#et_search", "");
		assertTrue(firstBeforeSecond("Boiler repair", "O'Brien furnace check"));
		tap("Name");
		assertTrue(firstBeforeSecond("O'Brien furnace check", "Boiler repair"));
		tap("#5004");
		tap("2 Jobs");
		assertTrue("the sort is kept", firstBeforeSecond("O'Brien furnace check", "Boiler repair"));
	}

	/** Whether the list holds the first job above the second (the split view shows only the top rows). */
	private static boolean firstBeforeSecond(String first, String second) {
		ListView list = list(Host.top());
		String order = "";
		// Names are joined with | in adapter order, and indexOf then compares their positions;
		// "|A|B" gives 1 for A and 3 for B, so A comes first, and a missing name gives -1, which
		// makes the result false.
		for (int i = 0; i < list.getAdapter().getCount(); i++) order += "|" + ((Job) list.getAdapter().getItem(i)).getString("NAME");
		return order.indexOf(first) >= 0 && order.indexOf(first) < order.indexOf(second);
	}

	private static ListView list(View v) {
		if (v instanceof ListView) return (ListView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = list(((ViewGroup) v).getChildAt(i));
			if (l != null) return l;
		}
		return null;
	}
}
