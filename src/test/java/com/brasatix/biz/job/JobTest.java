/*
 * Unit tests on the Job model against a SQLite store set up before each test. job() saves a job
 * with a name and an optional end time. action() builds an unsaved JobAction holding only a job id
 * and a timer option. The tests cover text search, eviction of ended jobs, and the lock a started
 * timer takes.
 */
package com.brasatix.biz.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.brasatix.collections.SortableList;
import com.brasatix.device.persistence.SqlitePersistenceProvider;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.UserSettings;

/** The rules under the jobs screens: search text in SQL, the purge age of ended jobs, job locking. */
@RunWith(RobolectricTestRunner.class)
public class JobTest {

	@Before
	public void store() {
		ServiceManager.getInstance().setRecordStore(new SqlitePersistenceProvider(RuntimeEnvironment.getApplication()));
		ServiceManager.getInstance().getPersistenceService().start();
	}

	@Test
	public void searchMatchesAQuoteOnceAndEscapedWildcardsLiterally() {
		job(1, "O'Brien furnace check", null);
		job(2, "Boiler repair", null);
		job(3, "100% done", null);
		job(4, "1000 filters", null);
		// O'B must match exactly one job, so the apostrophe has to reach SQL as data without
		// breaking the statement.
		assertEquals("[O'Brien furnace check]", names(Job.findByText("O'B")));
		// the list escapes LIKE wildcards as JobListController does before searching
		assertEquals("[100% done]", names(Job.findByText("100%".replace("%", "\\%"))));
		// A single space occurs in all four names, so all four match.
		assertEquals(4, Job.findByText(" ").size());
	}

	@Test
	public void jobsEndedLongerAgoThanThePurgeAgeAreRemoved() {
		// With an age of 1, the job ended 3 hours ago goes while the one ended 30 minutes ago
		// stays, which fits an age in hours; the running job has no end and stays, and the method
		// returns the count removed, 1.
		long hour = 3600000L;
		job(1, "ended 3 h ago", new Date(System.currentTimeMillis() - 3 * hour));
		job(2, "ended 30 min ago", new Date(System.currentTimeMillis() - hour / 2));
		job(3, "running", null);
		assertEquals(1, Job.evictEndedJobs(1));
		assertEquals("[ended 30 min ago, running]", names(Job.findByText("")));
	}

	@Test
	public void aStartedTimerLocksItsJobUntilItStops() {
		UserSettings.setLong("job.allowlocking", 1);
		Job first = job(1, "first", null);
		Job second = job(2, "second", null);
		// Timer option 1 on job 1 takes the lock; option 1 on job 2 leaves the lock with job 1;
		// option 3 on job 1 releases it, after which job 2 is the locking job.
		Job.updateLockingJob(action(1, 1));
		assertTrue(first.isLockingJob());
		assertFalse(second.isLockingJob());
		Job.updateLockingJob(action(2, 1));
		assertFalse("a second job's start does not take the lock", second.isLockingJob());
		Job.updateLockingJob(action(1, 3));
		assertTrue(second.isLockingJob());
	}

	private static Job job(int id, String name, Date ended) {
		// ACTUAL_END is saved as given, and null marks a job still running.
		Job job = new Job(id);
		job.setValue("NAME", name);
		job.setValue("ACTUAL_END", ended);
		ServiceManager.getInstance().getPersistenceService().save(job);
		return job;
	}

	private static JobAction action(int jobId, int timerOption) {
		// The action is never saved; only its JOB_ID and TIMER_OPTIONS_ID are set.
		JobAction action = new JobAction();
		action.setValue("JOB_ID", jobId);
		action.setValue("TIMER_OPTIONS_ID", timerOption);
		return action;
	}

	private static String names(SortableList jobs) {
		List<String> names = new ArrayList<>();
		for (Object j : jobs) names.add(((Job) j).getString("NAME"));
		// Sorted so that the expected string does not depend on the order the query returns rows.
		Collections.sort(names);
		return names.toString();
	}
}
