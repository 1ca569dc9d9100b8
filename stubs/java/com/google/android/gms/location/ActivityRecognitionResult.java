package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play services' ActivityRecognitionResult: the activities detected at one moment,
 * carried in an intent's extras (ActivityRecognitionClient.deliver puts them there).
 */
public class ActivityRecognitionResult implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String EXTRA = "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT";

	private final ArrayList<DetectedActivity> activities;
	private final long time;

	/**
	 * Takes an empty list, which Play services' constructor rejects.
	 */
	public ActivityRecognitionResult(List<DetectedActivity> activities, long time) {
		this.activities = new ArrayList<DetectedActivity>(activities);
		this.time = time;
	}

	public static boolean hasResult(Intent intent) {
		return intent != null && intent.getSerializableExtra(EXTRA) instanceof ActivityRecognitionResult;
	}

	public static ActivityRecognitionResult extractResult(Intent intent) {
		return hasResult(intent) ? (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA) : null;
	}

	/**
	 * Not sorted most probable first, unlike Play services; the order given is kept.
	 */
	public List<DetectedActivity> getProbableActivities() {
		return activities;
	}

	public DetectedActivity getMostProbableActivity() {
		DetectedActivity best = null;
		for (DetectedActivity a : activities) {
			if (best == null || a.getConfidence() > best.getConfidence()) {
				best = a;
			}
		}
		return best;
	}

	public long getTime() {
		return time;
	}
}
