/*
 * Uploads a job created on the device and records the server's identifiers for it. The job type
 * id, name and complexity, and the location details, are captured at construction. writeRequest
 * builds the root request from these and the job, adding contact and address data and a JT element
 * with the job's attributes and actions. Because the task is persistent, writeState and readState
 * save and rebuild the job with its timers, parts and contact, then reload its JobReference by id.
 * parseResponse writes the server job id and both reference numbers into that reference and
 * renames the local job when the server assigned a new number.
 */
package com.brasatix.device.communication.task;

import com.brasatix.biz.job.Job;
import com.brasatix.biz.job.JobAction;
import com.brasatix.biz.job.JobActionsMessage;
import com.brasatix.biz.job.JobAttribute;
import com.brasatix.biz.job.JobAttributesMessage;
import com.brasatix.biz.job.JobLocation;
import com.brasatix.biz.job.JobReference;
import com.brasatix.biz.job.JobType;
import com.brasatix.biz.location.Address;
import com.brasatix.biz.location.Location2;
import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.device.Application;
import com.brasatix.device.communication.DispatchMessage;
import com.brasatix.device.persistence.PersistentObject;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.DateUtils2;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.xml.XmlReader;
import com.brasatix.device.util.xml.XmlTagNode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;

public class CreateJobTask extends PersistableCommTask {

	/**
	 * The job being uploaded; writeRequest and the append helpers read its fields, timers, parts
	 * and contact, and parseResponse replaces it with a fresh copy loaded by id.
	 */
	Job job;

	/**
	 * Link record that receives the server job id and reference numbers in parseResponse; after a
	 * restore it is reloaded from storage by the job's id.
	 */
	JobReference jobRecord;

	/**
	 * When true the location name, reference number and guid are left out of the request even if a
	 * location was given.
	 */
	boolean skipLocation;

	int jobTypeId;

	String jobName;

	String complexityFlag;

	String locationName;

	String locationRefNumber;

	String locationGuid;

	private static final Logger2 log = Logger2.getLogger("NetworkIO");

	public CreateJobTask(Job job, JobType jobType, JobReference jobRecord, Date now, Location2 location, boolean skipLocation) {
		super("CreateJobTask", "MDM2012", "MDM2013", now); //$NON-NLS-1$
		this.job = job;
		this.jobRecord = jobRecord;
		this.skipLocation = skipLocation;
		jobTypeId = jobType.getId();
		jobName = jobType.getString("NAME");
		complexityFlag = jobType.getBoolean("COMPLEXITY") ? "1" : "0";

		// Without a location the three location fields stay null.
		if (location != null) {
			locationName = location.getName();
			locationRefNumber = location.getReferenceNumber();
			locationGuid = location.getGuid();
		}
	}

	public CreateJobTask(DispatchMessage message) {
		super("CreateJobTask", "MDM2012", "MDM2013", message);
	}

	/**
	 * Builds the JT element from the captured job type values and the job's email flag, then adds
	 * attribute (AT) children before action (AC) children.
	 */
	private void appendJobElement(XmlTagNode req) {
		XmlTagNode job1 = new XmlTagNode("JT");
		job1.addAttribute("ID", jobTypeId);
		job1.addAttribute("N", jobName);
		job1.addAttribute("MJC", complexityFlag);
		job1.addAttribute("EF", job.getBoolean("EMAIL_FLAG") ? "1" : "0");
		appendAttributes(job1);
		appendActions(job1);
		req.addChild(job1);
	}

	/**
	 * Each action from the job's timer enumeration becomes one AC child, in enumeration order; a
	 * job without timers adds none.
	 */
	private void appendActions(XmlTagNode jobElement) {
		Enumeration actions = job.getTimerEnumeration();

		if (actions.hasMoreElements() == true) {
			while (actions.hasMoreElements() == true) {
				JobAction jobAction = (JobAction) actions.nextElement();
				XmlTagNode actionItem = new XmlTagNode("AC");
				actionItem.addAttribute("ID", jobAction.getInt("ID"));
				actionItem.addAttribute("N", jobAction.getString("NAME"));
				actionItem.addAttribute("AS", jobAction.getString("ACTION_STRING"));
				actionItem.addAttribute("SN", jobAction.getInt("SEQUENCE_NUMBER"));
				actionItem.addAttribute("RP", jobAction.getInt("REPEATABLE"));
				actionItem.addAttribute("RQ", jobAction.getInt("REQUIRED"));
				actionItem.addAttribute("TO", jobAction.getInt("TIMER_OPTIONS_ID"));
				actionItem.addAttribute("C", jobAction.getInt("COMPLETED"));
				jobElement.addChild(actionItem);
			}
		}
	}

	/**
	 * Each job part becomes one AT child, with DATA_TYPE sent under the AT attribute and
	 * HIDDEN_FLAG under MS.
	 */
	private void appendAttributes(XmlTagNode jobElement) {
		Enumeration attributes = job.getPartEnumeration();
		if (attributes.hasMoreElements() == true) {
			while (attributes.hasMoreElements() == true) {
				JobAttribute jobAttribute = (JobAttribute) attributes.nextElement();
				XmlTagNode attributeItem = new XmlTagNode("AT");
				attributeItem.addAttribute("ID", jobAttribute.getInt("ID"));
				attributeItem.addAttribute("JAID", jobAttribute.getInt("JOB_ATTRIBUTE_ID"));
				attributeItem.addAttribute("N", jobAttribute.getString("NAME"));
				attributeItem.addAttribute("V", jobAttribute.getString("VALUE"));
				attributeItem.addAttribute("AT", jobAttribute.getInt("DATA_TYPE"));
				attributeItem.addAttribute("SN", jobAttribute.getInt("SEQUENCE_NUMBER"));
				attributeItem.addAttribute("MS", jobAttribute.getString("HIDDEN_FLAG"));
				jobElement.addChild(attributeItem);
			}
		}
	}

	/**
	 * Adds contact name and phone as attributes of the given node itself, which writeRequest
	 * passes as the root request, and an address, when present, as a JADR child. Nothing is added
	 * when the job has no contact.
	 */
	private void appendContact(XmlTagNode jobElement) {
		JobLocation contact = job.getContact();
		if (contact != null) {
			jobElement.addAttribute("N", contact.getString("CONTACT_NAME"));
			jobElement.addAttribute("P", contact.getString("CONTACT_PHONE"));
			// Location details go out only when a location name exists and skipLocation is false.
			if (StringUtils.isBlank(locationName) == false && skipLocation == false) {
				jobElement.addAttribute("LN", locationName);
				jobElement.addAttribute("LREFN", locationRefNumber);
				jobElement.addAttribute("LGUID", locationGuid);
			}
			Address jobAddress = contact.getAddress();
			if (jobAddress != null) {
				XmlTagNode addressItem = new XmlTagNode("JADR");
				addressItem.addAttribute("L", jobAddress.getString("STREET"));
				addressItem.addAttribute("APT", jobAddress.getString("SUITE"));
				addressItem.addAttribute("C", jobAddress.getString("CITY"));
				addressItem.addAttribute("S", jobAddress.getString("STATE"));
				addressItem.addAttribute("Z", jobAddress.getString("ZIP"));
				jobElement.addChild(addressItem);
			}
		}
	}

	@Override
	protected void readState(DataInputStream in, int desc) throws IOException {
		// Must read in exactly the order writeState wrote: the job, then its timers, parts and
		// contact only if the job was non-null, then the five plain values.
		job = (Job) PersistentObject.readObject(in, desc);
		if (job != null) {
			jobTypeId = job.getInt("JOB_TYPE_ID");
			JobActionsMessage timers = (JobActionsMessage) PersistentObject.readObject(in, desc);
			if (timers != null) {
				Enumeration actions = timers.elements();
				JobAction action;
				while (actions.hasMoreElements() == true) {
					action = (JobAction) actions.nextElement();
					job.addTimer(action);
				}
			}

			JobAttributesMessage attributes = (JobAttributesMessage) PersistentObject.readObject(in, desc);
			if (attributes != null) {
				Enumeration enumeration = attributes.elements();
				JobAttribute attribute;
				while (enumeration.hasMoreElements() == true) {
					attribute = (JobAttribute) enumeration.nextElement();
					job.addPart(attribute);
				}
			}

			JobLocation contact = (JobLocation) PersistentObject.readObject(in, desc);
			if (contact != null) {
				job.setContact(contact);
				// The location name is not saved separately; it is recovered from the restored
				// contact, so without a contact it stays null.
				locationName = contact.getLocationName();
			}

			// The link record is looked up from storage rather than persisted with the task.
			jobRecord = (JobReference) ServiceManager.getInstance().getPersistenceService().load(JobReference.TYPE, new Integer(job.getId())); //$NON-NLS-1$
		}
		jobName = (String) PersistentObject.readValue(in, desc);
		complexityFlag = (String) PersistentObject.readValue(in, desc);
		locationRefNumber = (String) PersistentObject.readValue(in, desc);
		locationGuid = (String) PersistentObject.readValue(in, desc);
		skipLocation = ((Boolean) PersistentObject.readValue(in, desc)).booleanValue();
	}

	@Override
	protected void writeState(DataOutputStream out) throws IOException {
		PersistentObject.writeObject(job, out);
		if (job != null) {
			PersistentObject.writeObject(job.getTimers(), out);
			PersistentObject.writeObject(job.getParts(), out);
			PersistentObject.writeObject(job.getContact(), out);
		}
		PersistentObject.writeValue(jobName, out);
		PersistentObject.writeValue(complexityFlag, out);
		PersistentObject.writeValue(locationRefNumber, out);
		PersistentObject.writeValue(locationGuid, out);
		PersistentObject.writeValue(new Boolean(skipLocation), out);
	}

	@Override
	protected void parseResponse(InputStream in) throws IOException {
		XmlReader reader = readResponse(in);
		EnumerableHashMap attributes = reader.getAttributes();
		// The JSID header must hold a decimal integer, since it is parsed with Integer.parseInt.
		int jid = Integer.parseInt((String) attributes.get("JSID"));
		String jobRefNumber = (String) attributes.get("JREFN"); //$NON-NLS-1$
		String newJobRefNumber = (String) attributes.get("NJREFN"); //$NON-NLS-1$

		// The reference is saved before the job is reloaded, so the server ids are kept even if
		// the job no longer exists locally.
		jobRecord.setInt("SERVER_JOB_ID", jid);
		jobRecord.setValue("CLIENT_REFERENCE_NUMBER", jobRefNumber); //$NON-NLS-1$
		jobRecord.setValue("SERVER_REFERENCE_NUMBER", newJobRefNumber); //$NON-NLS-1$
		ServiceManager.getInstance().getPersistenceService().save(jobRecord);

		// Reloads the job by id so the rename below applies to the stored copy; a null result
		// means the job is gone and nothing is renamed.
		job = (Job) ServiceManager.getInstance().getPersistenceService().load(Job.JOB_TABLE, new Integer(job.getId()));
		if (job != null) {
			// Only a changed number is written back: for example client JREFN "A1" and server
			// NJREFN "B7" store "B7" as the job's REFERENCE_NUMBER.
			if (!jobRefNumber.equals(newJobRefNumber)) {
				job.setValue("REFERENCE_NUMBER", newJobRefNumber); //$NON-NLS-1$
				job.saveJob();
			}
		}
		super.parseResponse(in);
	}

	@Override
	protected void writeRequest(OutputStream outStream) {
		Application app = Application.getInstance();
		XmlTagNode request = new XmlTagNode("MDM2012"); //$NON-NLS-1$
		request.addAttribute("U", app.getUserSettings().getPin()); //$NON-NLS-1$
		request.addAttribute("DID", app.getEngine().getDeviceId()); //$NON-NLS-1$ 
		request.addAttribute("DTM", DateUtils2.toCompactString(timestamp)); //$NON-NLS-1$

		request.addAttribute("S", app.getEngine().getSerialNumber()); //$NON-NLS-1$
		request.addAttribute("JCID", job.getId()); //$NON-NLS-1$
		request.addAttribute("JNAME", job.getString("NAME")); //$NON-NLS-1$
		request.addAttribute("JREFN", job.getString("REFERENCE_NUMBER")); //$NON-NLS-1$
		Date startDate = job.getDate("SCHEDULED_START");
		// SST is sent only when the job has a scheduled start, and PRI only for a priority above
		// zero.
		if (startDate != null)
			request.addAttribute("SST", DateUtils2.toCompactString(startDate)); //$NON-NLS-1$
		int priority = job.getInt("PRIORITY_ID");
		if (priority > 0)
			request.addAttribute("PRI", priority);

		// Contact data goes first, so a JADR address child precedes the JT job child in the
		// output.
		appendContact(request);
		appendJobElement(request);
		// A failed write is logged here and not rethrown, so the method returns normally.
		try {
			request.write(outStream);
		} catch (IOException ioe) {
			log.error("CreateJobTask", "caught IOException when writing to output stream: " + ioe.getMessage());
		}
	}

	@Override
	public boolean requiresPersistence() {
		return true;
	}
}
