/*
 * Send the log from Settings; the server must receive MDM2010 carrying a Log element.
 */
package com.brasatix.biz.settings;

import org.junit.Test;

import com.brasatix.AppTestBase;

public class SendLogTest extends AppTestBase {

	@Test
	public void theLogGoesToTheServer() throws Exception {
		startAndLogIn("1111");
		tap("Settings");
		tap("Send the log to the server");
		tap("Yes");
		await("the log on the server", () -> lastSent("MDM2010").contains("<Log>"));
	}
}
