/*
 * Opens a message and waits for its text, its sender, and the MDM1016 message with V='501' that
 * reports it read, then starts text to speech. The test completes the engine's initialisation
 * itself through Robolectric's shadow and checks what was spoken. It then ends the utterance so
 * that the button goes back to Text to speech.
 */
package com.brasatix.biz.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

import com.brasatix.AppTestBase;

public class MessageDetailsTest extends AppTestBase {

	@Test
	public void aMessageShownIsMarkedReadAndReadAloud() throws Exception {
		startAndLogIn("1111");
		tap("2 Messages");
		tap("Welcome");
		await("the message", () -> onScreen("Your jobs for today are ready.") && onScreen("Dispatch"));
		await("the read sent to the server", () -> lastSent("MDM1016").contains("V='501'"));

		tap("Text to speech");
		await("the stop button", () -> onScreen("\"Stop speaking\""));
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The test calls onInit itself with SUCCESS, after which four texts must have been spoken,
		// the fourth holding the message body.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(4, shadowOf(tts).getSpokenTextList().size());
		assertTrue(shadowOf(tts).getSpokenTextList().get(3).contains("Your jobs for today are ready."));
		// onDone with the tts.end id ends the last utterance, and the screen then swaps Stop
		// speaking back to Text to speech.
		shadowOf(tts).getUtteranceProgressListener().onDone("tts.end");
		await("speech done", () -> onScreen("\"Text to speech\""));
	}
}
