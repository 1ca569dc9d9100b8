/*
 * Runs queued tasks in batches from doWork and reports them through a ProgressHandler. Each batch
 * shows the controller's wait dialog, runs every queued task and then dismisses it. Task progress
 * is forwarded, with the task's message only during application startup. The remaining methods
 * pass straight through to the controller. The queue exists only between start and stop.
 */
package com.brasatix.device.ui;

import com.brasatix.device.Application;
import com.brasatix.device.system.service.ThreadedService;
import com.brasatix.device.system.service.task.ProgressListener;
import com.brasatix.device.system.service.task.Task;
import com.brasatix.device.system.service.task.TaskQueue;
import com.brasatix.device.util.Logger2;

public class UiService extends ThreadedService implements
        ProgressListener {
    private static final Logger2 LOG = Logger2.getLogger("UIInfo");

    TaskQueue queue;
    ProgressHandler controller;
    ItemProvider uiHost;

    public UiService(final ProgressHandler controller, final ItemProvider uiHost) {
        super("UI");
        this.controller = controller;
        this.uiHost = uiHost;
    }

    @Override
    public void stop() {
        super.stop();

        // Closes the controller and drops the queue, so enqueue fails until start runs again.
        this.controller.close();
        this.queue = null;
    }

    public void enqueue(final Task task) {
        LOG.trace("UIService", "Task queued");
        task.onSyncComplete(this);
        // The task is queued before wakeUp so the woken service finds it.
        this.queue.add(task);
        wakeUp();
    }

    @Override
    public void onProgress(final Task task, final int progress) {
        this.controller.updateProgress(
                progress,
                Application.getInstance().isStarting() ? task.getMessage()
                        : "",
                task.getName());
    }

    public void addListener(final ViewStateListener listener){
        controller.setListener(listener);
    }

    public void post(final Runnable runnable){
        this.controller.post(runnable);
    }

    public void setStatus(final String msg) {
        Application.getInstance().isStarting();
        controller.showMessage(msg);
    }

    public void refreshIfNeeded(final boolean force) {
        // Refreshes when forced or before the application has started; refresh() passes false, so
        // after startup it does nothing.
        if (force || !Application.isStarted())
            this.controller.refreshTabs();
    }

    public void pauseUi() {
        controller.show();
    }

    public void resetUi() {
        controller.reset();
    }

    public void clearUi() {
        controller.close();
    }

    public void restartUi() {
        controller.onStop();
    }

    @Override
    protected void doWork() throws Exception {
        if (!this.queue.isEmpty()) {
            LOG.trace("UIService", "Working");
            // The wait dialog stays up for the whole batch; if a task throws, dismiss is skipped.
            // Dialogs are made on the main thread, like the controller's other calls.
            this.controller.post(new Runnable() {
                @Override
                public void run() {
                    controller.show();
                }
            });
            this.queue.runAll();
            this.controller.dismiss();
            LOG.trace("UIService", "Done Working");
        }
    }

    public void refresh() {
        refreshIfNeeded(false);
    }

    @Override
    public void start() {
        super.start();
        // A fresh queue is made on each start, so tasks left from before a stop are dropped.
        this.queue = new TaskQueue();
        this.controller.reset();
    }

    public ItemProvider getUiHost() {
        return uiHost;
    }

    public boolean isReady() {
        return controller.isDismissable();
    }
}
