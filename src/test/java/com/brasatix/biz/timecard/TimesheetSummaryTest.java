/*
 * Starts a shift and opens the summary tab, which must show the week and today's actions as the
 * server reports them. With the server stopped, reopening the tab shows the last update time
 * instead.
 */
package com.brasatix.biz.timecard;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.brasatix.AppTestBase;

/** Timesheet summary tab (MDM2049): the week and today's actions from the server; offline, the last update time. */
public class TimesheetSummaryTest extends AppTestBase {

	@Test
	public void summaryShowsTheServersWeekAndTodayAndTheLastUpdateWhenOffline() throws Exception {
		serverSetting("device.gps.max.wait.time", "1");
		startAndLogIn("1111");
		tap("Timesheet");
		tap("Start shift");
		await("start shift at the server", () -> server.bridge().timecardActions().size() == 1);

		tap("Summary");
		// The rows show the weekly range and today's start-shift action.
		await("summary rows", () -> onScreen("#tv_weekly_range") && onScreen("- Start shift\"  #tv_shift_action"));
		assertTrue(onScreen("\"Work hours - 0h 0m\"") && onScreen("\"Today On shift\""));

		// With the server stopped the summary cannot refresh, so it falls back to the last update.
		server.stop();
		tap("Actions");
		tap("Summary");
		await("last update", () -> onScreen("Last Update"));
	}
}
