package com.brasatix.biz.form;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.brasatix.AppTestBase;
import com.brasatix.device.gps.Fixes;

import console.Host;

/** The signature field: a stroke on the pad, saved with a note, is attached to the form, sent with it and uploaded. */
public class SignatureFieldTest extends AppTestBase {

	@Test
	public void aSignatureIsDrawnSavedSentAndUploaded() throws Exception {
		serverSetting(Fixes.pollingOn());
		startAndLogIn("1111");
		tap("2 Forms");
		tap("Safety check");
		type("field1", "Ann");
		tap("Tap to sign");
		View pad = find(Host.top(), "SignatureCanvas");
		long t = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int i = 1; i <= 5; i++) pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 10 + i * 20, 10 + i * 8, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 110, 50, 0));
		type("Add notes to the picture", "Signed by the site manager");
		tap("Save");
		await("the form again, the badge counting one signature", () -> onScreen("\"Safety check\"") && onScreen("text \"1\"  #14"));
		Fixes.feed(39.78, -89.65, 10);
		tap("Submit");
		assertTrue("signature uploaded once its position is stitched", Host.until(60, () -> {
			Fixes.feed(39.78, -89.65, 10);
			File[] files = server.bridge().mediaFolder().listFiles();
			return files != null && files.length == 1 && files[0].getName().contains("-6015-") && files[0].length() > 0;
		}));
		String sent = server.bridge().events().stream().filter(e -> e.contains("WATID='601'")).findFirst().get().replace('\u007f', '|');
		assertTrue(sent, sent.contains("6015=1|"));
	}

	static View find(View v, String className) {
		if (v.getClass().getName().endsWith(className)) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), className);
				if (f != null) return f;
			}
		}
		return null;
	}
}
