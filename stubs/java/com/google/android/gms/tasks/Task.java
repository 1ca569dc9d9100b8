package com.google.android.gms.tasks;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.Callable;

/**
 * Stand-in for Play services' com.google.android.gms.tasks.Task: the outcome of an operation the
 * stand-ins carry out at once (a result or an exception). A task made with a Source works its result
 * out on first use, with the activity's context when a listener is added for an activity.
 * Listeners are called straight away.
 */
public class Task<TResult> {

	/** Works out a task's result, given a context when one is known (else null). */
	public interface Source<T> {
		T get(Context context) throws Exception;
	}

	private Source<TResult> source;
	private boolean done;
	private TResult result;
	private Exception exception;

	public Task(Source<TResult> source) {
		this.source = source;
	}

	public static <T> Task<T> forResult(final T value) {
		Task<T> t = new Task<T>(null);
		t.done = true;
		t.result = value;
		return t;
	}

	public static <T> Task<T> forException(Exception e) {
		Task<T> t = new Task<T>(null);
		t.done = true;
		t.exception = e;
		return t;
	}

	public static <T> Task<T> call(final Callable<T> callable) {
		return new Task<T>(new Source<T>() {
			public T get(Context context) throws Exception {
				return callable.call();
			}
		});
	}

	private synchronized void complete(Context context) {
		if (!done) {
			try {
				result = source.get(context);
			} catch (Exception e) {
				exception = e;
			}
			done = true;
		}
	}

	public synchronized boolean isSuccessful() {
		complete(null);
		return exception == null;
	}

	public synchronized TResult getResult() {
		complete(null);
		if (exception != null) {
			// A failed task throws a plain RuntimeException here; Play services throws its
			// RuntimeExecutionException subclass instead.
			throw new RuntimeException(exception);
		}
		return result;
	}

	public synchronized Exception getException() {
		complete(null);
		return exception;
	}

	public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
		// The work runs here on the caller's thread and the listener is called at once; Play
		// services calls listeners later on the main thread.
		complete(null);
		if (exception == null) {
			listener.onSuccess(result);
		}
		return this;
	}

	public Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener) {
		complete(activity);
		if (exception == null) {
			listener.onSuccess(result);
		}
		return this;
	}

	public Task<TResult> addOnFailureListener(OnFailureListener listener) {
		complete(null);
		if (exception != null) {
			listener.onFailure(exception);
		}
		return this;
	}
}
