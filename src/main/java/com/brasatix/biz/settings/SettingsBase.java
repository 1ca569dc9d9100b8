/*
 * Builds the notification settings screen for timecard events and keeps one pending AlarmManager
 * alarm per event in step with the stored settings. Each of the four event types, numbered 1 to 4,
 * has an "HH:MM" string and a ".enabled" flag in UserSettings under the key from getSettingKey.
 * The checkbox and time picker rows write these through setEnabled and setTime, and both call
 * refreshStatus to cancel and reschedule that type's alarm. Alarm times combine the stored string
 * with data from TimecardActionManager: shift alarms add it as an offset, the start-break alarm
 * treats it as a time of day, and the end-break alarm adds it to the break start. The constructor
 * must run first because it sets the static AlarmManager the schedulers use, and createView must
 * run before createTimeDialogTitle, which uses its context.
 */
package com.brasatix.biz.settings;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.streetsmart.feature.R;
import com.brasatix.biz.timecard.TimecardActionManager;
import com.brasatix.device.communication.task.SyncTask;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.notification.NotificationAlarmReceiver;
import com.brasatix.device.notification.NotificationHelper;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.AbstractViewController;
import com.brasatix.device.ui.BottomBarLayout;
import com.brasatix.device.ui.HeaderView;
import com.brasatix.device.util.DeviceUtils;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.UserSettings;

import java.util.Calendar;
import java.util.Date;

// Notification types: 1 = start shift, 2 = start break, 3 = end break, 4 = end shift.
// Notification ids: 15 = start shift, 16 = start break, 17 = end break, 18 = end shift.
public class SettingsBase extends AbstractViewController implements SyncTask.SyncCallback
{
	/**
	 * Each event has a header row holding the checkbox and a submenu holding the time label and
	 * picker button; the submenu is what expandView and collapseView animate.
	 */
	LinearLayout startShiftMenu;
	LinearLayout startShiftSubmenu;

	/**
	 * Break row views stay null unless createView runs with both "show.timecard" and "100074"
	 * true.
	 */
	LinearLayout startBreakMenu;
	LinearLayout startBreakSubmenu;

	LinearLayout endBreakMenu;
	LinearLayout endBreakSubmenu;

	LinearLayout endShiftMenu;
	LinearLayout endShiftSubmenu;
	/**
	 * Context from the constructor, used for alarms, intents and notifications; viewContext is the
	 * one passed to createView and is used for dialog titles.
	 */
	protected Context context;

	/**
	 * Each label shows the stored "HH:MM" string for its type and is rewritten by updateTimeLabel
	 * after a pick.
	 */
	TextView startShiftTimeLabel;
	TextView startBreakTimeLabel;
	TextView endBreakTimeLabel;
	TextView endShiftTimeLabel;

	/**
	 * The picker click handlers set exactly one of these to true, and updateTimeLabel writes the
	 * picked time into the label of the first true flag.
	 */
	boolean startShiftSelected;
	boolean startBreakSelected;
	boolean endShiftSelected;
	boolean endBreakSelected;

	/**
	 * Static, so each new instance replaces the manager that every instance's schedule methods
	 * use; cancelAlarm fetches its own from the context instead.
	 */
	private static AlarmManager alarmManager;

	protected Context viewContext;

	protected LayoutInflater inflater;

	/**
	 * Hour and minute from the last time picker, kept so updateTimeLabel can format the same value
	 * that setTime stored.
	 */
	protected int selectedHour;
	protected int selectedMinute;
	/**
	 * Type number of the row whose picker was opened; onTimeSet passes it to setTime.
	 */
	protected int selectedStatus;
	/**
	 * Height of the start shift submenu measured in createView; expandView falls back to it when
	 * no height is stored.
	 */
	protected int submenuHeight;

	/**
	 * Returns today's start-break time in epoch millis, or -1 once the stored break time of day
	 * has passed. Both sides are seconds since midnight, ignoring the current seconds: with a
	 * break of "12:00" (43200), at 11:30 (41400) it returns today at 12:00:00.000, at 12:00 it
	 * still does because the test is <=, and at 12:01 (43260) it returns -1.
	 */
	private long startBreakTodayMillis() {
		Date startTime;
		Calendar today = Calendar.getInstance();
		// The stored status is read before any time is read; the value is not used here.
		TimecardActionManager.getInstance().getEndShiftStatus();

		// The stored break time, with "12:00" as fallback, as seconds since midnight; the string
		// is parsed again below to get the hour and minute fields.
		int startShiftTimerFromSettings = getTimerSeconds(2);
		String breakDefaultTime = UserSettings.getStringOrDefault(getSettingKey(2), padTwoDigits(12) + ":" + padTwoDigits(getDefaultMinutes(2)));
		String[] breakTimeArr = StringUtils.tokenize(breakDefaultTime, ":");
		int breakHour = Integer.parseInt(breakTimeArr[0]);
		int breakMinute = Integer.parseInt(breakTimeArr[1]);

		int currentDay = today.get(Calendar.DAY_OF_WEEK);
		int currentHour = today.get(Calendar.HOUR_OF_DAY) * 60 * 60;
		int currentMinute = today.get(Calendar.MINUTE) * 60;

		if (currentHour + currentMinute <= startShiftTimerFromSettings) {
			today.set(Calendar.DAY_OF_WEEK, currentDay);
			today.set(Calendar.HOUR_OF_DAY, breakHour);
			today.set(Calendar.MINUTE, breakMinute);
			// Seconds and milliseconds are zeroed so the alarm lands exactly on the minute.
			today.set(Calendar.MILLISECOND, 0);
			today.set(Calendar.SECOND, 0);
			startTime = today.getTime();
			return startTime.getTime();
		}

		return -1;
	}

	// End break time: the start of the current break plus the configured break length
	private long endBreakMillis() {

		Date endBreakTime;
		long currentMillis = Calendar.getInstance().getTime().getTime();


		int breakEndTimerDefault = getTimerSeconds(3);

		// Start-break status time in epoch millis; the end-break length in seconds is added to it.
		// With the default "00:30", 1800 s gives the status time plus 1,800,000 ms.
		long s = TimecardActionManager.getInstance().getStatusTime(2);
		endBreakTime = new Date(s + (breakEndTimerDefault * 1000));

		LOG.debug("NotificationsController", "timeForEndBreakNotificationPerSettings : " +endBreakTime + " totalCurrentTimeInMillis : " +new Date(currentMillis));

		// An end time already in the past yields -1, so the callers schedule nothing.
		if(currentMillis <= endBreakTime.getTime()) {
			return endBreakTime.getTime();
		} else {
			return -1;
		}
	}


	// Method to get the start shift time stamp based on user setting value
	private long startShiftMillisFromNow() {
		// The stored "HH:MM" is read as an offset: "00:05" is 300 s, so the result is now plus
		// 300,000 ms.
		int startShiftTimerFromSettings = getTimerSeconds(1);
		return new Date().getTime() + (startShiftTimerFromSettings  * 1000);
	}

	// Method to get the end shift time stamp based on user setting value
	private long endShiftMillisFromNow() {
		// Same offset rule as startShiftMillisFromNow: "01:00" is 3600 s, giving now plus
		// 3,600,000 ms.
		int endShiftTimerFromSettings = getTimerSeconds(4);
		return new Date().getTime() + (endShiftTimerFromSettings  * 1000);
	}

	/**
	 * Epoch millis for the start-shift alarm: now, plus the timecard manager's time until the next
	 * start, plus the stored offset. With the next start in two hours (7,200,000 ms) and "00:05",
	 * the alarm is at now plus 7,500,000 ms. A manager value of -1 is returned as -1, which the
	 * schedulers treat as no alarm.
	 */
	private long startShiftMillis() {
		long startShiftFromServer = TimecardActionManager.getInstance().getMillisUntilNextStart();
		
		if (startShiftFromServer == -1) {
			return -1;
		}
		
		int startShiftTimerFromSettings = getTimerSeconds(1);
		Date startTime = new Date(new Date().getTime() + startShiftFromServer + (startShiftTimerFromSettings  * 1000));
		return startTime != null ? startTime.getTime() : -1;
	}
	
	/**
	 * Same as startShiftMillis but with the time until the next shift end and the end-shift
	 * offset; -1 from the manager is returned as is.
	 */
	private long endShiftMillis() {
		long endShiftFromServer = TimecardActionManager.getInstance().getMillisUntilNextEnd();
		if (endShiftFromServer == -1) {
			return -1;
		}
		
		int endShiftTimerFromSettings = getTimerSeconds(4);
		Date endTime = new Date(Calendar.getInstance().getTime().getTime() + endShiftFromServer + (endShiftTimerFromSettings  * 1000));
		return endTime != null ? endTime.getTime() : -1;
	}

	/**
	 * Like startBreakTodayMillis but never returns -1: once the break time of day is reached it
	 * moves to the same time tomorrow. The test here is strict, so with a break of "12:00", 11:59
	 * gives today at 12:00 while 12:00 gives tomorrow at 12:00.
	 */
	private long startBreakMillis() {
		Date startTime;
		Calendar today = Calendar.getInstance();
		TimecardActionManager.getInstance().getEndShiftStatus();

		int startShiftTimerFromSettings = getTimerSeconds(2);
		String breakDefaultTime = UserSettings.getStringOrDefault(getSettingKey(2), padTwoDigits(12) + ":" + padTwoDigits(getDefaultMinutes(2)));
		String[] breakTimeArr = StringUtils.tokenize(breakDefaultTime, ":");
		int breakHour = Integer.parseInt(breakTimeArr[0]);
		int breakMinute = Integer.parseInt(breakTimeArr[1]);

		int currentDay = today.get(Calendar.DAY_OF_WEEK);
		int currentHour = today.get(Calendar.HOUR_OF_DAY) * 60 * 60;
		int currentMinute = today.get(Calendar.MINUTE) * 60;


		if (currentHour + currentMinute < startShiftTimerFromSettings) {
			today.set(Calendar.DAY_OF_WEEK, currentDay);
		}
		else {
			// Adding a day of year rolls into the next month or year as needed, so the fields set
			// next apply to tomorrow's date.
			today.add(Calendar.DAY_OF_YEAR, 1);
		}
		today.set(Calendar.HOUR_OF_DAY, breakHour);
		today.set(Calendar.MINUTE, breakMinute);
		today.set(Calendar.MILLISECOND, 0);
		today.set(Calendar.SECOND, 0);
		startTime = today.getTime();

		return startTime.getTime();
	}


	/**
	 * Stores the context and fetches the alarm service into the static field; the super argument
	 * is the same string the log calls pass.
	 */
	public SettingsBase(Context context ) {
		super("NotificationsController");
		this.context = context;
		alarmManager = (AlarmManager)this.context.getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * Values below 10 get a leading zero, so 5 becomes "05" and 12 stays "12"; this keeps stored
	 * times in the "HH:MM" shape the parsers split on ":".
	 */
	protected static String padTwoDigits(final int n) {
		return n >= 10 ? String.valueOf(n) : ("0" + String.valueOf(n));
	}

	/**
	 * scheduleForType cancels the notification and alarm before the new alarm is computed and set,
	 * so an early return in the scheduler leaves no earlier alarm for that id behind.
	 */
	private void rescheduleStartShift() {
		scheduleForType(1);
		scheduleStartShiftAlarm();
	}

	private void rescheduleEndShift() {
		scheduleForType(4);
		scheduleEndShiftAlarm();
	}

	private void rescheduleStartBreak() {
		scheduleForType(2);
		scheduleStartBreakAlarm();
	}

	/**
	 * Cancels the shown notification whose id belongs to the given timecard status; entering
	 * status 2 also schedules the end-break alarm from the start-break status time. Any other
	 * status cancels id 0. Below API 16 it does nothing.
	 */
	public void scheduleNotificationForStatus(int status) {
		if(Build.VERSION.SDK_INT < 16) {
			return;
		}
		
		LOG.debug("NotificationsController", "setNotificationForEventWithStatus with timeCardStatus ID " + getSettingKey(status));

		int notificationId = 0;

		switch (status) {
		case 1:
			notificationId = 15;
			break;
		case 2:
			notificationId = 16;
			scheduleEndBreakNotification();
			break;
		case 3:
			notificationId = 17;
			break;
		case 4:
			notificationId = 18;
			break;
		default:
			notificationId = 0;
			break;
		}
		// The helper is constructed with the context before its static cancel is called, the same
		// pattern scheduleForType uses.
		new NotificationHelper(context);
		NotificationHelper.cancel(notificationId);
	}


	/**
	 * Builds a header, then a scroll view holding a vertical list of rows. Rows are added only
	 * when "show.timecard" is true: start and end shift always then, and the two break rows only
	 * when "100074" is also true. Building each row writes its enabled flag back through
	 * setEnabled, so opening the screen reschedules the alarm of every row it shows.
	 */
	@Override
	public View createView(Context context) {

		this.viewContext = context;
		// The inflater is kept across calls and created from the first context seen.
		if (inflater == null) {
			inflater = LayoutInflater.from(context);
		}

		LinearLayout baseView = new LinearLayout(context);
		baseView.setOrientation(LinearLayout.VERTICAL);
		String notificationsHeaderString = Localizer.getInstance().getString("notifications.title");
		HeaderView headerView = new HeaderView(context, notificationsHeaderString , true);
		baseView.addView(headerView);

		final LinearLayout mainView = new LinearLayout(context);
		mainView.setOrientation(LinearLayout.VERTICAL);

		ScrollView mainScrollView = new ScrollView(context);
		mainScrollView.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		baseView.addView(mainScrollView);

		mainScrollView.addView(mainView);

		if (UserSettings.getBoolean("show.timecard" , false)) {

			TextView scheduleTitleView = new TextView(context);
			scheduleTitleView.setText(Localizer.getInstance().getString("timesheets.title"));
			scheduleTitleView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			scheduleTitleView.setGravity(Gravity.CENTER_HORIZONTAL);
			scheduleTitleView.setPadding(0, 15, 0, 15);
			scheduleTitleView.setTypeface(null, Typeface.BOLD);
			mainView.addView(scheduleTitleView);

			// Reset so that no label is updated until a picker is opened.
			startShiftSelected = false;
			startBreakSelected = false;
			endShiftSelected = false;
			endBreakSelected = false;

			startShiftMenu = (LinearLayout)inflater.inflate(R.layout.notifications_menu, null);
			startShiftMenu.setBackgroundColor(Color.parseColor("#F0F0F0"));
			TextView startShiftLabel = (TextView)startShiftMenu.findViewById(R.id.notification_menu_item_label);
			startShiftLabel.setText("   " + Localizer.getInstance().getString("notifications.start.shift.title"));


			startShiftSubmenu = (LinearLayout)inflater.inflate(R.layout.notifications_submenu, null);
			startShiftSubmenu.setBackgroundColor(Color.parseColor("#F0F0F0"));
			startShiftTimeLabel = (TextView)startShiftSubmenu.findViewById(R.id.notification_timePickerlabel);


			TextView startTimerSubtitleLabel = (TextView)startShiftSubmenu.findViewById(R.id.notification_submenu_item_label);
			startTimerSubtitleLabel.setText(Localizer.getInstance().getString("notifications.start.shift.timer.subtitle"));

			Button startShiftTimerButton = (Button)startShiftSubmenu.findViewById(R.id.notification_timePickerButton);
			startShiftTimerButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View view) {


					// Records type 1 and its flag before the dialog opens, because onTimeSet reads
					// them when the user confirms; this type's time is an offset added to the next
					// shift start.
					selectedStatus = 1;
					startShiftSelected = true;
					startBreakSelected = false;
					endShiftSelected = false;
					endBreakSelected = false;

					String startShiftTime = getTimeString(1);

					// The current "HH:MM" is split to preset the dialog; the final true argument
					// selects 24-hour mode, matching the stored hour range 0 to 23.
					String[] timeArr = StringUtils.tokenize(startShiftTime, ":");
					int startShiftHour = Integer.parseInt(timeArr[0]);
					int startShiftMins = Integer.parseInt(timeArr[1]);

					final TimePickerDialog timeDialog = new TimePickerDialog(view.getContext(), new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							// Stores the pick first, which reschedules this type's alarm, and then
							// updates the row label.
							selectedHour = hourOfDay;
							selectedMinute = minute;

							String time = SettingsBase.padTwoDigits(selectedHour) + ":" + SettingsBase.padTwoDigits(selectedMinute);
							setTime(selectedStatus , time);
							updateTimeLabel();
						}
					}, startShiftHour, startShiftMins, true);
					TextView customTitle = createTimeDialogTitle();
					timeDialog.setCustomTitle(customTitle);
					timeDialog.show();
				}
			});

			// The checked state is restored before the listener is attached, so restoring it runs
			// no expand or collapse animation; setEnabled still writes the flag and reschedules
			// the alarm.
			CheckBox checkBox = (CheckBox)startShiftMenu.findViewById(R.id.notification_menu_item_checkBox);
			checkBox.setChecked(UserSettings.getBoolean(getSettingKey(1) + ".enabled" , true));
			setEnabled(1,  checkBox.isChecked());
			if (checkBox.isChecked()) {
				startShiftSubmenu.setVisibility(View.VISIBLE);
			}
			else {
				startShiftSubmenu.setVisibility(View.GONE);
			}

			// When the row is disabled, the stored time, or "00:05" if none, is written back,
			// which calls refreshStatus once more.
			if (!isEnabledForStatus(1)) {
				setTime(1 , UserSettings.getStringOrDefault(getSettingKey(1), (padTwoDigits(0) + ":" + padTwoDigits(getDefaultMinutes(1)))));
			}
			startShiftTimeLabel.setText(getTimeString(1));
			// Expands only a hidden submenu and collapses only a visible one, so toggling matches
			// the submenu to the new checked state.
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
					setEnabled(1 ,  isChecked);
					if (isChecked) {
						if (startShiftSubmenu.getVisibility() == View.GONE) {
							expandView(startShiftSubmenu);
						}
					}
					else {
						if (startShiftSubmenu.getVisibility() == View.VISIBLE) {
							collapseView(startShiftSubmenu);
						}
					}
				}

			});

			// The start shift submenu's measured height is stored and reused as the expand target
			// for every submenu, because all four are inflated from the same layout.
			startShiftSubmenu.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			submenuHeight = startShiftSubmenu.getMeasuredHeight();
			UserSettings.setLong("notifications.timer.view.height" , submenuHeight);

			mainView.addView(startShiftMenu);
			mainView.addView(startShiftSubmenu);

			//Add Separator
			ImageView separatorView = new ImageView(context);
			// A one-pixel light gray divider between rows.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
			layoutParams.setMargins(1, 1, 1, 1);
			separatorView.setLayoutParams(layoutParams);
			separatorView.setBackgroundColor(Color.LTGRAY);

			mainView.addView(separatorView);

			endShiftMenu = (LinearLayout)inflater.inflate(R.layout.notifications_menu, null);
			endShiftMenu.setBackgroundColor(Color.parseColor("#F0F0F0"));
			TextView endShiftLabel = (TextView)endShiftMenu.findViewById(R.id.notification_menu_item_label);
			endShiftLabel.setText("   " + Localizer.getInstance().getString("notifications.end.shift.title"));
			endShiftSubmenu = (LinearLayout)inflater.inflate(R.layout.notifications_submenu, null);
			endShiftSubmenu.setBackgroundColor(Color.parseColor("#F0F0F0"));
			endShiftTimeLabel = (TextView)endShiftSubmenu.findViewById(R.id.notification_timePickerlabel);

			TextView endTimerSubtitleLabel = (TextView)endShiftSubmenu.findViewById(R.id.notification_submenu_item_label);
			endTimerSubtitleLabel.setText(Localizer.getInstance().getString("notifications.end.shift.timer.subtitle"));

			Button endShiftTimerButton = (Button)endShiftSubmenu.findViewById(R.id.notification_timePickerButton);
			endShiftTimerButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {

					// Type 4's picked time is an offset added to the next shift end.
					selectedStatus = 4;
					startShiftSelected = false;
					startBreakSelected = false;
					endShiftSelected = true;
					endBreakSelected = false;


					String endShiftTime = getTimeString(4);


					String[] timeArr = StringUtils.tokenize(endShiftTime, ":");
					int endShiftHour = Integer.parseInt(timeArr[0]);
					int endShiftMins = Integer.parseInt(timeArr[1]);

					final TimePickerDialog timeDialog = new TimePickerDialog(v.getContext(), new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							selectedHour = hourOfDay;
							selectedMinute = minute;
							String time = SettingsBase.padTwoDigits(selectedHour) + ":" + SettingsBase.padTwoDigits(selectedMinute);
							setTime(selectedStatus , time);
							updateTimeLabel();
						}
					}, endShiftHour, endShiftMins, true);
					TextView customTitle = createTimeDialogTitle();
					timeDialog.setCustomTitle(customTitle);
					timeDialog.show();

				}
			});

			// End shift defaults to enabled, as in isEnabledForStatus.
			CheckBox endShiftCheckBox = (CheckBox)endShiftMenu.findViewById(R.id.notification_menu_item_checkBox);
			endShiftCheckBox.setChecked(UserSettings.getBoolean(getSettingKey(4) + ".enabled" , true));
			setEnabled(4, endShiftCheckBox.isChecked());

			if (endShiftCheckBox.isChecked()) {
				endShiftSubmenu.setVisibility(View.VISIBLE);
			}
			else {
				endShiftSubmenu.setVisibility(View.GONE);
			}

			if (!isEnabledForStatus(4)) {
				setTime(4 , UserSettings.getStringOrDefault(getSettingKey(4), (padTwoDigits(0) + ":" + padTwoDigits(getDefaultMinutes(4)))));
			}
			endShiftTimeLabel.setText(getTimeString(4));

			endShiftCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
					setEnabled(4 ,  isChecked);
					if (isChecked) {
						if (endShiftSubmenu.getVisibility() == View.GONE) {
							expandView(endShiftSubmenu);
						}
					}
					else {
						if (endShiftSubmenu.getVisibility() == View.VISIBLE) {
							collapseView(endShiftSubmenu);
						}
					}
				}

			});

			mainView.addView(endShiftMenu);
			mainView.addView(endShiftSubmenu);

			// Break rows are added only when this setting is true; otherwise their views stay
			// null, and updateTimeLabel never reaches them because only their own click handlers
			// set their flags.
			if (UserSettings.getBoolean("100074", false)) {

				ImageView separatorViewTwo = new ImageView(context);
				LinearLayout.LayoutParams layoutParamsTwo = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
				layoutParamsTwo.setMargins(1, 1, 1, 1);
				separatorViewTwo.setLayoutParams(layoutParamsTwo);
				separatorViewTwo.setBackgroundColor(Color.LTGRAY);

				mainView.addView(separatorViewTwo);

				startBreakMenu = (LinearLayout)inflater.inflate(R.layout.notifications_menu, null);
				startBreakMenu.setBackgroundColor(Color.parseColor("#F0F0F0"));
				TextView startBreakLabel = (TextView)startBreakMenu.findViewById(R.id.notification_menu_item_label);
				startBreakLabel.setText("   " + Localizer.getInstance().getString("notifications.start.break.title"));

				startBreakSubmenu = (LinearLayout)inflater.inflate(R.layout.notifications_submenu, null);
				startBreakSubmenu.setBackgroundColor(Color.parseColor("#F0F0F0"));
				startBreakTimeLabel = (TextView)startBreakSubmenu.findViewById(R.id.notification_timePickerlabel);


				TextView breakTimerSubtitleLabel = (TextView)startBreakSubmenu.findViewById(R.id.notification_submenu_item_label);
				breakTimerSubtitleLabel.setText(Localizer.getInstance().getString("notifications.start.break.timer.subtitle"));

				Button startBreakTimerButton = (Button)startBreakSubmenu.findViewById(R.id.notification_timePickerButton);
				startBreakTimerButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {

						// Type 2's picked time is a time of day, read by startBreakMillis and
						// startBreakTodayMillis.
						selectedStatus = 2;
						startShiftSelected = false;
						startBreakSelected = true;
						endShiftSelected = false;
						endBreakSelected = false;

						String breakDefaultTime = getTimeString(2);


						String[] timeArr = StringUtils.tokenize(breakDefaultTime, ":");
						int breakHour = Integer.parseInt(timeArr[0]);
						int breakMinute = Integer.parseInt(timeArr[1]);

						TimePickerDialog timeDialog = new TimePickerDialog(v.getContext(), new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
								selectedHour = hourOfDay;
								selectedMinute = minute;
								String time = SettingsBase.padTwoDigits(selectedHour) + ":" + SettingsBase.padTwoDigits(selectedMinute);
								setTime(selectedStatus , time);
								updateTimeLabel();
							}
						}, breakHour, breakMinute, true);

						timeDialog.show();

					}
				});

				final CheckBox breakCheckBox = (CheckBox)startBreakMenu.findViewById(R.id.notification_menu_item_checkBox);
				breakCheckBox.setChecked(UserSettings.getBoolean(getSettingKey(2) + ".enabled" , false));// Default Value for 'Start Break Notification' is 'false'
				setEnabled(2 , breakCheckBox.isChecked());
				if (breakCheckBox.isChecked()) {
					startBreakSubmenu.setVisibility(View.VISIBLE);
				}
				else {
					startBreakSubmenu.setVisibility(View.GONE);
				}
				// The fallback here is "12:00", the same noon default getTimeString uses for start
				// break.
				if (!isEnabledForStatus(2)) {
					setTime(2, UserSettings.getStringOrDefault(getSettingKey(2), (12 + ":" + padTwoDigits(getDefaultMinutes(2)))));
				}
				startBreakTimeLabel.setText(getTimeString(2));

				breakCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
						setEnabled(2 , isChecked);
						if (isChecked) {
							if (startBreakSubmenu.getVisibility() == View.GONE) {
								expandView(startBreakSubmenu);
							}
						}
						else {
							if (startBreakSubmenu.getVisibility() == View.VISIBLE) {
								collapseView(startBreakSubmenu);
							}
						}
					}

				});
				mainView.addView(startBreakMenu);
				mainView.addView(startBreakSubmenu);

				ImageView separatorViewThree = new ImageView(context);
				LinearLayout.LayoutParams layoutParamsThree = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
				layoutParamsThree.setMargins(1, 1, 1, 1);
				separatorViewThree.setLayoutParams(layoutParamsThree);
				separatorViewThree.setBackgroundColor(Color.LTGRAY);

				mainView.addView(separatorViewThree);

				endBreakMenu = (LinearLayout)inflater.inflate(R.layout.notifications_menu, null);
				endBreakMenu.setBackgroundColor(Color.parseColor("#F0F0F0"));
				TextView endBreakLabel = (TextView)endBreakMenu.findViewById(R.id.notification_menu_item_label);
				endBreakLabel.setText("   " + Localizer.getInstance().getString("notifications.end.break.title"));

				endBreakSubmenu = (LinearLayout)inflater.inflate(R.layout.notifications_submenu, null);
				endBreakSubmenu.setBackgroundColor(Color.parseColor("#F0F0F0"));
				endBreakTimeLabel = (TextView)endBreakSubmenu.findViewById(R.id.notification_timePickerlabel);
				TextView endBreakTimerSubtitleLabel = (TextView)endBreakSubmenu.findViewById(R.id.notification_submenu_item_label);
				endBreakTimerSubtitleLabel.setText(Localizer.getInstance().getString("notifications.end.break.timer.subtitle"));

				Button endBreakTimerButton = (Button)endBreakSubmenu.findViewById(R.id.notification_timePickerButton);
				endBreakTimerButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {

						// Records type 3 so the picked time is saved as the end-break length that
						// endBreakMillis adds to the break start.
						selectedStatus = 3;
						startShiftSelected = false;
						startBreakSelected = false;
						endShiftSelected = false;
						endBreakSelected = true;

						String breakDefaultTime = getTimeString(3);


						String[] timeArr = StringUtils.tokenize(breakDefaultTime, ":");
						int breakHour = Integer.parseInt(timeArr[0]);
						int breakMinute = Integer.parseInt(timeArr[1]);

						TimePickerDialog timeDialog = new TimePickerDialog(v.getContext(), new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
								selectedHour = hourOfDay;
								selectedMinute = minute;
								String time = SettingsBase.padTwoDigits(selectedHour) + ":" + SettingsBase.padTwoDigits(selectedMinute);
								setTime(selectedStatus , time);
								updateTimeLabel();
							}
						}, breakHour, breakMinute, true);
						TextView customTitle = createTimeDialogTitle();
						timeDialog.setCustomTitle(customTitle);
						timeDialog.show();
					}
				});

				CheckBox endBreakCheckBox = (CheckBox)endBreakMenu.findViewById(R.id.notification_menu_item_checkBox);
				endBreakCheckBox.setChecked(UserSettings.getBoolean(getSettingKey(3) + ".enabled" , true));
				setEnabled(3 , endBreakCheckBox.isChecked());
				if (endBreakCheckBox.isChecked()) {
					endBreakSubmenu.setVisibility(View.VISIBLE);
				}
				else {
					endBreakSubmenu.setVisibility(View.GONE);
				}
				// With no stored value the end-break length falls back to "00:30".
				if (!isEnabledForStatus(3)) {
					setTime(3, UserSettings.getStringOrDefault(getSettingKey(3), (padTwoDigits(0) + ":" + padTwoDigits(getDefaultMinutes(3)))));
				}
				endBreakTimeLabel.setText(getTimeString(3));

				endBreakCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
						setEnabled(3 , isChecked);
						if (isChecked) {
							if (endBreakSubmenu.getVisibility() == View.GONE) {
								expandView(endBreakSubmenu);
							}
						}
						else {
							if (endBreakSubmenu.getVisibility() == View.VISIBLE) {
								collapseView(endBreakSubmenu);
							}
						}
					}

				});
				mainView.addView(endBreakMenu);
				mainView.addView(endBreakSubmenu);
			}
		}
		// Returns the built view wrapped in a BottomBarLayout rather than baseView itself.
		return new BottomBarLayout(context, baseView, null, null, -2);
	}

	/**
	 * Stores time under the type's key and reschedules that type. Only the key is checked, not the
	 * format of time, so callers must pass two integers separated by ":" for later parsing to
	 * work. For a type outside 1 to 4 the given time is ignored, "00:00" is stored instead, and
	 * refreshStatus does nothing.
	 */
	public void setTime(int timeCardSettingType, String time) {

		String breakDefaultTime = getSettingKey(timeCardSettingType);

		if ( StringUtils.isEmpty(breakDefaultTime)) {
			breakDefaultTime = (padTwoDigits(0) + ":" + padTwoDigits(getDefaultMinutes(timeCardSettingType)));
		} else {
			breakDefaultTime = time;
		}

		UserSettings.setString(getSettingKey(timeCardSettingType), breakDefaultTime);
		refreshStatus(timeCardSettingType);
	}

	/**
	 * Writes isEnabled to the "<key>.enabled" flag that isEnabledForStatus reads, then reschedules
	 * that type's alarm.
	 */
	public void setEnabled(int timeCardSettingType, boolean isEnabled) {
		if ( StringUtils.isEmpty(getSettingKey(timeCardSettingType))) {
			UserSettings.setBoolean(getSettingKey(timeCardSettingType) + ".enabled", true);
		}
		UserSettings.setBoolean(getSettingKey(timeCardSettingType) + ".enabled", isEnabled);
		refreshStatus(timeCardSettingType);
	}


	/**
	 * Makes the view visible and animates its height from 0 to the stored submenu height, falling
	 * back to submenuHeight. After the animation the layout height stays at that fixed number of
	 * pixels. Below Honeycomb the view just becomes visible at its current layout height.
	 */
	protected void expandView(final View view) {

		view.setVisibility(View.VISIBLE);
		final int targetHeight;
		targetHeight = UserSettings.getInt("notifications.timer.view.height" , submenuHeight);
		final int measuredWidthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(measuredWidthSpec, targetHeight);
		final ValueAnimator animator = createHeightAnimator(0, UserSettings.getInt("notifications.timer.view.height" , submenuHeight), view);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			animator.start();
		}
	}

	/**
	 * Each completed sync, whatever its status, recomputes all four alarms through refreshAlarms.
	 */
	@Override
	public void onSyncComplete(final SyncTask.SyncStatus status) {
		LOG.debug("NotificationsController", "onChange");
		refreshAlarms();
	}

	/**
	 * Animates the height from its current value to 0 and sets GONE only when the animation ends,
	 * so the row keeps its space while it shrinks. Below Honeycomb nothing changes and the view
	 * stays visible.
	 */
	protected void collapseView(final View view) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			final ValueAnimator animator = createHeightAnimator(view.getHeight(), 0, view);
			if (animator != null) {
				animator.addListener(new Animator.AnimatorListener() {

					@Override
					public void onAnimationStart(final Animator animation) {
					}

					@Override
					public void onAnimationRepeat(final Animator animation) {
					}

					@Override
					public void onAnimationEnd(final Animator animation) {
						view.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationCancel(final Animator animation) {
					}
				});
				animator.start();
			}
		}
	}

	/**
	 * Each frame copies the animated int into the target's layout height and reapplies the params
	 * so the view is laid out again. Returns null below Honeycomb, where ValueAnimator is not
	 * available.
	 */
	private ValueAnimator createHeightAnimator(final int start, final int end, final View target) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			final ValueAnimator animator = ValueAnimator.ofInt(start, end);
			final View targetView = target;
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(final ValueAnimator valueAnimator) {
					final int value = (Integer)valueAnimator.getAnimatedValue();
					ViewGroup.LayoutParams layoutParams = targetView.getLayoutParams();
					layoutParams.height = value;
					targetView.setLayoutParams(layoutParams);
				}
			});
			return animator;
		}
		else {
			return null;
		}
	}

	/**
	 * Sends a type to its reschedule path; types other than 1 to 4 do nothing. Type 3 only cancels
	 * unless the timecard status is 2, start break, because the end-break time is computed from
	 * that status time.
	 */
	public void refreshStatus(int timeCardSettingType) {
		switch (timeCardSettingType) {
		case 1:
			rescheduleStartShift();
			break;
		case 2:
			rescheduleStartBreak();
			break;
		case 3:
			scheduleForType(3);
			if(TimecardActionManager.getInstance().getEndShiftStatus() == 2)
				scheduleEndBreakNotification();
			break;
		case 4:
			rescheduleEndShift();
			break;
		}
	}

	/**
	 * Below API 16 alarms are left as they are; otherwise each type is cancelled and rescheduled,
	 * in order 1 to 4.
	 */
	public void refreshAlarms() {
		if(Build.VERSION.SDK_INT < 16) {
			return;
		}

		refreshStatus(1);
		refreshStatus(2);
		refreshStatus(3);
		refreshStatus(4);
	}

	/**
	 * Clears both the shown notification and the pending alarm for one type. The time is computed
	 * only for the log line and extras, since extras do not take part in PendingIntent matching.
	 * Unknown types return without touching anything.
	 */
	private void scheduleForType(int timeCardSettingType) {
		int notificationId = 0;
		long time = 0;

		//Start Shift Notification
		if (timeCardSettingType == 1) {

			new NotificationHelper(context);
			notificationId = 15;
			NotificationHelper.cancel(notificationId);
			time = startShiftMillis();
		}

		//Start Break Notification
		else if (timeCardSettingType == 2) {
			new NotificationHelper(context);
			notificationId = 16;
			NotificationHelper.cancel(notificationId);
			time = startBreakMillis();
		}

		//End Break Notification
		else if (timeCardSettingType == 3) {
			new NotificationHelper(context);
			notificationId = 17;
			NotificationHelper.cancel(notificationId);
			time = endBreakMillis();
		}

		//End Shift Notification
		else if (timeCardSettingType == 4) {
			new NotificationHelper(context);
			notificationId = 18;
			NotificationHelper.cancel(notificationId);
			time = endShiftMillis();
		}
		else {
			return;
		}


		//Cancel any alarm already scheduled for this notification
		cancelAlarm(notificationId, time);
	}

	/**
	 * Rebuilds the broadcast intent with the notification id as request code, which is what
	 * matches the PendingIntent made by the schedule methods. Cancelling it in AlarmManager
	 * removes the alarm, and cancelling the PendingIntent itself invalidates it. The type lookup
	 * only feeds the log; an unknown id leaves it 0 and logs an empty key.
	 */
	private void cancelAlarm(int notificationId, long time) {


		int timeCardSettingType = 0;

		if (notificationId == 18) {
			timeCardSettingType = 4;
		}
		else if (notificationId == 15) {
			timeCardSettingType = 1;
		}
		else if (notificationId == 16) {
			timeCardSettingType = 2;
		}
		if (notificationId == 17) {
			timeCardSettingType = 3;
		}
		LOG.debug("NotificationsController", "Cancelling already scheduled Notification alarm at " + new Date(time) + "  for Action : " + getSettingKey(timeCardSettingType));
		Intent broadcastIntent = new Intent(context, NotificationAlarmReceiver.class);
		Bundle bundle = new Bundle();
		bundle.putInt("notificationId", notificationId);

		bundle.putLong("timeInMills", time);
		broadcastIntent.putExtras(bundle);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, broadcastIntent, (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT) );
		// A manager is fetched here from the context rather than taken from the static field.
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
		pendingIntent.cancel();
	}

	/**
	 * Reads "<key>.enabled" with a per-type default: false for start break and true for the
	 * others, matching the checkbox defaults in createView. Types outside 1 to 4 are never
	 * enabled.
	 */
	public boolean isEnabledForStatus(int timeCardSettingType) {

		if (StringUtils.isEmpty(getSettingKey(timeCardSettingType))) {
			return false;
		}
		boolean defaultValue = false;

		switch (timeCardSettingType) {

		case 2 :
			defaultValue = false;
			break;
		case 1 :
			defaultValue = true;
			break;
		case 3 :
			defaultValue = true;
			break;
		case 4:
			defaultValue = true;
			break;
		}

		String notificationTypeString = getSettingKey(timeCardSettingType) + ".enabled";
		LOG.debug("NotificationsController", "isNotificationEnabledForTimecardStatus for notificationType " + notificationTypeString + " Value : " + UserSettings.getBoolean(notificationTypeString , defaultValue));
		return UserSettings.getBoolean(notificationTypeString , defaultValue);
	}

	/**
	 * Minutes part of each type's default "HH:MM" string: "00:05" for both shifts, "00:30" for end
	 * break, and 0 for start break, whose default hour is 12 in getTimeString. Other types give 0.
	 */
	public int getDefaultMinutes(int timeCardSettingType) {
		int minutes = 0;
		switch (timeCardSettingType) {
		case 2 :
			minutes = 0;
			break;
		case 1 :
			minutes = 5;
			break;
		case 3 :
			minutes = 30;
			break;
		case 4:
			minutes = 5;
			break;
		}
		return minutes;
	}

	/**
	 * Requires createView to have run, since it builds the view with viewContext; padding is
	 * scaled by DeviceUtils and the text comes from the localizer.
	 */
	protected TextView createTimeDialogTitle()
	{
		String titleText = Localizer.getInstance().getString("notifications.set.time.title");

		TextView cTextTitle = new TextView(this.viewContext);
		cTextTitle.setTag(100);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		cTextTitle.setLayoutParams(lp);

		cTextTitle.setBackgroundColor(Color.TRANSPARENT);
		cTextTitle.setGravity(android.view.Gravity.LEFT);
		cTextTitle.setTextColor(Color.WHITE);
		cTextTitle.setPadding(DeviceUtils.scaleInt(10),
				DeviceUtils.scaleInt(5), DeviceUtils.scaleInt(0),
				DeviceUtils.scaleInt(0));

		cTextTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		cTextTitle.setText(titleText);

		return cTextTitle;
	}

	/**
	 * Returns the stored string for the type, or a default built from getDefaultMinutes: with
	 * nothing stored, type 3 gives "00:30". For start break the lookup is repeated with "12:00" as
	 * fallback instead of "00:00". Types outside 1 to 4 give "00:00".
	 */
	public String getTimeString(int timeCardSettingType) {

		if ( StringUtils.isEmpty(getSettingKey(timeCardSettingType))) {
			return (padTwoDigits(0) + ":" + padTwoDigits(getDefaultMinutes(timeCardSettingType)));
		}
		String breakDefaultTime =  UserSettings.getStringOrDefault(getSettingKey(timeCardSettingType), (padTwoDigits(0) + ":" + padTwoDigits(getDefaultMinutes(timeCardSettingType))));
		if (timeCardSettingType == 2) {
			breakDefaultTime =  UserSettings.getStringOrDefault(getSettingKey(timeCardSettingType), (12 + ":" + padTwoDigits(getDefaultMinutes(timeCardSettingType))));
		}
		return breakDefaultTime;
	}

	/**
	 * Converts the type's "HH:MM" to seconds: "01:15" is 3600 + 900 = 4500. A time from the picker
	 * is at most "23:59", or 86,340 s, so the callers' multiplication by 1000 stays within int
	 * range. Parts that are not integers make Integer.parseInt throw.
	 */
	public int getTimerSeconds(int timeCardSettingType) {
		int startShiftTimerFromSettings = 0;
		// Same fallbacks as getTimeString, so an unset start break reads as noon.
		String startShiftTimerTime = getTimeString(timeCardSettingType);
		String[] startShiftTimerTimeArr = StringUtils.tokenize(startShiftTimerTime, ":");
		int startShiftHour = Integer.parseInt(startShiftTimerTimeArr[0]);
		int startShiftMins = Integer.parseInt(startShiftTimerTimeArr[1]);

		startShiftTimerFromSettings = (startShiftHour * 60 * 60) +  (startShiftMins * 60);
		return startShiftTimerFromSettings;
	}

	/**
	 * Sets the start-shift alarm from startShiftMillis, or cancels it when the type is disabled or
	 * startShiftMillis returns -1. Any earlier alarm for id 15 is cancelled before the new one is
	 * set, and FLAG_UPDATE_CURRENT puts the new time into the extras.
	 */
	public void scheduleStartShiftAlarm() {
		long startShiftTimerMillis = startShiftMillis();

		if (!isEnabledForStatus(1) || startShiftTimerMillis == -1) {
			cancelAlarm(15 , startShiftTimerMillis);
			return;
		}

		if (startShiftTimerMillis < 0) {
			return;
		}
		LOG.debug("NotificationsController", "Scheduling Start Shift Notification at " + new Date(startShiftTimerMillis) +  "  to call StartShift Notification " );
		Intent broadcastIntent = new Intent(context, NotificationAlarmReceiver.class);
		Bundle bundle = new Bundle();
		bundle.putInt("notificationId", 15);
		bundle.putLong("timeInMills", startShiftTimerMillis);
		broadcastIntent.putExtras(bundle);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 15, broadcastIntent, (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT) );

		alarmManager.cancel(pendingIntent);
		// With the debug flag or below Android M a plain RTC_WAKEUP alarm is used; otherwise
		// setAlarmClock, which the system does not defer in Doze, with the same PendingIntent as
		// both the show intent and the operation.
		if(DeviceUtils.isDebugFlag() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			alarmManager.set(AlarmManager.RTC_WAKEUP, startShiftTimerMillis, pendingIntent);
		} else {
			alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(new Date(startShiftTimerMillis).getTime(), pendingIntent),
					pendingIntent);
		}

	}

	/**
	 * Same flow as scheduleStartShiftAlarm, with the end-shift time and id 18.
	 */
	public void scheduleEndShiftAlarm() {
		long endShiftTimerMillis = endShiftMillis();

		if (!isEnabledForStatus(4) || endShiftTimerMillis == -1) {
			cancelAlarm(18 , endShiftTimerMillis);
			return;
		}

		if (endShiftTimerMillis < 0) {
			return;
		}

		LOG.debug("NotificationsController", "Scheduling End Shift Notification at " + new Date(endShiftTimerMillis) +  "  to call EndShift Notification Alarm" );
		Intent broadcastIntent = new Intent(context, NotificationAlarmReceiver.class);
		Bundle bundle = new Bundle();
		bundle.putInt("notificationId", 18);
		bundle.putLong("timeInMills", endShiftTimerMillis);
		broadcastIntent.putExtras(bundle);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 18, broadcastIntent, (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT) );

 		alarmManager.cancel(pendingIntent);
		if(DeviceUtils.isDebugFlag() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			alarmManager.set(AlarmManager.RTC_WAKEUP, new Date(endShiftTimerMillis).getTime(), pendingIntent);
		} else {
			alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(new Date(endShiftTimerMillis).getTime(), pendingIntent),
					pendingIntent);
		}
	}

	/**
	 * Pairs with onShow: the controller given to notifySyncStart there is given to notifySyncEnd
	 * here.
	 */
	@Override
	public void onHide() {
		super.onHide();
		ServiceManager.getInstance().getCommunicationService().notifySyncEnd(this);
	}

	/**
	 * Sets the start-break alarm for today's or tomorrow's break time from startBreakMillis, which
	 * never returns -1, so only the enabled flag decides whether id 16 is cancelled instead.
	 */
	public void scheduleStartBreakAlarm() {
		long startBreakMillis = startBreakMillis();

		if (!isEnabledForStatus(2)) {
			cancelAlarm(16 , startBreakMillis);
			return;
		}
		if (startBreakMillis < 0) {
			return;
		}
		LOG.debug("NotificationsController", "Scheduling Start Break Notification at " + new Date(startBreakMillis) +  "  to call Start Break Notification Alarm" );

		Intent broadcastIntent = new Intent(context, NotificationAlarmReceiver.class);
		Bundle bundle = new Bundle();
		bundle.putInt("notificationId", 16);
		bundle.putLong("timeInMills", startBreakMillis);
		broadcastIntent.putExtras(bundle);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 16, broadcastIntent, (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT) );
		alarmManager.cancel(pendingIntent);
		if(DeviceUtils.isDebugFlag() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			alarmManager.set(AlarmManager.RTC_WAKEUP, new Date(startBreakMillis).getTime(), pendingIntent);
		} else {
			alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(new Date(startBreakMillis).getTime(), pendingIntent),
					pendingIntent);
		}

	}

	/**
	 * Only the first true flag is used; the click handlers leave exactly one set, so the label of
	 * the row whose picker was opened gets the new time.
	 */
	protected void updateTimeLabel() {
		if (startShiftSelected) {
			startShiftTimeLabel.setText(padTwoDigits(selectedHour) + ":" + padTwoDigits(selectedMinute));
		}
		else if (startBreakSelected) {
			startBreakTimeLabel.setText(padTwoDigits(selectedHour) + ":" + padTwoDigits(selectedMinute));
		}
		else if (endBreakSelected) {
			endBreakTimeLabel.setText(padTwoDigits(selectedHour) + ":" + padTwoDigits(selectedMinute));
		}
		else if (endShiftSelected) {
			endShiftTimeLabel.setText(padTwoDigits(selectedHour) + ":" + padTwoDigits(selectedMinute));
		}
	}

	/**
	 * Passes this controller, which implements SyncCallback, to the communication service each
	 * time the screen is shown.
	 */
	@Override
	public void onShow() {
		super.onShow();
		ServiceManager.getInstance().getCommunicationService().notifySyncStart(this);
	}

	/**
	 * Sets the start-shift alarm at now plus the stored offset, unlike scheduleStartShiftAlarm,
	 * which also adds the time until the next start. Today's "mops.<day>" entry, keyed by Calendar
	 * day of week 1 to 7 and split into two comma-separated parts, stops scheduling when it is
	 * "0,0", also the default, or "0,1440"; those cases return without cancelling an existing
	 * alarm.
	 */
	public void scheduleStartShiftNotification() {
		long startShiftMillis = startShiftMillisFromNow();

		if (!isEnabledForStatus(1)) {
			cancelAlarm(15 , startShiftMillis);
			return;
		}

		Calendar today = Calendar.getInstance();
		int day = today.get(Calendar.DAY_OF_WEEK);
		String schedule = UserSettings.getStringOrDefault("mops." + day, "0,0");
		String[] scheduleArr = StringUtils.tokenize(schedule, ",");

		if ((scheduleArr[0].equalsIgnoreCase("0") && scheduleArr[1].equalsIgnoreCase("1440")) || scheduleArr[0].equalsIgnoreCase("0") && scheduleArr[1].equalsIgnoreCase("0") ) {
			return;
		}

		if (startShiftMillis < 0) {
			return;
		}

		LOG.debug("NotificationsController", "Scheduling Notification at " + new Date(startShiftMillis) +  "  With Action : notifications.start.shift" );
		Intent broadcastIntent = new Intent(context, NotificationAlarmReceiver.class);
		Bundle bundle = new Bundle();
		bundle.putInt("notificationId", 15);
		bundle.putLong("timeInMills", startShiftMillis);
		broadcastIntent.putExtras(bundle);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 15, broadcastIntent, (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT) );

		alarmManager.cancel(pendingIntent);
		if(DeviceUtils.isDebugFlag() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			alarmManager.set(AlarmManager.RTC_WAKEUP, new Date(startShiftMillis).getTime(), pendingIntent);
		} else {
			alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(new Date(startShiftMillis).getTime(), pendingIntent),
					pendingIntent);
		}
	}

	/**
	 * Uses startBreakTodayMillis, so once today's break time has passed it gets -1 and nothing is
	 * scheduled, while a disabled type cancels id 16.
	 */
	public void scheduleStartBreakNotification() {
		long startBreakMillis = startBreakTodayMillis();

		if (!isEnabledForStatus(2)) {
			cancelAlarm(16 , startBreakMillis);
			return;
		}

		if (startBreakMillis < 0) {
			return;
		}
		LOG.debug("NotificationsController", "Scheduling Notification at " + new Date(startBreakMillis) +  "  With Action : notifications.start.break" );

		Intent broadcastIntent = new Intent(context, NotificationAlarmReceiver.class);
		Bundle bundle = new Bundle();
		bundle.putInt("notificationId", 16);
		bundle.putLong("timeInMills", startBreakMillis);
		broadcastIntent.putExtras(bundle);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 16, broadcastIntent, (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT) );
		alarmManager.cancel(pendingIntent);
		if(DeviceUtils.isDebugFlag() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			alarmManager.set(AlarmManager.RTC_WAKEUP, new Date(startBreakMillis).getTime(), pendingIntent);
		} else {
			alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(new Date(startBreakMillis).getTime(), pendingIntent),
					pendingIntent);
		}
	}

	/**
	 * Schedules id 17 at the start-break status time plus the end-break length; an end time
	 * already passed gives -1 and nothing is set.
	 */
	public void scheduleEndBreakNotification() {
		long endBreakMillis = endBreakMillis();

		if (!isEnabledForStatus(3)) {
			cancelAlarm(17 , endBreakMillis);
			return;
		}

		if (endBreakMillis < 0) {
			return;
		}

		LOG.debug("NotificationsController", "Scheduling End Break Notification at " + new Date(endBreakMillis) +  " to call End Break Notification Alarm" );

		Intent broadcastIntent = new Intent(context, NotificationAlarmReceiver.class);
		Bundle bundle = new Bundle();
		bundle.putInt("notificationId", 17);
		bundle.putLong("timeInMills", endBreakMillis);
		broadcastIntent.putExtras(bundle);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 17, broadcastIntent, (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT) );


		alarmManager.cancel(pendingIntent);
		if(DeviceUtils.isDebugFlag() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			alarmManager.set(AlarmManager.RTC_WAKEUP, new Date(endBreakMillis).getTime(), pendingIntent);
		} else {
			alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(new Date(endBreakMillis).getTime(), pendingIntent),
					pendingIntent);
		}
	}

	/**
	 * End-shift counterpart of scheduleStartShiftNotification: now plus the end-shift offset, id
	 * 18, with the same "mops.<day>" check.
	 */
	public void scheduleEndShiftNotification() {
		long endShiftMillis = endShiftMillisFromNow();

		if (!isEnabledForStatus(4)) {
			cancelAlarm(18 , endShiftMillis);
			return;
		}

		Calendar today = Calendar.getInstance();
		int day = today.get(Calendar.DAY_OF_WEEK);
		String schedule = UserSettings.getStringOrDefault("mops." + day, "0,0");
		String[] scheduleArr = StringUtils.tokenize(schedule, ",");

		if ((scheduleArr[0].equalsIgnoreCase("0") && scheduleArr[1].equalsIgnoreCase("1440")) || scheduleArr[0].equalsIgnoreCase("0") && scheduleArr[1].equalsIgnoreCase("0") ) {
			return;
		}

		if (endShiftMillis < 0) {
			return;
		}

		LOG.debug("NotificationsController", "Scheduling Notification at " + new Date(endShiftMillis) +  "  With Action : notifications.end.shift" );

		Intent broadcastIntent = new Intent(context, NotificationAlarmReceiver.class);
		Bundle bundle = new Bundle();
		bundle.putInt("notificationId", 18);
		bundle.putLong("timeInMills", endShiftMillis);
		broadcastIntent.putExtras(bundle);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 18, broadcastIntent, (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT) );

		alarmManager.cancel(pendingIntent);
		if(DeviceUtils.isDebugFlag() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			alarmManager.set(AlarmManager.RTC_WAKEUP, new Date(endShiftMillis).getTime(), pendingIntent);
		} else {
			alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(new Date(endShiftMillis).getTime(), pendingIntent),
					pendingIntent);
		}
	}

	/**
	 * Maps a type number to its UserSettings key; any other number gives an empty string, which
	 * the other methods test with StringUtils.isEmpty to reject unknown types.
	 */
	public String getSettingKey(int timeCardSettingType) {
		switch (timeCardSettingType) {
		case 2:
			return "notifications.start.break";
		case 1:
			return "notifications.start.shift";
		case 3:
			return "notifications.end.break";
		case 4:
			return "notifications.end.shift";
		}
		return "";
	}


}
