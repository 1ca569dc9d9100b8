/*
 * Receives progress reports from a Task, which passes itself and a percent.
 */
package com.brasatix.device.system.service.task;

public interface ProgressListener {
	void onProgress(final Task sender, final int percent);
}
