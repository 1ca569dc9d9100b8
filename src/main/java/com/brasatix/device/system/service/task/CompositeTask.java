/*
 * Runs a list of child tasks one after another as a single task and turns each child's progress
 * into one overall percentage. addTask makes this composite the child's progress listener, so
 * child reports arrive in onProgress and are passed upward through updateProgress.
 */
package com.brasatix.device.system.service.task;

import com.brasatix.device.util.StringUtils;

public class CompositeTask extends Task implements ProgressListener {

	protected int currentIndex;
	
    protected com.brasatix.collections.SortableList tasks;

	@SuppressWarnings("unchecked")
	public CompositeTask(String name) {
		super(name);
		this.tasks = new com.brasatix.collections.SortableList();
		this.currentIndex = 0;
	}

	public void addTask(Task task) {
		task.onSyncComplete(this);
		tasks.add(task);
	}

	public void addAll(CompositeTask t) {
		tasks.addAll(t.tasks);
	}

	@Override
	protected void doWork() throws Exception {
		currentIndex = 0;
		while (currentIndex < tasks.size()) {
			Task task = (Task) tasks.get(currentIndex);
			task.execute();
			currentIndex++;
		}
	}

	@Override
	public void onProgress(Task sender, int percentComplete) {

		String message = sender.getName();
		if (!StringUtils.isEmpty(sender.getMessage())) {
			message += ": " + sender.getMessage();
		}

		// Integer maths drops fractions. With 4 children and child index 1 at 50%, this gives
		// 1*100/4 = 25, plus 50/4 = 12, for 37 overall.
		int currentPercentage = currentIndex * 100 / tasks.size();

		updateProgress(currentPercentage + percentComplete / tasks.size(), message);
	}

}
