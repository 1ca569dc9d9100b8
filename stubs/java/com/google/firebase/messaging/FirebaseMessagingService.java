package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase's FirebaseMessagingService (Firebase's servers can't be reached here). A push
 * arrives as an intent with action com.google.firebase.MESSAGING_EVENT whose string extras are the
 * message data (e.g. "payload"), sent to this service by whoever pushes (the stand-in server, a
 * test); it becomes a RemoteMessage for onMessageReceived. An intent with action NEW_TOKEN and a
 * "token" extra calls onNewToken.
 */
public class FirebaseMessagingService extends Service {
	public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
	public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

	public void onMessageReceived(RemoteMessage message) {
	}

	public void onNewToken(String token) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
				onNewToken(intent.getStringExtra("token"));
			} else {
				onMessageReceived(new RemoteMessage(intent.getExtras()));
			}
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
