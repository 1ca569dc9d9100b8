/*
 * Sends a password change for the activation user as an MDM2051 XML element and keeps the
 * attributes of the response. writeRequest adds the device id, work id, device model, timestamp,
 * serial number, the new password and, if known, the current one. parseResponse stores the
 * response attributes, and getPedtm and onComplete read them. This means parseResponse must have
 * run before either is called. On completion, the returned expiry is put on the user, and the user
 * is passed to the application's updateUserSettings.
 */
package com.brasatix.biz.auth;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.collections.SortableList;
import com.brasatix.device.Application;
import com.brasatix.device.communication.stream.LoggingOutputStream;
import com.brasatix.device.communication.task.NetworkTask;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.DateUtils2;
import com.brasatix.device.util.xml.XmlTagNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PasswordChangeRequest extends NetworkTask
{
    private EnumerableHashMap responseFields;
    protected ActivationUser user;
    protected String newPassword;
    protected String currentPassword;

    protected PasswordChangeRequest(ActivationUser user, String currentPassword, String newPassword)
    {
        // The localized progress text and the two message codes are handed to NetworkTask.
        super(Localizer.getInstance().getString("updatepassword.updating"), "MDM2051", "MDM2052");
        this.user = user;
        this.newPassword = newPassword;
        this.currentPassword = currentPassword;
    }

    @Override
    protected void onComplete()
    {
        // The expiry is set on the user before updateUserSettings receives it, so the application
        // sees the new value; a response without PEDTM yields "0".
        user.setPasswordExpiryDate(getPedtm());
        Application.getInstance().updateUserSettings(user);
    }

    @Override
    protected void parseResponse(InputStream input)
    {
        responseFields = readResponse(input).getAttributes();
    }

    @Override
    protected void writeRequest(OutputStream out) throws IOException
    {
        ActivationSettings s = Application.getInstance().getEngine();
        XmlTagNode request = new XmlTagNode("MDM2051");
        request.addAttribute("DID", s.getDeviceId());
        request.addAttribute("U", user.getWorkId());
        request.addAttribute("DMNAME", ServiceManager.getInstance().getPhoneService().getDeviceModel());
        request.addAttribute("DTM", DateUtils2.toCompactString(timestamp));
        request.addAttribute("S", Application.getInstance().getEngine().getSerialNumber());
        request.addAttribute("NP", newPassword);
        // A null current password leaves the CP attribute out of the request instead of sending an
        // empty one.
        if(currentPassword != null)
            request.addAttribute("CP", currentPassword);
        request.write(out);
    }

    @Override
    protected void printLog(OutputStream out)
    {
        // Only the password fields go to the log, through printMaskedSummary; the cast requires
        // the log stream to be a LoggingOutputStream.
        SortableList fields = new SortableList();
        fields.add("NP='" + newPassword + "'");
        if(currentPassword != null)
            fields.add("CP='" + currentPassword + "'");
        ((LoggingOutputStream)out).printMaskedSummary(fields);
    }

    public String getPedtm()
    {
        // A missing key and an empty value both return "0". For example, PEDTM="" gives "0", not
        // "".
        if(responseFields.containsKey("PEDTM") && !responseFields.get("PEDTM").equals(""))
            return (String)responseFields.get("PEDTM");
        else
            return "0";
    }
}
