package com.brasatix.biz.form;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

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
		try (OutputStream o = new FileOutputStream(cameraFile(out))) {
			ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", o);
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

	/** Where the app's FileProvider (res/xml/file_paths.xml) puts the file the camera writes to. */
	private static File cameraFile(Uri uri) {
		File root = "external_files".equals(uri.getPathSegments().get(0)) ? Host.activity().getExternalFilesDir(null) : Host.activity().getFilesDir();
		return new File(root, uri.getLastPathSegment());
	}
}
