package com.brasatix.device.gps;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Button;


import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import com.brasatix.AppTestBase;
import com.brasatix.device.ServerData;
import com.brasatix.device.Sent;

import console.Host;

public class ConsentTest extends AppTestBase {

	/** The showing prompt with the message (it may stand under a later dialog that was closed). */
	private static AlertDialog prompt(String message) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d instanceof AlertDialog && message.equals(String.valueOf(Shadows.shadowOf((AlertDialog) d).getMessage()))) return (AlertDialog) d;
		}
		return null;
	}

	@Test
	public void outsideHoursTheUserIsAskedAndTheYesIsSent() throws Exception {
		// tracking with consent; no hours of operation are set, so it is always outside them
		Fixes.pollingOn(data);
		ServerData.set(data, "location.track.consent", "1");
		startAndLogIn("1111");
		String ask = "Allow your location to be tracked outside working hours?";
		await("consent prompt", () -> prompt(ask) != null);
		AlertDialog dialog = prompt(ask);
		for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
			Button b = dialog.getButton(which);
			if (b != null && "Yes".contentEquals(b.getText())) b.performClick();
		}
		Host.idle(0.5);
		await("the yes sent", () -> Sent.last(tmp, "MDM1013").contains("WATID='46'"));
		assertTrue(Sent.last(tmp, "MDM1013"), Sent.last(tmp, "MDM1013").contains("TCV='1'"));
	}
}
