package com.brasatix.biz.form;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.brasatix.AppTestBase;

import console.Host;

/** The photo field: the camera (played by the host) answers with an image; the preview shows it; the form is sent and the photo uploaded in chunks. */
public class FormPhotoTest extends AppTestBase {

	@Test
	public void aPhotoIsTakenPreviewedAndUploadedAfterSubmit() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.hardware.camera", true);
		startAndLogIn("1111");
		tap("2 Forms");
		tap("Site survey");
		type("field1", "Depot");
		tap("Tap to take a picture");
		System.out.println("AFTER TAP\n" + Host.screen());
		tap("Camera");
		ShadowActivity.IntentForResult asked = shadowOf(Host.activity()).getNextStartedActivityForResult();
		assertTrue(MediaStore.ACTION_IMAGE_CAPTURE.equals(asked.intent.getAction()));
		Uri out = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		System.out.println("URI " + out);
		try (OutputStream o = Host.activity().getContentResolver().openOutputStream(out)) {
			o.write(new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, 5, 6, 7, 8, (byte) 0xFF, (byte) 0xD9 });
		}
		shadowOf(Host.activity()).receiveResult(asked.intent, Activity.RESULT_OK, new Intent());
		Host.idle(1);
		System.out.println("PREVIEW\n" + Host.screen());
		tap("OK");
		System.out.println("FORM\n" + Host.screen());
		tap("Submit");
		assertTrue("photo uploaded", Host.until(60, () -> {
			File[] files = server.bridge().mediaFolder().listFiles();
			return files != null && files.length == 1;
		}));
		System.out.println("EVENTS " + server.bridge().events());
	}
}
