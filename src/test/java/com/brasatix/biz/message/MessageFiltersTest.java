/*
 * Tests the conditions that decide which messages each list filter shows. The `message` helper
 * builds each message from a viewed flag, a creation time in milliseconds and an optional deletion
 * date. Each test then checks which of those messages a given field condition accepts.
 */
package com.brasatix.biz.message;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

/** The conditions behind the message list's filters all / unread / read / latest. */
public class MessageFiltersTest {

	/**
	 * A null viewed flag or deletion date leaves that field unset, so the tests can see how each
	 * condition treats a missing value.
	 */
	static Message message(Boolean viewed, long created, Date deleted) {
		Message m = new Message();
		if (viewed != null) m.setValue("IS_VIEWED", viewed);
		m.setValue("CREATED_DATE", new Date(created));
		if (deleted != null) m.setValue("DELETED_DATE", deleted);
		return m;
	}

	@Test
	public void aNewMessageIsUnreadUntilViewed() {
		Message fresh = message(null, System.currentTimeMillis(), null);
		// An unset or FALSE viewed flag matches isViewedField, while isViewedChangedField matches
		// only the TRUE message.
		assertTrue(Message.isViewedField.matches(fresh));
		assertFalse(Message.isViewedChangedField.matches(fresh));
		Message read = message(Boolean.TRUE, System.currentTimeMillis(), null);
		assertFalse(Message.isViewedField.matches(read));
		assertTrue(Message.isViewedChangedField.matches(read));
		assertTrue(Message.isViewedField.matches(message(Boolean.FALSE, System.currentTimeMillis(), null)));
	}

	@Test
	public void latestIsCreatedTodayAndAllLeavesOutTheDeleted() {
		assertTrue(Message.createdDateField().matches(message(null, System.currentTimeMillis(), null)));
		// Two days back is 2 * 86400000 ms, which always falls on an earlier calendar day than
		// now.
		assertFalse(Message.createdDateField().matches(message(null, System.currentTimeMillis() - 2 * 86400000L, null)));
		// deletedDateField accepts a message with no deletion date and rejects one that has one.
		assertTrue(Message.deletedDateField.matches(message(null, 0, null)));
		assertFalse(Message.deletedDateField.matches(message(null, 0, new Date())));
	}
}
