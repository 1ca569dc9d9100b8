/*
 * Walks the annotation flow on a device with a camera. The photo's bytes are kept before Draw, the
 * red tag is chosen and one stroke drawn. Apply must vanish on Undo, come back on Redo and, once
 * tapped, change the file.
 */
package com.brasatix.device.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import com.brasatix.AppTestBase;

import console.Host;

/** Annotation: a photo's preview -> Draw; a red stroke, undone and redone, is applied onto the photo file and the preview comes back. */
public class DrawSessionTest extends AppTestBase {

	@Test
	public void aStrokeIsUndoneRedoneAndAppliedToThePhoto() throws Exception {
		Host.feature(PackageManager.FEATURE_CAMERA);
		startAndLogIn("1111");
		tap("2 Forms");
		tap("Site survey");
		tap("Tap to take a picture");
		tap("Camera");
		File photo = Host.camera();
		byte[] taken = Files.readAllBytes(photo.toPath());
		tap("Draw");
		await("the drawing screen", () -> onScreen("\"Undo\"") && onScreen("\"Eraser\""));
		tap("Color");
		// The colour swatch has neither text nor id, so it is found by its tag with find below.
		find(Host.top(), v -> "#FFC62828".equals(v.getTag())).performClick();
		assertTrue(Host.draw("#drawingpanel"));
		assertTrue("Apply offered once drawn", onScreen("\"Apply\""));
		tap("Undo");
		assertFalse("nothing left to apply", onScreen("\"Apply\""));
		tap("Redo");
		tap("Apply");
		await("back on the preview", () -> onScreen("\"1 of 1\""));
		assertFalse("the photo file holds the drawing", Arrays.equals(taken, Files.readAllBytes(photo.toPath())));
	}

	/**
	 * Searches depth-first, children in index order, and includes hidden views, unlike Host.find;
	 * gives the first match or null.
	 */
	static View find(View v, java.util.function.Predicate<View> what) {
		if (what.test(v)) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), what);
				if (f != null) return f;
			}
		}
		return null;
	}
}
