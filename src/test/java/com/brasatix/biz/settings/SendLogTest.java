package com.brasatix.biz.settings;

import org.junit.Test;

import com.brasatix.AppTestBase;
import com.brasatix.device.Sent;

public class SendLogTest extends AppTestBase {

	@Test
	public void theLogGoesToTheServer() throws Exception {
		startAndLogIn("1111");
		tap("Settings");
		tap("Send the log to the server");
		tap("Yes");
		await("the log on the server", () -> Sent.last(tmp, "MDM2010").contains("<Log>"));
	}
}
