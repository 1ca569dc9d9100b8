/*
 * Sends an activation request and turns the reply into stored activation state. writeRequest emits
 * one MDM2020 element. parseResponse keeps the root attributes and collects each P child as a
 * name/value setting. onComplete needs both: it saves an ActivationSettings, saves the collected
 * settings, and installs the record as the engine.
 */
package com.brasatix.biz.auth;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.collections.SortableList;
import com.brasatix.device.Application;
import com.brasatix.device.AppConfig;
import com.brasatix.device.communication.task.NetworkTask;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.UserSettings;
import com.brasatix.device.util.xml.XmlReader;
import com.brasatix.device.util.xml.XmlTagNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ActivationRequest extends NetworkTask {
    /**
     * Root attributes of the reply. This stays null until parseResponse runs, so a getter called
     * earlier throws a NullPointerException.
     */
    private EnumerableHashMap response;
    private SortableList properties = new SortableList();

    String payload;

    public ActivationRequest(String payload) {
	super(Localizer.getInstance().localize("activation.message"),
		"MDM2020", "MDM50");
	this.payload = payload;
    }

    /**
     * Each element must be a UserSettingRecord, or the cast fails; a null list saves nothing.
     */
    private void saveProperties(SortableList properties) {
	if (properties != null) {
	    for (int i = 0; i < properties.size(); i++) {
		UserSettings.saveSetting((UserSettingRecord) properties.get(i));
	    }
	}
    }

    @Override
    protected void onComplete() {
	ActivationSettings as = new ActivationSettings(getDeviceId(), payload,
		getSessionToken(), getTimestamp2(), getPasswordExpiryDate());
	as.save();
	saveProperties(properties);
	Application.getInstance().setEngine(as);
    }

    @Override
    protected void parseResponse(InputStream is) {
	XmlReader reader = readResponse(is);
	response = reader.getAttributes();

	String tag;
	while ((tag = reader.readTag()) != null) {
	    // Tags other than P are read past and dropped. A P without N or V yields a record with a
	    // null name or value.
	    if ("P".equals(tag)) {
		EnumerableHashMap attributes = reader.getAttributes();
		properties.add(new UserSettingRecord(
			(String) attributes.get("N"),
			(String) attributes.get("V")));
	    }
	}
    }

    @Override
    public void writeRequest(OutputStream os) throws IOException {
	XmlTagNode node = new XmlTagNode("MDM2020");
	node.addAttribute("D", AppConfig.deviceTypeId);
	node.addAttribute("DMNAME", ServiceManager
		.getInstance().getPhoneService().getDeviceModel());
	node.addAttribute("P", payload);
	node.addAttribute("B", AppConfig.version);
	node.write(os);
    }

    /**
     * Integer.parseInt throws NumberFormatException when DID is missing or not a decimal integer,
     * and getTimestamp2 does the same for DTM.
     */
    public int getDeviceId() {
	return Integer.parseInt((String) response.get("DID"));
    }

    public long getTimestamp2() {
	return Long.parseLong((String) response.get("DTM"));
    }

    public String getSessionToken() {
	return (String) response.get("S");
    }

    /**
     * A missing or empty PEDTM reads as "0", the same default ActivationSettings uses when nothing
     * is stored.
     */
    public String getPasswordExpiryDate() {
	if (!response.containsKey("PEDTM")
		|| response.get("PEDTM").equals(""))
	    return "0";
	else
	    return (String) response.get("PEDTM");
    }

    public String getUser() {
	return (String) response.get("U");
    }
}
