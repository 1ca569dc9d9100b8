/*
 * Declares only the contract. What each call shows or does on screen is left to the implementing
 * class, and no call order is fixed here.
 */
package com.brasatix.device.ui;

/**
 * The "please wait" side of the UI service: UiService shows it while it runs its tasks, passes
 * their progress and status to it, and posts UI work through it. WaitDialogController is the one
 * implementation.
 */
public interface ProgressHandler {

	void show();

	void updateProgress(int value, String message, String title);

	void setListener(ViewStateListener listener);

	void onStop();

	void post(Runnable runnable);

	void showMessage(String message);

	void close();

	void reset();

	void dismiss();

	void refreshTabs();

	boolean isDismissable();
}
