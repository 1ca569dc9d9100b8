package com.brasatix.biz.job;

import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import com.brasatix.AppTestBase;
import com.brasatix.device.ui.DialogManager;

import console.Host;

/** device.jobaction.viewmode picks the actions screen: 2 the dial (JobActionFlipper), then, after a sync, 3 the pages (JobActionPages). */
public class JobActionBaseTest extends AppTestBase {

	@Test
	public void theViewModeSettingPicksTheActionsScreen() throws Exception {
		setViewMode("2");
		startAndLogIn("1111");
		tap("2 Jobs");
		tap("Boiler repair");
		tap("Actions");
		assertTrue(DialogManager.getInstance().getCurrentScreen() instanceof JobActionFlipper);
		assertTrue(onScreen("\"Arrive\""));

		setViewMode("3");
		tap("#5004");
		tap("#5006");
		Host.idle(3);
		tap("2 Jobs");
		tap("Boiler repair");
		tap("Actions");
		assertTrue(DialogManager.getInstance().getCurrentScreen() instanceof JobActionPages);
		assertTrue(onScreen("\"Arrive\""));
	}

	private void setViewMode(String mode) throws Exception {
		String xml = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8).replaceAll("<P N=\"device.jobaction.viewmode\" V=\"\\d\"/>", "");
		Files.write(data.toPath(), xml.replace("<P N=\"show.jobs\" V=\"1\"/>", "<P N=\"show.jobs\" V=\"1\"/><P N=\"device.jobaction.viewmode\" V=\"" + mode + "\"/>")
				.getBytes(StandardCharsets.UTF_8));
		data.setLastModified(System.currentTimeMillis() + 2000);
	}
}
