package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.google.android.gms.tasks.Task;

import java.io.IOException;

/**
 * Stand-in for Firebase's FirebaseInstanceId. The id is made from the device (Settings.Secure
 * ANDROID_ID) and the app's package; the push token adds a generation number that
 * deleteInstanceId() raises, so a deleted token is never handed out again. The generation is kept
 * in the shared preferences "firebase_iid".
 */
public class FirebaseInstanceId {
	private static final FirebaseInstanceId instance = new FirebaseInstanceId();
	private Context context;

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	/** The result is made with the context of the activity the success listener is added for. */
	public Task<InstanceIdResult> getInstanceId() {
		return new Task<InstanceIdResult>(new Task.Source<InstanceIdResult>() {
			public InstanceIdResult get(Context ctx) throws Exception {
				if (ctx != null) {
					context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
				}
				if (context == null) {
					throw new IOException("No context to read the device id from");
				}
				String id = deviceId(context);
				return new InstanceIdResult(id, id + ":" + generation(context));
			}
		});
	}

	public synchronized void deleteInstanceId() throws IOException {
		if (context == null) {
			throw new IOException("Instance id not yet made");
		}
		SharedPreferences prefs = context.getSharedPreferences("firebase_iid", 0);
		// Only the token's generation moves on and the id stays the same, whereas Firebase's
		// deleteInstanceId drops the id itself and later calls get a new one.
		prefs.edit().putInt("generation", generation(context) + 1).commit();
	}

	private static String deviceId(Context ctx) {
		String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		return ctx.getPackageName() + "-" + (androidId == null ? "unknown" : androidId);
	}

	private static int generation(Context ctx) {
		return ctx.getSharedPreferences("firebase_iid", 0).getInt("generation", 1);
	}
}
