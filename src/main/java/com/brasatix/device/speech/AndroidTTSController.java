/*
 * Wraps a single TextToSpeech engine and serializes access to it through the object's lock.
 * checkTtsData creates the engine. Its init callback goes to onEngineInit, which either sends
 * every queued item in order or drops the engine and reports an error. While the engine is not
 * ready, speak and sendEndMarker store text and utterance-id pairs in pending. The progress
 * listener turns completion of the end-mark utterance into onSpeechCompleted, and turns any
 * utterance error into onSpeechError.
 */
package com.brasatix.device.speech;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.brasatix.device.BackgroundService;
import com.brasatix.device.util.Logger2;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads texts aloud with Android's TextToSpeech. checkTtsData() starts the engine; speak() queues
 * a text (kept until the engine is ready); sendEndMarker() queues an end mark, and when speech has
 * got there the listener's onSpeechCompleted is called. A failed utterance (or an engine that
 * can't start) reaches onSpeechError with the utterance id. shutdown() stops speech and frees the
 * engine; the next checkTtsData() starts a new one.
 */
public class AndroidTTSController {
	public interface TtsListener {
		void onSpeechCompleted();

		void onSpeechError(String utteranceId);
	}

	public static final String END_MARKER = "tts.end";
	private static final Logger2 log = Logger2.getLogger("Peripheral");
	private static AndroidTTSController instance;

	private TextToSpeech engine;
	/**
	 * Set only after a successful init of the current engine; cleared when a new engine is started
	 * or on shutdown.
	 */
	private boolean ready;
	/**
	 * Holds pairs of text and utterance id. A null text marks the end marker.
	 */
	private final List<String[]> pending = new ArrayList<String[]>();
	private TtsListener listener;
	/**
	 * Numbers spoken texts as "tts.1", "tts.2", and so on. It is never reset.
	 */
	private int counter;
	/**
	 * Holds an init status that arrived before the constructor returned, so it can be handled once
	 * the engine field is set.
	 */
	private Integer earlyStatus;

	public static synchronized AndroidTTSController getInstance() {
		if (instance == null) {
			instance = new AndroidTTSController();
		}
		return instance;
	}

	public synchronized void setListener(TtsListener listener) {
		this.listener = listener;
	}

	/** Starts the speech engine if none is running. */
	public synchronized void checkTtsData() {
		if (engine != null) {
			return;
		}
		Context context = BackgroundService.appContext;
		if (context == null) {
			log.warn("TTS", "No context for the speech engine");
			return;
		}
		ready = false;
		// A one-element array lets the callback tell whether the constructor has returned yet.
		final TextToSpeech[] created = new TextToSpeech[1];
		created[0] = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
			public void onInit(int status) {
				if (created[0] == null) {
					// called from within the constructor: handled once the engine is stored
					earlyStatus = Integer.valueOf(status);
					return;
				}
				onEngineInit(created[0], status);
			}
		});
		engine = created[0];
		engine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override
			public void onStart(String utteranceId) {
			}

			@Override
			public void onDone(String utteranceId) {
				// Only the end-mark utterance counts as completion. Ordinary texts finishing are
				// ignored.
				if (END_MARKER.equals(utteranceId)) {
					TtsListener l = currentListener();
					if (l != null) {
						l.onSpeechCompleted();
					}
				}
			}

			@Override
			public void onError(String utteranceId) {
				TtsListener l = currentListener();
				if (l != null) {
					l.onSpeechError(utteranceId);
				}
			}
		});
		// Handles a status that came during construction, now that engine is set and will pass the
		// identity check.
		if (earlyStatus != null) {
			int status = earlyStatus.intValue();
			earlyStatus = null;
			onEngineInit(engine, status);
		}
	}

	/**
	 * Reads the listener under the lock, because the callbacks run on the engine's thread.
	 */
	private synchronized TtsListener currentListener() {
		return listener;
	}

	private void onEngineInit(TextToSpeech initialized, int status) {
		TtsListener failed = null;
		synchronized (this) {
			// Ignores a callback from an engine that shutdown or a failed init has already
			// replaced or dropped.
			if (initialized == null || initialized != engine) {
				return;
			}
			if (status != TextToSpeech.SUCCESS) {
				log.error("TTS", "Speech engine could not start: " + status);
				engine.shutdown();
				engine = null;
				pending.clear();
				// The listener is taken inside the lock but called after it is released, so the
				// callback runs without holding this object's monitor.
				failed = listener;
			} else {
				ready = true;
				for (String[] item : pending) {
					send(item[0], item[1]);
				}
				pending.clear();
			}
		}
		if (failed != null) {
			// Uses the id "tts.init" so the listener can tell a start failure from a failed
			// utterance.
			failed.onSpeechError("tts.init");
		}
	}

	/** Queues a text to be spoken after what is already queued. */
	public synchronized void speak(String text) {
		enqueue(text, "tts." + (++counter));
	}

	/** Queues the end mark: onSpeechCompleted is called when speech gets there. */
	public synchronized void sendEndMarker() {
		// The end marker is queued behind everything already spoken or pending, so completion
		// fires only after those.
		enqueue(null, END_MARKER);
	}

	private void enqueue(String text, String utteranceId) {
		if (ready && engine != null) {
			send(text, utteranceId);
		} else {
			pending.add(new String[] { text, utteranceId });
		}
	}

	private void send(String text, String utteranceId) {
		if (text == null) {
			// The marker is a 1 ms silent utterance carrying END_MARKER as its id. That id is what
			// triggers onDone.
			engine.playSilentUtterance(1, TextToSpeech.QUEUE_ADD, utteranceId);
		} else {
			engine.speak(text, TextToSpeech.QUEUE_ADD, null, utteranceId);
		}
	}

	/** Stops speaking and frees the engine. */
	public synchronized void shutdown() {
		// Queued items are dropped, not kept for the next engine.
		pending.clear();
		ready = false;
		if (engine != null) {
			engine.stop();
			engine.shutdown();
			engine = null;
		}
	}
}
