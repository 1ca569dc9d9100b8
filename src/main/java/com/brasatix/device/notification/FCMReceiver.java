/*
 * Registers the device for Firebase Cloud Messaging and handles messages that arrive. A token,
 * either cached in the static field or fetched from FirebaseInstanceId, is written to UserSettings
 * and sent to the server as an FcmRegistrationTask. Incoming payloads are parsed into a
 * Notification2 and passed to the static NotificationFilter once the Application is initialized.
 * Before that, the first message launches NativeActivity as a remote start, and a
 * SharedPreferences flag keeps later messages from launching it again.
 */
package com.brasatix.device.notification;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.brasatix.device.Application;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.communication.NotificationFilter;
import com.brasatix.device.communication.task.FcmRegistrationTask;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.UserSettings;

import java.io.IOException;

public class FCMReceiver extends FirebaseMessagingService {

	private static final Logger2 logger = Logger2
			.getLogger("NetworkIO");

	/**
	 * Shared by registration, unregistration and onNewToken; null means a token has to be fetched.
	 */
	public static String token;

	private static NotificationFilter listener;

	public static void setListener(NotificationFilter listener) {
		FCMReceiver.listener = listener;
	}

	/**
	 * With a cached token the server is updated at once. Otherwise the fetch runs on the UI
	 * thread, and because the success listener is tied to NativeActivity it is dropped if that
	 * activity stops first.
	 */
	public static void registerWithFcm() {
		if (token == null) {
			final Runnable r = new Runnable() {

				@Override
				public void run() {

					FirebaseInstanceId.getInstance()
							.getInstanceId()
							.addOnSuccessListener(NativeActivity.instance, new OnSuccessListener<InstanceIdResult>() {

								@Override
								public void onSuccess(InstanceIdResult result) {

									token = result.getToken();

									logger.debug("FCMReceiver",
											"New token generated on registration : "
													+ token);
									sendDeviceTokenToServer(token);
								}
							});

				}
			};

			NativeActivity.instance.runOnUiThread(r);

		} else {
			sendDeviceTokenToServer(token);
		}
	}

	/**
	 * A null token is ignored. Otherwise the id and a PROCESSING status are saved even when no
	 * communication service exists yet, and the registration task is queued only when one does.
	 */
	public static void sendDeviceTokenToServer(String deviceToken) {

		logger.debug("FCMReceiver", "sendDeviceTokenToServer");

		String regIdDevice = deviceToken;

		if (regIdDevice != null) {
			UserSettings.setString(
					"device.gcm.registrationid",
					regIdDevice);
			UserSettings.setString("device.gcm.status",
					"PROCESSING");

			if (ServiceManager.getInstance()
					.getCommunicationService() != null) {

				ServiceManager.getInstance()
						.getCommunicationService()
						.queueTask(new FcmRegistrationTask(regIdDevice));
			}
		}

	}

	/**
	 * True on API level 14 or higher.
	 */
	public static boolean isSdkSupported() {
		return Build.VERSION.SDK_INT >= 14;
	}

	/**
	 * Clears the cached token so the next registerWithFcm fetches a new one; deleteInstanceId
	 * blocks, so it runs on its own thread.
	 */
	public static void unregisterWithFcm() {

		logger.debug("FCMReceiver", "unRegisterWithFCMServer");

		token = null;

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					FirebaseInstanceId.getInstance().deleteInstanceId();

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	/**
	 * Application.getInstance is expected to throw before the app is set up, which is read here as
	 * not initialized.
	 */
	private boolean isAppInitialized() {

		try {
			Application.getInstance();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public void setAppLaunched(Context context, boolean flag) {
		SharedPreferences sharedpreferences = context.getSharedPreferences(
				"isAppLaunched", 0);
		android.content.SharedPreferences.Editor editor = sharedpreferences
				.edit();

		editor.putBoolean("isAppLaunched", flag);
		editor.commit();
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {

		String payload = (String) message.getData().get("payload");

		logger.debug("FCMReceiver", "FCM Payload received is : "
				+ payload);

		Notification2 notification = NotificationService.parseMessage(payload);

		logger.debug("FCMReceiver", "Notification : "
				+ notification);

		// If the app is not initialized but was already launched once, the message is dropped.
		if (!isAppInitialized()) {
			boolean isAppLaunched = getSharedPreferences("isAppLaunched", 0)
					.getBoolean("isAppLaunched", false);

			if (!isAppLaunched) {
				setAppLaunched(FCMReceiver.this, true);
				Intent intent = new Intent(FCMReceiver.this, NativeActivity.class);

				intent.setFlags(268435456);
				intent.putExtra("INVOCATION_TYPE",
						"APP_START_TYPE_REMOTE_START");
				startActivity(intent);

				return;
			}

		} else if (listener != null) {
			listener.accept(notification);
		}
	}

	/**
	 * Only caches the new token; the server learns of it the next time registerWithFcm or
	 * sendDeviceTokenToServer runs.
	 */
	@Override
	public void onNewToken(String paramString) {
		token = paramString;
		logger.debug("FCMReceiver",
				"Received registration feedback Registration_ID : " + token);
	}

}
