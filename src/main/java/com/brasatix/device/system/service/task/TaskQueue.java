/*
 * First-in, first-out list of tasks held in a Vector. runAll drains it by polling from the front
 * and executing each task in turn. An exception from one task is logged and the loop moves on, so
 * later tasks still run and that exception does not leave runAll.
 */
package com.brasatix.device.system.service.task;

import com.brasatix.device.util.Logger2;

import java.util.Vector;

public class TaskQueue {

	private static final Logger2 log = Logger2.getLogger("UIInfo");

	protected Vector tasks;

	public TaskQueue() {
		tasks = new Vector();
	}

	public Task poll() {
		if (!tasks.isEmpty()) {
			Task first = (Task) tasks.elementAt(0);
			tasks.removeElementAt(0);
			return first;
		}
		return null;
	}
	
	public void add(Task task) {
		tasks.addElement(task);
	}
	
	public void runAll() throws Exception {
		// Tasks added while the loop is running are picked up by it as well.
		while (!isEmpty()) {
			Task task = poll();

			if (task != null) {
				try {
					if (log.isLoggable(2)) {
						log.debug("TaskQueue", "Executing task: " + task.getName() + ", classType: <" + task.getClass().getName() + ">");
					}
					task.execute();
				} catch (Exception e) {
					log.error("TaskQueue", "Error executing task: " + task.getName() + ", classType: <" + task.getClass().getName() + ">", e);
				}
			}

		}
	}

	public Task peek() {
		if (!tasks.isEmpty()) {
			return (Task) tasks.elementAt(0);
		}
		return null;
	}

	public boolean isEmpty() {
		return tasks.isEmpty();
	}

	public int size() {
		return tasks.size();
	}

}
