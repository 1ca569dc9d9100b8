package com.brasatix.biz.timecard;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.brasatix.AppTestBase;

import console.Host;

/** A start shift linked to a form opens the form first and goes on after it; end shift with device.end.shift.logout offers to log out. */
public class ShiftActionTest extends AppTestBase {

	@Test
	public void formLinkedStartShiftAndEndShiftLogout() throws Exception {
		ServerPrefs.add(data, "device.gps.max.wait.time", "1", "device.end.shift.logout", "1");
		ServerPrefs.addRecords(data, "<FM ID=\"603\" VID=\"1\" T=\"Van check\" DF=\"0\" SYNC=\"0\" DESC=\"Before the shift\" EF=\"0\" TS=\"1\">"
				+ "<FF FFID=\"6041\" FFD=\"Van\" SIZE=\"20\" DTI=\"2\" R=\"1\" C=\"\" DV=\"\" DTID=\"0\" P=\"0\"/></FM>\n");
		startAndLogIn("1111");
		tap("Timesheet");
		tap("Start shift");
		System.out.println("FORM\n" + Host.screen());
		type("field", "Van 1");
		Host.tap("Submit");
		Host.idle(2);
		System.out.println("AFTER\n" + Host.screen());
		await("start shift at the server", () -> server.bridge().timecardActions().size() == 1);
		System.out.println("EV " + server.bridge().events());
		await("on shift", () -> onScreen("\"End shift\""));
		org.robolectric.shadows.ShadowLog.stream = System.out;
		com.brasatix.device.util.Logger2.setLevel(31);
		System.out.println("SETTING " + com.brasatix.device.util.UserSettings.getString("device.end.shift.logout"));
		tap("End shift");
		await("end shift at the server", () -> server.bridge().timecardActions().size() == 2);
		Host.idle(1);
		System.out.println("LOGOUT\n" + Host.screen());
		tap("Yes");
		Host.idle(3);
		System.out.println("EXIT " + exitStatus + "\n" + Host.screen());
	}
}
