/*
 * Persistent first-in, first-out queue of communication tasks. The constructor reloads saved
 * DispatchMessage records, and add saves each task before enqueuing it. The head stays in place
 * through poll and execution until dropHead removes it. runAll works through tasks while the
 * network is up and stops at a head that is not ready.
 */
package com.brasatix.device.communication;

import com.brasatix.collections.ItemComparator;
import com.brasatix.collections.SortableList;
import com.brasatix.device.communication.task.PersistableCommTask;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.system.service.task.Task;
import com.brasatix.device.system.service.task.TaskQueue;
import com.brasatix.device.util.Logger2;

public class CommunicationQueue extends TaskQueue {
	private static final Logger2 logger = Logger2.getLogger("NetworkIO");

	public CommunicationQueue() {
		// Sorts by descending ID and then walks the list backwards, so tasks are added lowest ID
		// first. For IDs 3, 1 and 2 the sorted list is 3, 2, 1 and the queue gets 1, 2, 3.
		SortableList messages = ServiceManager.getInstance().getPersistenceService().queryAll(DispatchMessage.SCHEMA).sorted(new ItemComparator() {
			@Override
			public int compare(Object item1, Object item2) {
				return ((DispatchMessage) item2).getInt("ID") - ((DispatchMessage)item1).getInt("ID");
			}
		});
		for (int i = messages.size() - 1; i >= 0; i--) {
			tasks.addElement(PersistableCommTask.create((DispatchMessage)messages.get(i)));
		}
	}

	/**
	 * Returns the head without removing it, re-serializing it first; returns null only when the
	 * queue is empty.
	 */
	@Override
	public Task poll() {
		if (!isEmpty()) {
			Task currentTop = peek();
			((PersistableCommTask)currentTop).serialize();
			return currentTop;
		}
		
		return null;
	}
	
	public void add(PersistableCommTask task) {
		// The task and its GPS stitch data are saved before the task joins the in-memory queue.
		// Stitch data that is not yet ready to send wakes the GPS stitch service.
		ServiceManager.getInstance().getPersistenceService().save(task.serialize());
		GpsStitchData gpsData = task.getState();
		if (gpsData != null) {
			ServiceManager.getInstance().getPersistenceService().save(gpsData);
			if (!gpsData.isReadyToSend()) {
				ServiceManager.getInstance().getGpsStitchService().wakeUp();
			}
		}
		super.add(task);
	}
	
	public void dropHead() {
		super.poll();
	}
	
	/**
	 * True when the queue is empty or when the head's refreshState returns true.
	 */
	public boolean isStalled() {
		return isEmpty() || ((PersistableCommTask)peek()).refreshState();
	}

	public boolean hasPendingEvent() {
		return !isEmpty() && ((PersistableCommTask)peek()).refreshState() && ((PersistableCommTask)peek()).getState() != null;
	}

	@Override
	public synchronized void runAll() throws Exception {
		while (!isEmpty() && ServiceManager.getInstance().getCommunicationService().isNetworkAvailable()) {
			Task currentTop = poll();
			if (null == currentTop) {
				continue;
			}
			try {
				if (logger.isLoggable(2)) {
					logger.debug("CommunicationQueue", "CommunicationQueue executing task: " + currentTop.getName() +
							", classType: <" + currentTop.getClass().getName() + ">" + 
							"   isUserAction: " + ((PersistableCommTask)currentTop).requiresPersistence());
				}
				// A head that is not ready ends the pass without an error. An exception from a
				// task is logged and rethrown, leaving that task at the head.
				if (!(currentTop instanceof PersistableCommTask) || ((PersistableCommTask)currentTop).refreshState()) {
					currentTop.execute();
				} else {
					logger.error("CommunicationQueue", "Task is not READY TO SEND YET : " +((PersistableCommTask)currentTop).getState());
					break;
				}
			} catch (Exception ioe) {
				logger.error("CommunicationQueue", "CommunicationQueue error executing task: " + currentTop.getName() +
						", classType: <" + currentTop.getClass().getName() + ">" 
				, ioe);
				throw ioe;
			}
		}
	}

}
