/*
 * Changes the view-mode setting on the server between two visits to the same job's Actions, and
 * checks which screen class DialogManager reports each time. The second value only takes effect
 * after the sync the class comment names, hence the taps on #5004 and #5006 and the idle before
 * Jobs is reopened.
 */
package com.brasatix.biz.job;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.brasatix.AppTestBase;
import com.brasatix.device.ui.DialogManager;

import console.Host;

/** device.jobaction.viewmode picks the actions screen: 2 the dial (JobActionFlipper), then, after a sync, 3 the pages (JobActionPages). */
public class JobActionBaseTest extends AppTestBase {

	@Test
	public void theViewModeSettingPicksTheActionsScreen() throws Exception {
		serverSetting("device.jobaction.viewmode", "2");
		startAndLogIn("1111");
		tap("2 Jobs");
		tap("Boiler repair");
		tap("Actions");
		assertTrue(DialogManager.getInstance().getCurrentScreen() instanceof JobActionFlipper);
		assertTrue(onScreen("\"Arrive\""));

		serverSetting("device.jobaction.viewmode", "3");
		tap("#5004");
		tap("#5006");
		Host.idle(3);
		tap("2 Jobs");
		tap("Boiler repair");
		tap("Actions");
		assertTrue(DialogManager.getInstance().getCurrentScreen() instanceof JobActionPages);
		assertTrue(onScreen("\"Arrive\""));
	}
}
