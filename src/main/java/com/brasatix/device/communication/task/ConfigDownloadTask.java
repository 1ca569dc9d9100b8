/*
 * Fetches configuration properties of one type from the server and stores them locally.
 * writeRequest sends the type with the device type, model and OS version. parseResponse reads the
 * header's S flag and DTM time, saves every P tag as a name/value record, then records the sync
 * time. Only the property type is persisted, so a task rebuilt from a DispatchMessage gets its
 * type back through readState.
 */
package com.brasatix.device.communication.task;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.device.AppConfig;
import com.brasatix.device.DeviceProperty;
import com.brasatix.device.communication.DispatchMessage;
import com.brasatix.device.resources.PropertyRecord;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.UserSettings;
import com.brasatix.device.util.xml.XmlReader;
import com.brasatix.device.util.xml.XmlTagNode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ConfigDownloadTask extends PersistableCommTask {
	private static final Logger2 log = Logger2.getLogger("UIInfo");

	/**
	 * Set from the response's S header only when that value is a non-blank number: "1" gives true,
	 * any other number such as "0" gives false, and a blank or non-numeric value leaves the
	 * previous setting.
	 */
	protected boolean enabled = false;

	private short propertyType;

	/**
	 * propertyType stays zero here unless readState sets it, and with zero parseResponse stores
	 * none of the P tags.
	 */
	public ConfigDownloadTask(DispatchMessage message) {
		super("Downloading configurations.", "MDM2017", "MDM2018", message); //$NON-NLS-1$
	}

	public ConfigDownloadTask(short type) {
		super("Downloading configurations.", "MDM2017", "MDM2018"); //$NON-NLS-1$
		propertyType = type;

	}

	@Override
	protected void readState(DataInputStream in, int desc) throws IOException {
		propertyType = in.readShort();

	}

	@Override
	protected void writeState(DataOutputStream out) throws IOException {
		out.writeShort(propertyType);
	}

	@Override
	protected void parseResponse(InputStream in) throws IOException {

		XmlReader reader = readResponse(in);
		String enabledFlag = (String) reader.getAttributes().get("S");

		String syncTime = (String) reader.getAttributes().get("DTM");
		if (StringUtils.isBlank(enabledFlag) == false && StringUtils.isNumeric(enabledFlag) == true) {
			enabled = (Integer.parseInt(enabledFlag) == 1);
		}

		String tag;

		// Walks the remaining tags in order; tags other than P are read past and ignored.
		while ((tag = reader.readTag()) != null) {
			if ("P".equals(tag) == true) {
				EnumerableHashMap attributes = reader.getAttributes();

				log.debug("DevicePropertyCommTask", "DevicePropertyCommTask : Unmarshal : type is : " + propertyType + "  name: " + attributes.get("N") + "   value: " + attributes.get("V"));
				// type 1 is stored as a device property, type 2 as a property record; other types are skipped
				if (propertyType == 1) {
					ServiceManager.getInstance().getPersistenceService().save(new DeviceProperty((String) attributes.get("N"), (String) attributes.get("V")));
				} else if (propertyType == 2) {
					ServiceManager.getInstance().getPersistenceService().save(new PropertyRecord((String) attributes.get("N"), (String) attributes.get("V")));
				}

			}
		}
		// Stored only after all P tags are handled, so an exception while reading or saving the
		// tags leaves the earlier sync time untouched.
		UserSettings.setString("device.settings.sync.time", syncTime);
		super.parseResponse(in);
	}

	@Override
	protected void writeRequest(OutputStream outStream) throws IOException {
		XmlTagNode request = new XmlTagNode("MDM2017"); //$NON-NLS-1$

		request.addAttribute("T", propertyType);

		request.addAttribute("D", AppConfig.deviceTypeId);

		request.addAttribute("M", ServiceManager.getInstance().getPhoneService().getDeviceModel());

		request.addAttribute("F", ServiceManager.getInstance().getPhoneService().getOsVersion());

		request.write(outStream);
	}

	@Override
	public boolean requiresPersistence() {
		return false;
	}

}
