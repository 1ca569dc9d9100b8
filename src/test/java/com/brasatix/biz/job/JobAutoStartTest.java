/*
 * Enables auto start in the data file and fills in the new-job form. It checks that the start
 * checkbox comes ticked and lies clear of the close icon before tapping Start. The test then waits
 * until the current screen is a JobActionBase showing the new job with a timer at 0:00.
 */
package com.brasatix.biz.job;

import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import com.brasatix.AppTestBase;
import com.brasatix.device.ui.DialogManager;

import console.Host;

/** With job.auto.start.enabled, a job created with "Start the job now" ticked opens its actions with the first one started. */
public class JobAutoStartTest extends AppTestBase {

	@Test
	public void aNewJobStartsItsFirstAction() throws Exception {
		String xml = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
		Files.write(data.toPath(), xml.replace("<P N=\"show.jobs\" V=\"1\"/>", "<P N=\"show.jobs\" V=\"1\"/><P N=\"job.auto.start.enabled\" V=\"1\"/>")
				.getBytes(StandardCharsets.UTF_8));
		startAndLogIn("1111");
		tap("2 Jobs");
		tap("#img_btn_add");
		type("field1", "Gas leak");
		type("field2", "SN-9");
		android.widget.CheckBox box = (android.widget.CheckBox) Host.find("#autoJobStart_checkbox");
		assertTrue(box.isChecked());
		// The box stays left of the Close button laid over the top right corner.
		int[] at = new int[2];
		box.getLocationInWindow(at);
		// The box's right edge, from getLocationInWindow plus its width, may be no more than the
		// root width minus the icon's intrinsic width; with a root 480 wide and an icon 48 wide,
		// the box must end at x 432 or to its left.
		assertTrue(at[0] + box.getWidth() <= box.getRootView().getWidth() - box.getResources().getDrawable(com.streetsmart.feature.R.drawable.forms_close_icon).getIntrinsicWidth());
		tap("Start");
		await("the new job's actions", () -> DialogManager.getInstance().getCurrentScreen() instanceof JobActionBase);
		// Gives the screen time to fill in before the text check.
		Host.idle(1);
		assertTrue(onScreen("\"Gas leak\"") && onScreen("\"0:00\""));
	}
}
