/*
 * Supervisor screen listing the stored ManagedWorker records, sorted by display name, each with a
 * status line from statusText. createView builds the list, adds an empty-state message when there
 * are no workers, and adds an action bar only when there is at least one. A row tap pushes a
 * TimesheetController for that worker. An action button asks for confirmation, then enqueues a
 * ManagedTimecardActionTask whose WorkersActionCallback reports back through dialogs and screen
 * refreshes. While shown, the controller is registered for sync callbacks and asks for a refresh
 * when a sync changed workers or timecards.
 */
package com.brasatix.biz.workers;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brasatix.biz.form.FormController;
import com.brasatix.biz.form.FormRecord;
import com.brasatix.biz.form.FormTask;
import com.brasatix.biz.timecard.ManagedTimecardActionTask;
import com.brasatix.biz.timecard.ManagedWorker;
import com.brasatix.biz.timecard.TimecardAction;
import com.brasatix.biz.timecard.TimecardActionManager;
import com.brasatix.biz.timecard.TimecardActionTask;
import com.brasatix.biz.timecard.TimesheetController;
import com.brasatix.collections.ItemComparator;
import com.brasatix.collections.SortableList;
import com.brasatix.device.communication.task.SyncTask;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.AbstractViewController;
import com.brasatix.device.ui.BottomBarLayout;
import com.brasatix.device.ui.DialogManager;
import com.brasatix.device.ui.HeaderView;
import com.brasatix.device.ui.MessageDialog;
import com.brasatix.device.ui.Screen;
import com.brasatix.device.util.DateFormatter;
import com.brasatix.device.util.UserSettings;

/**
 * Supervisor screen: the managed workers the sync brought, by name, each with its timecard status.
 * A tap opens that worker's timesheet. The buttons below apply a timecard action to every worker
 * whose status allows it (ManagedTimecardActionTask picks them), after a confirm.
 */
public class WorkerListController extends AbstractViewController implements SyncTask.SyncCallback {

	public WorkerListController() {
		super("WorkerListController");
	}

	/** The stored workers, sorted by display name. */
	SortableList loadWorkers() {
		// Reads every ManagedWorker record from persistence; the order comes from the sort below,
		// not from the query.
		SortableList workers = ServiceManager.getInstance().getPersistenceService().queryAll(ManagedWorker.schema);
		return workers.sorted(new ItemComparator() {
			@Override
			public int compare(Object a, Object b) {
				String na = ((ManagedWorker) a).getDisplayName();
				String nb = ((ManagedWorker) b).getDisplayName();
				// The compare ignores case, and a null display name counts as an empty string, so
				// such workers sort first: null, "alice", "Bob".
				return (na == null ? "" : na).compareToIgnoreCase(nb == null ? "" : nb);
			}
		});
	}

	/** The status line of a worker: the name of the last timecard action and when it was done. */
	static String statusText(ManagedWorker worker) {
		int status = worker.getStatusId();
		// A status id that is not valid falls back to the no-action text instead of looking up an
		// action.
		String text = TimecardActionManager.isValidStatus(status)
				? TimecardActionManager.getInstance().getAction(status).getName()
				: Localizer.getInstance().getString("timecards.day.noaction");
		// Date and time are added only when the worker has a time stamp, giving the action name, "
		// - ", the formatted date, a space and the formatted time.
		if (worker.getTimeStamp() != null) {
			text += " - " + DateFormatter.formatDate(worker.getTimeStamp()) + " "
					+ DateFormatter.formatTime(worker.getTimeStamp());
		}
		return text;
	}

	@Override
	public View createView(Context context) {
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.addView(new HeaderView(context, Localizer.getInstance().getString("supervisor.title"), true));

		final SortableList workers = loadWorkers();
		// The empty message goes above the list; the list itself is still added, just with no
		// rows.
		if (workers.size() == 0) {
			TextView empty = new TextView(context);
			empty.setGravity(Gravity.CENTER_HORIZONTAL);
			empty.setPadding(Screen.BUTTON_ID_10, Screen.BUTTON_ID_10, Screen.BUTTON_ID_10, Screen.BUTTON_ID_10);
			empty.setText(Localizer.getInstance().getString("supervisor.noworkers"));
			content.addView(empty);
		}

		// The adapter wraps the loaded list directly; rows hold the name first and the status
		// second, and reused rows rely on that child order.
		ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(context, android.R.layout.simple_list_item_1, workers) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LinearLayout row;
				if (convertView == null) {
					row = new LinearLayout(getContext());
					row.setOrientation(LinearLayout.VERTICAL);
					row.setPadding(Screen.BUTTON_ID_10, Screen.BUTTON_ID_5, Screen.BUTTON_ID_10, Screen.BUTTON_ID_5);
					TextView name = new TextView(getContext());
					ViewStyler.getInstance().applyStyle(name, "joblist.item.title");
					row.addView(name);
					TextView status = new TextView(getContext());
					ViewStyler.getInstance().applyStyle(status, "joblist.item.text");
					row.addView(status);
				} else {
					row = (LinearLayout) convertView;
				}
				ManagedWorker worker = (ManagedWorker) getItem(position);
				((TextView) row.getChildAt(0)).setText(worker.getDisplayName());
				((TextView) row.getChildAt(1)).setText(statusText(worker));
				return row;
			}
		};
		ListView listView = new ListView(context);
		listView.setAdapter(adapter);
		// Zero height with weight 1 lets the list take the space left below the header, with the
		// action bar after it.
		listView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped worker is taken from the adapter at that position and handed to the
				// timesheet screen.
				DialogManager.getInstance().push(new TimesheetController((ManagedWorker) parent.getItemAtPosition(position)));
			}
		});
		content.addView(listView);

		// With no workers there is no action bar, so an action cannot be started on an empty list.
		if (workers.size() > 0) {
			content.addView(buildActionBar(context));
		}
		return new BottomBarLayout(context, content, null, null, -2);
	}

	/** One button per action 1..4; the break actions only while breaks are on (100074). */
	private View buildActionBar(Context context) {
		LinearLayout bar = new LinearLayout(context);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		// The setting defaults to true, so all four buttons show unless "100074" is stored as
		// false.
		boolean breaks = UserSettings.getBoolean("100074", true);
		for (int id = 1; id <= 4; id++) {
			// With the setting off, ids 2 and 3 are skipped and only the buttons for actions 1 and
			// 4 remain.
			if (!breaks && (id == 2 || id == 3)) {
				continue;
			}
			final TimecardAction action = TimecardActionManager.getInstance().getAction(id);
			Button button = new Button(context);
			button.setText(action.getName());
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmAction(action);
				}
			});
			// Width 0 with weight 1 gives each button an equal share of the bar, whether there are
			// four buttons or two.
			bar.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		return bar;
	}

	private void confirmAction(final TimecardAction action) {
		DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The confirmation is recorded as user activity on the communication service
				// before the task is queued.
				ServiceManager.getInstance().getCommunicationService().setLastUserActionTime(System.currentTimeMillis());
				// The task is queued on the wake provider rather than run here; its
				// WorkersActionCallback reports the outcome later.
				ServiceManager.getInstance().getWakeProvider().enqueue(
						new ManagedTimecardActionTask(action, new WorkersActionCallback(action)));
			}
		};
		DialogInterface.OnClickListener no = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		// The question is the action's name followed by " ?"; the no button only closes the
		// dialog.
		DialogManager.getInstance().showDialog(new MessageDialog("supervisor.title", action.getName() + " ?",
				"confirm.yes", "confirm.no", yes, no));
	}

	/** Reports the outcome of a supervisor action; the list is redrawn with the new statuses. */
	class WorkersActionCallback implements TimecardActionTask.TimecardActionListener {
		private final TimecardAction action;

		WorkersActionCallback(TimecardAction action) {
			this.action = action;
		}

		@Override
		public void onComplete() {
			// A finished action asks DialogManager for a refresh so the new statuses are shown.
			DialogManager.getInstance().refresh();
		}

		@Override
		public void setListener(FormRecord record) {
			// The action's form was shown and submitted; go back to the list.
			DialogManager.getInstance().back();
		}

		@Override
		public void onExisting(FormRecord record, FormTask task) {
			// When the action has a form, it is pushed as a FormController titled with the
			// action's name.
			DialogManager.getInstance().push(new FormController(record, action.getName(), null, task, true, false));
		}

		@Override
		public void onMessage(String message) {
			showDialog("info.title", message);
		}

		@Override
		public void onError() {
			showDialog("error.title", Localizer.getInstance().getString("error.serverError.message"));
		}

		private void showDialog(String title, String message) {
			MessageDialog dialog = new MessageDialog(title, message, "confirm.ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			// Cancelable, so the message can also be closed without pressing OK.
			dialog.setCancelable(true);
			DialogManager.getInstance().showDialog(dialog);
		}
	}

	@Override
	public void onShow() {
		super.onShow();
		// Registers this controller for sync callbacks; onHide unregisters it, so the two calls
		// must stay paired.
		ServiceManager.getInstance().getCommunicationService().notifySyncStart(this);
	}

	@Override
	public void onHide() {
		super.onHide();
		ServiceManager.getInstance().getCommunicationService().notifySyncEnd(this);
	}

	@Override
	public void onSyncComplete(SyncTask.SyncStatus status) {
		// A null status, or a sync that changed neither workers nor timecards, causes no refresh.
		if (status != null && (status.isWorkersChanged() || status.isTimecardChanged())) {
			DialogManager.getInstance().refresh();
		}
	}

	@Override
	public void onRefresh() {
		DialogManager.getInstance().refresh();
	}
}
