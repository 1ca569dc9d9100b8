/*
 * Implements ProgressHandler with one non-cancelable spinner dialog built on
 * NativeActivity.instance. show builds it once, and show and reset display it only while the wake
 * provider reports WORKING; updateProgress shows it whenever it is hidden. If a ViewStateListener
 * is set, the listener is told the view changed instead of the dialog being shown. updateProgress,
 * reset and dismiss post their work to the UI thread, while show and close act on the caller's
 * thread.
 */
package com.brasatix.device.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.streetsmart.feature.R;
import com.brasatix.device.Application;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.system.service.ManagedService;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.StringUtils;

public class WaitDialogController implements ProgressHandler {

	protected IndeterminateProgressDialog progressDialog;

	/**
	 * title and message hold the last values stored by updateProgress, with empty values replaced
	 * by defaultMessage; show uses them, and before any update both are null.
	 */
	protected String title;

	protected String message;

	private ViewStateListener listener;

	private String defaultMessage = Localizer.getInstance().translate("pleasewait.title");

	/* (non-Javadoc)
	 * @see com.brasatix.device.ui.ProgressHandler#show()
	 */
	@Override
	public void show() {
		// Example: a dialog that exists but is hidden while the wake provider is WORKING gets the
		// stored texts and is shown again or reported to the listener. If the activity is gone and
		// no dialog was built, nothing happens.
		if (NativeActivity.instance == null || progressDialog != null) {
			// Showing also requires the wake provider to be working. In any other state the dialog
			// is built or kept but stays hidden.
			if (progressDialog != null && !progressDialog.isShowing() && ServiceManager.getInstance().getWakeProvider().getState() == ManagedService.WORKING) {
				progressDialog.setTitle(title);
				progressDialog.setMessage(message);
				if (listener != null) {
					listener.onViewChanged(defaultMessage);
				}
				else {
					progressDialog.show();
				}
			}
			return;
		}

		progressDialog = new IndeterminateProgressDialog(NativeActivity.instance);
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH);
			}
		});
		// With cancelling off and the search key consumed, neither BACK nor search takes the
		// spinner away.
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIcon(R.drawable.prompt_icon);

		if (progressDialog != null && !progressDialog.isShowing() && ServiceManager.getInstance().getWakeProvider().getState() == ManagedService.WORKING) {
			progressDialog.setTitle(title);
			progressDialog.setMessage(message);
			if (listener != null) {
				listener.onViewChanged(defaultMessage);
			}
			else {
				progressDialog.show();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.brasatix.device.ui.ProgressHandler#updateProgress(int, java.lang.String, java.lang.String)
	 */
	@Override
	public void updateProgress(final int value, final String message, final String title) {
		// The fields are stored before the activity check, so a later show uses the new texts even
		// when nothing can be posted now.
		this.title = StringUtils.isEmpty(title) ? defaultMessage : title;
		this.message = StringUtils.isEmpty(message) ? defaultMessage : message;

		if (NativeActivity.instance == null) {
			return;
		}

		NativeActivity.instance.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// read once: close() may clear the field from the UI service's thread meanwhile
				IndeterminateProgressDialog progressDialog = WaitDialogController.this.progressDialog;
				// The dialog is null after close, and then the update does nothing; updateProgress
				// never builds a dialog itself.
				if (progressDialog != null) {
					if (!progressDialog.isShowing()) {
						if (listener != null) {
							listener.onViewChanged(StringUtils.isEmpty(title) ? defaultMessage : title);
						}
						else {
							progressDialog.show();
						}
					}

					// The texts are set after the visibility step, from the parameters, with the
					// same empty-to-default rule as the stored fields.
					progressDialog.setTitle(StringUtils.isEmpty(title) ? defaultMessage : title);

					progressDialog.setMessage(StringUtils.isEmpty(message) ? defaultMessage : message);

					progressDialog.setProgress(value);
				}
			}
		});
	}

	/* (non-Javadoc)
	 * @see com.brasatix.device.ui.ProgressHandler#setListener(com.brasatix.device.ui.ViewStateListener)
	 */
	@Override
	public void setListener(ViewStateListener listener) {
		this.listener = listener;
	}

	/* (non-Javadoc)
	 * @see com.brasatix.device.ui.ProgressHandler#onStop()
	 */
	@Override
	public void onStop() {
	}

	/* (non-Javadoc)
	 * @see com.brasatix.device.ui.ProgressHandler#post(java.lang.Runnable)
	 */
	@Override
	public void post(Runnable runnable) {
		if (NativeActivity.instance != null && runnable != null) {
			NativeActivity.instance.runOnUiThread(runnable);
		}
	}

	/* (non-Javadoc)
	 * @see com.brasatix.device.ui.ProgressHandler#showMessage(java.lang.String)
	 */
	@Override
	public void showMessage(String message) {
		// Example: showMessage("Saving") stores title defaultMessage and message Saving at
		// progress 0; showMessage("") puts defaultMessage in both.
		updateProgress(0, message, defaultMessage);
	}

	/* (non-Javadoc)
	 * @see com.brasatix.device.ui.ProgressHandler#close()
	 */
	@Override
	public void close() {
		// Runs on the caller's thread. Nulling the field makes the next show build a fresh dialog,
		// and runnables still pending then find null.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		progressDialog = null;
	}

	/* (non-Javadoc)
	 * @see com.brasatix.device.ui.ProgressHandler#reset()
	 */
	@Override
	public void reset() {
		// Read again so the default text follows the Localizer's current translation.
		defaultMessage = Localizer.getInstance().translate("pleasewait.title");
		if (NativeActivity.instance == null) {
			return;
		}

		NativeActivity.instance.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Shown again only while a batch runs (the wake provider working, as in show): a dialog
				// built and dismissed while the app was away stays hidden.
				IndeterminateProgressDialog progressDialog = WaitDialogController.this.progressDialog;
				if (progressDialog != null && ServiceManager.getInstance().getWakeProvider().getState() == ManagedService.WORKING) {
					progressDialog.setTitle(defaultMessage);
					progressDialog.setMessage(defaultMessage);
					progressDialog.setProgress(0);
					if (listener != null) {
						listener.onViewChanged(defaultMessage);
					}
					else {
						progressDialog.show();
					}
				}
			}
		});
	}

	/**
	 * Hides the dialog but keeps it, so a later show, updateProgress or reset can display the same
	 * instance again.
	 */
	@Override
	public void dismiss() {
		if (NativeActivity.instance == null) {
			return;
		}

		NativeActivity.instance.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				IndeterminateProgressDialog progressDialog = WaitDialogController.this.progressDialog;
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		});
	}

	/* (non-Javadoc)
	 * @see com.brasatix.device.ui.ProgressHandler#refreshTabs()
	 */
	@Override
	public void refreshTabs() {
		if (Application.getInstance().getUserSettings().isTabsEnabled()) {
			DialogManager.getInstance().refreshTabs();
		}
	}

	/* (non-Javadoc)
	 * @see com.brasatix.device.ui.ProgressHandler#isDismissable()
	 */
	@Override
	public boolean isDismissable() {
		return true;
	}

}
