package com.brasatix.biz.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import com.brasatix.AppTestBase;
import com.brasatix.device.system.service.ServiceManager;

import console.Host;

/** Jobs -> add: type Repair, a name and the required serial number -> sent (MDM2012), kept with the server's id; the third job reaches MaxJobs. */
public class CreateJobControllerTest extends AppTestBase {

	@Test
	public void aCreatedJobIsSentAndTheCapDisablesTheAddButton() throws Exception {
		String xml = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
		Files.write(data.toPath(), xml.replace("<P N=\"show.jobs\" V=\"1\"/>", "<P N=\"show.jobs\" V=\"1\"/><P N=\"device.mjc\" V=\"1\"/><P N=\"MaxJobs\" V=\"3\"/>")
				.getBytes(StandardCharsets.UTF_8));
		startAndLogIn("1111");
		tap("2 Jobs");
		tap("#img_btn_add");
		type("field1", "Leaky valve");
		assertFalse("the required serial number gates Submit", Host.find("Create job", 2).isEnabled()); // the button below the title
		type("field2", "SN-5");
		assertTrue(Host.tap("Create job", 2));
		Host.idle(1);
		await("job created on the server", () -> server.bridge().hasRecord("J", "5000"));
		assertTrue(onScreen("\"Leaky valve\""));
		assertFalse("MaxJobs 3 reached", Host.find("#img_btn_add").isEnabled());
		String sent = lastSent("MDM2012");
		assertTrue(sent, sent.contains("Leaky valve") && sent.contains("SN-5") && sent.contains("Arrive") && sent.contains("Complete"));

		// the next sync brings the job back under the server's id; it stays one job
		tap("#5006");
		Host.idle(5);
		int copies = 0;
		for (Object j : ServiceManager.getInstance().getPersistenceService().queryAll(Job.JOB_TABLE)) {
			if ("Leaky valve".equals(((Job) j).getString("NAME"))) copies++;
		}
		assertEquals(1, copies);
	}
}
