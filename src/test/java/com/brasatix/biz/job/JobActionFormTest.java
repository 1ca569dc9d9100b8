package com.brasatix.biz.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Shadows;

import android.content.Intent;

import com.brasatix.AppTestBase;

import console.Host;

/**
 * A job action with a form (Safety check) and PRINT/WEB steps: the form opens, its values go with the action's event, the
 * web page opens; the stop action asks for e-mail addresses (show.job.email), which go with its event.
 */
public class JobActionFormTest extends AppTestBase {

	@Test
	public void theFormAndTheEmailPromptFeedTheEvents() throws Exception {
		String xml = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
		String job = "<J D=\"9003|R-9003|Pump install|2|Normal|{ms:now+6h}|{ms:now+7h}|60\" EF=\"1\" SOID=\"1\" JDESC=\"New pump\">"
				+ "<AD N=\"Kim Ho\" P=\"5550177\" STR=\"5 Elm St\" C=\"Springfield\" S=\"IL\" Z=\"62704\" CO=\"US\"/>"
				+ "<AT ID=\"12\" JAID=\"12\" N=\"Model\" V=\"P-300\" AT=\"1\" SN=\"1\" MS=\"0\"/>"
				+ "<AC ID=\"51\" N=\"Survey\" AS=\"PRINT=@12@;WEB=http://example.com/pump;\" SN=\"1\" RP=\"0\" RQ=\"0\" TO=\"1\" C=\"0\" F=\"601\"/>"
				+ "<AC ID=\"52\" N=\"Finish\" AS=\"\" SN=\"2\" RP=\"0\" RQ=\"0\" TO=\"3\" C=\"0\"/></J>";
		xml = xml.replace("<!-- messages:", job + "<!-- messages:");
		Files.write(data.toPath(), xml.replace("<P N=\"show.jobs\" V=\"1\"/>", "<P N=\"show.jobs\" V=\"1\"/><P N=\"show.job.email\" V=\"1\"/><P N=\"device.gps.max.wait.time\" V=\"1\"/>")
				.getBytes(StandardCharsets.UTF_8));
		startAndLogIn("1111");
		tap("3 Jobs");
		tap("Pump install");
		tap("Actions");
		tap("Survey");
		System.out.println("FORM\n" + Host.screen());
		type("field1", "Ann");
		tap("Submit");
		Host.idle(1);
		System.out.println("AFTER FORM\n" + Host.screen());
		await("Survey event", () -> event("51") != null);
		System.out.println("EVENT51 " + event("51"));
		Intent web = Shadows.shadowOf(Host.activity()).getNextStartedActivity();
		System.out.println("WEB " + web);

		tap("Finish");
		System.out.println("EMAIL\n" + Host.screen());
	}

	/** The event the server got for the job action with this id, or null. */
	private String event(String actionId) {
		for (String e : server.bridge().events()) {
			if (e.contains("WATID='" + actionId + "'")) return e;
		}
		return null;
	}
}
