/*
 * Each request reports changes made since the last acknowledged sample, and the server's reply
 * both confirms them and may trigger a sync. writeRequest stamps a new sampleTime and queries jobs
 * and messages against previousSampleTime. parseResponse then advances previousSampleTime, purges
 * the jobs and messages it reported as deleted, and forwards a sync notification when the FSS flag
 * is set. Both sample times are static, so all instances share one reporting window, and nothing
 * is persisted because every list is rebuilt on the next request.
 */
package com.brasatix.device.communication.task;

import com.brasatix.biz.job.Job;
import com.brasatix.biz.location.Location2;
import com.brasatix.biz.message.Message;
import com.brasatix.collections.SortableList;
import com.brasatix.device.communication.DispatchMessage;
import com.brasatix.device.notification.Notification2;
import com.brasatix.device.notification.NotificationService;
import com.brasatix.device.persistence.RecordCondition;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.xml.XmlReader;
import com.brasatix.device.util.xml.XmlTagNode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * Submits device status: open and newly received jobs, deleted jobs, and
 * viewed and deleted messages since the previous sample time.
 */
public class DeviceStatusTask extends PersistableCommTask {
	/**
	 * Start of the sample taken by the latest writeRequest; copied to previousSampleTime only once
	 * a response arrives, so a failed exchange reports the same window again.
	 */
	protected static Date sampleTime = new Date();

	/**
	 * Epoch zero at first, so the first request covers every stored job and message.
	 */
	protected static Date previousSampleTime = new Date(0L);

	/**
	 * Filled by writeRequest and purged from storage by parseResponse, so only items the server
	 * has received are deleted.
	 */
	protected SortableList deletedJobIds = new SortableList();

	protected SortableList deletedMessageIds = new SortableList();

	private boolean forceSync;

	public DeviceStatusTask(com.brasatix.device.communication.DispatchMessage message) {
		super("Device Status", "MDM1016", "MDM6", message); //$NON-NLS-1$
	}

	public DeviceStatusTask(boolean forceSync) {
		super("Device Status", "MDM1016", "MDM6"); //$NON-NLS-1$
		this.forceSync = forceSync;

	}

	/**
	 * Joins the entries with commas and no spaces: 12, 15 and 20 give "12,15,20"; an empty list
	 * gives an empty string.
	 */
	private String toCommaList(SortableList list) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			if (i > 0)
				buf.append(',');
			buf.append(list.get(i));
		}
		return buf.toString();
	}

	private void removeMessages(SortableList ids) {
		for (int i = 0; i < ids.size(); i++) {
			ServiceManager.getInstance().getPersistenceService().deleteObject(Message.TABLE, ids.get(i)); //$NON-NLS-1$
		}
	}

	/**
	 * Deletes location records by the guids that findJobIds collected.
	 */
	private void removeJobs(SortableList ids) {
		for (int i = 0; i < ids.size(); i++) {
			ServiceManager.getInstance().getPersistenceService().deleteObject(Location2.LOCATION_TYPE, ids.get(i)); //$NON-NLS-1$
		}
	}

	/**
	 * Replaces each queried Message in place with its ID value and returns the same list.
	 */
	protected SortableList findMessageIds(RecordCondition condition) {
		SortableList message = ServiceManager.getInstance().getPersistenceService().query(Message.TABLE, condition); //$NON-NLS-1$
		for (int i = 0; i < message.size(); i++) {
			message.set(i, ((Message) message.get(i)).getValue("ID")); //$NON-NLS-1$
		}
		return message;
	}

	/**
	 * Builds a nested condition over DELETED_DATE and VIEWED_DATE, comparing VIEWED_DATE against
	 * startDate, and returns the matching message ids.
	 */
	protected SortableList findViewedMessageIds(Date startDate) {
		RecordCondition deletedDateCondition = new RecordCondition("DELETED_DATE", 1, RecordCondition.MISSING); //$NON-NLS-1$
		RecordCondition viewedDateCondition1 = new RecordCondition("VIEWED_DATE", 2, RecordCondition.MISSING); //$NON-NLS-1$
		RecordCondition viewedDateCondition2 = new RecordCondition("VIEWED_DATE", 4, startDate); //$NON-NLS-1$
		return findMessageIds(new RecordCondition(deletedDateCondition, 7, new RecordCondition(viewedDateCondition1, 7, viewedDateCondition2)));
	}

	@Override
	protected void readState(DataInputStream in, int desc) {
		// ignore
	}

	@Override
	protected void writeState(DataOutputStream out) {
		// ignore
	}

	@Override
	protected void parseResponse(InputStream in) throws IOException {
		XmlReader reader = readResponse(in);
		// The window advances before the deletions run, so if a deletion throws, the next request
		// still starts from this sample.
		previousSampleTime = sampleTime;
		removeJobs(deletedJobIds);
		removeMessages(deletedMessageIds);
		// look at "FSS" flag in the response header
		// if it's true, hand a sync notification to the notification service
		if (isAffirmative((String) reader.getAttributes().get("FSS"))) {
			log.debug("DeviceStatusTask", "FSS is true, forcing server sync...");
			Notification2 forceServerSyncNotification = NotificationService.parseHeaderMessage((String) reader.getAttributes().get("FSSNI"));
			// When FSSNI yields no notification a bare one with protocol 1 is used instead; either
			// way its header is set to sync.
			if (forceServerSyncNotification == null) {
				forceServerSyncNotification = new Notification2();
				forceServerSyncNotification.setProtocol(1);
			}
			forceServerSyncNotification.setHeader("sync");
			// The notification is dropped when no notification service is registered.
			if (ServiceManager.getInstance().getNotificationService() != null)
				ServiceManager.getInstance().getNotificationService().accept(forceServerSyncNotification);
		}
		super.parseResponse(in);
	}

	@Override
	public void writeRequest(OutputStream outStream) throws IOException {
		sampleTime = new Date();
		Date lastSampleTime = previousSampleTime;
		SortableList openJobIds = findOpenJobIds(lastSampleTime);
		SortableList newJobIds = findNewJobIds(lastSampleTime);
		// The deleted-id lists are kept in fields because parseResponse needs them after the
		// reply.
		deletedJobIds = findDeletedJobIdsSince(lastSampleTime);
		deletedMessageIds = findDeletedMessageIds(lastSampleTime);
		SortableList viewedMessageIds = findViewedMessageIds(lastSampleTime);

		XmlTagNode request = buildBaseRequest();
		// Each child element is added only when it has at least one id, so a device with no
		// changes sends the base request alone.
		if (openJobIds.isEmpty() == false) {
			XmlTagNode openJobs = new XmlTagNode("WI");
			openJobs.addAttribute("ID", toCommaList(openJobIds));
			request.addChild(openJobs);
		}

		if (newJobIds.isEmpty() == false || deletedJobIds.isEmpty() == false) {
			XmlTagNode recentJobs = new XmlTagNode("LA");
			if (newJobIds.isEmpty() == false)
				recentJobs.addAttribute("RCVD", toCommaList(newJobIds));
			if (deletedJobIds.isEmpty() == false)
				recentJobs.addAttribute("D", toCommaList(deletedJobIds));
			request.addChild(recentJobs);
		}

		if (viewedMessageIds.isEmpty() == false || deletedMessageIds.isEmpty() == false) {
			XmlTagNode recentMessages = new XmlTagNode("MSG");
			if (viewedMessageIds.isEmpty() == false)
				recentMessages.addAttribute("V", toCommaList(viewedMessageIds));
			if (deletedMessageIds.isEmpty() == false)
				recentMessages.addAttribute("D", toCommaList(deletedMessageIds));
			request.addChild(recentMessages);
		}

		request.write(outStream);
	}

	/**
	 * Queries location records and replaces each with its guid, so the job ids in the request are
	 * guids.
	 */
	protected SortableList findJobIds(RecordCondition condition) {
		SortableList jobIdKeys = ServiceManager.getInstance().getPersistenceService().query(Location2.LOCATION_TYPE, condition); //$NON-NLS-1$
		for (int i = 0; i < jobIdKeys.size(); i++) {
			jobIdKeys.set(i, ((Location2) jobIdKeys.get(i)).getGuid());
		}
		return jobIdKeys;
	}

	protected SortableList findDeletedMessageIds(Date startDate) {
		RecordCondition deletedDateCondition1 = new RecordCondition("DELETED_DATE", 2, RecordCondition.MISSING); //$NON-NLS-1$
		RecordCondition deletedDateCondition2 = new RecordCondition("DELETED_DATE", 4, startDate); //$NON-NLS-1$
		return findMessageIds(new RecordCondition(deletedDateCondition1, 7, deletedDateCondition2));
	}

	protected SortableList findDeletedJobIdsSince(Date startDate) {
		RecordCondition deletedDateCondition1 = new RecordCondition("DELETED_DATE", 2, RecordCondition.MISSING); //$NON-NLS-1$
		RecordCondition deletedDateCondition2 = new RecordCondition("DELETED_DATE", 4, startDate); //$NON-NLS-1$
		return findJobIds(new RecordCondition(deletedDateCondition1, 7, deletedDateCondition2));
	}

	protected SortableList findNewJobIds(Date startDate) {
		RecordCondition deletedDateCondition = new RecordCondition("DELETED_DATE", 1, RecordCondition.MISSING); //$NON-NLS-1$
		RecordCondition createdDateCondition = new RecordCondition("CREATED_DATE", 4, startDate); //$NON-NLS-1$
		return findJobIds(new RecordCondition(deletedDateCondition, 7, createdDateCondition));
	}

	/**
	 * Only a forced sync asks for persistence.
	 */
	@Override
	public boolean requiresPersistence() {
		return forceSync;
	}

	protected SortableList findOpenJobIds(java.util.Date lastSampleTime) {
		SortableList openJobs = ServiceManager.getInstance().getPersistenceService().query(Job.JOB_TABLE, new RecordCondition("CREATED_DATE", 4, lastSampleTime)); //$NON-NLS-1$
		// Walks backwards so removing an entry does not shift the entries still to be visited;
		// jobs that have a job type are dropped and the rest become their ID strings.
		for (int i = openJobs.size() - 1; i >= 0; i--) {
			Job job = (Job) openJobs.get(i);
			if (job.hasJobType()) {
				openJobs.remove(i);
			} else
				openJobs.set(i, job.getString("ID")); //$NON-NLS-1$
		}
		return openJobs;
	}
}
