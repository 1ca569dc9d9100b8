/*
 * Turns on barcode and NFC in the stub data before start. It fills the first field from the
 * scanner app's result, then switches the scan source to NFC and fills the Hours field from a tag,
 * reading it back from the current screen's form.
 */
package com.brasatix.biz.form;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

import android.content.pm.PackageManager;
import android.view.ViewGroup;

import com.brasatix.AppTestBase;
import com.brasatix.device.ui.DialogManager;
import com.brasatix.device.ui.InputField2;

import console.Host;

/** Scan into a field: a barcode through the ZXing scanner app's result, then (source switched to NFC) a tag the reader hands the app. */
public class FormScanTest extends AppTestBase {

	@Test
	public void aBarcodeAndAnNfcTagFillTheFocusedFields() throws Exception {
		String text = new String(Files.readAllBytes(data.toPath()), "UTF-8");
		Files.write(data.toPath(), text.replace("</stub>", "<P N=\"device.barcode\" V=\"1\"/><P N=\"device.nfc\" V=\"1\"/></stub>").getBytes("UTF-8"));
		Host.feature(PackageManager.FEATURE_NFC);
		Host.installScanner();
		startAndLogIn("1111");
		tap("2 Forms");
		tap("Safety check");

		// Typing empty text focuses the field the scan must fill without changing its content.
		type("field1", "");
		tap("Scan");
		assertTrue("the scanner app asked", Host.scan("INSP42"));
		await("barcode in the field", () -> onScreen("field \"INSP42\""));

		// The source switch is the second child beside the scan title button. It is clicked
		// directly, then "Scan tag" is picked.
		FormController form = (FormController) DialogManager.getInstance().getCurrentScreen();
		((ViewGroup) form.scanTitleButton.getParent()).getChildAt(1).performClick();
		Host.idle(0.5);
		tap("Scan tag");
		type("field2", "");
		tap("Scan");
		await("the NFC reader", () -> onScreen("Hold the tag against the device."));
		Host.nfc("8");
		await("tag text in the Hours field (the reader stays up for the next field)", () -> "8".equals(value(form, "Hours")));
	}

	/**
	 * Finds a field by its label and returns its title, or null when no field has that label, so
	 * the await just keeps polling.
	 */
	private static String value(FormController form, String label) {
		for (InputField2 f : form.fields) {
			if (label.equals(f.getDescription())) return f.getTitle();
		}
		return null;
	}
}
