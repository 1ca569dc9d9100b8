/*
 * Runs one job action as a task that may stop partway to let the UI show a form, an email screen
 * or a customer-email screen through Callback. The stored form and the emailShown and
 * custEmailShown flags mean a later doWork call skips prompts already given. Past the prompts it
 * stamps an execution date and sends a SubmitEventRequest. finishJob then marks the action done,
 * saves the job, runs the side tasks parsed from the action string and reports the outcome. For
 * forms that submit synchronously finishJob waits for the request to complete; otherwise it runs
 * straight after queuing.
 */
package com.brasatix.biz.job;

import com.brasatix.biz.form.FormRecord;
import com.brasatix.biz.form.FormTask;
import com.brasatix.collections.SortableList;
import com.brasatix.device.communication.task.SubmitEventRequest;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.system.service.task.ProgressListener;
import com.brasatix.device.system.service.task.Task;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.UserSettings;

import java.util.Date;

public class JobActionTask extends FormTask implements ProgressListener {

	private static final Logger2 logger = Logger2.getLogger("UIInfo");
	Job job;
	JobAction jobAction;
	Date executionDate;

	Callback callback;
	private SortableList actions;

	private boolean emailShown = false;
	private boolean custEmailShown = false;


	/**
	 * Every call to it in this class checks for null first, so a task can run without one.
	 */
	public interface Callback extends SubmitEventRequest.MessageListener {
		
		void onLocked();
		void onEmailPrompt(FormTask task);
		/**
		 * @param customerEmail default email address from the customer 
		 */
		void onCustomerEmailPrompt(FormTask task, String customerEmail);
		void onShowForm(FormRecord form);
		void onShowFormFor(FormRecord form, FormTask task);
		void onBlocked();
		void onUrlBlocked(String number);
		void onPurged();
		void onComplete();
		void onAlreadyDeleted();
		void onFailed();
		void onScreenShown();
	}
	
	public JobActionTask(final Job job, final JobAction action, Callback listener) {
		super("Performing Job Action");
		this.job = job;
		this.jobAction = action;
		this.callback = listener;
	}

	@Override
	protected void doWork() {
		if (!checkPreconditions()) return;
		
		// If loadForm returns null, the action goes ahead without a form.
		if (form == null && jobAction.getFormId() != 0) {
			form = FormRecord.loadForm(jobAction.getFormId());
			if (form != null) {
				if (callback != null) {
					callback.onShowFormFor(form, this);
				}
				return;
			}
		}
		// The email screen is offered once, and only for a stop-timer action on a job that has not
		// ended and whose flags ask for it.
		if (!emailShown && jobAction.isTimerStopOption() && job.isEmailFlagShown() && !job.isEmailScreenShownFlag() && job.getActualEnd() == null) {
			if (callback != null) {
				callback.onEmailPrompt(this);
			}
			emailShown = true;
			return;
		}

		// The same date goes to the request and to finishJob, so the action's EXECUTION_DATE and
		// the job's ACTUAL_END match.
		executionDate = new Date();
		applyDate(executionDate);

		jobAction.setEmailIds(title);

	    if (job.canUpdateCustEmail() && jobAction.isTimerStopOption()) {
	        // The customer-email screen is shown once; when it is not due, subtitle is stored as
	        // the customer email id instead. With no contact, the prompt's default address is an
	        // empty string.
	        if (!custEmailShown && job.isPublicFormAssociated() && !job.isCustEmailScreenShown() &&  (job.getActualEnd() == null)) {
	        	if (callback != null) {
	        		String custEmail =  job.getContact() != null ?
	        				job.getContact().getCustomerEmail() : "";
	        		callback.onCustomerEmailPrompt(this, custEmail);
	        	}
	        	custEmailShown = true;
	        	return;
	        } else {
	        	jobAction.setCustomerEmailId(subtitle);
	        }
	    }

		if (form != null && form.isSynchronousSubmit()) {
			SubmitEventRequest syncRequest = new SubmitEventRequest(form, executionDate, jobAction, callback) {
				@Override
				public void onComplete() {
					finishJob();
					super.onComplete();
				}
				@Override
				public void onError(Exception exception) throws Exception {
					if (JobActionTask.this.callback != null) {
						JobActionTask.this.callback.onFailed();
						super.onError(exception);
					}
				}
			};
			ServiceManager.getInstance().getWakeProvider().enqueue(syncRequest);
		} else {
			SubmitEventRequest request = new SubmitEventRequest(form, executionDate, jobAction, callback);
			ServiceManager.getInstance().getCommunicationService().queueTask(request);
			// Here the job is finished at once, without waiting for the queued request.
			finishJob();
		}
	}

	private void finishJob() {
		// updates the job action and the job, then runs the configured actions
		jobAction.setBoolean("COMPLETED", true);
		jobAction.setValue("EXECUTION_DATE", executionDate);
		if (jobAction.isTimerStopOption()) {
			job.setValue("ACTUAL_END", executionDate);
		}

		// Both flags can be set, in which case onScreenShown is called twice.
		if (emailShown) {
			job.setBoolean("EMAIL_SCREEN_SHOWN", true);
			if (callback != null) {
				callback.onScreenShown();
			}
		}
		if (custEmailShown) {
			job.setBoolean("CUST_EMAIL_SCREEN_SHOWN", true);
			if (callback != null) {
				callback.onScreenShown();
			}
		}
		
		if (jobAction.getFormId() != 0 && form != null && callback != null) {
			callback.onShowForm(form);
		}
		
		job.saveJob();

		// Each side task is told that sync finished and is then run; one that throws is logged and
		// the rest still run. actions is non-null here because checkPreconditions loaded it.
		for (int i = 0; i < actions.size(); i++) {
			Task task = (Task)actions.get(i);
			task.onSyncComplete(this);
			try {
				task.execute();
			} catch (Exception e1) {
				logger.error("JobActionTask", "Error in executing job action task.", e1);
			}
		}

		Job.updateLockingJob(jobAction);
		// A stop-timer action with job.purge.age non-zero (default 1) ends in onPurged only; with
		// 0 the job caches are refreshed and onComplete follows. For other actions, if the job can
		// still be loaded from the job table the callback gets onAlreadyDeleted and nothing more.
		if (jobAction.isTimerStopOption()) {
			if (UserSettings.getInt("job.purge.age", 1) != 0) {
				if (callback!= null) callback.onPurged();
				return;
			} else {
				job.refreshCaches();
			}
		} else {
			Object loc = ServiceManager.getInstance().getPersistenceService().load(Job.JOB_TABLE, new Integer(jobAction.getJobId()));
			if (loc != null) {
				if (callback!= null) callback.onAlreadyDeleted();
				return;
			}
			if (!jobAction.isTimerStartOption()) {
				logger.debug("JobActionTask", "Job is deleted on the device.. Lets update the job lock...");
				Job.refreshLockingJob();
			}
		}
		if (callback!= null) {
			callback.onComplete();
		}
	}

	/**
	 * Checks the lock, then loads the side tasks and rejects the action at the first print task
	 * with blank text or URL containing a space, telling the callback why.
	 */
	private boolean checkPreconditions() {
		if (!isLockAvailable()) {
			if (callback != null) callback.onLocked();
			return false;
		}

		loadActions();

		for (int i = 0; i < actions.size(); i++) {
			Object action = actions.get(i);
			if (action instanceof PrintTask) {
				if (StringUtils.isBlank(((PrintTask)action).text)) {
					if (callback != null) callback.onBlocked();
					return false;
				}
			} else if (action instanceof UrlTask) {
				UrlTask urlTask = (UrlTask)action;
				if (StringUtils.containsSpace(urlTask.url)) {
					if (callback != null) callback.onUrlBlocked(urlTask.url);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Locking is off by default, which lets any job through. With it on, the job must match
	 * LockingJobId; if that setting is missing the default is this job's own id, so job 7 passes
	 * when no lock is recorded and fails when LockingJobId is 9.
	 */
	private boolean isLockAvailable() {
		if (!UserSettings.getBoolean("job.allowlocking", false)) {
			return true;
		} else if (job.getId() == UserSettings.getInt("LockingJobId", job.getId())) {
			return true;
		} else {
			return false;
		}
	}

	private void loadActions() {
		if (actions == null) {
			actions = new SortableList();
			String actionText = jobAction.getActionString();
			if (!StringUtils.isBlank(actionText)) {
				// the action text is a ';'-separated list of ACTION=param pairs
				if (actionText.endsWith(";")) {
					actionText = actionText.substring(0, actionText.length()-1);
				}
				SortableList actionPairs = StringUtils.splitOnChar(actionText, ';');
				for (int i=0; i<actionPairs.size(); i++) {
					final String actionPair = (String)actionPairs.get(i);
					int pos = actionPair.indexOf('=');
					String action = actionPair.substring(0,  pos);
					String param = actionPair.substring(pos+1);

					if ("DELETE".equals(action)) {
						actions.add(new DeleteTask(job));
					} else if ("CALL".equals(action)) {
						actions.add(new CallTask(resolveParam(job, param)));
					} else if ("PRINT".equals(action)) {
						actions.add(new PrintTask(resolveParam(job, param)));
					} else if ("WEB".equals(action)) {
						actions.add(new UrlTask(resolveParam(job, param)));
					}
				}
			}
		}
	}

	private String resolveParam(final Job job, String param1) {
		// a parameter of the form "@id@" stands for the value of that job part
		if (param1.startsWith("@")) {
			// For "@12@" the text between the first and last character, "12", is parsed and that
			// part's value is returned; a non-numeric id throws NumberFormatException.
			final int partId = Integer.parseInt(param1.substring(1, param1.length()-1));
			final JobAttribute part = job.getPartById(partId);
			return part.getValue();
		}
		return param1;
	}

	@Override
	public void onProgress(Task task, int completed) {
		updateProgress(completed, task.getMessage());
	}
	
	@Override
	public String getTypeCode() {
		return "J";
	}
	
	/**
	 * Its work is only refreshing the job's caches.
	 */
	private static class DeleteTask extends Task {
		private final Job job;

		public DeleteTask(Job job) {
			super("Deleting Job");
			this.job = job;
		}
		
		@Override
		public void doWork() {
			job.refreshCaches();
		}
	}
	
	private static class CallTask extends Task {
		private final String number;

		public CallTask(String number) {
			super("Calling " + number);
			this.number = number;
		}
		
		@Override
		public void doWork() {
			ServiceManager.getInstance().getPhoneService().placeCall(number, true);
		}
	}

    private static class UrlTask extends Task {
        /**
         * Public so checkPreconditions can reject URLs that contain a space.
         */
        public final String url;

        public UrlTask(String url) {
            super("Launching URL");
            this.url = url;        
        }
        
        @Override
        public void doWork() {
            ServiceManager.getInstance().getPhoneService().openUrl(url);
        }
    }

	private static class PrintTask extends Task {
		/**
		 * Public so checkPreconditions can block printing blank text.
		 */
		public final String text;
		
		public PrintTask(String text) {
			super("Printing");
			this.text = text;
		}
		
		@Override
		public void doWork() {
			ServiceManager.getInstance().getPrinter().print(text);
		}
		
	}
}
