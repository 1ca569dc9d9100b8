/*
 * Builds and drives the timesheet screen, where either the logged-in user or a managed worker
 * session records shift actions and views a per-day summary. createView stacks a header, two radio
 * tabs, the action panel, a last-update bar, an empty-state view and a summary ListView, chained
 * by RelativeLayout BELOW rules on fixed ids. Tapping an action button goes through optional
 * end-trip and running-job confirmations, then enqueues a timecard task whose ShiftActionCallback
 * refreshes the screen, schedules notifications and toggles trip motion detection. Selecting the
 * summary tab enqueues a server sync whose listener calls loadShifts, which rebuilds dayMap from
 * stored Shift and WeeklySummary records and posts a swap of rows into SummaryAdapter.
 * currentShift must be loaded by loadShiftState before the adapters and the refresh timer read it.
 */
package com.brasatix.biz.timecard;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.streetsmart.feature.R;
import com.brasatix.biz.form.FormController;
import com.brasatix.biz.form.FormRecord;
import com.brasatix.biz.form.FormTask;
import com.brasatix.biz.job.Job;
import com.brasatix.biz.job.JobsScreen;
import com.brasatix.biz.mileage.Trip;
import com.brasatix.biz.mileage.TripController;
import com.brasatix.biz.mileage.TripMotionDetectionService;
import com.brasatix.biz.mileage.TripState;
import com.brasatix.biz.settings.SettingsBase;
import com.brasatix.collections.SortableList;
import com.brasatix.device.Application;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.communication.task.SyncTask;
import com.brasatix.device.communication.task.TimesheetSummaryTask;
import com.brasatix.device.notification.NotificationHelper;
import com.brasatix.device.persistence.RecordCondition;
import com.brasatix.device.resources.Colors;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.system.service.task.Task;
import com.brasatix.device.ui.AbstractViewController;
import com.brasatix.device.ui.BottomBarLayout;
import com.brasatix.device.ui.MessageDialog;
import com.brasatix.device.ui.HeaderView;
import com.brasatix.device.ui.DialogManager;
import com.brasatix.device.util.DateFormatter;
import com.brasatix.device.util.DateUtils2;
import com.brasatix.device.util.DeviceUtils;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.UserSettings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Acts as the SyncTask.SyncCallback registered in onShow and removed in onHide, so background
 * timecard syncs reach onSyncComplete only while the screen is shown.
 */
public class TimesheetController extends AbstractViewController implements
		SyncTask.SyncCallback {

	private static final Logger2 logger = Logger2.getLogger("UIInfo");

	/**
	 * Current status action, set by loadShiftState from either the self-managed end-shift status
	 * or the session's status; its id decides which buttons appear, the today header suffix, and
	 * whether the refresh timer runs.
	 */
	protected TimecardAction currentShift;
	/**
	 * All configured actions, indexed in buildActionBar by action id 1 to 4, so the array must
	 * hold at least five entries.
	 */
	protected TimecardAction[] shifts = TimecardActionManager.getInstance()
			.getActions();
	// Button group display
	protected ShiftClickListener clickListener = null;

	// Managed Worker session
	protected ManagedWorker session = null;

	/**
	 * The tab listener swaps summaryList and actionView; actionView points at whatever
	 * buildContent returned, the scroll wrapper in landscape or the plain container in portrait.
	 */
	ListView summaryList;
	View actionView;
	// For tabs
	LinearLayout tabLayout;
	RadioGroup tabGroup;
	SummaryAdapter actionAdapter;
	LinearLayout updateBar;
	TextView updateText;
	LinearLayout summaryView;

	// Map for the timesheet summary
	TreeMap<String, TimecardEntry> dayMap = new TreeMap<String, TimecardEntry>();
	/**
	 * Rows bound by SummaryAdapter, newest first; replaced only inside the Runnable that
	 * loadShifts posts, never filled directly during the rebuild.
	 */
	ArrayList<TimecardEntry> rows = new ArrayList<TimecardEntry>();
	/**
	 * Scaled pixel margins shared by the summary list, empty view and update bar layouts.
	 */
	int sideMargin = DeviceUtils.scaleInt(10);
	int topMargin = DeviceUtils.scaleInt(5);
	int bottomMargin = DeviceUtils.scaleInt(5);
	// Scaled paddings of the timesheet views
	protected int smallPadding = DeviceUtils.scaleInt(5);
	protected int mediumPadding = DeviceUtils.scaleInt(10);
	protected int largePadding = DeviceUtils.scaleInt(20);
	protected int verticalPadding = DeviceUtils.scaleInt(10);
	/**
	 * The single minute timer held by this controller; cancelRefresh drops it before a new one is
	 * scheduled, so rebuilding the content never leaves two of them running.
	 */
	private RefreshTask refreshTimer;

	/**
	 * With a ManagedWorker the screen records actions for that worker; the no-argument constructor
	 * leaves session null and records the user's own timecard.
	 */
	public TimesheetController(ManagedWorker session) {
		super("TimesheetController");
		this.session = session;
		clickListener = new ShiftClickListener();
	}

	public TimesheetController() {
		super("TimesheetController");
		clickListener = new ShiftClickListener();
	}

	/**
	 * Shared by every action button; each button carries its TimecardAction as the view tag, which
	 * onClick reads back.
	 */
	public class ShiftClickListener implements View.OnClickListener {

		public ShiftClickListener() {
		}

		@Override
		public synchronized void onClick(View v) {
			// Disable button
			v.setEnabled(false);
			v.setClickable(false);
			v.setFocusable(false);

			// Records the tap as user activity with the communication service before any dialog or
			// task starts.
			ServiceManager.getInstance().getCommunicationService().setLastUserActionTime(System.currentTimeMillis()); // Force a device touch

			final TimecardAction tag = (TimecardAction) v.getTag();

			// Id 4 is End Shift. With the close-open-trip setting on and a trip marked started,
			// stored trips with no END_TIME are looked up; if that query returns nothing, no
			// dialog opens and no action is submitted. The running-job check runs only when this
			// trip branch is not taken.
			if (UserSettings.getBoolean("device.close.open.trip", false)
					&& tag.getId() == 4
					&& TripState.isTripStarted()) {
				SortableList retList = ServiceManager
						.getInstance()
						.getPersistenceService()
						.query(Trip.tripType,
								new RecordCondition("END_TIME", 1,
										RecordCondition.MISSING));
				if (retList.size() > 0) {
					// Only the first open trip found is offered for closing.
					confirmEndTrip(tag, retList);
				}
			} else if (UserSettings.getBoolean("device.close.open.jobs", false)
					&& tag.getId() == 4
					&& Job.hasRunningTimer()) {
				// We are trying to end shift with a running job timer
				confirmEndShift(tag);
			} else {
				// Every other case, including all actions other than End Shift, goes straight to
				// the timecard task.
				submitShiftAction(tag);
			}
		}
	}

	/**
	 * Yes opens TripController on the first open trip and does not submit the shift action; No
	 * continues with the same running-job check as the click listener, so the trip and job prompts
	 * can appear one after another.
	 */
	private void confirmEndTrip(final TimecardAction tag,
			final SortableList<Trip> trips) {
		final DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// User has decided to close the open trip
				DialogManager.getInstance().push(
						new TripController(((Trip) trips.get(0)).getClientId(),
								AbstractViewController.ViewOrigin.ISFROM_TIMESHEET));
				dialog.dismiss();
			}
		};
		final DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// User has decided to proceed without closing the trip
				if (UserSettings.getBoolean("device.close.open.jobs", false)
						&& tag.getId() == 4
						&& Job.hasRunningTimer()) {
					// We are trying to end shift with a running job timer
					confirmEndShift(tag);
				} else {
					submitShiftAction(tag);
				}
				dialog.dismiss();
			}
		};

		MessageDialog dialogConfig = new MessageDialog("",
				Localizer.getInstance().getString("timecards.endshift.trip.alert"),
				"confirm.yes", "confirm.no", yesListener, noListener);
		dialogConfig.useErrorIcon();
		DialogManager.getInstance().showDialog(dialogConfig);

	}

	/**
	 * Yes opens the jobs screen so running timers can be stopped and leaves the shift open; No
	 * submits End Shift with the timers still running.
	 */
	private void confirmEndShift(final TimecardAction tag) {

		final DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// User has decided to close the open jobs
				DialogManager.getInstance().push(
						new JobsScreen(AbstractViewController.ViewOrigin.ISFROM_TIMESHEET));
				dialog.dismiss();
			}
		};
		final DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// User has decided to end the shift anyway
				submitShiftAction(tag);
				dialog.dismiss();
			}
		};

		MessageDialog dialogConfig = new MessageDialog("",
				Localizer.getInstance().getString("timecards.endshift.jobs.alert")
				, "confirm.yes", "confirm.no", yesListener, noListener);
		dialogConfig.useErrorIcon();
		DialogManager.getInstance().showDialog(dialogConfig);

	}

	/**
	 * The title is a localizer key resolved here, while message is shown as given, as with server
	 * text passed from onMessage.
	 */
	private void showInfoDialog(String title, final String message) {

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};

		MessageDialog dialogConfig = new MessageDialog(Localizer.getInstance()
				.getString(title),
				message
				, "confirm.ok",
				listener);
		dialogConfig.setQuiet(true);
		dialogConfig.setBeepOnShow(true);
		DialogManager.getInstance().showDialog(dialogConfig);
	}

	// Add Summary/Tabs

	class ShiftDateComparator implements Comparator {

		/**
		 * Orders shifts by their start date strings using String.compareTo, which matches
		 * chronological order only while the strings share one fixed-width format.
		 */
		public int compareByDate(Shift o1, Shift o2) {
			return o1.getShiftStartDate().compareTo(o2.getShiftStartDate());
		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareByDate((Shift) o1, (Shift) o2);
		}

	}

	class ShiftTimeComparator implements Comparator {

		/**
		 * Same string comparison on action dates; used to order each shift's actions before they
		 * are merged into one day list.
		 */
		public int compareByTime(ShiftAction o1, ShiftAction o2) {
			return o1.getActionDate().compareTo(o2.getActionDate());
		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareByTime((ShiftAction) o1, (ShiftAction) o2);
		}

	}

	/**
	 * Runs on the application timer once a minute while the current status is not End Shift.
	 */
	class RefreshTask extends TimerTask {

		@Override
		public void run() {
			final int radioButtonID = tabGroup.getCheckedRadioButtonId();

			// Do not refresh while the summary tab is shown
			if(radioButtonID == R.id.tab_timesheet_summary){
				return;
			}

			DialogManager.getInstance().refresh();
		}

	}

	/**
	 * Binds one day's actions for all of that day's shifts, with separator rows of action id 0
	 * between shifts, inside the nested list of a daily summary row.
	 */
	public class ShiftActionAdapter extends BaseAdapter {
		Context context;
		LayoutInflater inflater;
		ArrayList<ShiftAction> entries;
		ListView listView;
		HashMap<Integer, Object[]> dayData;
		/**
		 * Position of the break row that shows the break total for its shift; -1 means the next
		 * Start Break row bound will claim it.
		 */
		int selectedPosition = -1;

		public ShiftActionAdapter(Context context, ListView listview,
				ArrayList<ShiftAction> entries,
				HashMap<Integer, Object[]> dayData) {
			this.context = context;
			this.entries = entries;
			this.dayData = dayData;
			inflater = LayoutInflater.from(this.context);
			listView = listview;
		}

		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public Object getItem(int position) {
			return entries.get(position);
		}

		@Override
		public long getItemId(int position) {
			return entries.get(position).hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A fresh row is inflated for every position and convertView is not reused, so
			// selectedPosition is the only state carried between calls.
			convertView = inflater.inflate(
					R.layout.timesheet_summary_action_layout, null);
			// TextView
			TextView tvAct = (TextView) convertView
					.findViewById(R.id.tv_shift_action);
			ImageView ivAct = (ImageView) convertView
					.findViewById(R.id.iv_action_icon);
			TextView tvHours = (TextView) convertView
					.findViewById(R.id.tv_action_hours);

			ViewStyler.getInstance().applyStyle(tvAct, "timesheet.desc2");
			ViewStyler.getInstance().applyStyle(tvHours, "timesheet.desc2");

			tvAct.setTextColor(Colors.getInstance().getColor("timesheet.summary.text"));
			tvHours.setTextColor(Colors.getInstance().getColor("timesheet.summary.text"));

			ShiftAction rowObject = entries.get(position);

			// Initialize position on first break
			if (this.selectedPosition == -1) {
				if (rowObject.getActionId() == 2) {
					this.selectedPosition = position;
				}
			}

			// Separator rows added by SummaryAdapter hold a plain ShiftAction whose action id is
			// 0; their views are kept but made invisible so the row keeps its height.
			if (rowObject.getActionId() == 0) {
				// Blank or placeholder row
				this.selectedPosition = -1;
				tvAct.setVisibility(View.INVISIBLE);
				ivAct.setVisibility(View.INVISIBLE);
				tvHours.setVisibility(View.INVISIBLE);
				return convertView;
			}

			// Get the shift's start date and totals
			Object objectArray[] = (Object[]) dayData.get(rowObject.getShiftId());
			Date dayEnd = (Date) objectArray[0];
			String workValue = (String) objectArray[1];
			String breakValue = (String) objectArray[2];

			// Calculate the date difference from the shift start
			Date actionDay = DateUtils2.parseCompact(rowObject.getActionDate());
			// Days between the action and its shift's start; for example a shift started at 22:00
			// with a break ending at 01:30 the next day gives 1.
			int daysApart = DateFormatter.daysBetween(actionDay, dayEnd);

			// Format the action string
			StringBuilder actionSb = new StringBuilder();
			actionSb.append(DateUtils2.formatTimeOnly(DateUtils2
					.parseCompact(rowObject.getActionDate())));
			actionSb.append(" - ");
			actionSb.append(actionLabel(rowObject.getActionId()));
			// Actions past the start day get a suffix such as " (+1 " and the singular day word,
			// or the plural word for 2 or more; only the suffix is colored with
			// timesheet.extraTime, by spanning from the builder length before it to the length
			// after it. Start Shift rows never get the suffix.
			if (daysApart > 0 && rowObject.getActionId() != 1) {
				String errorMessage = (daysApart == 1) ? " (+" + daysApart
						+ " " + Localizer.getInstance().getString("time.day") + ")"
						: " (+" + daysApart + " "
								+ Localizer.getInstance().getString("time.days") + ")";
				int beginIndex = actionSb.length();
				actionSb.append(errorMessage);
				int endIndex = actionSb.length();

				Spannable coloredErrorString = new SpannableString(
						actionSb.toString());
				coloredErrorString.setSpan(new ForegroundColorSpan(
						Colors.getInstance().getColor("timesheet.extraTime")),
						beginIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				tvAct.setText(coloredErrorString);
			} else {
				tvAct.setText(actionSb.toString());
			}

			// Set the info based on the action type
			if (rowObject.getActionId() == 1) {
				// Start Shift; Get the Work Minutes
				ivAct.setImageResource(R.drawable.icon_work_hours);
				tvHours.setText(formatDuration(workValue));
				tvHours.setTextColor(context.getResources().getColor(
						android.R.color.black));
			} else if (rowObject.getActionId() == 2 && position == this.selectedPosition) {
				// Start Break; display the first, get Break Minutes
				ivAct.setImageResource(R.drawable.icon_break_hours);
				tvHours.setText(formatDuration(breakValue));
			} else {
				ivAct.setVisibility(View.INVISIBLE);
				tvHours.setVisibility(View.INVISIBLE);
			}

			return convertView;
		}

	}

	/**
	 * View references for one summary row; weekly rows fill weekRange, workHours and breakHours,
	 * daily rows fill dayHeader, emptyText and actionList, and the rest stay null.
	 */
	public class DayViewHolder {
		TextView weekRange;
		TextView workHours;
		TextView breakHours;
		TextView dayHeader;
		TextView emptyText;
		ListView actionList;

	}

	/**
	 * Reads the outer rows list directly, so it shows whatever the last posted loadShifts swap put
	 * there.
	 */
	class SummaryAdapter extends BaseAdapter {
		Context context;
		LayoutInflater inflater;

		public SummaryAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(this.context);
		}

		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public Object getItem(int position) {
			return rows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return rows.get(position).hashCode();
		}

		@Override
		public int getItemViewType(int position) {
			// kind selects the layout, 0 for a weekly summary row and 1 for a daily row; ListView
			// needs each type below getViewTypeCount, hence the count of two.
			return rows.get(position).kind;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int i, View reuseView, ViewGroup group) {
			TimecardEntry rowObject = rows.get(i);
			int type = getItemViewType(i);
			DayViewHolder holder = null;

			// Recycled views come back only for the same view type, so a reused holder already has
			// the fields this row's kind needs.
			if (reuseView == null) {
				holder = new DayViewHolder();
				if (type == 0) {
					// TimecardEntry type 0 == Weekly Entry
					reuseView = inflater.inflate(
							R.layout.timesheet_summary_weekly_layout, null);
					holder.weekRange = (TextView) reuseView
							.findViewById(R.id.tv_weekly_range);
					holder.workHours = (TextView) reuseView
							.findViewById(R.id.tv_work_hours);
					holder.breakHours = (TextView) reuseView
							.findViewById(R.id.tv_break_hours);

					ViewStyler.getInstance().applyStyle(holder.workHours, "timesheet.desc2");
					ViewStyler.getInstance().applyStyle(holder.breakHours, "timesheet.desc2");
				} else if (type == 1) {
					// TimecardEntry type 1 == Daily Entry
					reuseView = inflater.inflate(
							R.layout.timesheet_summary_daily_layout, null);
					holder.dayHeader = (TextView) reuseView
							.findViewById(R.id.tv_daily_header);
					holder.dayHeader.setBackgroundColor(Colors.getInstance().getColor(
							"timesheet.summaryheader"));
					holder.actionList = (ListView) reuseView
							.findViewById(R.id.lv_shift_actions);
					holder.emptyText = (TextView) reuseView
							.findViewById(R.id.tv_empty);
					ViewStyler.getInstance().applyStyle(holder.emptyText, "timesheet.desc2");
					holder.emptyText.setText(Localizer.getInstance().getString(
							"timecards.day.noaction"));
					holder.emptyText.setTextColor(Colors.getInstance().getColor(
							"timesheet.summary.text"));

				}

				reuseView.setTag(holder);
			} else {
				// Get holder
				holder = (DayViewHolder) reuseView.getTag();
			}

			if (type == 0) {
				// Weekly Summary Entry
				Date sDt = DateUtils2.parseCompact(rowObject.summary
						.getStartDate());
				Date eDt = DateUtils2.parseCompact(rowObject.summary
						.getEndDate());
				String txtSd = DateUtils2.formatDateOnly(sDt);
				String txtDd = DateUtils2.formatDateOnly(eDt);

				// Set the WeekRange
				holder.weekRange.setText(txtSd + " - " + txtDd);

				// Setup the hour strings
				String workHours = Localizer.getInstance().getString("timecards.work");
				String hours = Localizer.getInstance().getString("time.hours");
				String work = formatDuration(rowObject.summary
						.getWorkMinutes());
				String hs = workHours + " " + hours + " - " + work;
				holder.workHours.setText(hs);

				// Setup the break strings
				String breakTime = Localizer.getInstance().getString("timecard.break");
				String time = Localizer.getInstance().getString("time.time");
				String breaks = formatDuration(rowObject.summary
						.getBreakMinutes());
				String bs = breakTime + " " + time + " - " + breaks;
				holder.breakHours.setText(bs);

			} else {
				// Daily Entry
				ShiftList sl = rowObject.shift;

				// determine if we want today/yesterday or date format
				int dayDiffFromToday = DateFormatter.daysBetween(new Date(),
						DateUtils2.parseCompact(rowObject.label));

				if (dayDiffFromToday == 0) {
					// Show the on-shift status unless the shift has ended
					String today = Localizer.getInstance().getString("timecards.date.today");
					// Id 4 is End Shift; any other current status adds the on-shift word to
					// today's header.
					if (currentShift.getId() != 4) {
						today += " "
								+ Localizer.getInstance().getString("timecards.onshift");
					}
					holder.dayHeader.setText(today);
				} else if (dayDiffFromToday == 1) {
					String yesterday = Localizer.getInstance().getString(
							"timecards.date.yesterday");
					holder.dayHeader.setText(yesterday);
				} else {
					holder.dayHeader.setText(DateUtils2
							.formatDateOnly(DateUtils2
									.parseCompact(rowObject.label)));
				}

				// Collect all shift actions
				SortableList actionList = new SortableList();

				// Store the necessary data for Action ListView
				HashMap<Integer, Object[]> dayData = new HashMap<Integer, Object[]>();

				// Sort and include the ShiftActions
				ArrayList<Shift> shiftList = sl.getShifts();
				int shiftListSize = shiftList.size();

				// Sort the shifts by start date
				Collections.sort(shiftList, new TimesheetController.ShiftDateComparator());

				// Add all ShiftActions to a HashMap,
				// and arrange them based on time
				for (int j = 0; j < shiftListSize; j++) {
					Shift shift = shiftList.get(j);
					dayData.put(
							shift.getId(),
							new Object[] {
									DateUtils2.parseCompact(shift
											.getShiftStartDate()),
									shift.getWorkMinutes(),
									shift.getBreakMinutes() });
					SortableList shiftActions = shift.getActionList();

					Collections.sort(shiftActions, new ShiftTimeComparator());
					actionList.addAll(shiftActions);

					// A separator goes between shifts but not after the last; two shifts with 3
					// and 2 actions give 6 rows.
					if (j < shiftListSize - 1) {
						// Not the last; add an empty separator row
						actionList.add(new ShiftAction());
					}
				}

				int actionSize = actionList.size();
				// A day with no shifts shows the no-action text and hides the nested list;
				// returning early skips the adapter and the height sizing below.
				if (actionSize == 0) {
					holder.emptyText.setVisibility(View.VISIBLE);
					holder.actionList.setVisibility(View.GONE);
					return reuseView;
				}

				// Hide the noaction text; we will add items to the list view
				holder.emptyText.setVisibility(View.GONE);
				holder.actionList.setVisibility(View.VISIBLE);

				// Setup the Shift List Adapter
				holder.actionList
						.setAdapter(new ShiftActionAdapter(context,
								holder.actionList, actionList, dayData));

				// LayoutParams based on screen resolution
				int verticalMargin = (int) context.getResources().getDimension(
						R.dimen.dim_vertical_margin);
				int rowHeight = (int) context.getResources().getDimension(
						R.dimen.dim_row_height);
				FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, actionSize * rowHeight);
				flp.setMargins(sideMargin, sideMargin, topMargin,
						verticalMargin);
				holder.actionList.setLayoutParams(flp);

			}

			// Return the reuseview
			return reuseView;
		}

	}

	/**
	 * The stored last sync time falls back to a fixed default compact timestamp when none is
	 * saved. Callers pass the negation of the sync outcome, so the bar shows only after a failed
	 * sync, telling when the shown data was last brought up to date.
	 */
	private void updateLastSync(boolean visible) {
		String cDate = UserSettings.getStringOrDefault(
				"timesheetSummarySyncDateTime", "20010101000000000");
		if (visible) {
			Date cd = DateUtils2.parseCompact(cDate);
			String ds = DateUtils2.formatDateOnly(cd);
			String ts = DateUtils2.formatTimeOnly(cd);
			updateText.setText("Last Update: " + ds + " " + ts);
			updateBar.setVisibility(View.VISIBLE);
		} else {
			updateBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Receives results of the timecard task for one action; shift here is the submitted
	 * TimecardAction, not a Shift record.
	 */
	class ShiftActionCallback implements TimecardActionTask.TimecardActionListener {
		TimecardAction shift;

		public ShiftActionCallback(TimecardAction shift) {
			this.shift = shift;
		}

		@Override
		public void onComplete() {
			// The screen is not refreshed while the summary tab is open.
			new SettingsBase(NativeActivity.instance).scheduleNotificationForStatus(shift.getId());

			if (tabGroup.getCheckedRadioButtonId() != R.id.tab_timesheet_summary) {
				DialogManager.getInstance().refresh();
			}

			// Logout is offered only for the user's own timecard and only when the action manager
			// flags this action for logout on end shift.
			if (session == null
					&& TimecardActionManager.getInstance().isLogoutOnEndShift(
							shift)) {
				// Self-managed timecard; confirm logout if configured
				confirmLogout();
			}

			NotificationHelper.cancel(19);

			// Auto trip detection
			if (UserSettings
					.getBoolean("100075", false)
					&& TripMotionDetectionService.isAutoDetectEnabled()) {
				NotificationHelper.cancel(27);

				// Start/Stop Trip Motion Detection Service
				if (shift.getId() == 4) {
					TripMotionDetectionService.getInstance()
							.stopMonitoring();
				} else if (shift.getId() == 1) {
					if (UserSettings.getBoolean("auto.drive.detection.setting",	false)) {
						TripMotionDetectionService.getInstance()
								.startMonitoring();
					}
				}
			}
		}

		@Override
		public void setListener(FormRecord record) {
			// Goes back one screen in DialogManager; the record argument is not used.
			DialogManager.getInstance().back();
		}

		@Override
		public void onExisting(FormRecord record, FormTask task) {
			// Opens the action's form in FormController with the existing record and task, titled
			// with the action name.
			DialogManager.getInstance().push(
					new FormController(record, shift.getName(), null, task, true,
							false));
		}

		@Override
		public void onMessage(String errMsg) {
			showInfoDialog("info.title", errMsg);
		}

		@Override
		public void onError() {

			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};

			MessageDialog dialogConfig = new MessageDialog(
					"error.title", Localizer.getInstance().getString(
							"error.serverError.message"), "confirm.ok",
					listener);
			dialogConfig.setCancelable(true);
			dialogConfig.useErrorIcon();
			DialogManager.getInstance().showDialog(dialogConfig);

		}
	}

	/**
	 * Builds the actions tab: icon, worker name, today's date, the action buttons and, when
	 * records exist, the stored history. Through buildActionBar each call also reloads the shift
	 * state and restarts the refresh timer.
	 */
	protected View buildContent(Context context) {
		int orientation = context.getResources().getConfiguration().orientation;
		boolean isLandscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);

		ViewGroup result = null;
		LinearLayout container = new LinearLayout(context);
		container.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		container.setGravity(Gravity.CENTER_HORIZONTAL);
		container.setOrientation(LinearLayout.VERTICAL);
		result = container;

		ImageView image = new ImageView(context);
		image.setImageResource(R.drawable.shift_icon);
		image.setPadding(0, largePadding, 0, 0);
		container.addView(image);

		String userName = null;
		// A managed session's display name is used as is; otherwise the preferred name, or "Last,
		// First" when that is blank.
		if (session != null) {
			// See if we have a worker name to display
			userName = session.getDisplayName();
		} else {
			// Use the logged in user's name

			String dispUserName = Application.getInstance().getUserSettings()
					.getPrefName();

			if (StringUtils.isBlank(dispUserName)) {
				userName = Application.getInstance().getUserSettings().getLastName()
						+ ", "
						+ Application.getInstance().getUserSettings().getFirstName();
			} else {
				userName = dispUserName;
			}

			// Strips a dangling comma left by a blank name part: last "Doe" with a blank first
			// gives "Doe, ", trimmed to "Doe," and then "Doe"; a blank last with first "Ann" gives
			// ", Ann", which becomes " Ann" with its leading space kept.
			userName = userName.trim();
			if (userName.startsWith(","))
				userName = userName.substring(1);
			if (userName.endsWith(","))
				userName = userName.substring(0, userName.length() - 1);
		}

		if (userName != null) {
			TextView workerName = new TextView(context);
			ViewStyler.getInstance().applyStyle(workerName, "timesheet.name");
			workerName.setGravity(Gravity.CENTER_HORIZONTAL);
			workerName.setText(userName);
			container.addView(workerName);
		}

		TextView dateLabel = new TextView(context);
		// Calc Current Date Time
		String currentDate = DateFormatter.formatDate(new Date());
		dateLabel.setText(currentDate);
		dateLabel.setGravity(Gravity.CENTER_HORIZONTAL);
		dateLabel.setPadding(0, 0, 0, verticalPadding);
		ViewStyler.getInstance().applyStyle(dateLabel, "timesheet.date");
		dateLabel.setTextColor(Colors.getInstance().getColor("timesheet.date"));
		container.addView(dateLabel);

		// Add the timecard actions
		container.addView(buildActionBar(context));

		// Add the timecard history
		View hist = buildHistory(context);
		// buildHistory returns null when there are no records, so nothing is added.
		if (hist != null)
			container.addView(hist);

		// Placed below the tab layout; id 13131 goes on whichever view is returned, so the update
		// bar's BELOW 13131 rule anchors to it in both orientations.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.BELOW, R.id.tab_view_timesheet_layout);
		
		// In landscape the column is wrapped in a ScrollView inside a BottomBarLayout so it can
		// scroll; in portrait the container itself takes the id and params.
		if(isLandscape){
			ScrollView scroll = new ScrollView(context);
			scroll.addView(result);
			
			result = new BottomBarLayout(context,scroll);
			result.setId(13131);
			result.setLayoutParams(params);
		}
		else{
			container.setId(13131);
			container.setLayoutParams(params);
		}

		actionView = result;
		return result;
	}

	/**
	 * The summary list sits below the empty view (14141), which sits below the update bar (12121).
	 */
	public View buildListView(Context context) {
		summaryList = new ListView(context);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.BELOW, 14141);
		summaryList.setLayoutParams(params);
		setupAdapter(context, summaryList);

		return summaryList;
	}

	/**
	 * Hidden by default; showEmptyState shows it when the stored shift query comes back empty.
	 */
	private View buildEmptyView(Context context) {
		RelativeLayout.LayoutParams ulp = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		ulp.addRule(RelativeLayout.BELOW, 12121);
		summaryView = new LinearLayout(context);
		summaryView.setId(14141);
		summaryView.setLayoutParams(ulp);
		summaryView.setBackgroundResource(R.drawable.background_no_watermark);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		llp.setMargins(sideMargin, topMargin, topMargin, topMargin);
		summaryView.setOrientation(LinearLayout.HORIZONTAL);
		TextView emptyText = new TextView(context);
		emptyText.setLayoutParams(llp);
		emptyText.setGravity(Gravity.CENTER_HORIZONTAL);

		emptyText.setTextColor(Colors.getInstance().getColor("listcontroller.noitem.text"));
		ViewStyler.getInstance().applyStyle(emptyText, "timesheet.summary.header");

		emptyText.setText(Localizer.getInstance().getString("timecards.summary.noaction"));
		summaryView.addView(emptyText);
		summaryView.setVisibility(View.GONE);
		return summaryView;
	}

	/**
	 * Hidden bar placed under the content id 13131; updateLastSync fills updateText and toggles
	 * its visibility.
	 */
	private View buildUpdateBar(Context context) {
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		rl.addRule(RelativeLayout.BELOW, 13131);

		updateBar = new LinearLayout(context);
		updateBar.setId(12121);
		updateBar.setLayoutParams(rl);
		updateBar.setBackgroundColor(context.getResources().getColor(
				android.R.color.white));
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		llp.setMargins(sideMargin, topMargin, topMargin, topMargin);
		updateBar.setOrientation(LinearLayout.VERTICAL);
		updateText = new TextView(context);
		updateText.setLayoutParams(llp);
		updateText.setTextColor(context.getResources().getColor(R.color.red));
		ViewStyler.getInstance().applyStyle(updateText, "timesheet.desc2");
		updateBar.addView(updateText);
		updateBar.setVisibility(View.GONE);

		return updateBar;
	}

	/**
	 * Tabs sit below the header id 10101. The check on the actions tab runs before the listener is
	 * attached, so it does not touch actionView or summaryList, which are built after this method
	 * returns.
	 */
	public View buildTabs(Context context) {
		tabLayout = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.tab_timesheet_summary_list_layout, null, true);
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		rl.addRule(RelativeLayout.BELOW, 10101);
		tabLayout.setLayoutParams(rl);
		
		final RadioButton rb1 = (RadioButton) tabLayout
				.findViewById(R.id.tab_timesheet_action);
		rb1.setText(Localizer.getInstance().getString("jobs.actions"));
		final RadioButton rb2 = (RadioButton) tabLayout
				.findViewById(R.id.tab_timesheet_summary);
		rb2.setText(Localizer.getInstance().getString("jobs.summary"));

		tabGroup = (RadioGroup) tabLayout.findViewById(R.id.radio_tabs);
		tabGroup.check(R.id.tab_timesheet_action);
		tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each switch to the summary tab enqueues a new TimesheetSummaryTask; its result
				// reaches syncCallback, which rebuilds rows, and the list shows its previous rows
				// until then.
				if (checkedId == R.id.tab_timesheet_action) {
					actionView.setVisibility(View.VISIBLE);
					summaryList.setVisibility(View.GONE);
				} else if (checkedId == R.id.tab_timesheet_summary) {
					actionView.setVisibility(View.GONE);
					summaryList.setVisibility(View.VISIBLE);

					// Sync it up with the server
					String waitMesg = Localizer.getInstance().getString("pleasewait.title");
					TimesheetSummaryTask syncTask = new TimesheetSummaryTask(
							waitMesg, syncCallback);
					ServiceManager.getInstance().getWakeProvider().enqueue(syncTask);
				}
			}
		});
		return tabLayout;
	}

	/**
	 * Creates the adapter that loadShifts later notifies; lv is summaryList.
	 */
	public void setupAdapter(final Context context, final ListView lv) {
		actionAdapter = new SummaryAdapter(context);
		lv.setAdapter(actionAdapter);
	}

	/**
	 * Overlays the form icon at the top right of the button in a FrameLayout; the right margin is
	 * larger on touch screens.
	 */
	protected View wrapWithIcon(Context context, View button) {
		FrameLayout frame = new FrameLayout(context);
		frame.addView(button);
		ImageView icon = new ImageView(context);
		icon.setImageResource(R.drawable.common_form);
		FrameLayout.LayoutParams iconLayout = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT);
		if (NativeActivity.instance.isTouchScreenDevice()) {
			iconLayout.setMargins(0, largePadding, largePadding, 0);
		} else {
			iconLayout.setMargins(0, largePadding, smallPadding, 0);
		}
		frame.addView(icon, iconLayout);
		return frame;
	}

	/**
	 * Returns the time since the last record of status, from the worker's last status time. For
	 * the user's own timecard, when none is stored and status is the current one, the last
	 * timecard time is used instead. A zero time gives an empty string; otherwise the millisecond
	 * gap, such as 5400000 for 90 minutes, is formatted by DateUtils2.
	 */
	protected String elapsedSince(int status) {
		Long time = 0L;
		long now = 0L;
		time = TimecardActionManager.getInstance().getLastStatusTime(status,
				session);

		// If we are not in a session
		if (time == 0 && currentShift.getId() == status && session == null) {
			time = TimecardActionManager.getInstance().getLastTimeCardDateTime();
		}

		if (time == 0)
			return "";

		now = Calendar.getInstance().getTimeInMillis();
		return DateUtils2.formatDuration(now - time, false);
	}

	private LinearLayout buildActionBar(Context context) {
		// Runs first because the button choice, elapsedSince and startRefreshTimer all read
		// currentShift.
		loadShiftState();

		boolean isActiveMobileRelease = UserSettings.getBoolean("100074", true);
		LinearLayout bar = new LinearLayout(context);

		LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		bar.setLayoutParams(blp);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		// Walks ids 4 down to 1, so End Shift and End Break come before Start Break and Start
		// Shift; only actions whose containsAction accepts currentShift get a button.
		for (int j = 4; j >= 1; j--) {
			if (shifts[j].containsAction(currentShift)) {
				final TimecardAction action = shifts[j];
				// Break actions are only shown when enabled
				if(isActiveMobileRelease  || (action.getId() != 2) && 
						(action.getId()!= 3)){
							bar.addView(buildShiftButton(context, action), blp);
						}
			}
		}

		bar.setPadding(0, verticalPadding, 0, verticalPadding);
		startRefreshTimer();
		return bar;

	}

	/**
	 * Schedules a refresh every minute after a one-minute delay while the status is anything but
	 * End Shift; any previous timer is canceled first.
	 */
	protected void startRefreshTimer() {
		cancelRefresh();
		// Only set if we are on shift
		if (currentShift.getId() != 4) {
			refreshTimer = new RefreshTask();
			Application.getInstance().getTimer().schedule(refreshTimer, 60000L, 60000L);
		}

	}

	/**
	 * Start Break gets a single TextView with a pause icon; the other ids get a RelativeLayout of
	 * icon or name, a divider and two labels, the lower one an elapsed time for End Shift and End
	 * Break. Ids outside 1 to 4 get no icon. Either shape is wrapped with a form icon when the
	 * action has a nonzero form id.
	 */
	private View buildShiftButton(Context context, final TimecardAction action) {
		int mainIcon;

		TextView labelTop, labelBot;
		labelTop = labelBot = null;
		int textColor = Color.BLACK;
		StateListDrawable states = null;
		String action1 = "";
		String action2 = "";

		if (action.getId() == 1) {
			// Start Shift
			mainIcon = R.drawable.common_start;
			action1 = action.getName();
			action2 = Localizer.getInstance().getString("timecardaction.button.text")
					+ " "
					+ action.getName();
		} else if (action.getId() == 4) {
			// End Shift
			mainIcon = R.drawable.common_stop;
			action1 = Localizer.getInstance().getString(
					"timecardaction.button.current.shift");
			action2 = elapsedSince(1);
		} else if (action.getId() == 2) {
			// Start Break
			TextView finger = new TextView(context);
			finger.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.common_pause, 0, 0);
			finger.setText(action.getName());
			finger.setTextColor(textColor);
			finger.setGravity(Gravity.CENTER_HORIZONTAL);
			finger.setEllipsize(TextUtils.TruncateAt.END);
			finger.setSingleLine();

			ViewStyler.getInstance().applyStyle(finger, "timesheet.shift");

			// Finger pauses also need button-like behavior
			finger.setClickable(true);
			finger.setFocusable(true);
			finger.setOnClickListener(clickListener);
			finger.setPadding(largePadding, smallPadding, largePadding,
					largePadding);
			finger.setTag(action);

			// The first matching state entry wins, so focused and pressed come before the {0}
			// entry, which matches any state and serves as the fallback.
			states = new StateListDrawable();
			states.addState(new int[] { android.R.attr.state_focused },
					context.getResources().getDrawable(
							R.drawable.common_right_button_bgrd_selected));
			states.addState(new int[] { android.R.attr.state_pressed },
					context.getResources().getDrawable(
							R.drawable.common_right_button_bgrd_selected));
			states.addState(new int[] { 0 }, context.getResources().getDrawable(
					R.drawable.common_right_button_bgrd));
			finger.setBackgroundDrawable(states);

			if (action.getFormId() != 0) {
				// Actions with a form get a form icon
				return wrapWithIcon(context, finger);
			}
			return finger;
		} else if (action.getId() == 3) {
			// End Break
			action1 = Localizer.getInstance().getString(
					"timecardaction.button.current.break");
			action2 = elapsedSince(2);
			mainIcon = R.drawable.common_stop;
		} else {
			mainIcon = 0;
		}

		RelativeLayout button = new RelativeLayout(context);
		RelativeLayout.LayoutParams clp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		button.setLayoutParams(clp);
		button.setClickable(true);
		button.setFocusable(true);
		button.setOnClickListener(clickListener);
		button.setTag(action);
		states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_focused },
				context.getResources().getDrawable(
						R.drawable.shift_button_bgrd_selected));
		states.addState(new int[] { android.R.attr.state_pressed },
				context.getResources().getDrawable(
						R.drawable.shift_button_bgrd_selected));
		states.addState(new int[] { 0 }, context.getResources().getDrawable(
				R.drawable.shift_button_bgrd));
		button.setBackgroundDrawable(states);
		button.requestFocus();

		// Set the Labels on shift Buttons
		labelTop = new TextView(context);
		labelTop.setTextColor(textColor);
		labelTop.setText(action1);
		labelTop.setSingleLine();
		labelTop.setEllipsize(TextUtils.TruncateAt.END);
		ViewStyler.getInstance().applyStyle(labelTop, "timesheet.shift");
		// Caps the label width at the measured width of the fixed sample text in this style, so
		// longer labels end in an ellipsis.
		labelTop.setMaxWidth((int) labelTop.getPaint().measureText(
				"Terminar Turno"));

		labelBot = new TextView(context);
		labelBot.setTextColor(textColor);
		labelBot.setText(action2);
		ViewStyler.getInstance().applyStyle(labelBot, "timesheet.desc");

		// Add vertical divider
		ImageView vertDivider = new ImageView(context);
		// Ids 11 and 12 only need to be unique inside this button for the RIGHT_OF rules; every
		// button reuses them.
		vertDivider.setId(12);
		vertDivider.setBackgroundResource(R.drawable.divider_thick);
		RelativeLayout.LayoutParams dlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		dlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		// First icon
		View icon = null;
		// Start Shift shows a bare start icon; other ids show the action name, parsed as HTML,
		// with the main icon above it.
		if (action.getId() == 1) {
			icon = new ImageView(context);
			icon.setId(11);
			((ImageView) icon).setImageResource(mainIcon);
			icon.setPadding(smallPadding, smallPadding, largePadding,
					smallPadding);
			dlp.addRule(RelativeLayout.CENTER_VERTICAL);

		} else {
			icon = new TextView(context);
			icon.setId(11);
			((TextView) icon).setTextColor(textColor);
			((TextView) icon).setGravity(Gravity.CENTER_HORIZONTAL);
			((TextView) icon).setText(Html.fromHtml(action.getName()));
			((TextView) icon).setMaxWidth((int) ((TextView) icon).getPaint().measureText("Terminar Turno"));
			((TextView) icon).setSingleLine();
			((TextView) icon).setEllipsize(TextUtils.TruncateAt.END);
			ViewStyler.getInstance().applyStyle((TextView) icon, "timesheet.shift");
			icon.setPadding(largePadding, smallPadding, largePadding, largePadding);

			((TextView) icon).setCompoundDrawablesWithIntrinsicBounds(0,
					mainIcon, 0, 0);
		}
		button.addView(icon, dlp);

		// Prepare the text blocks,
		// set the divider and add the icon
		dlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		dlp.addRule(RelativeLayout.RIGHT_OF, icon.getId());
		dlp.addRule(RelativeLayout.CENTER_VERTICAL);
		button.addView(vertDivider, dlp);

		// Add the Text Frame
		LinearLayout textBlock = new LinearLayout(context);
		textBlock.setOrientation(LinearLayout.VERTICAL);
		textBlock.setGravity(Gravity.LEFT);
		textBlock.addView(labelTop);
		textBlock.addView(labelBot);
		int rightPadding = smallPadding;
		// End Break's text block gets extra right padding of 50 scaled pixels.
		if (action.getId() == 3) {
			rightPadding = DeviceUtils.scaleInt(50);
		}
		textBlock.setPadding(largePadding, 0, rightPadding, 0);

		dlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		dlp.addRule(RelativeLayout.RIGHT_OF, vertDivider.getId());
		dlp.addRule(RelativeLayout.CENTER_VERTICAL);
		dlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		button.addView(textBlock, dlp);

		if (action.getFormId() != 0) {
			// Actions with a form get a form icon
			return wrapWithIcon(context, button);
		}
		return button;
	}

	/**
	 * A managed session's own status takes the place of the user's end-shift status.
	 */
	protected void loadShiftState() {
		int state;
		if (session == null) {
			state = TimecardActionManager.getInstance()
					.getEndShiftStatus();
		} else {
			state = session.getStatusId();
		}
		currentShift = TimecardActionManager.getInstance().getAction(state);

	}

	/**
	 * Lists stored history for the user's work id or the session worker's id. Returns null when
	 * there are no records or when building the views throws.
	 */
	public View buildHistory(Context context) {
		SortableList current = null;
		RecordCondition cond = new RecordCondition("WORKER_ID", 1,
				Integer.valueOf((session == null) ? Application.getInstance()
						.getUserSettings().getWorkId()
						: session.getId()));
		current = ServiceManager.getInstance()
				.getPersistenceService().query(
						TimecardHistory.TABLE,
						cond);

		if (current.size() == 0)
			return null;

		try {
			LinearLayout history = new LinearLayout(context);
			history.setOrientation(LinearLayout.VERTICAL);
			history.setPadding(largePadding, mediumPadding, 0, mediumPadding);
			TextView historyView = new TextView(context);
			historyView.setText(Localizer.getInstance().getString("timecards.history.header"));
			ViewStyler.getInstance().applyStyle(historyView, "timesheet.history.header");
			history.addView(historyView);

			LinearLayout scrollFrame = new LinearLayout(context);
			scrollFrame.setOrientation(LinearLayout.VERTICAL);
			scrollFrame.setBackgroundColor(0);

			Date lastDate = null;
			for (Iterator it = current.iterator(); it.hasNext();) {
				TimecardHistory timecardHistory = (TimecardHistory) it.next();
				TextView row = new TextView(context);
				StringBuffer fmtDate = new StringBuffer();
				fmtDate.append(DateFormatter.formatDate(timecardHistory
						.getDate()));
				fmtDate.append(" ");
				fmtDate.append(DateFormatter.formatTime(timecardHistory
						.getDate()));
				fmtDate.append(" - ");
				fmtDate.append(timecardHistory.getName());
				// Each row after the first shows the gap from the previous row's date to its own;
				// with rows stored newest first, that gap is positive.
				if (lastDate != null) {
					String interval = DateUtils2.formatDuration(
							lastDate.getTime()
									- timecardHistory.getDate().getTime(),
							false);
					fmtDate.append(" (");
					fmtDate.append(interval);
					fmtDate.append(")");
				}

				lastDate = timecardHistory.getDate();

				row.setText(fmtDate.toString());
				ViewStyler.getInstance().applyStyle(row, "timesheet.history");
				row.setSingleLine();
				row.setEllipsize(TextUtils.TruncateAt.END);
				row.setMaxWidth((int) row.getPaint().measureText(
						"Terminar Turno"));
				row.setPadding(smallPadding, 0, 0, 0);
				scrollFrame.addView(row);
			}

			ScrollView scrollView = new ScrollView(context);
			scrollView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			
			scrollView.addView(scrollFrame);
			history.addView(scrollView);

			return history;
		} catch (Exception e) {
			logger.error("TimesheetController",
					"Error in building the history view...", e);
			return null;
		}
	}

	/**
	 * Cancels and forgets the timer; a null field means none is scheduled, so repeated calls do
	 * nothing further.
	 */
	protected void cancelRefresh() {
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}

	/**
	 * Views are added in the order their BELOW rules chain: header, tabs, content, update bar,
	 * empty view, list. buildTabs runs before buildContent, so tabGroup exists by the time the
	 * refresh timer started there first fires.
	 */
	@Override
	public View createView(Context context) {
		BottomBarLayout result = new BottomBarLayout(context);

		// Add the shift header
		HeaderView header = new HeaderView(context, Localizer.getInstance()
				.getString("timesheets.title"));
		header.setId(10101);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		header.setLayoutParams(lp);
		result.addView(header);

		// Add tabs between the header and content
		result.addView(buildTabs(context));

		// Add the content directly below title + tabs
		result.addView(buildContent(context));

		// Add the updatebar between content and listview
		result.addView(buildUpdateBar(context));

		// Add the emptyview between updatebar and listview
		result.addView(buildEmptyView(context));
		result.addView(buildListView(context));

		tabGroup.check(R.id.tab_timesheet_action);
		return result;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		int currentTab = tabGroup.getCheckedRadioButtonId();
		if (currentTab == R.id.tab_timesheet_summary) {
			return;
		}
		DialogManager.getInstance().refresh();
	}

	@Override
	public void onHide() {
		super.onHide();
		// Unregisters from sync notifications and stops the minute timer while hidden; onShow
		// registers again, and the timer restarts when the content is built again.
		ServiceManager.getInstance().getCommunicationService().notifySyncEnd(this);

		cancelRefresh();
	}

	@Override
	public void onShow() {
		super.onShow();
		ServiceManager.getInstance().getCommunicationService().notifySyncStart(this);
		NotificationHelper.cancel(5);

	}

	/**
	 * Refresh the current screen when timecard data changed
	 */
	@Override
	public void onSyncComplete(SyncTask.SyncStatus syncStatus) {
		// Summary tab checked, a null status, or no change to timecards or workers all return
		// without refreshing.
		int currentTab = tabGroup.getCheckedRadioButtonId();
		if (currentTab == R.id.tab_timesheet_summary) {
			return;
		}
		if (syncStatus == null) {
			return;
		}

		if (!syncStatus.isTimecardChanged()
				&& !syncStatus.isWorkersChanged()) {
			// Nothing was changed; return from this
			return;
		}

		// Changes were made; get latest
		if (session != null) {
			// Bind the latest session
			session = (ManagedWorker) ServiceManager.getInstance()
					.getPersistenceService()
					.load(ManagedWorker.schema,
							Integer.valueOf(session.getId()));
		}

		// Now refresh the screen view
		DialogManager.getInstance().refresh();

	}

	// Logout user after an end shift method
	private void confirmLogout() {

		DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Application.getInstance().shutdown(false,
						"APP_SHUT_DOWN_TYPE_SHIFT_END");
			}
		};

		DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};

		final MessageDialog dialogConfig = new MessageDialog("logout.title",
				Localizer.getInstance().getString("logout.endshift.message"),
				"confirm.yes", "confirm.no", yesListener, noListener);

		// Schedule the dialog task
		Task dialogTask = new Task("Logout Task") {
			@Override
			public void doWork() {
				DialogManager.getInstance().showDialog(dialogConfig);
			}
		};
		ServiceManager.getInstance().getWakeProvider().enqueue(dialogTask);
	}

	private void submitShiftAction(final TimecardAction action) {
		TimecardActionTask task = null;

		// A managed worker session uses ManagedTimecardActionTask. The user's own timecard uses
		// TimecardActionTask. Both report back through ShiftActionCallback.
		if (session != null) {
			// Managed worker session
			task = new ManagedTimecardActionTask(action, session,
					new ShiftActionCallback(action));
		} else {
			task = new TimecardActionTask(action,
					new ShiftActionCallback(action));
		}
		// The click returns once the task is enqueued; the outcome arrives later through
		// ShiftActionCallback.
		ServiceManager.getInstance().getWakeProvider().enqueue(task);
	}

	/**
	 * Any id outside 1 to 4, including the separator rows' 0, falls back to the no-action text.
	 */
	private String actionLabel(int actionId) {
		switch (actionId) {
		case 1:
			return Localizer.getInstance().getString("timecardaction.startshift.name");
		case 2:
			return Localizer.getInstance().getString("timecardaction.startbreak.name");
		case 3:
			return Localizer.getInstance().getString("timecardaction.endbreak.name");
		case 4:
			return Localizer.getInstance().getString("timecardaction.endshift.name");
		default:
			return Localizer.getInstance().getString("timecards.day.noaction");
		}
	}

	/**
	 * "125" gives "2h 5m" and "0" gives "0h 0m". Integer.parseInt throws NumberFormatException for
	 * null or non-numeric text, and negative values give a negative minute part, "-65" becoming
	 * "-1h -5m".
	 */
	String formatDuration(String value) {
		// String values are in minutes
		int minutes = Integer.parseInt(value);
		int hours = minutes / 60;
		int remainingMinutes = minutes % 60;
		return hours + "h " + remainingMinutes + "m";
	}

	/**
	 * Both outcomes rebuild from stored records; the flag only decides whether the last-update bar
	 * shows.
	 */
	TimesheetSummaryTask.TimesheetSummaryListener syncCallback = new TimesheetSummaryTask.TimesheetSummaryListener() {
		@Override
		public void onSuccess() {
			loadShifts(true);
		}

		@Override
		public void onError(Exception e) {
			loadShifts(false);
		}
	};

	/**
	 * Shows the empty text instead of the list; a failed sync also shows the last-update bar.
	 */
	private void showEmptyState(boolean success) {
		updateLastSync(!success);
		summaryView.setVisibility(View.VISIBLE);
		summaryList.setVisibility(View.GONE);
	}

	/**
	 * Daily rows are keyed by date plus "-1" and weekly rows by end date plus "0"; when a week's
	 * end date string equals a day's date string, '0' sorts after '-', so the descending walk puts
	 * the weekly row just above that day.
	 */
	private void loadShifts(final boolean success) {
		// Both collections are rebuilt from scratch on every sync result. SummaryAdapter reads
		// rows directly, so rows is only swapped on the main thread, where the list reads it.
		dayMap.clear();
		final ArrayList<TimecardEntry> fresh = new ArrayList<TimecardEntry>();
		TimesheetController.class.getSimpleName();

		// Fetch Shift Records from Database
		StringBuilder orderBy = new StringBuilder();
		orderBy.append("DESC");

		// Shifts come newest first by SHIFT_START_DATE, which the gap filling below relies on to
		// walk currDate backward.
		SortableList shifts = ServiceManager.getInstance().getPersistenceService()
				.queryOrderedBy(Shift.schema, null, 0, orderBy.toString(), "SHIFT_START_DATE");

		// If empty show empty view
		if (shifts.size() == 0) {
			// With no shifts, rows are cleared and the empty view shown, also through a posted
			// Runnable.
			Runnable afterTask = new Runnable() {
				@Override
				public void run() {
					rows.clear();
					showEmptyState(success);
				}
			};
			ServiceManager.getInstance().getWakeProvider().post(afterTask);
			return;
		}

		Date currDate = new Date();
		int dayDiff;

		for (Iterator it = shifts.iterator(); it.hasNext();) {
			Shift shift = (Shift) it.next();
			String shiftKey = shift.getDate() + "-" + 1;

			// Several shifts on one date share one daily entry.
			if (dayMap.containsKey(shiftKey)) {
				// Entry already exists in list; add to existing
				// TimecardEntry (daily entry)
				dayMap.get(shiftKey).getShift().addShift(shift);
			} else {
				// Empty daily entries fill each day from currDate down to the day after this
				// shift. If the newest shift is two days back, dayDiff is 2, entries for today and
				// yesterday are added, and currDate then moves to the day before the shift.
				Date parsed = DateUtils2.parseCompact(shift.getDate());
				dayDiff = DateFormatter.daysBetween(currDate, parsed);

				for (int j = 0; j < dayDiff; j++) {
					// day has no shift, add to empty
					String current = DateUtils2
							.toCompactString(currDate);
					String empty = current + "-" + 1;
					TimecardEntry emptyDay = new TimecardEntry(new ShiftList(),
							current);
					dayMap.put(empty, emptyDay);
					currDate = DateFormatter.yesterday(currDate);
				}
				// The next gap starts from the day before this shift; after the loop currDate
				// still holds that day for the weekly fill below.
				currDate = DateFormatter.yesterday(parsed);

				ShiftList sl = new ShiftList();
				sl.addShift(shift);

				TimecardEntry tce = new TimecardEntry(sl, shift.getDate());
				shiftKey = shift.getDate() + "-1";
				dayMap.put(shiftKey, tce);
			}
		}

		// Fetch summary records
		SortableList summary = ServiceManager.getInstance().getPersistenceService()
				.queryAll(WeeklySummary.descriptor);
		// Start dates are kept sorted so first() gives the earliest week start; at least one
		// weekly summary must exist, since TreeSet.first throws NoSuchElementException when the
		// set is empty.
		TreeSet<String> startDates = new TreeSet<String>();
		for (Iterator it = summary.iterator(); it.hasNext();) {
			WeeklySummary ws = (WeeklySummary) it.next();
			startDates.add(ws.getStartDate());
			String wsKey = ws.getEndDate() + "0";
			TimecardEntry tce = new TimecardEntry(ws, ws.getEndDate());
			dayMap.put(wsKey, tce);
		}

		// Add empty entries till tree set start date
		int diff = DateFormatter.daysBetween(currDate,
				DateUtils2.parseCompact(startDates.first()));
		int currentSize = dayMap.size();

		for (int i = currentSize; i <= currentSize + diff; i++) {
			String current = DateUtils2.toCompactString(currDate);
			String empty = current + "-" + 1;
			TimecardEntry emptyDay = new TimecardEntry(new ShiftList(),
					current);
			dayMap.put(empty, emptyDay);
			currDate = DateFormatter.yesterday(currDate);
		}

		// List refresh and the last-sync bar are posted through the wake provider, which swaps
		// in the rebuilt rows before the adapter redraws.
		Runnable afterTask = new Runnable() {
			@Override
			public void run() {
				rows.clear();
				rows.addAll(fresh);
				updateLastSync(!success);
				actionAdapter.notifyDataSetChanged();
			}
		};

		// Descending key order puts the newest day first in fresh, which the posted Runnable then
		// copies into rows.
		for (String key : dayMap.descendingKeySet()) {
			fresh.add(dayMap.get(key));
		}
		ServiceManager.getInstance().getWakeProvider().post(afterTask);
	}

}
