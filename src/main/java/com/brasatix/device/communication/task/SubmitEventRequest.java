/*
 * Sends one worker event to the server as a persistable task, carrying an optional form, trip,
 * managed worker list and a GpsStitchData snapshot. Each constructor takes one kind of source (job
 * action, timecard action, trip event or bare event id); most of them call createHandle to attach
 * GPS stitch data when consent allows. writeState and readState save the task in a versioned
 * binary layout. writeRequest builds an XML tree whose WA child holds worker, job, GPS, form and
 * trip data. parseResponse raises GPS and sync halt notifications, passes the server message to
 * the listener, queues pending media uploads, stores the trip's server id and deletes the stitch
 * data. onStart turns GPS polling on, onComplete turns it off unless a trip is running, and doWork
 * picks the worker id before delegating to the base doWork.
 */
package com.brasatix.device.communication.task;

import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.collections.ItemComparator;
import com.brasatix.collections.SortableList;
import com.brasatix.biz.form.FormField;
import com.brasatix.biz.form.FormFields;
import com.brasatix.biz.form.FormRecord;
import com.brasatix.biz.form.MultiMediaMessage;
import com.brasatix.biz.job.JobAction;
import com.brasatix.biz.job.JobReference;
import com.brasatix.biz.mileage.Trip;
import com.brasatix.biz.mileage.TripMetaData;
import com.brasatix.biz.mileage.TripState;
import com.brasatix.biz.timecard.ManagedWorker;
import com.brasatix.biz.timecard.TimecardAction;
import com.brasatix.device.Application;
import com.brasatix.device.communication.DispatchMessage;
import com.brasatix.device.communication.GpsStitchData;
import com.brasatix.device.gps.GpsService;
import com.brasatix.device.gps.GpsUploadTask;
import com.brasatix.device.notification.Notification2;
import com.brasatix.device.notification.NotificationService;
import com.brasatix.device.persistence.PersistentObject;
import com.brasatix.device.persistence.RecordCondition;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.DateUtils2;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.UserSettings;
import com.brasatix.device.util.xml.XmlContent;
import com.brasatix.device.util.xml.XmlTagNode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;

public class SubmitEventRequest extends PersistableCommTask
{
	private static final Logger2	log											= Logger2.getLogger("NetworkIO");

	/**
	 * Set by doWork on every run and sent as PID; it is not persisted, so it is recomputed after a
	 * reload.
	 */
	long							actualWorkerId;

	/**
	 * Clock-off device statistics, filled by restoreDeviceStats and sent only when eventType is 5;
	 * any missing numeric setting arrives as -1.
	 */
	private String					shutdownType;
	private long					appDuration;
	private int						commFailed;
	private int						commSuccess;
	private int						gpsFailed;
	private int						gpsSuccess;
	private String					sessionStartTime;

	/**
	 * -1 means no job, and writeRequest then omits WIID.
	 */
	int								jobId										= -1;
	/**
	 * An empty array means no managed workers, so doWork sends the logged-in user's id instead of
	 * -1.
	 */
	int[]							workerIds									= new int[0];
	/**
	 * Only the timecard constructors set this, to the action id; every other path leaves -1, so
	 * clock-off data is never sent for them.
	 */
	int								eventType									= -1;
	String							formEntryId									= null;
	String							parentEntryId								= null;

	/**
	 * Set by transmit; blank values are stored as "NULL_OBJECT" and read back as null.
	 */
	private String					notificationId								= null;
	int								eventId;
	FormRecord						form;
	MessageListener					listener;
	private boolean					validated;
	Trip							trip;

	/**
	 * Resolves the action's client job id to the server id when a JobReference with a positive
	 * server id exists, otherwise keeps the client id; writeRequest repeats this lookup at send
	 * time. Only the first matching reference is used.
	 */
	public SubmitEventRequest(FormRecord form, Date date, JobAction action, MessageListener l)
	{
		super("Submitting Job Form", "MDM1013", "MDM17", date);
		eventId = action.getId();
		this.form = form;
		jobId = action.getJobId();
		formEntryId = action.getFormEntryId();
		parentEntryId = action.getParentEntryId();

		RecordCondition rc = new RecordCondition("CLIENT_JOB_ID", 1, new Integer(jobId));

		SortableList ret = ServiceManager.getInstance().getPersistenceService().query(JobReference.TYPE, rc);

		if (ret.size() > 0)
		{
			JobReference jobRef = (JobReference) ret.get(0);

			if (jobRef.getServerJobId() > 0)
			{
				jobId = jobRef.getServerJobId();
			}
		}

		listener = l;

		// Synchronous-submit forms get no stitch handle; a null form still gets one, subject to
		// consent.
		if ((form == null) || (!form.isSynchronousSubmit()))
		{
			createHandle(false, date);
		}
	}

	/**
	 * Copies each managed worker's id in list order into workerIds; every list element must be a
	 * ManagedWorker or the cast fails.
	 */
	public SubmitEventRequest(FormRecord form, Date date, TimecardAction action, SortableList managedWorkers,
			MessageListener l)
	{
		super("Sending Managed Workers Timesheets", "MDM1013", "MDM17", date);
		this.form = form;
		eventId = action.getId();
		eventType = action.getId();
		workerIds = new int[managedWorkers.size()];
		for (int i = 0; i < workerIds.length; i++)
		{
			ManagedWorker worker = (ManagedWorker) managedWorkers.get(i);
			workerIds[i] = worker.getId();
		}
		listener = l;

		if ((form == null) || (!form.isSynchronousSubmit()))
		{
			createHandle(false, date);
		}
		// restore device statistics on clock off

		if (eventType == 5) /* Clock Off */
		{
			restoreDeviceStats();
		}
	}

	public SubmitEventRequest(FormRecord form, Date date, TimecardAction action, ManagedWorker managedWorker,
			MessageListener l)
	{
		super("Sending Managed Worker Timesheet", "MDM1013", "MDM17", date);
		this.form = form;
		eventId = action.getId();
		eventType = action.getId();
		workerIds = new int[] { managedWorker.getId() };

		listener = l;

		if ((form == null) || (!form.isSynchronousSubmit()))
		{
			createHandle(false, date);
		}

		// restore device statistics on clock off

		if (eventType == 5) /* Clock Off */
		{
			restoreDeviceStats();
		}
	}

	public SubmitEventRequest(FormRecord form, Date date, TimecardAction action, MessageListener l)
	{
		super("Submitting Timesheet Form", "MDM1013", "MDM17", date);
		this.form = form;
		eventId = action.getId();
		eventType = action.getId();
		listener = l;

		if ((form == null) || (!form.isSynchronousSubmit()))
		{
			createHandle(false, date);
		}

		if (eventType == 5) /* Clock Off */
		{
			restoreDeviceStats();
		}
	}

	/**
	 * Uses the caller's stitch data directly instead of createHandle, so no consent check happens
	 * here.
	 */
	public SubmitEventRequest(FormRecord form, Date date, TimecardAction action, MessageListener l, GpsStitchData data)
	{
		super("Submitting Timesheet Form", "MDM1013", "MDM17", date);
		this.form = form;
		eventId = action.getId();
		eventType = action.getId();
		listener = l;
		state = data;

		if (eventType == 5) /* Clock Off */
		{
			restoreDeviceStats();
		}
	}

	/**
	 * The form must not be null because its id becomes the event id.
	 */
	public SubmitEventRequest(FormRecord form, Date date, MessageListener l)
	{
		super("Submitting Form", "MDM1013", "MDM17", date);
		eventId = form.getId();
		this.form = form;
		listener = l;

		if (!form.isSynchronousSubmit())
		{
			createHandle(false, date);
		}
	}

	public SubmitEventRequest(DispatchMessage msg)
	{
		super("Submitting Event", "MDM1013", "MDM17", msg);
	}

	/**
	 * validated is sent as TCV only for the OOH start and HOO end GPS events; a stitch handle is
	 * always attempted.
	 */
	public SubmitEventRequest(String taskName, Date date, int eventId, boolean validated)
	{
		super(taskName, "MDM1013", "MDM17", date);
		this.eventId = eventId;
		this.validated = validated;
		createHandle(false, date);
	}

	/**
	 * A null data argument means the trip event gets its own stitch handle; otherwise it shares
	 * the caller's stitch data.
	 */
	public SubmitEventRequest(Date date, int eventId, Trip trip, MessageListener l, GpsStitchData data)
	{
		super("Sending Event", "MDM1013", "MDM17", date);
		this.eventId = eventId;
		this.trip = trip;
		listener = l;

		if (data == null) // not stitching, its own trip gps
		{
			createHandle(false, date); // normal event
		}
		else
		// its stitching with the event message
		{
			state = data;
		}
	}

	public SubmitEventRequest(Date date, int eventId, MessageListener l)
	{
		this(date, eventId, l, false);
	}

	/**
	 * With withGps false, state stays null and the request carries no GPS children.
	 */
	public SubmitEventRequest(Date date, int eventId, MessageListener l, boolean withGps)
	{
		super("Sending Event", "MDM1013", "MDM17", date);
		this.eventId = eventId;
		listener = l;

		if (withGps)
		{
			createHandle(false, date); // normal event
		}
	}

	/**
	 * When device.gpspolling is true, polling is never toggled here, neither on start nor on
	 * completion.
	 */
	private void updateGpsPolling(boolean enabled)
	{
		if (!UserSettings.getBoolean("device.gpspolling", false))
		{
			ServiceManager.getInstance().setGpsStarted(enabled);
		}
	}

	/**
	 * The pages are stored as a separate object right after the record, and only when the record
	 * is non-null; this must mirror writeForm.
	 */
	private void readForm(DataInputStream in, int version) throws IOException
	{
		form = (FormRecord) PersistentObject.readObject(in, version);

		if (form != null)
		{
			FormFields ff = (FormFields) PersistentObject.readObject(in, version);
			form.setPages(ff);
		}
	}

	private void writeForm(DataOutputStream out) throws IOException
	{
		PersistentObject.writeObject(form, out);

		if (form != null)
		{
			PersistentObject.writeObject(form.getPages(), out);
		}
	}

	/**
	 * Reads every counter with -1 as the default and consumes the shutdown type setting, so a
	 * second clock-off in the same session sees null.
	 */
	private void restoreDeviceStats()
	{
		// notify application before looking for stats
		Application.getInstance().recordSessionDuration();
		// restore settings for clock off
		shutdownType = UserSettings.getStringOrDefault("device.shutdown.type", null);
		UserSettings.removeSetting("device.shutdown.type");
		appDuration = UserSettings.getInt("device.app.duration", -1);
		commFailed = UserSettings.getInt("device.comm.failed", -1);
		commSuccess = UserSettings.getInt("device.comm.success", -1);
		gpsFailed = UserSettings.getInt("device.gps.failed", -1);
		gpsSuccess = UserSettings.getInt("device.gps.success", -1);
		sessionStartTime = UserSettings.getString("device.session.start.time");
	}

	/**
	 * Leaves polling on while a trip is started, so trip tracking keeps its GPS feed.
	 */
	@Override
	protected void onComplete()
	{
		log.debug("SubmitEventTask", "onPostExecute called" + eventId);

		// Turn off gps polling

		if (!TripState.isTripStarted())
		{
			updateGpsPolling(false);
		}
	}

	/**
	 * Fields must be read in exactly the order writeState writes them, with each later field gated
	 * on version. For example, version 9 reads the stitch id, notification id, trip reference and
	 * shutdown type, but leaves the statistics, formEntryId, validated and parentEntryId at their
	 * defaults.
	 */
	@Override
	protected void readState(DataInputStream in, int version) throws IOException
	{
		eventId = in.readInt();
		readForm(in, version);
		jobId = in.readInt();
		eventType = in.readInt();
		timestamp = DateUtils2.parseCompact(in.readUTF());

		workerIds = new int[in.readInt()];

		for (int i = 0; i < workerIds.length; i++)
		{
			workerIds[i] = in.readInt();
		}

		// centralised gps event
		if (version > 6)
		{
			long recId = in.readLong();

			// The stitch data is stored as its own record and reloaded here by id; -1 means there
			// was none.
			if (recId != -1) // an id is set, its stitched
			{
				state = (GpsStitchData) ServiceManager.getInstance().getPersistenceService()
						.loadObject(GpsStitchData.SCHEMA, new Long(recId), version);
			}

			String notificationId1 = in.readUTF();

			this.notificationId = ((notificationId1 == null) || "NULL_OBJECT".equals(notificationId1)) ? null
					: notificationId1;

			if (version > 7)
			{
				// In versions 8 to 11 the trip was saved as a record id and is loaded from
				// persistence; from version 12 it is read inline.
				if (version <= 11) /* trip id is Now Reference to Trip */
				{
					recId = in.readLong();

					if (recId != -1)
					{
						trip = (Trip) ServiceManager.getInstance().getPersistenceService()
								.loadObject(Trip.tripType, new Long(recId), version);
					}
				}
				else
				{
					trip = (Trip) PersistentObject.readObject(in, version);
				}

				this.shutdownType = in.readUTF();
			}
		}

		if (version > 9)
		{
			appDuration = in.readLong();
			commFailed = in.readInt();
			commSuccess = in.readInt();
			gpsFailed = in.readInt();
			gpsSuccess = in.readInt();
			sessionStartTime = in.readUTF();
		}

		if (version > 13)
		{
			formEntryId = in.readUTF();
		}

		if (version > 23)
		{
			validated = in.readBoolean();
			parentEntryId = in.readUTF();
		}
	}

	/**
	 * Writes every field unconditionally in the newest layout, matching the version > 23 path of
	 * readState. Blank optional strings are written as "" or "NULL_OBJECT", so after a reload they
	 * come back non-null, which the isBlank checks in writeRequest treat the same as null.
	 */
	@Override
	protected void writeState(DataOutputStream out) throws IOException
	{
		out.writeInt(eventId);
		writeForm(out);
		out.writeInt(jobId);
		out.writeInt(eventType);
		out.writeUTF(DateUtils2.toCompactString(timestamp));

		out.writeInt(workerIds.length);

		for (int i = 0; i < workerIds.length; i++)
		{
			out.writeInt(workerIds[i]);
		}

		// centralised gps event
		out.writeLong((state != null) ? state.getId() : -1);
		out.writeUTF(StringUtils.isBlank(notificationId) ? "NULL_OBJECT" : notificationId);
		PersistentObject.writeObject(trip, out);
		out.writeUTF(StringUtils.isBlank(shutdownType) ? "NULL_OBJECT" : shutdownType);
		out.writeLong(appDuration);
		out.writeInt(commFailed);
		out.writeInt(commSuccess);
		out.writeInt(gpsFailed);
		out.writeInt(gpsSuccess);
		out.writeUTF(!StringUtils.isBlank(sessionStartTime) ? sessionStartTime : "");
		out.writeUTF(!StringUtils.isBlank(formEntryId) ? formEntryId : "");
		out.writeBoolean(validated);
		out.writeUTF(!StringUtils.isBlank(parentEntryId) ? parentEntryId : "");
	}

	/**
	 * Handles the reply in this order: halt notifications, listener message, form media, trip
	 * media and server id, stitch data removal, then the base class. Each halt notification uses
	 * the header text parsed from its companion attribute, or a default protocol-1 notification
	 * when parsing yields null, and its header is then forced to "gps" or "sync".
	 */
	@Override
	protected void parseResponse(InputStream in) throws IOException
	{
		EnumerableHashMap ret = readResponse(in).getAttributes();

		// check for GPS halt
		String message = (String) ret.get("FGPS");

		if (isAffirmative(message))
		{
			String tmessage = (String) ret.get("FGPSNI");
			Notification2 notification = NotificationService.parseHeaderMessage(tmessage);

			if (notification == null)
			{
				notification = new Notification2();
				notification.setProtocol(1);
			}

			notification.setHeader("gps");

			// dispatch the notification
			if (ServiceManager.getInstance().getNotificationService() != null)
			{
				ServiceManager.getInstance().getNotificationService().accept(notification);
			}
		}

		// check for sync halt
		message = (String) ret.get("FSS");

		if (isAffirmative(message))
		{
			String tmessage = (String) ret.get("FSSNI");
			Notification2 notification = NotificationService.parseHeaderMessage(tmessage);

			if (notification == null)
			{
				notification = new Notification2();
				notification.setProtocol(1);
			}

			notification.setHeader("sync");

			// dispatch the notification
			if (ServiceManager.getInstance().getNotificationService() != null)
			{
				ServiceManager.getInstance().getNotificationService().accept(notification);
			}
		}

		// check for response message

		message = (String) ret.get("M");

		// The listener is optional and is only called when the reply has an M attribute.
		if ((message != null) && (listener != null))
		{
			listener.onMessage(message);
		}

		// Schedule the unsent media for upload

		if (form != null)
		{
			RecordCondition formIdCondition = new RecordCondition("FORM_VERSION_ID", 1, new Integer(
					form.getInt("VERSION")));

			RecordCondition timeCondition = new RecordCondition("FORM_SUBMISSION_TIME", 1, timestamp);

			RecordCondition notReadyCondition = new RecordCondition("READY_TO_SEND", 1, Boolean.FALSE);

			RecordCondition condition = new RecordCondition(notReadyCondition, 7,
					new RecordCondition(formIdCondition, 7, timeCondition));

			SortableList list = ServiceManager.getInstance().getPersistenceService()
					.query(MultiMediaMessage.definition, condition).sorted(new ItemComparator() {
						@Override
						public int compare(Object o1, Object o2)
						{
							// Compares by the sign of the long difference instead of casting it to
							// int. Times 4294967296 ms apart would cast to 0 and wrongly compare
							// as equal, while this returns 1.
							long mdf = ((MultiMediaMessage) o1).getMultimediaTime().getTime()
									- ((MultiMediaMessage) o2).getMultimediaTime().getTime();

							if (mdf < 0)
							{
								return -1;
							}

							return (mdf > 0) ? 1 : 0;
						}
					});

			// Iterate over list and upload each one

			for (int i = 0; i < list.size(); i++)
			{
				MultiMediaMessage m = (MultiMediaMessage) list.get(i);

				// Each item is marked ready and saved before it is queued, so a later query with
				// READY_TO_SEND false will not pick it up again.
				m.setBoolean("READY_TO_SEND", true);
				ServiceManager.getInstance().getPersistenceService().save(m);
				ServiceManager.getInstance().getCommunicationService().queueMessage(new MultiMediaTask(m));
			}
		}

		// Check for undelivered linked media that needs uploading

		if (trip != null)
		{
			// store the server id of the trip
			String tripServerId = (String) ret.get("TSID");

			// The server id is stored only when TSID is a non-blank decimal string.
			if (!StringUtils.isBlank(tripServerId) && StringUtils.isDecimal(tripServerId))
			{
				TripMetaData metaData = (TripMetaData) ServiceManager.getInstance().getPersistenceService()
						.load(TripMetaData.META_DATA, new Integer(trip.getClientId()));

				// An ignored trip's metadata may be gone by the time its start's reply comes.
				if (metaData != null)
				{
					metaData.setServerId(Integer.parseInt(tripServerId));
					ServiceManager.getInstance().getPersistenceService().save(metaData);
				}
			}

			MultiMediaMessage mediaMessage = null;

			// Event 50 loads the start-trip media and event 51 the end-trip media, each keyed by
			// that media timestamp in milliseconds. The media then gets the trip's linked record
			// id as FIELD_ID before it is queued.
			if ((eventId == 50) && (trip.getStartTripMedia() != null)) /* Start Trip */
			{
				mediaMessage = (MultiMediaMessage) ServiceManager.getInstance().getPersistenceService()
						.load(MultiMediaMessage.definition, new Long(trip.getStartTripMedia().getTime()));
			}
			else if ((eventId == 51) && (trip.getEndTripMedia() != null)) /* End Trip */
			{
				mediaMessage = (MultiMediaMessage) ServiceManager.getInstance().getPersistenceService()
						.load(MultiMediaMessage.definition, new Long(trip.getEndTripMedia().getTime()));
			}

			if (mediaMessage != null)
			{
				mediaMessage.setBoolean("READY_TO_SEND", true);
				mediaMessage.setInt("FIELD_ID", trip.getLinkedRecordId());
				ServiceManager.getInstance().getPersistenceService().save(mediaMessage);
				ServiceManager.getInstance().getCommunicationService().queueMessage(new MultiMediaTask(mediaMessage));
			}
		}

		// remove the gps state object

		if (state != null)
		{
			// The stitch data is deleted only after the reply was handled, so a task that fails
			// earlier keeps its GPS snapshot for the next attempt.
			ServiceManager.getInstance().getPersistenceService().remove(state);
		}

		super.parseResponse(in);
	}

	/**
	 * Builds the root node with constant SMP and NEG flags, then the WA node with PID, the
	 * optional worker id list WIL and the event id WATID.
	 */
	@Override
	public void writeRequest(OutputStream out)
	{
		XmlTagNode root = buildBaseRequest();

		root.addAttribute("SMP", 1);
		root.addAttribute("NEG", 1);

		if (!StringUtils.isBlank(formEntryId))
		{
			root.addAttribute("EID", formEntryId);
		}

		if (!StringUtils.isBlank(parentEntryId))
		{
			root.addAttribute("PFEID", parentEntryId);
		}

		XmlTagNode workerActionTag = new XmlTagNode("WA");

		workerActionTag.addAttribute("PID", actualWorkerId);
		if ((workerIds != null) && (workerIds.length > 0))
		{
			workerActionTag.addAttribute("WIL", joinIds(workerIds));
		}

		workerActionTag.addAttribute("WATID", eventId);

		// add the centralized gps message

		if (state != null)
		{
			if (state.getEventGps() != null)
			{
				workerActionTag.addChild(GpsUploadTask.toMessage(state.getEventGps()));
			}

			if (state.getLastValidGps() != null)
			{
				workerActionTag.addChild(GpsUploadTask.toMessageWithType(state.getLastValidGps(), "LGPS"));
			}

			if (state.getApproxGps() != null)
			{
				workerActionTag.addChild(GpsUploadTask.toMessageWithType(state.getApproxGps(), "AGPS"));
			}
		}

		if (eventId == GpsService.GpsEventId.OOH_START_REQUEST_EVENT_ID.getEventId()
				|| eventId == GpsService.GpsEventId.HOO_END_REQUEST_EVENT_ID.getEventId())
		{
			workerActionTag.addAttribute("TCV", validated ? "1" : "0");
		}

		// Resolves the job id again at send time and overwrites the field, so a later writeState
		// persists the server id.
		if (jobId != -1)
		{
			RecordCondition condition = new RecordCondition("CLIENT_JOB_ID", 1, new Integer(jobId));

			SortableList list = ServiceManager.getInstance().getPersistenceService()
					.query(JobReference.TYPE, condition);

			if (list.size() > 0)
			{
				JobReference ref = ((JobReference) list.get(0));

				if (ref.getServerJobId() > 0)
				{
					jobId = ref.getServerJobId();
				}
			}

			workerActionTag.addAttribute("WIID", jobId);
		}

		workerActionTag.addAttribute("DTM", DateUtils2.toCompactString(timestamp));

		// add form data
		if (form != null)
		{
			workerActionTag.setContent(new VersionDataWriter(form));
		}

		// add trip data
		if (trip != null)
		{
			XmlTagNode tripTag = new XmlTagNode("TRP");

			tripTag.addAttribute("TCID", trip.getClientId());
			tripTag.addAttribute("TSID", trip.getLinkedRecordId());

			// Category and purpose are sent only when their ids are -1 or above, since 0 is a real
			// id.
			if (eventId == 50) /* Start Trip */
			{
				if (trip.getCategoryId() > -1) // 0 is valid
				{
					tripTag.addAttribute("CI", trip.getCategoryId());
					tripTag.addAttribute("CN", trip.getCategoryName());
					tripTag.addAttribute("CV", trip.getCategoryValue());
				}

				if (trip.getPurposeId() > -1) // 0 is valid
				{
					tripTag.addAttribute("PI", trip.getPurposeId());
					tripTag.addAttribute("PN", trip.getPurposeName());
				}

				tripTag.addAttribute("SDTM", DateUtils2.toCompactString(trip.getStartTime()));
				tripTag.addAttribute("SO", trip.getStartOdometer());
				tripTag.addAttribute("TN", trip.getTripNotes());
				tripTag.addAttribute("VID", trip.getVehicleId());
				
				if (trip.getJobId() != -1)
				{
					RecordCondition condition = new RecordCondition("CLIENT_JOB_ID", 1,
							new Integer(trip.getJobId()));

					SortableList list = ServiceManager.getInstance().getPersistenceService()
							.query(JobReference.TYPE, condition);

					// This local shadows the field. Trip job 12 whose reference has server id 0
					// sends JI 0; trip job 12 with no reference sends JI 12.
					int jobId = 0;
					if (list.size() > 0)
					{
						JobReference ref = ((JobReference) list.get(0));

						if (ref.getServerJobId() > 0)
						{
							jobId = ref.getServerJobId();
						}
					}
					else
					{
						jobId = trip.getJobId();
					}

					tripTag.addAttribute("JI", jobId);
				}
				tripTag.addAttribute("TES", trip.getEventSource());
			}
			else if (eventId == 51) /* End Trip */
			{
				tripTag.addAttribute("EDTM", DateUtils2.toCompactString(trip.getEndTime()));
				tripTag.addAttribute("EO", trip.getEndOdometer());
				tripTag.addAttribute("GD", trip.getGpsMiles());
				tripTag.addAttribute("PTC", trip.getExtraExpenses());
				tripTag.addAttribute("TN", trip.getTripNotes());

				// A negative commuter distance means none, and CD is omitted.
				if (trip.getCommuterDistance() >= 0)
				{
					tripTag.addAttribute("CD", Double.toString(trip.getCommuterDistance()));
				}
			}

			workerActionTag.addChild(tripTag);
		}

		root.addChild(workerActionTag);

		// add the info block

		if (UserSettings.getBoolean("device.upload.additional.info", true))
		{
			root.addChild(buildDeviceInfoRequest());
		}

		// add additional network information (notifications)

		if (!StringUtils.isBlank(notificationId))
		{
			root.addAttribute("NID", notificationId);
		}

		// add the clock off additional data here
		if (eventType == 5) /* Clock Off */
		{

			root.addAttribute("UP_T", appDuration);
			root.addAttribute("COMM_F", commFailed);
			root.addAttribute("COMM_S", commSuccess);
			root.addAttribute("GPS_F", gpsFailed);
			root.addAttribute("GPS_S", gpsSuccess);

			if (!StringUtils.isBlank(sessionStartTime))
			{
				root.addAttribute("SSDTM", sessionStartTime);
			}

			if (!StringUtils.isBlank(shutdownType))
			{
				root.addAttribute("EXIT_T", shutdownType);
			}
		}

		// Write the request

		try
		{
			root.write(out);
		}
		catch (IOException ioe)
		{
			log.error("SubmitEventTask", "SubmitEventRequest: caught IOException when writing to output stream: "
					+ ioe.getMessage());
		}
	}

	/**
	 * Without GPS consent, state stays null, so the request has no GPS children and writeState
	 * stores -1.
	 */
	void createHandle(boolean isTracking, Date date)
	{
		// cannot create centralised gps if consent not given
		if (ServiceManager.getInstance().getGpsService().isConsentOk())
		{
			state = new GpsStitchData(isTracking, date);
		}
	}

	/**
	 * Only stores the id; writeRequest sends it as NID.
	 */
	public void transmit(String notificationId)
	{
		this.notificationId = notificationId;
	}

	/**
	 * Receives the text of the reply's M attribute.
	 */
	public interface MessageListener
	{
		public void onMessage(String message);
	}

	@Override
	public boolean requiresPersistence()
	{
		return true;
	}

	/**
	 * A non-empty worker list marks a supervisor submission, so PID is -1 and the workers go in
	 * WIL.
	 */
	@Override
	public void doWork() throws IOException
	{
		// If there is any worker id send -1 as userid in request otherwise userSetting userId
		if ((workerIds != null) && (workerIds.length > 0))
		{
			actualWorkerId = -1;
			log.debug("SubmitEventTask", "Processing for Supervisor set actualWorkerId to -1");
		}
		else
		{
			actualWorkerId = Application.getInstance().getUserSettings().getWorkId();
		}

		super.doWork();
	}

	/**
	 * Runs before the exchange and turns polling on, unless the device.gpspolling setting is true.
	 */
	@Override
	protected void onStart()
	{
		log.debug("SubmitEventTask", "onPreExecute called" + eventId);

		// Turn on gps polling
		updateGpsPolling(true);
	}

	public static class VersionDataWriter implements XmlContent
	{
		FormRecord form;

		public VersionDataWriter(FormRecord form)
		{
			this.form = form;
		}

		@Override
		public void writeTo(OutputStream out) throws IOException
		{
			if (form != null)
			{
				out.write("VID=".getBytes());
				out.write(form.getString("VERSION").getBytes());
				out.write("\u007f".getBytes());

				if (!StringUtils.isBlank(form.getEmailFormIds()))
				{
					out.write("EID=".getBytes());
					out.write(form.getEmailFormIds().getBytes());
					out.write("\u007f".getBytes());
				}

				Enumeration em = form.getElements();

				while (em.hasMoreElements())
				{
					FormField field = (FormField) em.nextElement();

					out.write(field.getString("ID").getBytes());
					out.write("=".getBytes());

					// wrap the value in SECRET markers for these fields
					if (field.isDateType())
					{
						out.write("<SECRET>".getBytes());
					}

					String str = field.getString("VALUE");

					if (str == null)
					{
						str = "";
					}

					out.write(str.getBytes());

					if (field.isDateType())
					{
						out.write("</SECRET>".getBytes());
					}

					out.write("\u007f".getBytes());
				}
			}
		}
	}
}
