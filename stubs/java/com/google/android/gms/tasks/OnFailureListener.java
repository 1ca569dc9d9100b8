package com.google.android.gms.tasks;

/** Stand-in for Play services' tasks API (com.google.android.gms.tasks.OnFailureListener). */
public interface OnFailureListener {
	void onFailure(Exception e);
}
