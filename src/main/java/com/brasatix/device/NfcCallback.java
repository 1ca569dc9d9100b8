/*
 * Host callbacks for a read NFC tag value and for dialog attach and detach.
 */
package com.brasatix.device;

import android.app.DialogFragment;

public interface NfcCallback {

	public void onTagRead(String barCodeVal, DialogFragment readFrag);

	public void onAttached();

	public void onDetached();
	
}
