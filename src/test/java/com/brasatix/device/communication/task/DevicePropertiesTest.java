/*
 * On a first start, waits until the device-properties download flag is stored. It then reloads
 * DeviceProperties and checks that values from the server replaced the defaults.
 */
package com.brasatix.device.communication.task;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.brasatix.AppTestBase;
import com.brasatix.device.resources.DeviceProperties;

/** On a new device the device properties come down from the server (MDM2017) and are read back. */
public class DevicePropertiesTest extends AppTestBase {

	@Test
	public void theFirstStartDownloadsTheDeviceProperties() throws Exception {
		startAndLogIn("1111");
		await("the properties stored", () -> DeviceProperties.getInstance().getBoolean("device.properties.downloaded", false));
		// load rereads the stored properties, so the values below come from the store, not from
		// memory.
		DeviceProperties.getInstance().load();
		// The default passed is 0, so reading 600 proves the server's value arrived.
		await("a property from the server", () -> DeviceProperties.getInstance().getInt("comm.freq.idle.period", 0) == 600);
		// The default passed is true, so false can only come from the server.
		assertFalse(DeviceProperties.getInstance().getBoolean("use.fused.api", true));
	}
}
