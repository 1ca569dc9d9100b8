/*
 * Edits the test data file before start so the job-cap settings are present, and adds a server job
 * type. The test then drives the add-job form: it picks Repair in the type spinner, fills in the
 * name and the serial number, creates the job, and checks both the MDM2012 message and the
 * disabled add button. A later sync must not duplicate the job, which is counted by name in the
 * job table.
 */
package com.brasatix.biz.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.brasatix.AppTestBase;
import com.brasatix.device.system.service.ServiceManager;

import console.Host;

/** Jobs -> add: type Repair (of two), a name and the required serial number -> sent (MDM2012), kept with the server's id; the third job reaches MaxJobs. */
public class CreateJobControllerTest extends AppTestBase {

	@Test
	public void aCreatedJobIsSentAndTheCapDisablesTheAddButton() throws Exception {
		String xml = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
		// The settings are spliced in right after show.jobs, so the data file must hold that exact
		// element; MaxJobs 3, with the two jobs already listed, leaves room for one more.
		Files.write(data.toPath(), xml.replace("<P N=\"show.jobs\" V=\"1\"/>", "<P N=\"show.jobs\" V=\"1\"/><P N=\"device.mjc\" V=\"1\"/><P N=\"MaxJobs\" V=\"3\"/>")
				.getBytes(StandardCharsets.UTF_8));
		serverRecords("<JT ID=\"2\" N=\"Install\" MJC=\"1\" SJN=\"1\" EF=\"0\"><AC ID=\"23\" N=\"Arrive\" AS=\"\" SN=\"1\" RP=\"0\" RQ=\"1\" TO=\"1\" C=\"0\"/></JT>");
		startAndLogIn("1111");
		tap("2 Jobs");
		tap("#img_btn_add");
		// the one-argument setSelection tells the listener at once, with no view (a case that crashed on the null view)
		Spinner types = spinner(Host.top());
		// Every item is scanned, because Repair's position in the spinner is not fixed; the loop
		// keeps going after a match, so a later item with the same name would be the one selected.
		for (int i = 0; i < types.getCount(); i++) {
			if ("Repair".equals(((JobType) types.getItemAtPosition(i)).getString("NAME"))) types.setSelection(i);
		}
		// Gives the selection time to take effect before anything is typed into the form.
		Host.idle(0.5);
		type("field1", "Leaky valve");
		assertFalse("the required serial number gates Submit", Host.find("Create job", 2).isEnabled()); // the button below the title
		type("field2", "SN-5");
		assertTrue(Host.tap("Create job", 2));
		Host.idle(1);
		// Waits for the server to hold a job record with id 5000, the id the created job is kept
		// under.
		await("job created on the server", () -> server.bridge().hasRecord("J", "5000"));
		assertTrue(onScreen("\"Leaky valve\""));
		assertFalse("MaxJobs 3 reached", Host.find("#img_btn_add").isEnabled());
		String sent = lastSent("MDM2012");
		assertTrue(sent, sent.contains("Leaky valve") && sent.contains("SN-5") && sent.contains("Arrive") && sent.contains("Complete"));

		// the next sync brings the job back under the server's id; it stays one job
		tap("#5006");
		Host.idle(5);
		// Counts by name rather than by id, so a copy saved under a second id would show up as 2.
		int copies = 0;
		for (Object j : ServiceManager.getInstance().getPersistenceService().queryAll(Job.JOB_TABLE)) {
			if ("Leaky valve".equals(((Job) j).getString("NAME"))) copies++;
		}
		assertEquals(1, copies);
	}

	private static Spinner spinner(View v) {
		if (v instanceof Spinner) return (Spinner) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Spinner s = spinner(((ViewGroup) v).getChildAt(i));
			if (s != null) return s;
		}
		return null;
	}
}
