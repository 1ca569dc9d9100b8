package com.brasatix.device.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowConnectivityManager;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brasatix.AppTestBase;
import com.brasatix.biz.job.JobAction;
import com.brasatix.device.communication.task.PersistableCommTask;
import com.brasatix.device.communication.task.SubmitEventRequest;
import com.brasatix.device.system.service.ServiceManager;

import console.Host;

/** What the worker does offline waits in the database, survives a restart, and goes out in order once online. */
public class MessageQueueTest extends AppTestBase {

	@Test
	public void offlineActionsAreKeptAndSentInOrderWhenTheNetworkReturns() throws Exception {
		// events wait for a GPS fix to go with them; there is none here, so the wait is cut to 2 s
		server.bridge().putRecord("<P N=\"device.gps.max.wait.time\" V=\"2\"/>");
		startAndLogIn("1111");
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		ShadowConnectivityManager net = Shadows.shadowOf(cm);
		NetworkInfo online = cm.getActiveNetworkInfo();
		net.setActiveNetworkInfo(null);

		tap("Timesheet");
		tap("Start shift");
		await("break button", () -> Host.find("Start break") != null);
		tap("Start break");
		await("end break button", () -> Host.find("End break") != null);
		Host.idle(1);
		assertEquals(0, server.bridge().timecardActions().size());
		assertEquals(2, stored());
		// a restarted service rebuilds its queue from the database
		assertEquals(2, new CommunicationQueue().size());

		net.setActiveNetworkInfo(online);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		await("both actions at the server", () -> server.bridge().timecardActions().size() == 2);
		List<String[]> sent = server.bridge().timecardActions();
		assertEquals("1", sent.get(0)[1]);
		assertEquals("2", sent.get(1)[1]);
		await("the stored messages removed", () -> stored() == 0);

		// a job action's event rebuilt from its stored row still carries the customer's e-mail
		JobAction action = new JobAction();
		action.setCustomerEmailId("kim@example.com");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		((SubmitEventRequest) PersistableCommTask.create(new SubmitEventRequest(null, new Date(), action, null).serialize())).writeRequest(out);
		assertTrue(out.toString(), out.toString().contains("PFEID='kim@example.com'"));
	}

	private static int stored() {
		return ServiceManager.getInstance().getPersistenceService().queryAll(DispatchMessage.SCHEMA).size();
	}
}
