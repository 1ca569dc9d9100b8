/*
 * Background task that decides how the app shuts down. doWork runs checkEndShift. If end-of-shift
 * confirmation is on (confirm.end.shift, default true) and the stored status for timecard action 4
 * is not 4, it either runs the end-shift action or asks the listener to prompt, depending on
 * endShiftFirst. Otherwise it calls onCancelled and shuts the application down at once with
 * shutdownType. runEndShiftTask reports errors and existing-form warnings to the listener, and on
 * completion queues a separate task that performs the shutdown.
 */
package com.brasatix.biz.auth;

import com.brasatix.biz.form.FormRecord;
import com.brasatix.biz.form.FormTask;
import com.brasatix.biz.timecard.TimecardAction;
import com.brasatix.biz.timecard.TimecardActionManager;
import com.brasatix.biz.timecard.TimecardActionTask;
import com.brasatix.device.Application;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.system.service.task.Task;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.UserSettings;

public class ShutdownTask extends Task{
	
	private boolean endShiftFirst;
	private boolean allowSkip;
	String shutdownType;
	/**
	 * May be null; each callback is guarded, so a null listener only loses notifications.
	 */
	ShutdownListener shutdownListener;
	
	public ShutdownTask(boolean endShiftFirst, boolean allowSkip, ShutdownListener listener, String shutdownType) {
		super("Shutting Down Application");
		this.endShiftFirst = endShiftFirst;
		this.allowSkip = allowSkip;
		shutdownListener = listener;
		this.shutdownType = shutdownType;
	}
	
	private void checkEndShift() {
		boolean confirmEndShift = UserSettings.getBoolean("confirm.end.shift",true);
		int lastAction = TimecardActionManager.getInstance().getStoredStatus(4);
		
		// The end-shift path runs only when confirmation is on and the stored status differs from
		// 4; otherwise the app shuts down right away.
		if (confirmEndShift && lastAction != 4) {
			if(endShiftFirst)
			{
				// Only with endShiftFirst set is the end-shift action run; otherwise the listener
				// is asked to prompt, and no shutdown happens in this task.
				runEndShiftTask();
			} else {
				if(shutdownListener != null) {
					shutdownListener.onEndShiftPrompt();
				}
			}
			
		} else {
			if(shutdownListener != null)
			{
				shutdownListener.onCancelled();
			}
			Application.getInstance().shutdown(false, shutdownType);
		}
	}
	
	private void runEndShiftTask() {
		TimecardAction action = TimecardActionManager.getInstance().getAction(4);
		try {
			TimecardActionTask task = new TimecardActionTask(action, !allowSkip,new TimecardActionTask.TimecardActionListener() {
				@Override
				public void onError() {
					if(shutdownListener != null) {
						shutdownListener.onError();
					}
				}
				
				@Override
				public void onComplete() {
					if(shutdownListener != null)
					{
						shutdownListener.onCancelled();
					}
					// On completion the shutdown is queued as a new wake-provider task rather than
					// called directly from the callback.
					ServiceManager.getInstance().getWakeProvider().enqueue(new Task("Exiting app"){
						
						@Override
						public void doWork() {
							Application.getInstance().shutdown(false, shutdownType);
						}
					});
				}

				@Override
				public void onMessage(String message) {
					
				}

				@Override
				public void onExisting(FormRecord form, FormTask task) {
					// An existing timecard form is reported only when allowSkip is true; otherwise
					// the warning is ignored here.
					if(allowSkip && shutdownListener!= null) {
						shutdownListener.onTimecardWarning(form,task);
					}
				}

				@Override
				public void setListener(FormRecord frec) {
					
				}
			});
			
			task.execute();	
		} catch (Exception e) {
			Logger2.getLogger("UIInfo").error("LogoutTask", "Error in executing the TimecardActionTask on logout", e);
			Logger2.flush(true);
		}
	}
	
	@Override
	protected void doWork() {
		checkEndShift();
	}

	/**
	 * Callbacks for the outcomes of a shutdown attempt.
	 */
	public static interface ShutdownListener {
		public void onTimecardWarning(FormRecord frec, FormTask task);
		public void onEndShiftPrompt();
		public void onCancelled();
		public void onError();
	}
}
