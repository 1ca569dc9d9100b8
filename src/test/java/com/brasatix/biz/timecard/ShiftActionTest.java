/*
 * First, a start shift linked to a form must open the form, send the answer with the start-shift
 * event and then put the worker on shift. Second, with device.end.shift.logout, end shift reaches
 * the server and then offers a logout whose Yes shuts the app down. The dialog helpers search the
 * live view trees of the dialogs still showing and are also used by EndShiftTripPromptTest.
 */
package com.brasatix.biz.timecard;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.brasatix.AppTestBase;

import console.Host;

/** A start shift linked to a form opens the form first and goes on after it; end shift with device.end.shift.logout offers to log out. */
public class ShiftActionTest extends AppTestBase {

	@Test
	public void formLinkedStartShiftAndEndShiftLogout() throws Exception {
		serverSetting("device.gps.max.wait.time", "1", "device.end.shift.logout", "1");
		// Form 603 has a single field, 6041, whose answer must go with the start-shift event.
		serverRecords("<FM ID=\"603\" VID=\"1\" T=\"Van check\" DF=\"0\" SYNC=\"0\" DESC=\"Before the shift\" EF=\"0\" TS=\"1\">"
				+ "<FF FFID=\"6041\" FFD=\"Van\" SIZE=\"20\" DTI=\"2\" R=\"1\" C=\"\" DV=\"\" DTID=\"0\" P=\"0\"/></FM>\n");
		startAndLogIn("1111");
		tap("Timesheet");
		tap("Start shift");
		assertTrue("the linked form first", onScreen("\"Van check\""));
		type("field", "Van 1");
		tap("Submit");
		await("start shift at the server", () -> server.bridge().timecardActions().size() == 1);
		// The newest event on the server is the start shift, carrying the form answer as 6041=Van
		// 1.
		String event = server.bridge().events().get(server.bridge().events().size() - 1);
		assertTrue("the form goes with the action: " + event, event.contains("WATID='1'") && event.contains("6041=Van 1"));
		await("on shift", () -> onScreen("\"End shift\""));

		tap("End shift");
		await("end shift at the server", () -> server.bridge().timecardActions().size() == 2);
		// An idle second lets the logout dialog appear before it is searched.
		Host.idle(1);
		assertTrue("the logout prompt", tapInShowingDialog("Yes"));
		await("the app shuts down", () -> exitStatus != null);
	}

	/** Taps a button of the dialog that shows (Host looks at the latest dialog only, which may be a closed one). */
	static boolean tapInShowingDialog(String text) {
		android.view.View v = inShowingDialog(text);
		if (v == null) return false;
		v.performClick();
		Host.idle(0.5);
		return true;
	}

	/**
	 * Returns the first matching view across the shown dialogs that are still open, or null if
	 * none matches.
	 */
	static android.view.View inShowingDialog(String text) {
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			android.view.View v = d.isShowing() ? find(d.getWindow().getDecorView(), text) : null;
			if (v != null) return v;
		}
		return null;
	}

	/**
	 * Depth-first search for a TextView whose text equals the given text exactly. Buttons match
	 * too, since Button extends TextView.
	 */
	private static android.view.View find(android.view.View v, String text) {
		if (v instanceof android.widget.TextView && text.equals(String.valueOf(((android.widget.TextView) v).getText()))) return v;
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				android.view.View f = find(((android.view.ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		}
		return null;
	}
}
