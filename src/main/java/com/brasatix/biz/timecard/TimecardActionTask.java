/*
 * Carries out one time-card action as a background task. It may hand off to a stored form;
 * otherwise it stamps the action with the current time, sends an event request, then records the
 * new status and a history row. doWork picks the path: synchronous forms finish through the
 * request's completion callback, and other cases queue the request and finish at once.
 * finishAction saves the status through TimecardActionManager, adds history for the user's work id
 * and notifies the listener.
 */
package com.brasatix.biz.timecard;

import com.brasatix.biz.form.FormRecord;
import com.brasatix.biz.form.FormTask;
import com.brasatix.collections.ItemComparator;
import com.brasatix.collections.SortableList;
import com.brasatix.device.Application;
import com.brasatix.device.communication.task.SubmitEventRequest;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.persistence.RecordCondition;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.system.service.task.ProgressListener;
import com.brasatix.device.system.service.task.Task;

import java.util.Date;

public class TimecardActionTask extends FormTask implements ProgressListener {

	/**
	 * Set in doWork; the request, the status and the history all use this one instant.
	 */
	Date timeCardDate;
	protected SortableList pending = null;
	TimecardAction action;
	TimecardActionListener listener;
	/**
	 * False unless passed to the second constructor; true skips loading the action's form.
	 */
	boolean skipLookup;

	/**
	 * onExisting receives a stored form instead of the action being recorded; onError is called
	 * only from the synchronous request's error path.
	 */
	public interface TimecardActionListener extends SubmitEventRequest.MessageListener {
		public void onComplete();
		public void setListener(FormRecord fr);
		public void onExisting(FormRecord fr, FormTask task);
		public void onError();
	}

	public TimecardActionTask(TimecardAction action, TimecardActionListener listener) {
		super(Localizer.getInstance().getString("pleasewait.title"));
		setMessage("Performing Time Card Action");
		this.action = action;
		this.listener = listener;
	}

	public TimecardActionTask(TimecardAction action, boolean skipLookup, TimecardActionListener listener) {
		super(Localizer.getInstance().getString("pleasewait.title"));
		setMessage("Performing Time Card Action");
		this.action = action;
		this.skipLookup = skipLookup;
		this.listener = listener;
	}


	@Override
	public void onProgress(Task task, int progressPercentage) {
		updateProgress(progressPercentage, task.getMessage());
	}

	protected void recordAction(int workerId) {
		TimecardHistory tr = null;
		// Every action except id 1 just appends a row.
		if (action.getId() != 1) {
			tr = new TimecardHistory(workerId, timeCardDate, action);
		} else { // on a new shift, clear this worker's history up to the oldest end shift once two end shifts are stored
			RecordCondition workerClause = new RecordCondition("WORKER_ID", 1, new Integer(workerId));
			RecordCondition endSName = new RecordCondition("NAME", 1, Localizer.getInstance().getString("timecardaction.endshift.name"));
			
			RecordCondition intersectedRc = new RecordCondition(workerClause, 7, endSName);
			
			// Cleanup runs only with two or more end-shift rows. With A start, B end, C start and
			// D end stored, rows are removed oldest first up to and including B, leaving C and D
			// before the new start is added.
			if(ServiceManager.getInstance().getPersistenceService().query(TimecardHistory.TABLE, intersectedRc).size() >= 2) {
				SortableList entries = ServiceManager.getInstance().getPersistenceService().query(TimecardHistory.TABLE, workerClause).sorted(new ItemComparator() {
						@Override
						public int compare(Object source, Object target) {
							TimecardHistory sEntry = (TimecardHistory)source;
							TimecardHistory tEntry = (TimecardHistory)target;
							long diff = sEntry.getDate("DATE").getTime() -
																		tEntry.getDate("DATE").getTime();
							if (diff < 0)
								return -1;
							else if (diff > 0)
								return 1;
							return 0;
						}
					});

				for(int i = 0; i < entries.size(); i++) {
					TimecardHistory entry = (TimecardHistory)entries.get(i);
					ServiceManager.getInstance().getPersistenceService().remove(entry);
					// Stops after removing the first end-shift row, so later history stays.
					if(entry.getName().equals(Localizer.getInstance().getString("timecardaction.endshift.name")))
						break;
				}
			}
			
			tr = new TimecardHistory(workerId, timeCardDate, action);
		}
		ServiceManager.getInstance().getPersistenceService().save(tr);
	}

	SubmitEventRequest getEmptyMessage() {
		return new SubmitEventRequest(form, timeCardDate, action, listener);
	}

	/**
	 * Unlike getEmptyMessage, this request finishes the action only when sending completes, before
	 * the base completion handling. It also tells the listener about errors before passing them
	 * on.
	 */
	SubmitEventRequest createCallbackRequest() {
		return new SubmitEventRequest(form, timeCardDate, action, listener) {
			@Override
			public void onComplete() {
				TimecardActionTask.this.finishAction();
				super.onComplete();
			}
			
			@Override
			public void onError(Exception e) throws Exception {
				if(TimecardActionTask.this.listener != null) {
					TimecardActionTask.this.listener.onError();
				}
				super.onError(e);
			}
		};
	}
	
	/**
	 * Saves the status and then appends history. The worker id is the user's work id.
	 */
	public void applyStatus() {
		TimecardActionManager.getInstance().saveStatus(action.getId(), timeCardDate);
		recordAction(Application.getInstance().getUserSettings().getWorkId());
	}
	
		
	protected void finishAction () {
		if (action.getFormId() != 0 && form != null && listener != null) {
			// The listener gets the form before onComplete is called.
			listener.setListener(form);
		}
		applyStatus();
		if (listener != null)
			listener.onComplete();
	}
	
	@Override
	protected void doWork() throws Exception {
		// When the action has a form and none is set, a stored form goes to the listener, and the
		// task ends without recording anything.
		if (action.getFormId() != 0 && form == null && !skipLookup ) {
			form = FormRecord.loadForm(action.getFormId());
			if (form != null) {
				if (listener != null)
					listener.onExisting(form, this);
				return;
			}
		}

		timeCardDate = new Date();
		applyDateTo(timeCardDate, pending);

		if(form != null && form.isSynchronousSubmit()) {
			// Sent now in this worker, reporting its progress through this task.
			SubmitEventRequest request = createCallbackRequest();
			request.onSyncComplete(this);
			request.execute();
		} else {
			// Status and history are recorded right after queueing, without waiting for the send.
			ServiceManager.getInstance().getCommunicationService().queueTask(getEmptyMessage());
			finishAction();
		}
	}
}
