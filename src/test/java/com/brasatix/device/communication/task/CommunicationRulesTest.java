/*
 * Runs CommunicationService and CommunicationQueue directly under Robolectric, without the app.
 * One test checks that scheduleNextSync keeps a due sync due and brings a sync set further ahead
 * forward. The other wires a SQLite store into ServiceManager, puts the test's queue into the
 * service by reflection, and fills it with three tasks. It then checks that a rebuilt queue
 * returns them oldest first, that a reply removes the head and its row, and that an error keeps
 * both.
 */
package com.brasatix.device.communication.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.brasatix.device.communication.AndroidNetworkConnector;
import com.brasatix.device.communication.CommunicationQueue;
import com.brasatix.device.communication.CommunicationService;
import com.brasatix.device.communication.ConnectionFactory;
import com.brasatix.device.communication.DispatchMessage;
import com.brasatix.device.persistence.SqlitePersistenceProvider;
import com.brasatix.device.system.service.ServiceManager;

/** The rules the sending jobs rest on, without the app around them. */
@RunWith(RobolectricTestRunner.class)
public class CommunicationRulesTest {

	@Test
	public void aReplyDoesNotPostponeADueSyncButBringsALaterOneForward() throws Exception {
		// Built directly with one network connector and no second provider, so the scheduling
		// logic runs alone.
		CommunicationService service = new CommunicationService(new ConnectionFactory[] { new AndroidNetworkConnector() }, null);
		service.requestSync("push");
		service.scheduleNextSync();
		// After a sync request the next time is 0, due at once, and scheduleNextSync does not push
		// it back.
		assertEquals(0, next(service));
		// with the default interval of an hour, a sync set for two hours ahead comes forward to one
		service.setNextCommunicationTime(new Date(System.currentTimeMillis() + 7200000L));
		service.scheduleNextSync();
		// The two-hour time must come down to at most now plus 3600000 ms.
		assertTrue(next(service) <= System.currentTimeMillis() + 3600000L);
	}

	@Test
	public void queuedMessagesComeBackInOrderAndLeaveOnceAnswered() throws Exception {
		ServiceManager services = ServiceManager.getInstance();
		// The queue persists through ServiceManager, so the store must be set and started before
		// any task is added.
		services.setRecordStore(new SqlitePersistenceProvider(RuntimeEnvironment.getApplication()));
		services.getPersistenceService().start();
		services.setCommunicationProviders(new ConnectionFactory[] { new AndroidNetworkConnector() }, null);
		CommunicationQueue queue = new CommunicationQueue();
		// Reflection puts this queue into the service's private messageQueue, so the tasks' reply
		// handling works on the queue the test holds.
		Field f = CommunicationService.class.getDeclaredField("messageQueue");
		f.setAccessible(true);
		f.set(services.getCommunicationService(), queue);
		queue.add(new ConfigDownloadTask((short) 1));
		queue.add(new FcmRegistrationTask("token-1"));
		// Queue order: config download 1, FCM registration, config download 2.
		queue.add(new ConfigDownloadTask((short) 2));

		// after a restart the service rebuilds its queue from the stored rows, oldest first
		CommunicationQueue restarted = new CommunicationQueue();
		assertEquals(3, restarted.size());
		String order = "";
		for (int i = 0; i < 3; i++) {
			// The rebuilt queue is read by peeking and dropping the head three times, collecting
			// each task's root tag.
			order += ((PersistableCommTask) restarted.peek()).getRootTag() + " ";
			restarted.dropHead();
		}
		// Two config downloads around the FCM registration, in insertion order.
		assertEquals("MDM2017 MDM2037 MDM2017 ", order);

		// a reply removes the stored row and the head; an error reply keeps both for a retry
		((PersistableCommTask) queue.peek()).parseResponse(new ByteArrayInputStream(
				"<ETMDMP V=\"2.0.1\"><MDM2018 DTM=\"20260101000000000\" S=\"1\"/></ETMDMP>".getBytes()));
		// The config reply removed the first task, so the FCM registration is now the head.
		assertEquals("MDM2037", ((PersistableCommTask) queue.peek()).getRootTag());
		((PersistableCommTask) queue.peek()).onError(new ServerException("ERR", "Unsupported", "not known here", "-1"));
		// The error left the FCM task and the second config task in the queue, and their two rows
		// in the store.
		assertEquals(2, queue.size());
		assertEquals(2, services.getPersistenceService().queryAll(DispatchMessage.SCHEMA).size());
	}

	private static long next(CommunicationService service) throws Exception {
		// Reads the private nextCommunicationTime; this throws if the field is null.
		Field f = CommunicationService.class.getDeclaredField("nextCommunicationTime");
		f.setAccessible(true);
		return ((Date) f.get(service)).getTime();
	}
}
