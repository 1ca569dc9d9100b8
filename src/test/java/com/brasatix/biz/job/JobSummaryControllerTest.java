/*
 * Adds five display settings to the data file so the summary and details show the schedule,
 * contact name, phone, priority and duration. The test taps the contact to get a dial intent, and
 * taps the scheduled start to get a calendar edit intent whose title names the job. It opens
 * Details, goes to Jobs, and calls DialogManager.back once on the UI thread, which must land on
 * home.
 */
package com.brasatix.biz.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import android.content.Intent;

import com.brasatix.AppTestBase;
import com.brasatix.device.ui.DialogManager;

import console.Host;

/** Jobs -> Boiler repair -> Summary (schedule to the calendar, contact to the dialer) -> Details -> Jobs, which returns to the one list. */
public class JobSummaryControllerTest extends AppTestBase {

	@Test
	public void summaryAndDetailsShowTheJobAndJobsReturnsToTheList() throws Exception {
		String xml = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
		String shown = "";
		for (String p : new String[] { "display.sched_start_date", "display.cname", "display.cphone", "display.priority", "display.duration" }) {
			shown += "<P N=\"" + p + "\" V=\"1\"/>";
		}
		Files.write(data.toPath(), xml.replace("<P N=\"show.jobs\" V=\"1\"/>", "<P N=\"show.jobs\" V=\"1\"/>" + shown).getBytes(StandardCharsets.UTF_8));
		startAndLogIn("1111");
		tap("2 Jobs");
		tap("Boiler repair");
		tap("Summary");
		assertTrue(onScreen("\"Boiler makes noise\"") && onScreen("\"12 Main St Springfield, IL 62701\""));

		tap("Dana Cole");
		assertEquals("tel:5550199", String.valueOf(lastStarted().getData()));
		tap("Scheduled start");
		await("calendar prompt", () -> onScreen("Add this job to the calendar?"));
		tap("OK");
		Intent calendar = lastStarted();
		assertEquals(Intent.ACTION_EDIT, calendar.getAction());
		assertTrue(calendar.getStringExtra("title"), calendar.getStringExtra("title").contains("Boiler repair"));

		tap("Details");
		assertTrue(onScreen("\"Normal\"") && onScreen("\"2 hours\"") && onScreen("\"BX-77\""));

		tap("Jobs");
		assertTrue(DialogManager.getInstance().getCurrentScreen() instanceof JobsScreen);
		// back() runs through runOnUiThread and the idle lets it finish; Timesheet showing proves
		// one step reached home, so tapping Jobs did not stack a second list.
		Host.activity().runOnUiThread(() -> DialogManager.getInstance().back());
		Host.idle(1);
		assertTrue("one list above home\n" + Host.screen(), onScreen("\"Timesheet\""));
	}
}
