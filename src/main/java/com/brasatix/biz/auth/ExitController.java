/*
 * Drives the exit flow through confirmation dialogs and reacts to ShutdownTask callbacks.
 * Confirming an exit queues a ShutdownTask on the wake provider, with endShiftFirst taken from
 * checkWork. When that task needs an end of shift it calls onEndShiftPrompt, which shows a second
 * confirm with checkWork true. Confirming that one either opens the timesheet, if an open trip or
 * running job timer must be closed first, or queues a ShutdownTask that runs the end-shift action.
 * Timecard warnings push a form for action 4, and errors show a blocking server-error dialog.
 */
package com.brasatix.biz.auth;

import android.content.DialogInterface;

import com.brasatix.biz.form.FormController;
import com.brasatix.biz.form.FormRecord;
import com.brasatix.biz.form.FormTask;
import com.brasatix.biz.job.Job;
import com.brasatix.biz.mileage.TripState;
import com.brasatix.biz.timecard.TimecardActionManager;
import com.brasatix.biz.timecard.TimesheetController;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.MessageDialog;
import com.brasatix.device.ui.DialogManager;
import com.brasatix.device.util.AnalyticsUtil;
import com.brasatix.device.util.UserSettings;

public class ExitController implements ShutdownTask.ShutdownListener{
	
	public void showExitConfirm() {
		// The first confirm passes checkWork false, so the queued ShutdownTask only prompts for
		// end of shift and does not run it.
		showConfirm("exit.title", "exit.confirm", false);
	}
	
	@Override
	public void onTimecardWarning(FormRecord frec, FormTask task) {
		DialogManager.getInstance().push(
				new FormController(frec,TimecardActionManager.getInstance().getAction(4).getName(), null, task, true,false));
	}
	
	public void showConfirm(String tile, String text, boolean checkWork) {
		DialogInterface.OnClickListener onYes = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
				
				AnalyticsUtil.logEvent("Exit.Tap");
				
				// The shutdown is diverted to the timesheet only when checkWork is set and either
				// setting is on with matching open work, such as device.close.open.trip true and a
				// trip started; otherwise it continues to the shutdown.
				if(checkWork && ((UserSettings.getBoolean("device.close.open.trip", false) && TripState.isTripStarted()) || (UserSettings.getBoolean("device.close.open.jobs", false) && Job.hasRunningTimer())))
				{
					DialogManager.getInstance().push(new TimesheetController());
					return;
				}
				
				// allowSkip is always true here, so the task may report an existing timecard form
				// through onTimecardWarning.
				ShutdownTask shutdownTask = new ShutdownTask(checkWork, true, ExitController.this, "APP_SHUT_DOWN_TYPE_MANUAL");
				ServiceManager.getInstance().getWakeProvider().enqueue(shutdownTask);
				
				
			}
		};

		DialogInterface.OnClickListener onNo = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
				dlg.dismiss();
			}
		};

		MessageDialog dlg = new MessageDialog(tile, Localizer.getInstance().getString(text),
				"confirm.yes", "confirm.no", onYes, onNo);

		DialogManager.getInstance().showDialog(dlg);
	}

	@Override
	public void onEndShiftPrompt() {
		showConfirm("endshift.title", "endshift.text", true);
	}
	
	/**
	 * Nothing to do here: the task calls this only when it shuts down or completes without needing
	 * more input.
	 */
	@Override
	public void onCancelled() {
		
	}
	
	@Override
	public void onError() {
		DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
				dlg.dismiss();
			}
		};

		MessageDialog dlg = new MessageDialog("error.title", Localizer.getInstance().getString("error.serverError.message"),
				"confirm.ok", onOk);
		// The error dialog is blocking and uses the error style, with a single OK button that only
		// dismisses it.
		dlg.setBlocking(true);
		dlg.setErrorStyle();
		DialogManager.getInstance().showDialog(dlg);
	}

}
