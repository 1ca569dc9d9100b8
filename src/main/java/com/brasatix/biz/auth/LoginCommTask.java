/*
 * Network request that checks a PIN. writeRequest sends an MDM2053 element with the user's PIN,
 * the device id, model and serial number, and the timestamp. parseResponse keeps the response
 * attributes. onComplete copies UID and PEDTM into the ActivationUser given at construction, where
 * the caller reads them.
 */
package com.brasatix.biz.auth;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.device.Application;
import com.brasatix.device.communication.task.NetworkTask;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.DateUtils2;
import com.brasatix.device.util.xml.XmlTagNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LoginCommTask extends NetworkTask {
	private EnumerableHashMap response;
	private ActivationUser account;

	public LoginCommTask(ActivationUser user) {
		super(Localizer.getInstance().getString("login.loggingin"), "MDM2053", "MDM2054");
		account = user;
	}

	@Override
	protected void parseResponse(InputStream in) {
		response = readResponse(in).getAttributes();
	}

	/**
	 * copies the values of the parsed response into the user
	 */
	@Override
	protected void onComplete() {
		account.setWorkId(getUid());
		account.setPasswordExpiryDate(getPendingDateTime());
	}

	@Override
	protected void writeRequest(OutputStream out) throws IOException {

		Application settings = Application.getInstance();
		ActivationSettings engineSettings = settings.getEngine();

		XmlTagNode xnt = new XmlTagNode("MDM2053");
		xnt.addAttribute("P", account.getPin());
		xnt.addAttribute("DID", engineSettings.getDeviceId());
		xnt.addAttribute("DMNAME",
				ServiceManager.getInstance().getPhoneService().getDeviceModel());
		xnt.addAttribute("S", Application.getInstance()
				.getEngine().getSerialNumber());

		xnt.addAttribute("DTM", DateUtils2
				.toCompactString(timestamp));

		xnt.write(out);
	}

	public int getUid() {
		// UID must be present and numeric, or parseInt throws NumberFormatException.
		return Integer.parseInt((String) response.get("UID"));
	}

	public String getPendingDateTime() {
		// A missing or empty PEDTM gives "0", so the expiry check in AuthTask.authenticatePin
		// comes out false.
		if ((response.containsKey("PEDTM"))
				&& (!response.get("PEDTM").equals(""))) {
			return ((String) response.get("PEDTM"));
		}
		return "0";
	}
}
