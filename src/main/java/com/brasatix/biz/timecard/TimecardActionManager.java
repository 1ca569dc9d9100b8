/*
 * Decides which time-card actions apply and when shifts start and end, using a per-weekday
 * operating-hours setting. One shared instance loads or creates six persisted actions (ids 0 to 5)
 * when it is built, and getAction indexes them by status code. saveStatus writes statuses 1 to 4
 * to UserSettings, and getStoredStatus, canStartShift and the logout checks read them back. Hours
 * come from settings named "mops." plus the Calendar day of week (1 Sunday to 7 Saturday). Each
 * setting holds "start,end" ranges in minutes of the day joined by "-", and "0,0" or a missing
 * setting means closed. The countdown methods walk these days forward from today and return
 * milliseconds.
 */
package com.brasatix.biz.timecard;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.brasatix.collections.ItemComparator;
import com.brasatix.collections.SortableList;
import com.brasatix.device.persistence.RecordCondition;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.UserSettings;

import java.util.Calendar;
import java.util.Date;
import java.util.TimerTask;

public class TimecardActionManager {
	
	private static final Logger2 LOG = Logger2.getLogger("UIInfo");

	/**
	 * Created lazily by getInstance and kept for the life of the class.
	 */
	private static TimecardActionManager instance;
	/**
	 * Indexed by action id, which equals its position, so getAction only accepts ids 0 to 5.
	 */
	private TimecardAction[] shifts;
	private TimerTask timerTask = null;
		
	protected TimecardActionManager() {
		initActions();
	}

	/**
	 * Subtracts the seconds already gone in the current minute, so the countdown lands on a minute
	 * boundary: 5 minutes at 30 seconds gives (300 - 30) * 1000 = 270000 ms.
	 */
	private long millisUntil(long minutesUntil, long seconds) {
		long minutesUntilSecs = minutesUntil * 60;
		return (minutesUntilSecs - seconds) * 1000;
	}

	/**
	 * The constructor loads or saves the actions, so the first call goes to the persistence
	 * service.
	 */
	public static TimecardActionManager getInstance() {
		if (instance == null)
			instance = new TimecardActionManager();
		return instance;
	}

	/**
	 * True when the minute is earlier than the start of the day's last range: for
	 * "480,720-780,1020", minute 750 gives true because 750 < 780. A start that fails to parse is
	 * logged and gives false.
	 */
	private boolean isBeforeRange(int lastMinOfDay, String mops) {
		String[] range = StringUtils.tokenize(mops, "-");
		String[] beginRange = StringUtils.tokenize(range[range.length - 1], ",");
		try {
			int earliestStartShiftTime = Integer.parseInt(beginRange[0]);
			if(lastMinOfDay < earliestStartShiftTime)
				return true;
		} catch (Exception ex) {
			ThrowableExtension.printStackTrace(ex);
		}
		return false;
	}

	/**
	 * Only these four are stored by saveStatus; action ids 0 and 5 are not valid statuses.
	 */
	public static boolean isValidStatus(int status) {
		switch (status) {
			case 1 :
			case 2 :
			case 3 :
			case 4 :
				return true;
		}
		return false;
	}
	
	/**
	 * Wraps Saturday (7) around to Sunday (1), following Calendar's day-of-week numbering.
	 */
	private int nextDay(int currDay) {
		int nextDay = currDay + 1;
		if (nextDay > Calendar.SATURDAY)
			nextDay = Calendar.SUNDAY;
		return nextDay;
	}

	/**
	 * Ids are fixed because they are both persistence keys and array positions. Ids 0 and 1 share
	 * the start-shift text, and ids 4 and 5 share the end-shift text.
	 */
	private synchronized void initActions() {
		TimecardAction startShift = findOrCreateAction(0,
				"timecardaction.startshift.name",
				"timecardaction.startshift.description");

		TimecardAction startShiftMulti = findOrCreateAction(1,
				"timecardaction.startshift.name",
				"timecardaction.startshift.description");

		TimecardAction startBreak = findOrCreateAction(2,
				"timecardaction.startbreak.name",
				"timecardaction.startbreak.description");

		TimecardAction endBreak = findOrCreateAction(3,
				"timecardaction.endbreak.name",
				"timecardaction.endbreak.description");

		TimecardAction endShift = findOrCreateAction(4,
				"timecardaction.endshift.name",
				"timecardaction.endshift.description");
		TimecardAction endShiftMulti = findOrCreateAction(5,
				"timecardaction.endshift.name",
				"timecardaction.endshift.description");

		// The markSeen links are set up before the actions are published in the array.
		startShiftMulti.markSeen(endShift);
		startBreak.markSeen(startShiftMulti);
		startBreak.markSeen(endBreak);
		endBreak.markSeen(startBreak);
		endShift.markSeen(startShiftMulti);
		endShift.markSeen(endBreak);

		shifts = new TimecardAction[] {
			startShift,
			startShiftMulti,
			startBreak,
			endBreak,
			endShift,
			endShiftMulti
		};
	}

	/**
	 * With no worker, only statuses 1 and 2 have a stored time, read from the keys saveStatus
	 * writes, and any other status gives 0. With a worker, that worker's history is sorted oldest
	 * first by DATE and scanned from the newest. The time of the first row named like the action
	 * at index status is returned, or 0 if no row matches.
	 */
	public long getLastStatusTime(int status, ManagedWorker worker) {
		if (worker == null) {
			String key;
			if (status == 1)
				key = "startShiftTimeCardDateTime";
			else if (status == 2)
				key = "startBreakTimeCardDateTime";
			else
				return 0;
			return UserSettings.getLong(key, 0L);
		}

		RecordCondition workerClause = new RecordCondition("WORKER_ID", 1, new Integer(worker.getId()));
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

		for (int i = entries.size() - 1; i >= 0; i--) {
			TimecardHistory entry = (TimecardHistory)entries.get(i);
			// getAction(status) indexes the array, so a status outside 0 to 5 throws here once the
			// worker has history.
			if (entry != null && entry.getName().equals(getAction(status).getName())) {
				return entry.getDate().getTime();
			}
		}

		return 0;
	}

	public TimecardAction getAction(int id) {
		return shifts[id];
	}

	/**
	 * Saves a new action only when none is stored under the id, so ids persist across runs and
	 * stored names are kept.
	 */
	public TimecardAction findOrCreateAction(int id,
			String nameKey,
			String descKey) {
		TimecardAction action =
			(TimecardAction)ServiceManager.getInstance().getPersistenceService().load(TimecardAction.schema, new Integer(id));
		if (action == null) {
			action = new TimecardAction(id, nameKey, descKey);
			ServiceManager.getInstance().getPersistenceService().save(action);
		}
		return action;
	}

	/**
	 * Statuses outside 1 to 4 are ignored. Every valid status updates the last time and status,
	 * and only 1 and 2 also update their own time, which getLastStatusTime reads when no worker is
	 * given.
	 */
	public void saveStatus(int status, Date d) {
		if (isValidStatus(status)) {
			UserSettings.setString("lastTimeCardDateTime", Long.toString(d.getTime()));
			UserSettings.setString("lastTimeCardStatus", Integer.toString(status));
			String key;
			if (status == 1)
				key = "startShiftTimeCardDateTime";
			else if (status == 2)
				key = "startBreakTimeCardDateTime";
			else
				return;
			UserSettings.setString(key, Long.toString(d.getTime()));
		}
	}

	/**
	 * Only id 4 triggers logout; id 5 shares its text but does not.
	 */
	public boolean isLogoutOnEndShift(TimecardAction action) {
		return (UserSettings.getBoolean("device.end.shift.logout", false) && action.getId() == 4);
	}

	/**
	 * Ranges are half open: for "480,1020", minute 1019 is inside and 1020 is not. Fields that are
	 * not numbers throw NumberFormatException to the caller.
	 */
	public boolean isWithinRange(String dayRange, int currTime) {
		String[] range = StringUtils.tokenize(dayRange, ",");
		if (range != null) {
			if (range.length < 2) {
				return false;
			}
			int startTime = Integer.parseInt(range[0]);
			int endTime = Integer.parseInt(range[1]);

			if (currTime >= startTime && currTime < endTime)
				return true;
		}

		return false;
	}

	/**
	 * A null date means now. Only that date's own weekday setting is checked.
	 */
	public boolean isWithinOperatingHours(Date date) {
		Calendar currDate = Calendar.getInstance();
		if (date != null) {
			currDate.setTime(date);
		}
		// Minute of day, 0 to 1439, in the same units as the range strings.
		int currTime = currDate.get(Calendar.HOUR_OF_DAY) * 60 + currDate.get(Calendar.MINUTE);
		String shiftTime = UserSettings.getStringOrDefault("mops."+currDate.get(Calendar.DAY_OF_WEEK), "0,0");

		String[] timeRanges = StringUtils.tokenize(shiftTime, "-");
		for (int i = 0; i < timeRanges.length; i++) {
			LOG.info("TimecardActionManager", "isUserWithinMinsOfOperation shiftTime values : "+timeRanges[i]);
			if (isWithinRange(timeRanges[i], currTime)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Defaults to 4 when nothing is stored.
	 */
	public int getEndShiftStatus() {
			return getStoredStatus(4);
	}

	/**
	 * Returns the start of the range after the one holding currMins, or else the start of the
	 * first range still ahead. For "480,720-780,1020", minute 600 gives 780 and minute 300 gives
	 * 480. Inside the last range, range[i + 1] is past the end, so the exception is caught and 0
	 * is returned; 0 is also returned once every range has begun.
	 */
	public int getNextStartShift(String mops, int currMins) {
		String[] range = StringUtils.tokenize(mops, "-");
		try {
			for (int i = 0; i < range.length; i++) {
				String[] startShiftStr = StringUtils.tokenize(range[i], ",");
				if (isWithinRange(range[i], currMins)) {
					startShiftStr =StringUtils.tokenize(range[i + 1], ",");
					return Integer.parseInt(startShiftStr[0]);
				} else if (currMins < Integer.parseInt(startShiftStr[0])) {
					return Integer.parseInt(startShiftStr[0]);
				}
			}
		} catch (Exception ex) {
			ThrowableExtension.printStackTrace(ex);
		}
		return 0;
	}

	/**
	 * Returns the status saveStatus wrote, or defaultStatus when none is stored.
	 */
	public int getStoredStatus(int defaultStatus) {
		return UserSettings.getInt("lastTimeCardStatus", defaultStatus);
	}

	/**
	 * Compares each range's end with the next range's start, and compares the last range with
	 * itself. Where they meet, as in "0,480-480,1440", it returns the next range's end (1440) when
	 * there are at most two ranges or this is the last one. Otherwise it returns the first end
	 * after currMins, so "480,720-780,1020" at minute 600 gives 720. Nothing found, or a parse
	 * failure, gives 0.
	 */
	public int getShiftEndMinutes(String mops, int currMins) {
		String[] range = StringUtils.tokenize(mops, "-");
		try {
			for (int i = 0; i < range.length; i++) {
				String[] endShiftStr =StringUtils.tokenize(range[i], ",");
				int currStartTime = Integer.parseInt(endShiftStr[1]);
				endShiftStr = StringUtils.tokenize((((i+1) == range.length) ? range[i] : range[i+1]), ",");
				int nextStartTime = Integer.parseInt(endShiftStr[0]);
				int nextEndTime = Integer.parseInt(endShiftStr[1]);

				if (currStartTime == nextStartTime) {
					if ((range.length <= 2) || ((i+1) == range.length))
					return nextEndTime;
				} else if ((currMins < currStartTime && currStartTime == 1440)||
										((currMins < currStartTime) && (currStartTime != 1440))) {
					return currStartTime;
				}
			}
		} catch (Exception ex) {
			ThrowableExtension.printStackTrace(ex);
		}
		return 0;
	}

	public long getLastTimeCardDateTime() {
		return UserSettings.getLong("lastTimeCardDateTime", 0L);
	}

	public long getStatusTime(int status) {
		return getLastStatusTime(status, null);
	}

	/**
	 * Nothing stored counts as status 1, which allows a start; a last status of 2 or 4 blocks it.
	 */
	public boolean canStartShift() {
		int status = getStoredStatus(1);
		return status != 2 && status != 4;
	}

	public boolean isWithinOperatingHoursNow() {
		LOG.info("TimecardActionManager", "isUserWithinMinsOfOperation "+isWithinOperatingHours(null));
		return isWithinOperatingHours(null);
	}

	/**
	 * Counts down to the end of the current or next shift, carrying on into later days when
	 * today's shift runs to midnight.
	 */
	public long getMillisUntilShiftEnd() {
		Calendar currDate = Calendar.getInstance();
		int currDay = currDate.get(Calendar.DAY_OF_WEEK);
		int currTime = currDate.get(Calendar.HOUR_OF_DAY) * 60 + currDate.get(Calendar.MINUTE);
		String shiftTime = UserSettings.getStringOrDefault("mops."+currDay,"0,0");

		boolean activeRange = isWithinOperatingHoursNow();
		System.out.println("enter the isUserWithinHoursOfOperation" + isWithinOperatingHoursNow());

		int timeTillEnd = 0;

		try {
			boolean continuousShift = false;
			if (isBeforeRange(currTime, shiftTime)||activeRange) {
				timeTillEnd = getShiftEndMinutes(shiftTime, currTime) - currTime;
				System.out.println("enter the totalTimeInMins" + timeTillEnd );
				if(getShiftEndMinutes(shiftTime, currTime)==1440)
					continuousShift = true;
			}

			// The loop runs when the shift runs to midnight, or when today's last range has begun
			// and the time is outside every range. Example: today "480,1440" at minute 1200 gives
			// 240 minutes and marks the shift continuous. With the next day "0,300", the loop
			// makes it 1 * 1440 - 1200 + 300 = 540 minutes.
			if ((activeRange && continuousShift) || (!activeRange && !isBeforeRange(currTime, shiftTime))) {
				int daysAhead = 0;
				for (int dayOfWeek = nextDay(currDay); dayOfWeek != currDay; dayOfWeek = nextDay(dayOfWeek)) {
					if (++daysAhead == 7) {
						return 0;
					}
					String timecardRange = UserSettings.getStringOrDefault("mops."+dayOfWeek, "0,0");
					String[] range = StringUtils.tokenize(timecardRange, "-");
					String[] beginRange = StringUtils.tokenize(range[0], ",");
					int earliestShiftTime = Integer.parseInt(beginRange[0]);
					int latestShiftTime = Integer.parseInt(beginRange[1]);
					// A closed next day ends the count at midnight tonight.
					if ( (earliestShiftTime == 0) && (latestShiftTime == 0) ){
						timeTillEnd = 1440 - currTime;
						break;
					} else if (latestShiftTime != 0) {
						timeTillEnd = daysAhead * 1440 - currTime
								+ (((!continuousShift) || (earliestShiftTime == 0)) ? latestShiftTime : 0);
						break;
					}
				}
			}
		} catch (Exception ex) {
			ThrowableExtension.printStackTrace(ex);
		}
		// Parse failures are logged, and the minutes computed so far are used.
		return millisUntil(timeTillEnd, currDate.get(Calendar.SECOND));
	}

	public Date getNextShiftStart() {
		Calendar currDate = Calendar.getInstance();
		int currDay = currDate.get(Calendar.DAY_OF_WEEK);
		int currTime = currDate.get(Calendar.HOUR_OF_DAY) * 60 + currDate.get(Calendar.MINUTE);
		String shiftTime = UserSettings.getStringOrDefault("mops."+currDay,"0,0");
		try {
			if (isBeforeRange(currTime, shiftTime)) {
				// if we are before the last opening of the given day, return that day's next start time
				currDate.set(Calendar.MINUTE, getNextStartShift(shiftTime, currTime));
				currDate.set(Calendar.MILLISECOND, 0);
				currDate.set(Calendar.SECOND, 0);
				currDate.set(Calendar.HOUR_OF_DAY, 0);
			}
			else {
				// Starts from the minutes to midnight, adds 1440 per closed day, then adds the
				// first open day's start. Example: Friday at 1320, with Saturday closed and Sunday
				// "480,1020", gives 120 + 1440 + 480 = 2040 minutes, which is Sunday 08:00.
				int timeUntilNextStartShift = 1440 - currTime;
				// find the next day we operate
				for (int dayOfWeek = nextDay(currDay); dayOfWeek != currDay; dayOfWeek = nextDay(dayOfWeek)) {
					String timecardRange = UserSettings.getStringOrDefault("mops." + dayOfWeek, "0,0");
					if (timecardRange == null || timecardRange.length() <= 0) {
						continue;
					}

 					String[] range = StringUtils.tokenize(timecardRange, "-");
					String[] beginRange = StringUtils.tokenize(range[0], ",");
					int earliestShiftTime = Integer.parseInt(beginRange[0]);
					int latestShiftTime = Integer.parseInt(beginRange[1]);

					if (earliestShiftTime != 0 || latestShiftTime != 0) {
						// we have found our next start shift
						timeUntilNextStartShift += earliestShiftTime;
						long nextShiftTime = currDate.getTime().getTime() + timeUntilNextStartShift * 60000L;
						currDate.setTime(new Date(nextShiftTime));
						break;
					} else {
						// a day with the range 0,0 is not operating, continue on
						timeUntilNextStartShift += 1440;
						continue;
					}
				}

				// If every other day is closed, the date is not moved, so the result is now with
				// seconds and milliseconds cleared.
				currDate.set(Calendar.MILLISECOND, 0);
				currDate.set(Calendar.SECOND, 0);
			}
		} catch (Exception ex) {
			ThrowableExtension.printStackTrace(ex);
		}
		return currDate.getTime();
	}

	/**
	 * Walks forward from today to the next start that does not just continue the shift under way,
	 * and returns -1 after a full week without one. timeTillNextNonContinuousStartShift first
	 * holds the running shift's end, so an adjoining range is known by its start matching it; it
	 * then holds the answer in minutes. timeAfterStartShiftInMin counts days ahead.
	 */
	public long getMillisUntilNextStart() {
		Calendar currDate = Calendar.getInstance();
		int currMins = currDate.get(Calendar.HOUR_OF_DAY) * 60 + currDate.get(Calendar.MINUTE);
		int originalDay = currDate.get(Calendar.DAY_OF_WEEK);
		int loopedAroundDay = originalDay;
		int timeAfterStartShiftInMin = 0;
		boolean continuousShift = false;
		long timeTillNextNonContinuousStartShift = -1;

		while (true) {
			String recurringMops = "mops." + loopedAroundDay;
			String mops = UserSettings.getStringOrDefault(recurringMops, "0,0");
			LOG.debug("TimecardActionManager", "timeTillNextNonContinuousStartShift = " + recurringMops + " dayRange = " + mops);

			if (!mops.equals("0,0")) {
				// a shift ending at midnight continues into a range starting at 0
				if (timeTillNextNonContinuousStartShift == 1440) {
					timeTillNextNonContinuousStartShift = 0;
				} else {
					timeTillNextNonContinuousStartShift = -1;
				}

				String[] timeRanges = StringUtils.tokenize(mops, "-");
				for(int i = 0; i < timeRanges.length; i++) {
					String range = timeRanges[i];
					// Strings of three characters or fewer, such as "0,0", are skipped.
					if(range.length() > 3) {
						String[] startAndEndShifts = StringUtils.tokenize(range, ",");
						int newStartShift = Integer.parseInt(startAndEndShifts[0]);
						int newEndShift = Integer.parseInt(startAndEndShifts[1]);

						LOG.debug("TimecardActionManager", "timeTillNextNonContinuousStartShift: newStartShift " + newStartShift + " newEndShift " + newEndShift + " minuteOfDay " + currMins);
						if (!continuousShift && (currMins < newStartShift)) {  // before the first open time
							timeTillNextNonContinuousStartShift = newStartShift - currMins;
							return millisUntil(timeTillNextNonContinuousStartShift, currDate.get(Calendar.SECOND));
						} else if (!continuousShift && (currMins >= newStartShift) && (currMins < newEndShift)) {  // currently within a shift
							continuousShift = true;
							timeTillNextNonContinuousStartShift = newEndShift;
							continue;
						} else if ((continuousShift) && (newStartShift != timeTillNextNonContinuousStartShift)) {   // next start that does not continue the current shift
							if (loopedAroundDay == originalDay) {
								timeTillNextNonContinuousStartShift = newStartShift - currMins;
								return millisUntil(timeTillNextNonContinuousStartShift, currDate.get(Calendar.SECOND));
							}
							timeTillNextNonContinuousStartShift = (1440 - currMins) + 1440 * (timeAfterStartShiftInMin - 1) + newStartShift;
							return millisUntil(timeTillNextNonContinuousStartShift, currDate.get(Calendar.SECOND));
						} else {
							timeTillNextNonContinuousStartShift = newEndShift;
						}
					}
				}
			} else {
				//currently have no opening days
				timeTillNextNonContinuousStartShift = -1;
			}

			loopedAroundDay++;
			timeAfterStartShiftInMin++;
			if(loopedAroundDay > Calendar.SATURDAY) {
				loopedAroundDay = 1;
			}

			// From the next day on, every range is treated as following the current shift, so any
			// start that does not adjoin it ends the search.
			continuousShift = true;
			if(loopedAroundDay == originalDay) {
				return -1;
			}
		}
	}

	/**
	 * Finds the end of the block of adjoining ranges that holds or follows the current time,
	 * following runs to midnight into later days. lastEnd holds the previous range's end, so a gap
	 * shows as a start that differs from it. timeAfterEndShiftInMin counts days ahead, and -1 is
	 * returned after a full week.
	 */
	public long getMillisUntilNextEnd() {
		Calendar currDate = Calendar.getInstance();
		int currMins = currDate.get(Calendar.HOUR_OF_DAY) * 60 + currDate.get(Calendar.MINUTE);
		int originalDay = currDate.get(Calendar.DAY_OF_WEEK);
		int loopedAroundDay = originalDay;
		long lastDayEnd = -1;
		boolean continuousShift = false;
		int timeAfterEndShiftInMin = 0;
		long timeTillNextNonContinuousEndShift = -1;

		while (true) {
			String recurringMops = "mops." + loopedAroundDay;
			String mops = UserSettings.getStringOrDefault(recurringMops, "0,0");
			LOG.debug("TimecardActionManager", "timeTillNextNonContinuousEndShift = " + recurringMops + " dayRange = " + mops);

			if (!mops.equals("0,0")) {
				// a shift ending at midnight continues into a range starting at 0
				long lastEnd = 0;
				if (lastDayEnd != 1440) {
					lastEnd = -1;
				}

				// While still true, a gap at the day's first range means the previous day's run to
				// 1440 ended at midnight, and the extra day subtracted makes the total land there.
				boolean noContinuousEsneUpdates = true;

				String[] timeRanges = StringUtils.tokenize(mops, "-");
				for(int i = 0; i < timeRanges.length; i++) {
					String range = timeRanges[i];
					if(range.length() > 3) {
						String[] startAndEndShifts = StringUtils.tokenize(range, ",");
						int newStartShift = Integer.parseInt(startAndEndShifts[0]);
						int newEndShift = Integer.parseInt(startAndEndShifts[1]);

						LOG.debug("TimecardActionManager", "timeTillNextNonContinuousEndShift: newStartShift " + newStartShift + " newEndShift " + newEndShift + " minuteOfDay " + currMins);

						if(!continuousShift) {
							// On the first day, only a range not yet ended starts the block; on
							// later days, the first range starts it.
							if(((timeAfterEndShiftInMin == 0) && (currMins < newEndShift)) || (timeAfterEndShiftInMin > 0)) {
									continuousShift = true;
							}
						} else if(newStartShift != lastEnd) {
							// Example: today "480,720-780,1020" at minute 600 keeps 720, then 780
							// leaves a gap, giving 720 - 600 = 120 minutes.
							if(loopedAroundDay == originalDay) {
								long totalMinutes = timeTillNextNonContinuousEndShift - currMins;
								return millisUntil(totalMinutes, currDate.get(Calendar.SECOND));
							} else {
								long totalMinutes = (1440 - currMins) + 1440 * (timeAfterEndShiftInMin - 1 - (noContinuousEsneUpdates?1:0)) + timeTillNextNonContinuousEndShift;
								return millisUntil(totalMinutes, currDate.get(Calendar.SECOND));
							}
						}

						timeTillNextNonContinuousEndShift = newEndShift;
						noContinuousEsneUpdates = false;
						lastEnd = timeTillNextNonContinuousEndShift;
					}
				}

				// Moves on to the next day when the block runs to midnight or no block has started
				// yet.
				if((timeTillNextNonContinuousEndShift == 1440) || !continuousShift) {
					// the shift runs on into the next day
					lastDayEnd = lastEnd;
				} else if(loopedAroundDay == originalDay) {
					long totalMinutes = timeTillNextNonContinuousEndShift - currMins;
					return millisUntil(totalMinutes, currDate.get(Calendar.SECOND));
				}
				else {
					long totalMinutes = (1440 - currMins) + 1440 * (timeAfterEndShiftInMin - 1) + timeTillNextNonContinuousEndShift;
					return millisUntil(totalMinutes, currDate.get(Calendar.SECOND));
				}
			} else {
				// Currently have no open days
				if(!continuousShift) {
					timeTillNextNonContinuousEndShift = 0;
					lastDayEnd = -1;
				} else {
					// Reached after a run to midnight. A closed tomorrow gives (1440 - currMins) -
					// 1440 + 1440, which is midnight tonight.
					long totalMinutes = (1440 - currMins) + 1440 * (timeAfterEndShiftInMin - 2) + timeTillNextNonContinuousEndShift;
					return millisUntil(totalMinutes, currDate.get(Calendar.SECOND));
				}
			}

			loopedAroundDay++;
			timeAfterEndShiftInMin++;
			if(loopedAroundDay > Calendar.SATURDAY) {
				loopedAroundDay = 1;
			}

			if(loopedAroundDay == originalDay)
				return -1;

		}
	}

	/**
	 * Returns the array itself, so changes to it affect getAction.
	 */
	public TimecardAction[] getActions() {
		return shifts;
	}

	public boolean isLogoutRequired() {
		// Needs the boolean setting under that key and a stored status of 4, and 4 is also the
		// default when nothing is stored.
		return ((UserSettings.getBoolean("100075", false)) &&
							(TimecardActionManager.getInstance().getEndShiftStatus() == 4));
	}
}
