/*
 * Rewrites the data file before start. It adds a third job with one attribute, a Survey action
 * with PRINT and WEB steps and form 601, and a Finish action with DELETE, plus the show.job.email
 * setting. The test finds the job by search and runs Survey through its form, then checks the
 * event and the started web intent. It then runs Finish through the e-mail prompt and waits until
 * the job is gone and the jobs screen is shown. event() looks up the server's events by action id.
 */
package com.brasatix.biz.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import com.brasatix.AppTestBase;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.DialogManager;

/**
 * A job action with a form (Safety check) and PRINT/WEB steps: the form opens, its values go with the action's event, the
 * web page opens; the stop action asks for e-mail addresses (show.job.email), which go with its event, and deletes the job.
 */
public class JobActionFormTest extends AppTestBase {

	@Test
	public void theFormAndTheEmailPromptFeedTheEvents() throws Exception {
		String xml = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
		String job = "<J D=\"9003|R-9003|Pump install|2|Normal|{ms:now+6h}|{ms:now+7h}|60\" EF=\"1\" SOID=\"1\" JDESC=\"New pump\">"
				+ "<AD N=\"Kim Ho\" P=\"5550177\" STR=\"5 Elm St\" C=\"Springfield\" S=\"IL\" Z=\"62704\" CO=\"US\"/>"
				+ "<AT ID=\"12\" JAID=\"12\" N=\"Model\" V=\"P-300\" AT=\"1\" SN=\"1\" MS=\"0\"/>"
				+ "<AC ID=\"51\" N=\"Survey\" AS=\"PRINT=@12@;WEB=http://example.com/pump;\" SN=\"1\" RP=\"0\" RQ=\"0\" TO=\"1\" C=\"0\" F=\"601\"/>"
				+ "<AC ID=\"52\" N=\"Finish\" AS=\"DELETE=;\" SN=\"2\" RP=\"0\" RQ=\"0\" TO=\"3\" C=\"0\"/></J>";
		// If the data file lacks the messages marker, this replace changes nothing, the job is
		// never loaded, and the 3 Jobs tap below fails.
		xml = xml.replace("<!-- messages:", job + "<!-- messages:");
		Files.write(data.toPath(), xml.replace("<P N=\"show.jobs\" V=\"1\"/>", "<P N=\"show.jobs\" V=\"1\"/><P N=\"show.job.email\" V=\"1\"/>")
				.getBytes(StandardCharsets.UTF_8));
		startAndLogIn("1111");
		tap("3 Jobs");
		type("#et_search", "Pump");
		tap("Pump install");
		tap("Actions");
		tap("Survey");
		assertTrue(onScreen("\"Safety check\""));
		type("field1", "Ann");
		tap("Submit");
		await("Survey event", () -> event("51") != null);
		// The event must carry the job id 9003 from the job's D field and the typed value under
		// the key 6011.
		assertTrue(event("51"), event("51").contains("WIID='9003'") && event("51").contains("6011=Ann"));
		assertEquals("http://example.com/pump", String.valueOf(lastStarted().getData()));
		// A timer reading 0:00 shows that the Survey action has started.
		assertTrue(onScreen("\"0:00\""));

		tap("Finish");
		await("e-mail prompt", () -> onScreen("\"Email the job\""));
		type("#3", "kim@example.com");
		tap("Send");
		await("Finish event", () -> event("52") != null);
		assertTrue(event("52"), event("52").contains("EID='kim@example.com'"));
		// Both conditions are polled together, since the jobs screen alone could come back before
		// DELETE has removed row 9003.
		await("the job deleted (DELETE=) and the list back", () -> DialogManager.getInstance().getCurrentScreen() instanceof JobsScreen
				&& ServiceManager.getInstance().getPersistenceService().load(Job.JOB_TABLE, Integer.valueOf(9003)) == null);
	}

	/** The event the server got for the job action with this id, or null. */
	private String event(String actionId) {
		// The quotes around the id keep an id such as 5 from matching 51; the first matching event
		// in the order events() gives is returned.
		for (String e : server.bridge().events()) {
			if (e.contains("WATID='" + actionId + "'")) return e;
		}
		return null;
	}
}
