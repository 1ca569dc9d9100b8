/*
 * Base class for a unit of work whose subclasses implement doWork. execute wraps doWork with
 * start, progress, error and completion hooks. A single ProgressListener, set by onSyncComplete,
 * gets 0 before doWork, 100 after it, and any values sent through reportProgress or updateProgress
 * in between.
 */
package com.brasatix.device.system.service.task;

import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.Logger2;

public abstract class Task {

	private static final Logger2 log = Logger2.getLogger("UIInfo");

	protected ServiceManager service;
	
	protected ProgressListener listener;
		
	protected String name;

	protected String message;
	
	protected boolean canceled = false;
	
	public Task(String name) {
		this.service = ServiceManager.getInstance();		
		this.name = name;
	}
	
	public String getMessage() {
		return message;
	}
	
	public boolean isCanceled() {
		return canceled;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	protected void onStart() {
	}

	protected void onComplete() {
	}
	
	/**
	 * The default logs and rethrows, so execute passes the exception on. An override that returns
	 * normally lets execute end without calling onComplete.
	 */
	protected void onError(Exception e) throws Exception {		
		log.error("Task", "Task Received Exception: ", e);
		throw e;
	}

	protected final void reportProgress(int percentComplete) {
		updateProgress(percentComplete, getMessage());
	}

	protected final void updateProgress(int percentComplete, String message) {
		this.message = message;
		
		if (listener != null) {
			this.listener.onProgress(this, percentComplete);
		}
	}

	public void onSyncComplete(ProgressListener listener) {
		this.listener = listener;
	}

	public String getName() {
		return name;
	}

	/**
	 * Does nothing if already canceled. Cancellation is checked again before doWork and in the
	 * catch, so a task canceled mid-run skips onComplete, and any exception it throws is swallowed
	 * instead of reaching onError.
	 */
	public void execute() throws Exception {
		if (!isCanceled()) {
			Exception error = null;
			onStart();
			try {
				log.trace("Task", "Starting Task " + name);
				if (!isCanceled()) {
					if (listener != null) {
						listener.onProgress(this, 0);
					}

					log.trace("Task", "Processing Task " + name);

					doWork();

					if (listener != null) {
						listener.onProgress(this, 100);
					}
				}
			} catch (Exception e) {

				if (!isCanceled()) {
					onError(e);
					error = e;
				}
			} finally {
				log.trace("Task", "Stopping Task " + name);
			}
			if (isCanceled() || error != null) return;
				onComplete();
		}
	}

	public ProgressListener getListener() {
		return listener;
	}

	abstract protected void doWork() throws Exception;

}
