/*
 * Clears DialogManager's record of the open dialog when that same dialog is dismissed.
 */
package com.brasatix.device.util;

import android.content.DialogInterface;

import com.brasatix.device.ui.DialogManager;

/**
 * Dismiss listener that DialogManager puts on every dialog it shows. When the dialog it holds as the
 * open one goes away (a button, back, a tap outside), it lets go of it, so that a dialog that was not
 * replaceable no longer holds back the next ones. Subclasses add their own work and call super.
 */
public class DialogDismissListener implements DialogInterface.OnDismissListener {

	@Override
	public void onDismiss(DialogInterface dialog) {
		DialogManager manager = DialogManager.getInstance();
		// Identity check: dismissing an older dialog must not clear the slot now held by a newer
		// one.
		if (dialog != null && manager.dialog == dialog) {
			manager.dialog = null;
			manager.currentDialog = null;
		}
	}
}
