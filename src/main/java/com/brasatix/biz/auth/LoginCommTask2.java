/*
 * Sends the MDM2000 login request and applies its response to the device settings and the current
 * user. The constructor takes a snapshot of usage counters, launch and shutdown types and the
 * previous session start from UserSettings, then replaces the stored session start with the
 * current time. writeRequest sends these as XML attributes. parseResponse keeps the root
 * attributes in responseParams and the P child records in pendingSettings. onComplete then, while
 * the communication service is paused, clears settings when the worker changes, stores the EULA
 * text and pending settings, updates timecard status and installs the new ActivationUser. The
 * getters all read responseParams, so they can be used only after parseResponse has run.
 */
package com.brasatix.biz.auth;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.collections.SortableList;
import com.brasatix.device.AppConfig;
import com.brasatix.device.Application;
import com.brasatix.device.communication.DispatchMessage;
import com.brasatix.device.communication.stream.LoggingOutputStream;
import com.brasatix.device.communication.task.PersistableCommTask;
import com.brasatix.device.resources.DeviceProperties;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.DateUtils2;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.UserSettings;
import com.brasatix.device.util.xml.XmlReader;
import com.brasatix.device.util.xml.XmlTagNode;
import com.brasatix.biz.timecard.TimecardActionManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class LoginCommTask2 extends PersistableCommTask {

	/**
	 * Filled by parseResponse with server P records and by onComplete with the biometric flags,
	 * then written to UserSettings in onComplete after any clear.
	 */
	private SortableList pendingSettings = new SortableList();
	protected String username;
	protected String password;
	private String forceEula;
	private String networkId;
	private String startTime;
	private String exitTime;
	private long appDuration;
	private int commFailed;
	private int commSuccess;
	private int gpsFailed;
	private int gpsSuccess;
	String sessionStartTime;
	/**
	 * Root attributes of the response; null until parseResponse runs, so every getter and
	 * onComplete throw NullPointerException before that.
	 */
	private EnumerableHashMap responseParams;

	/**
	 * Built from a dispatch message; the login fields and counters keep their Java defaults (null
	 * or 0) unless set elsewhere.
	 */
	public LoginCommTask2(DispatchMessage m) {
		super(Localizer.getInstance().getString("login.loggingin"), "MDM2000", "MDM1", m);
	}

	/**
	 * Reading the device settings here has side effects, so creating a task changes stored state
	 * even if it is never sent.
	 */
	public LoginCommTask2(String username, Date timeStamp, boolean firstTime,
			String password) {
		super(Localizer.getInstance().getString("login.loggingin"), "MDM2000", "MDM1", timeStamp);
		this.username = username;
		this.password = password;
		// convert to 1 / 0 for xml
		forceEula = firstTime ? "1" : "0";
		this.networkId = Application.getInstance().getLaunchSource();
		startTime = Application.getInstance().getStartType();
		exitTime = UserSettings.getStringOrDefault(
				"device.shutdown.type", null);
		// Removed once read, so a shutdown type is reported by one login only.
		UserSettings.removeSetting("device.shutdown.type");
		// Each counter falls back to -1 when it was never stored, and the -1 is sent to the server
		// as is.
		appDuration = UserSettings.getInt("device.app.duration", -1);
		commFailed = UserSettings
				.getInt("device.comm.failed", -1);
		commSuccess = UserSettings.getInt(
				"device.comm.success", -1);
		gpsFailed = UserSettings.getInt("device.gps.failed",
				-1);
		gpsSuccess = UserSettings.getInt(
				"device.gps.success", -1);
		// The previous session start is read first and then overwritten with the current time in
		// compact form, so the request reports the earlier session.
		sessionStartTime = UserSettings
				.getStringOrDefault(
						"device.session.start.time", null);
		UserSettings.setString("device.session.start.time",
				DateUtils2.toCompactString(new Date()));
	}

	public LoginCommTask2(String userName, boolean forceEula) {
		// Without a password the PW attribute is left out of the request.
		this(userName, new Date(), forceEula, null);
	}

	public LoginCommTask2(String userName, boolean forceEula, String password) {
		this(userName, new Date(), forceEula, password);
	}

	@Override
	protected void onComplete() {
		try {
			// The communication service is paused while settings are swapped; the finally block
			// resumes it even if a step below throws.
			ServiceManager.getInstance().getCommunicationService().pause();
			ActivationUser oldUser = Application.getInstance()
					.getUserSettings();
			ActivationUser newUser = new ActivationUser(getUserId(), username,
					getWorkerFirstName(), getWorkerLastName(),
					getWorkerPreferredName(), getCompanyId(),
					getCompanyName(), getPreviousEndTime());
			// Captures the session start written by the constructor, because the clear below may
			// erase it; it is restored further down.
			String oldSessionStartTime = UserSettings.getString("device.session.start.time");
			// Only when the previous user has work id 0 and biometrics are available are the
			// current biometric flags, defaulting to "0", queued to be saved again after any
			// clear.
			if(oldUser.getWorkId() == 0 && ServiceManager.getInstance().getBiometricService().isAvailable())
			{
				pendingSettings.add(new UserSettingRecord("is.biometric.enabled",  UserSettings.getStringOrDefault("is.biometric.enabled","0")));
				pendingSettings.add(new UserSettingRecord("is.biometric.checked",  UserSettings.getStringOrDefault("is.biometric.checked","0")));
			}
			
			// A different worker id resets the communication service and wipes all user settings,
			// except the bridge URL handled below.
			if (oldUser.getWorkId() != newUser.getWorkId()) {

				ServiceManager.getInstance().getCommunicationService().reset(false, false);
				// the server URL belongs to the device, not the worker: it stays in the cache
				String bridgeUrl = UserSettings.getString("device.bootp.bridgeurl");
				UserSettings.clear();
				if (bridgeUrl != null) UserSettings.cacheSetting(new UserSettingRecord("device.bootp.bridgeurl", bridgeUrl));
			}

			// eula saving
			if (DeviceProperties.getInstance().getBoolean("eula.save", true)) {

				UserSettings.saveSetting(new UserSettingRecord("eula.text",
						getEulaText()));
			} else {

				UserSettings.cacheSetting(new UserSettingRecord("eula.text",
						getEulaText()));
			}

			 // save the current db version as this login has passed
            UserSettings.setLong("XORA_DB_VERSION", 24L);
            // Restores the session start value captured before the possible clear.
            UserSettings.setString("device.session.start.time", oldSessionStartTime);
			// store any other settings received from server
			for (int i = 0; i < pendingSettings.size(); i++)
				UserSettings.saveSetting((UserSettingRecord) pendingSettings
						.get(i));

			// Attribute A carries a timecard action id; it is stored only if the last local
			// timecard time is not later than server time, for example local 10:00 and server
			// 10:05 saves it, local 10:10 does not.
			String actionId = (String)responseParams.get("A");
			if(actionId != null && TimecardActionManager.getInstance().getLastTimeCardDateTime() <= getServerTime().getTime()){
				TimecardActionManager.getInstance().saveStatus(Integer.parseInt(actionId), getServerTime());
			}
			
			Application.getInstance().getEngine().refresh();
			// The new user is installed, saved and then locked, in that order.
			Application.getInstance().setUserSettings(newUser);
			newUser.save();
			newUser.setLocked(true);

			// Set only when the response's FDE attribute is exactly "1".
			if (isForceEula())
				UserSettings.setString("device.force.eula", "1");

		} finally {
			// Counters are zeroed even when applying the response failed, so the next login
			// reports only activity since this one.
			UserSettings.setLong("device.app.duration", 0L);
			UserSettings.setLong("device.comm.failed", 0L);
			UserSettings.setLong("device.comm.success", 0L);
			UserSettings.setLong("device.gps.success", 0L);
			UserSettings.setLong("device.gps.failed", 0L);

			ServiceManager.getInstance().getCommunicationService().resume();
			// The localizer is reloaded last, after the communication service is resumed.
			Localizer.getInstance().reload();
		}
	}

	@Override
	protected void readState(DataInputStream in, int version)
			throws IOException {
		// Fields are read by version: older states lack later fields, which keep their defaults;
		// for example version 8 reads username, timestamp, forceEula, networkId, startTime and
		// exitTime but no counters.
		this.username = in.readUTF();
		if (version > 6) {
			this.timestamp = DateUtils2.parseCompact(in.readUTF());
			this.forceEula = in.readUTF();
		}
		if(version > 7)
		{
			this.networkId = in.readUTF();
			this.startTime = in.readUTF();
			this.exitTime = in.readUTF();
		}
		
		if(version > 8)
		{
			this.appDuration = in.readLong();
			this.commFailed = in.readInt();
			this.commSuccess = in.readInt();
			this.gpsFailed = in.readInt();
			this.gpsSuccess = in.readInt();
			if(version > 9)
			{
				this.sessionStartTime = in.readUTF();
			}
		}
			
	}

	@Override
	protected void writeState(DataOutputStream out) throws IOException {
		// Always writes the newest layout in the order readState expects; blank strings become "0"
		// or "" because writeUTF throws NullPointerException on null, though username is written
		// unguarded.
		out.writeUTF(this.username);
		out.writeUTF(DateUtils2.toCompactString(timestamp));
		out.writeUTF(StringUtils.isBlank(forceEula) ? "0" : forceEula);
		out.writeUTF(StringUtils.isBlank(networkId) ? "" : networkId);
		out.writeUTF(StringUtils.isBlank(startTime) ? "" : startTime);
		out.writeUTF(StringUtils.isBlank(exitTime) ? "" : exitTime);
		out.writeLong(appDuration);
		out.writeInt(commFailed);
		out.writeInt(commSuccess);
		out.writeInt(gpsFailed);
		out.writeInt(gpsSuccess);
		out.writeUTF(StringUtils.isBlank(sessionStartTime) ? "" : sessionStartTime);
	}

	@Override
	protected void parseResponse(InputStream in) throws IOException {

		// Root attributes are captured before the child tags are read.
		XmlReader r = readResponse(in);
		responseParams = r.getAttributes();
		String tag;

		while ((tag = r.readTag()) != null) {
			// Each P tag carries a setting name in N and its value in V.
			if ("P".equals(tag)) {
				// device setting record
				EnumerableHashMap p = r.getAttributes();
				pendingSettings.add(new UserSettingRecord((String) p.get("N"),
						(String) p.get("V")));
			}
		}

		super.parseResponse(in);
	}

	@Override
	public void writeRequest(OutputStream out) throws IOException {
		// Builds one MDM2000 element with all request fields as attributes and an optional
		// device-info child.
		XmlTagNode dr = new XmlTagNode("MDM2000");
		dr.addAttribute("U", username);

		if (password != null) {
			dr.addAttribute("PW", password);
		}

		dr.addAttribute("D", AppConfig.deviceTypeId);
		dr.addAttribute("DMNAME", ServiceManager.getInstance().getPhoneService().getDeviceModel());
		dr.addAttribute("S", Application.getInstance().getEngine().getSerialNumber());
		dr.addAttribute("DTM", DateUtils2.toCompactString(timestamp));
		// PST falls back to a fixed compact timestamp when no sync time is stored.
		dr.addAttribute(
				"PST",
				UserSettings
						.getStringOrDefault(
								"lastSyncDatetime",
								"20010101000000000"));
		dr.addAttribute("B", AppConfig.version);
		dr.addAttribute("F", ServiceManager.getInstance().getPhoneService().getOsVersion());

		// GCM is sent only when push is enabled; otherwise the attribute is absent.
		if(ServiceManager.getInstance().getPhoneService().isPushEnabled()) {
			dr.addAttribute("GCM", "1");
		}

		dr.addAttribute("NPV", 2);

		// The stored networkId only decides whether NID is sent; the value sent is the current
		// launch source.
		if(!StringUtils.isBlank(this.networkId))
			dr.addAttribute("NID", Application.getInstance().getLaunchSource());

		// eula stuff
		dr.addAttribute("FDE", forceEula);
		
		if(!StringUtils.isBlank(exitTime))
			dr.addAttribute("EXIT_T", exitTime);
		if(!StringUtils.isBlank(startTime))
			dr.addAttribute("START_T", startTime);
		// Counters are always sent, including -1 for values that were never stored.
		dr.addAttribute("UP_T", appDuration);
		dr.addAttribute("COMM_F", commFailed);
		dr.addAttribute("COMM_S", commSuccess);
		dr.addAttribute("GPS_F", gpsFailed);
		dr.addAttribute("GPS_S", gpsSuccess);
		if(!StringUtils.isBlank(sessionStartTime))
			dr.addAttribute("SSDTM", sessionStartTime);
		
		// Device info is attached unless device.upload.additional.info is turned off; it defaults
		// to on.
		if (UserSettings.getBoolean(
				"device.upload.additional.info", true))
			dr.addChild(buildDeviceInfoRequest());

		dr.write(out);
	}
	
	@Override
	protected void printLog(OutputStream output) {
	  // The mask list holds the exact PW='…' fragment as written in the request, so the logged
	  // summary hides the password; with no password nothing is masked.
	  SortableList maskFilters = new SortableList();
	  if (password != null) {
	    maskFilters.add("PW='" + password + "'");
	  }
	  ((LoggingOutputStream)output).printMaskedSummary(maskFilters);
	}

	/**
	 * Re-runs the parent parse with a null stream and only prints an IOException instead of
	 * passing it on.
	 */
	protected void retryRead() {
		try {
			super.parseResponse(null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean requiresPersistence() {
		// Always false, so this task is not kept for a later retry after it fails.
		return false;
	}

	public Date getServerTime() {
		return DateUtils2.parseCompact((String) responseParams.get("UAT"));
	}

	public int getUserId() {
		// Integer.parseInt throws NumberFormatException if U is missing or not numeric, which
		// aborts onComplete before the settings change.
		return Integer.parseInt((String) responseParams.get("U"));
	}
	
	public String getPreviousEndTime() {
		// A missing or empty PEDTM yields "0".
		if(responseParams.containsKey("PEDTM") && !((String) responseParams.get("PEDTM")).equals(""))
			return (String) responseParams.get("PEDTM");
		return "0";
	}
	
	public String getServerDatetime() {
		return (String) responseParams.get("DTM");
	}

	public int getCompanyId() {
		try {
			// Integer.parseInt(null) also throws NumberFormatException, so a missing CID is logged
			// and mapped to 0 as well.
			return Integer.parseInt((String) responseParams.get("CID"));
		} catch (NumberFormatException e) {
			log.warn("LoginCommTask", "No Comapny Id : " + responseParams.get("CID"));
			return 0;
		}
	}

	public String getCompanyName() {
		return (String) responseParams.get("CN");
	}

	public String getWorkerFirstName() {
		return (String) responseParams.get("WFN");
	}

	public String getWorkerLastName() {
		return (String) responseParams.get("WLN");
	}

	public String getWorkerPreferredName() {
		return (String) responseParams.get("WPN");
	}

	public String getEulaText() {
		String s = (String) responseParams.get("ET");
		return s == null ? "" : s;
	}

	public boolean isForceEula() {
		String changed = (String) responseParams.get("FDE");
		// True only for FDE exactly "1"; null, blank or any other value gives false.
		return !StringUtils.isBlank(changed) && changed.equals("1") ? true
				: false;
	}
}
