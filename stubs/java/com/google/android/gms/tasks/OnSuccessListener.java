package com.google.android.gms.tasks;

/** Stand-in for Play services' tasks API (com.google.android.gms.tasks.OnSuccessListener). */
public interface OnSuccessListener<TResult> {
	void onSuccess(TResult result);
}
