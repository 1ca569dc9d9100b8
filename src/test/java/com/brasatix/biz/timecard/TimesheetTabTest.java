/*
 * On a device without a touch screen, pressing key 1 on the list home opens the timesheet tab. The
 * start shift tapped there must reach the server and show the worker on shift.
 */
package com.brasatix.biz.timecard;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.annotation.Config;

import android.view.KeyEvent;

import com.brasatix.AppTestBase;

import console.Host;

/** A device without a touch screen: row 1 of the list home is the timesheet tab; its start shift reaches the server. */
@Config(qualifiers = "notouch")
public class TimesheetTabTest extends AppTestBase {

	@Test
	public void listHomeTimesheetStartsAShift() throws Exception {
		serverSetting("device.gps.max.wait.time", "1");
		startAndLogIn("1111");
		// Key 1 picks row 1 of the list home, the timesheet tab.
		Host.key(KeyEvent.KEYCODE_1);
		tap("Start shift");
		await("start shift at the server", () -> server.bridge().timecardActions().size() == 1);
		// The server's single timecard action is the start shift, with action id "1".
		assertEquals("1", server.bridge().timecardActions().get(0)[1]);
		await("on shift", () -> onScreen("\"End shift\""));
	}
}
