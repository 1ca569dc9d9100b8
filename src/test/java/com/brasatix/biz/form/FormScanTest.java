package com.brasatix.biz.form;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.view.ViewGroup;

import com.brasatix.AppTestBase;
import com.brasatix.device.ui.DialogManager;
import com.brasatix.device.ui.InputField2;

import console.Host;

/** Scan into a field: a barcode through the ZXing scanner app's result, then (source switched to NFC) a tag the reader hands the app. */
@Config(shadows = { FormScanTest.ShadowTagTechnology.class, FormScanTest.ShadowNdef.class })
public class FormScanTest extends AppTestBase {

	@Test
	public void aBarcodeAndAnNfcTagFillTheFocusedFields() throws Exception {
		String text = new String(Files.readAllBytes(data.toPath()), "UTF-8");
		Files.write(data.toPath(), text.replace("</stub>", "<P N=\"device.barcode\" V=\"1\"/><P N=\"device.nfc\" V=\"1\"/></stub>").getBytes("UTF-8"));
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_NFC, true);
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
		shadowOf(pm).addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
		startAndLogIn("1111");
		tap("2 Forms");
		tap("Safety check");

		type("field1", "");
		tap("Scan");
		ShadowActivity.IntentForResult asked = shadowOf(Host.activity()).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", asked.intent.getAction());
		shadowOf(Host.activity()).receiveResult(asked.intent, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "INSP42").putExtra("SCAN_RESULT_FORMAT", "CODE_128"));
		await("barcode in the field", () -> onScreen("field \"INSP42\""));

		FormController form = (FormController) DialogManager.getInstance().getCurrentScreen();
		((ViewGroup) form.scanTitleButton.getParent()).getChildAt(1).performClick();
		Host.idle(0.5);
		tap("Scan tag");
		shadowOf(NfcAdapter.getDefaultAdapter(Host.activity())).setEnabled(true);
		type("field2", "");
		tap("Scan");
		await("the NFC reader", () -> onScreen("Hold the tag against the device."));
		Bundle ndef = new Bundle();
		ndef.putParcelable("ndefmsg", new NdefMessage(NdefRecord.createTextRecord("en", "8")));
		ndef.putInt("ndefmaxlength", 256);
		ndef.putInt("ndefcardstate", 1);
		ndef.putInt("ndeftype", 2);
		Tag tag = null;
		for (java.lang.reflect.Method m : Tag.class.getMethods()) {
			if (!m.getName().equals("createMockTag")) continue;
			Object[] args = { new byte[] { 1, 2, 3, 4 }, new int[] { 6 }, new Bundle[] { ndef }, 0L };
			tag = (Tag) m.invoke(null, java.util.Arrays.copyOf(args, m.getParameterCount()));
		}
		shadowOf(NfcAdapter.getDefaultAdapter(Host.activity())).dispatchTagDiscovered(tag);
		await("tag text in the Hours field (the reader stays up for the next field)", () -> "8".equals(value(form, "Hours")));
	}

	private static String value(FormController form, String label) {
		for (InputField2 f : form.fields) {
			if (label.equals(f.getDescription())) return f.getTitle();
		}
		return null;
	}

	/** The tag's radio link: the host's tag is always in reach. */
	@Implements(className = "android.nfc.tech.BasicTagTechnology", isInAndroidSdk = false)
	public static class ShadowTagTechnology {
		@Implementation
		protected void connect() {
		}

		@Implementation
		protected void close() {
		}
	}

	/** Reading the NDEF message gives the one the tag carries. */
	@Implements(Ndef.class)
	public static class ShadowNdef extends ShadowTagTechnology {
		@RealObject
		Ndef real;

		@Implementation
		protected NdefMessage getNdefMessage() {
			return real.getCachedNdefMessage();
		}
	}
}
