/*
 * Unit-tests TimecardActionManager's rules without the UI, using a subclass that builds actions in
 * memory. One test checks which actions each status allows next. The others check hours of
 * operation read from the cached mops.<day> setting for today. The string format is start,end
 * pairs joined by '-', in minutes of the day, as the worked cases below show.
 */
package com.brasatix.biz.timecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.brasatix.biz.auth.UserSettingRecord;
import com.brasatix.device.util.UserSettings;

/** The rules the timesheet rests on: the actions allowed after each status, and hours of operation (mops.<day>). */
@RunWith(RobolectricTestRunner.class)
public class TimecardRulesTest {

	/** The manager with its actions kept in memory instead of the app's store. */
	static class Manager extends TimecardActionManager {
		/**
		 * Each call returns a new action, so nothing is read from or written to a store.
		 */
		@Override
		public TimecardAction findOrCreateAction(int id, String nameKey, String descKey) {
			return new TimecardAction(id, nameKey, descKey);
		}
	}

	/**
	 * Collects each id j from 1 to 4 whose action's containsAction accepts the action of the given
	 * status.
	 */
	private static List<Integer> allowedAfter(TimecardActionManager m, int status) {
		List<Integer> ids = new ArrayList<>();
		for (int j = 1; j <= 4; j++) {
			if (m.getAction(j).containsAction(m.getAction(status))) ids.add(j);
		}
		return ids;
	}

	@Test
	public void eachStatusAllowsOnlyItsNextActions() {
		Manager m = new Manager();
		// After 4 only 1 is allowed; after 1 and 3, both 2 and 4; after 2, only 3.
		assertEquals(List.of(1), allowedAfter(m, 4));
		assertEquals(List.of(2, 4), allowedAfter(m, 1));
		assertEquals(List.of(3), allowedAfter(m, 2));
		assertEquals(List.of(2, 4), allowedAfter(m, 3));
	}

	@Test
	public void hoursOfOperationAreTheDaysRangesStartInclusiveEndExclusive() {
		Manager m = new Manager();
		Calendar c = Calendar.getInstance();
		// Today's hours are 480–720 and 780–1020 minutes, that is 8:00–12:00 and 13:00–17:00.
		UserSettings.cacheSetting(new UserSettingRecord("mops." + c.get(Calendar.DAY_OF_WEEK), "480,720-780,1020"));
		c.set(Calendar.HOUR_OF_DAY, 8);
		c.set(Calendar.MINUTE, 0);
		// 8:00 is minute 480, the first start, which is inclusive.
		assertTrue(m.isWithinOperatingHours(c.getTime()));
		c.set(Calendar.HOUR_OF_DAY, 12);
		c.set(Calendar.MINUTE, 30);
		assertFalse("lunch gap", m.isWithinOperatingHours(c.getTime()));
		c.set(Calendar.HOUR_OF_DAY, 17);
		c.set(Calendar.MINUTE, 0);
		// 17:00 is minute 1020, the last end, which is exclusive.
		assertFalse(m.isWithinOperatingHours(c.getTime()));

		// Minute 300 (5:00) comes before 480, so the next start is 480.
		assertEquals("before the day's hours: their start", 480, m.getNextStartShift("480,720-780,1020", 300));
		// Minute 600 lies in 480–720, so the next start is the following range's 780.
		assertEquals("in the first range: the next range's start", 780, m.getNextStartShift("480,720-780,1020", 600));
		// At minute 600 the shift ends with its range, at 720.
		assertEquals(720, m.getShiftEndMinutes("480,720-780,1020", 600));
		// One range ends at 720 where the next begins, so they join and the end is 1020.
		assertEquals("adjoining ranges end together", 1020, m.getShiftEndMinutes("480,720-720,1020", 600));
	}

	@Test
	public void aDayWithoutHoursIsNeverWithin() {
		Manager m = new Manager();
		Calendar c = Calendar.getInstance();
		// "0,0" is a range whose start equals its exclusive end, so no minute falls inside it.
		UserSettings.cacheSetting(new UserSettingRecord("mops." + c.get(Calendar.DAY_OF_WEEK), "0,0"));
		assertFalse(m.isWithinOperatingHours(c.getTime()));
	}
}
