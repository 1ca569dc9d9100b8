/*
 * Enables the camera feature and takes a photo through the host's camera, adding a caption in the
 * preview. It then submits with GPS fixes and waits for one uploaded file, whose bytes must equal
 * the photo taken.
 */
package com.brasatix.biz.form;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import android.content.pm.PackageManager;

import com.brasatix.AppTestBase;
import com.brasatix.device.gps.Fixes;

import console.Host;

/** The photo field: the camera (played by the host) answers with an image; the preview shows it; the form is sent and the photo uploaded in chunks. */
public class FormPhotoTest extends AppTestBase {

	@Test
	public void aPhotoIsTakenPreviewedAndUploadedAfterSubmit() throws Exception {
		Host.feature(PackageManager.FEATURE_CAMERA);
		serverSetting(Fixes.pollingOn());
		startAndLogIn("1111");
		tap("2 Forms");
		tap("Safety check");
		type("field1", "Ann");
		tap("Tap to take a picture");
		tap("Camera");
		// Host.camera returns the image file handed back to the app; the preview must then show it
		// as 1 of 1.
		File photo = Host.camera();
		await("preview of the photo", () -> onScreen("\"1 of 1\"") && onScreen("\"Draw\""));
		type("#15", "Boiler plate");
		tap("OK");
		await("the form, the badge counting one photo", () -> onScreen("\"Safety check\"") && onScreen("text \"1\"  #14"));
		// The bytes are read before submit so the upload can be compared with the file the camera
		// produced.
		byte[] taken = Files.readAllBytes(photo.toPath());
		Host.gps(39.78, -89.65, 10);
		tap("Submit");
		// Polls for up to 60 s, feeding a fix each time, until there is exactly one non-empty file
		// whose name carries -6014-.
		assertTrue("photo uploaded once its position is stitched", Host.until(60, () -> {
			Host.gps(39.78, -89.65, 10);
			File[] files = server.bridge().mediaFolder().listFiles();
			return files != null && files.length == 1 && files[0].getName().contains("-6014-") && files[0].length() > 0;
		}));
		String sent = server.bridge().events().stream().filter(e -> e.contains("WATID='601'")).findFirst().get().replace('\u007f', '|');
		// 6014=1 in the event matches the badge's count of one photo.
		assertTrue(sent, sent.contains("6014=1|"));
		// The uploaded file must match the taken photo byte for byte, so chunking must neither
		// drop nor reorder data.
		assertArrayEquals(taken, Files.readAllBytes(server.bridge().mediaFolder().listFiles()[0].toPath()));
	}
}
