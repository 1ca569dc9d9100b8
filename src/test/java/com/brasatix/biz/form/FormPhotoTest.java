package com.brasatix.biz.form;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.brasatix.AppTestBase;
import com.brasatix.device.gps.Fixes;

import console.Host;

/** The photo field: the camera (played by the host) answers with an image; the preview shows it; the form is sent and the photo uploaded in chunks. */
public class FormPhotoTest extends AppTestBase {

	@Test
	public void aPhotoIsTakenPreviewedAndUploadedAfterSubmit() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.hardware.camera", true);
		serverSetting(Fixes.pollingOn());
		startAndLogIn("1111");
		tap("2 Forms");
		tap("Safety check");
		type("field1", "Ann");
		tap("Tap to take a picture");
		tap("Camera");
		File photo = answerCamera();
		await("preview of the photo", () -> onScreen("\"1 of 1\"") && onScreen("\"Draw\""));
		type("#15", "Boiler plate");
		tap("OK");
		await("the form, the badge counting one photo", () -> onScreen("\"Safety check\"") && onScreen("text \"1\"  #14"));
		byte[] taken = Files.readAllBytes(photo.toPath());
		Fixes.feed(39.78, -89.65, 10);
		tap("Submit");
		assertTrue("photo uploaded once its position is stitched", Host.until(60, () -> {
			Fixes.feed(39.78, -89.65, 10);
			File[] files = server.bridge().mediaFolder().listFiles();
			return files != null && files.length == 1 && files[0].getName().contains("-6014-") && files[0].length() > 0;
		}));
		String sent = server.bridge().events().stream().filter(e -> e.contains("WATID='601'")).findFirst().get().replace('\u007f', '|');
		assertTrue(sent, sent.contains("6014=1|"));
		assertArrayEquals(taken, Files.readAllBytes(server.bridge().mediaFolder().listFiles()[0].toPath()));
	}

	/** The host plays the camera app: it writes a picture where the capture intent asks and answers the activity. */
	public static File answerCamera() throws Exception {
		ShadowActivity.IntentForResult asked = shadowOf(Host.activity()).getNextStartedActivityForResult();
		assertTrue(MediaStore.ACTION_IMAGE_CAPTURE.equals(asked.intent.getAction()));
		File photo = cameraFile(asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		try (OutputStream o = new FileOutputStream(photo)) {
			ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", o);
		}
		shadowOf(Host.activity()).receiveResult(asked.intent, Activity.RESULT_OK, new Intent());
		Host.idle(1);
		return photo;
	}

	/** Where the app's FileProvider (res/xml/file_paths.xml) puts the file the camera writes to. */
	private static File cameraFile(Uri uri) {
		File root = "external_files".equals(uri.getPathSegments().get(0)) ? Host.activity().getExternalFilesDir(null) : Host.activity().getFilesDir();
		return new File(root, uri.getLastPathSegment());
	}
}
