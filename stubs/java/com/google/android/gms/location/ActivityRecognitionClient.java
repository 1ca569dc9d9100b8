package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play services' ActivityRecognitionClient. No activity detector runs here: the
 * PendingIntents registered by requestActivityUpdates are kept, and a caller that knows the
 * activity (a test, a tool) hands it over with deliver(), which sends each of them with the result
 * in the extras, as Play services would.
 */
public class ActivityRecognitionClient {
	private static final List<PendingIntent> registered = new ArrayList<PendingIntent>();

	private final Context context;

	public ActivityRecognitionClient(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * detectionIntervalMillis is ignored; Play services uses it as the wanted detection rate.
	 */
	public Task<Void> requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
		synchronized (registered) {
			if (!registered.contains(callbackIntent)) {
				registered.add(callbackIntent);
			}
		}
		return Task.forResult(null);
	}

	public Task<Void> removeActivityUpdates(PendingIntent callbackIntent) {
		synchronized (registered) {
			registered.remove(callbackIntent);
		}
		return Task.forResult(null);
	}

	/** Sends the result to every registered PendingIntent; returns how many were sent. */
	public int deliver(ActivityRecognitionResult result) {
		List<PendingIntent> targets;
		synchronized (registered) {
			targets = new ArrayList<PendingIntent>(registered);
		}
		int sent = 0;
		for (PendingIntent pi : targets) {
			Intent fill = new Intent();
			fill.putExtra(ActivityRecognitionResult.EXTRA, result);
			try {
				pi.send(context, 0, fill);
				sent++;
			} catch (PendingIntent.CanceledException e) {
				synchronized (registered) {
					registered.remove(pi);
				}
			}
		}
		return sent;
	}
}
