/*
 * Edits the data file before start so that Complete gets TO 3 and job.purge.age is 0; running
 * Arrive and then Complete on one job then removes it from the list. The server then deletes the
 * other job. After the next sync, the test waits until the home tile reads just Jobs and the job
 * table is empty.
 */
package com.brasatix.biz.job;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import com.brasatix.AppTestBase;
import com.brasatix.device.system.service.ServiceManager;

import console.Host;

/** With job.purge.age 0 a job whose stop action ran leaves the list at once; a job the server deletes leaves it on the next sync. */
public class JobPurgeTest extends AppTestBase {

	@Test
	public void endedAndDeletedJobsLeaveTheList() throws Exception {
		String xml = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
		// The replace needs the Complete element written exactly like this in the data file;
		// otherwise TO stays 0 and the first assertion fails.
		xml = xml.replace("<AC ID=\"42\" N=\"Complete\" AS=\"\" SN=\"2\" RP=\"0\" RQ=\"1\" TO=\"0\"", "<AC ID=\"42\" N=\"Complete\" AS=\"\" SN=\"2\" RP=\"0\" RQ=\"1\" TO=\"3\"");
		Files.write(data.toPath(), xml.replace("<P N=\"show.jobs\" V=\"1\"/>", "<P N=\"show.jobs\" V=\"1\"/><P N=\"job.purge.age\" V=\"0\"/>")
				.getBytes(StandardCharsets.UTF_8));
		startAndLogIn("1111");
		tap("2 Jobs");
		tap("O'Brien furnace check");
		tap("Actions");
		tap("Arrive");
		tap("Complete");
		// With a purge age of 0, any end time is old enough, so the ended job leaves the list
		// without waiting.
		Host.idle(2);
		assertFalse(onScreen("\"O'Brien furnace check\""));
		assertTrue(onScreen("\"Boiler repair\""));

		server.bridge().deleteRecord("J", "9001");
		tap("#5004");
		tap("#5006");
		// the home tile shows no count once no job is left
		await("the server's deletion", () -> onScreen("\"Jobs\"") && ServiceManager.getInstance().getPersistenceService().queryAll(Job.JOB_TABLE).isEmpty());
	}
}
