/*
 * Registers the device's push registration id with the server, or unregisters it, and records the
 * outcome under the device.gcm.status setting. The id and the unregister flag are the whole
 * persisted state, written and read back in the same order.
 */
package com.brasatix.device.communication.task;

import com.brasatix.device.AppConfig;
import com.brasatix.device.Application;
import com.brasatix.device.communication.DispatchMessage;
import com.brasatix.device.util.DateUtils2;
import com.brasatix.device.util.UserSettings;
import com.brasatix.device.util.xml.XmlTagNode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FcmRegistrationTask extends PersistableCommTask {

	private String gcmRegistrationId;
    /**
     * 0 asks to register; 1 adds the UNREG attribute to the request, and parseResponse treats any
     * non-zero value as an unregistration.
     */
    private int unregister;
	
            
	public FcmRegistrationTask(DispatchMessage message) {
		super("FCMRegistrationTask", "MDM2037", "MDM2038", message); //$NON-NLS-1$
	}
            
	public FcmRegistrationTask(String gcmRegId) {
		super("FCMRegistrationTask", "MDM2037", "MDM2038"); //$NON-NLS-1$
		gcmRegistrationId=gcmRegId;
		unregister=0;
	}

    public FcmRegistrationTask(String gcmRegId,int unreg){
        super("FCMRegistrationTask","MDM2037","MDM2038");
        gcmRegistrationId=gcmRegId;
        unregister=unreg;
    }
	@Override
	protected void readState(DataInputStream in, int desc) throws IOException {
		gcmRegistrationId = in.readUTF();
        unregister = in.readInt();
	}

	@Override
	protected void writeState(DataOutputStream out) throws IOException {
		out.writeUTF(gcmRegistrationId);
        out.writeInt(unregister);
	}

	@Override
	protected void parseResponse(InputStream in) throws IOException {
		// The status is set before the response is read, so a successful read keeps it and a
		// failed one overwrites it below.
		if(unregister == 0){
			UserSettings.setString("device.gcm.status", "SUCCESS");
		}else{
			UserSettings.setString("device.gcm.status", "UN_REGISTERED");
		}
		try{
			readResponse(in);
		}catch (Exception e) {
			log.error("FCMRegistrationTask", "Got the invalid response from server for GCM registration", e);
			
			UserSettings.removeSetting("device.gcm.registrationid");
			UserSettings.setString("device.gcm.status", "FAILURE");
			
		}
		super.parseResponse(in);
	}

	@Override
	protected void writeRequest(OutputStream outStream) throws IOException {
		XmlTagNode request = new XmlTagNode("MDM2037"); //$NON-NLS-1$
		
		request.addAttribute("U", Application.getInstance().getUserSettings().getPin());
		request.addAttribute("DID", Application.getInstance().getEngine().getDeviceId());
		// DTID carries the device type id, the same value ConfigDownloadTask sends as D.
		request.addAttribute("DTID", AppConfig.deviceTypeId);
		// DTM is the send time from now(), not a stored timestamp.
		request.addAttribute("DTM", DateUtils2.toCompactString(now()));
		
		request.addAttribute("GCM_REG", gcmRegistrationId);

		if(unregister==1)
			request.addAttribute("UNREG", 1);

		request.write(outStream);
	}
	
	@Override
	public boolean requiresPersistence() {
		return false;
	}

}
