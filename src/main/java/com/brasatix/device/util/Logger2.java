/*
 * Named loggers share one severity bit mask, and each message that passes the mask becomes a
 * timestamped line sent to three places: a bounded in-memory list, the FileLogger provider when
 * one is set, and the Android log, or standard error off the device. flush writes the provider's
 * pending lines to its file and, when asked, queues the whole log through the wake provider as a
 * SendLogTask. The mask can be flipped bit by bit and is stored in and reloaded from UserSettings.
 */
package com.brasatix.device.util;

import com.brasatix.device.communication.task.SendLogTask;
import com.brasatix.device.gps.GpsFix;
import com.brasatix.device.system.service.ServiceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * The app's logger (also called Logger). One instance per category (UIInfo, NetworkIO,
 * Persistence, Peripheral, GPSInfo). Which severities are recorded is a bit mask shared by all
 * categories (LEVEL_NAMES), kept in the user setting device.log.level. Recorded lines go to the
 * Android log, to an in-memory list of recent entries and, once a provider is set, to the log file;
 * flush(true) sends the log to the server (SendLogTask).
 */
public class Logger2 {
	public static final int TRACE = 1;
	public static final int DEBUG = 2;
	public static final int INFO = 4;
	public static final int WARN = 8;
	public static final int ERROR = 16;

	/** Each entry is {Integer bit, String name}. */
	public static final Object[] LEVEL_NAMES = {
			new Object[] { Integer.valueOf(TRACE), "Trace" },
			new Object[] { Integer.valueOf(DEBUG), "Debug" },
			new Object[] { Integer.valueOf(INFO), "Info" },
			new Object[] { Integer.valueOf(WARN), "Warn" },
			new Object[] { Integer.valueOf(ERROR), "Error" } };

	private static final int MAX_ENTRIES = 500;
	/**
	 * One instance per category name, created on first request and reused afterwards.
	 */
	private static final Hashtable<String, Logger2> loggers = new Hashtable<String, Logger2>();
	private static final List<String> entries = new ArrayList<String>();
	/**
	 * Default mask 4 | 8 | 16 = 28: Info, Warn and Error on, Trace and Debug off.
	 */
	private static volatile int level = INFO | WARN | ERROR;
	private static FileLogger provider;

	private final String category;

	private Logger2(String category) {
		this.category = category;
	}

	public static synchronized Logger2 getLogger(String category) {
		Logger2 logger = loggers.get(category);
		if (logger == null) {
			logger = new Logger2(category);
			loggers.put(category, logger);
		}
		return logger;
	}

	public static synchronized boolean isProviderSet() {
		return provider != null;
	}

	public static synchronized void setProvider(FileLogger fileLogger) {
		provider = fileLogger;
	}

	public static int getLevel() {
		return level;
	}

	public static void setLevel(int mask) {
		level = mask;
	}

	/** Switches one severity on or off and keeps the new mask in the user settings. */
	public static void toggleLevel(int bit) {
		// XOR flips only this bit: from 28, toggling DEBUG (2) gives 30, and toggling it again
		// gives 28.
		level = level ^ bit;
		try {
			UserSettings.setLong("device.log.level", level);
		} catch (RuntimeException e) {
			// If storing fails, the new mask still holds in memory for this run.
			getLogger("UIInfo").warn("Logger2", "Could not store the log level", e);
		}
	}

	/** Takes up the log level stored in the user settings (which a sync may have changed). */
	public static void refreshConfig() {
		int stored = UserSettings.getInt("device.log.level", -1);
		// -1 means no stored value, so the current mask is kept.
		if (stored != -1) {
			level = stored;
		}
	}

	/** The recent entries, oldest first. */
	public static List<String> getEntries() {
		synchronized (entries) {
			// A copy taken under the lock, so callers can iterate while other threads go on
			// logging.
			return new ArrayList<String>(entries);
		}
	}

	public static void clearEntries() {
		synchronized (entries) {
			entries.clear();
		}
		FileLogger p = provider;
		if (p != null) {
			p.clear();
		}
	}

	public static void flush() {
		flush(false);
	}

	/** Writes pending lines to the log file; with send, also queues the whole log for the server. */
	public static void flush(boolean send) {
		FileLogger p = provider;
		if (p != null) {
			p.flush();
		}
		if (send) {
			String text;
			// The provider's text holds everything that reached the file; without a provider, only
			// the last 500 in-memory entries are sent.
			if (p != null) {
				text = p.read();
			} else {
				StringBuilder sb = new StringBuilder();
				for (String line : getEntries()) {
					sb.append(line).append('\n');
				}
				text = sb.toString();
			}
			try {
				ServiceManager.getInstance().getWakeProvider().enqueue(new SendLogTask(new String[] { text }));
			} catch (RuntimeException e) {
				// Logged rather than thrown, so a queueing failure does not reach the caller of
				// flush.
				getLogger("NetworkIO").error("Logger2", "The log could not be queued for sending", e);
			}
		}
	}

	public static void logFixReceived(long startTime, GpsFix fix) {
		getLogger("GPSInfo").info("GpsFix", "Fix after " + (System.currentTimeMillis() - startTime) + " ms: status "
				+ fix.getStatusCode() + " " + fix.getStatusMessage() + " lat " + fix.getLatitude() + " lon "
				+ fix.getLongitude() + " acc " + fix.getHorizontalAccuracy() + " time " + fix.getTimeStamp());
	}

	public static void logSampleReceived(long time, boolean hasPosition, float accuracy, int count) {
		getLogger("GPSInfo").debug("GpsSample", "Sample #" + count + " at " + time + (hasPosition ? " with" : " without")
				+ " position, accuracy " + accuracy);
	}

	public static void logStitchPerformed(long eventTime, long eventFixTime, long lastValidFixTime, long approxFixTime) {
		getLogger("GPSInfo").info("GpsStitch", "Event at " + eventTime + " stitched: event fix " + eventFixTime
				+ ", last valid fix " + lastValidFixTime + ", approximate fix " + approxFixTime);
	}

	public boolean isLoggable(int bit) {
		return (level & bit) != 0;
	}

	public void trace(String tag, String msg) {
		log(TRACE, tag, msg, null);
	}

	public void debug(String tag, String msg) {
		log(DEBUG, tag, msg, null);
	}

	public void debug(String tag, String msg, Throwable t) {
		log(DEBUG, tag, msg, t);
	}

	public void info(String tag, String msg) {
		log(INFO, tag, msg, null);
	}

	public void info(String tag, String msg, Throwable t) {
		log(INFO, tag, msg, t);
	}

	public void warn(String tag, String msg) {
		log(WARN, tag, msg, null);
	}

	public void warn(String tag, String msg, Throwable t) {
		log(WARN, tag, msg, t);
	}

	public void error(String tag, String msg) {
		log(ERROR, tag, msg, null);
	}

	public void error(String tag, String msg, Throwable t) {
		log(ERROR, tag, msg, t);
	}

	public void exception(String tag, String msg, Throwable t) {
		log(ERROR, tag, msg, t);
	}

	/** Static form used where no logger instance is at hand. */
	public static void log(String tag, String msg) {
		// Logged at Debug, so it is dropped unless the Debug bit is in the mask.
		getLogger("UIInfo").debug(tag, msg);
	}

	private void log(int bit, String tag, String msg, Throwable t) {
		if (!isLoggable(bit)) {
			return;
		}
		// Any bit other than the first four is labelled E.
		String name = bit == TRACE ? "T" : bit == DEBUG ? "D" : bit == INFO ? "I" : bit == WARN ? "W" : "E";
		StringBuilder line = new StringBuilder();
		line.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()));
		// Example: a timestamp, then "I GPSInfo/GpsFix: Fix after 820 ms ..."; a throwable adds
		// only its toString here, while the Android log below gets its full stack trace.
		line.append(' ').append(name).append(' ').append(category).append('/').append(tag).append(": ").append(msg);
		if (t != null) {
			line.append(" : ").append(t);
		}
		String text = line.toString();
		synchronized (entries) {
			entries.add(text);
			if (entries.size() > MAX_ENTRIES) {
				// Keeps at most MAX_ENTRIES lines by dropping the oldest first.
				entries.remove(0);
			}
		}
		FileLogger p = provider;
		if (p != null) {
			p.write(text);
		}
		try {
			// TRACE has no priority of its own here and goes out as DEBUG.
			android.util.Log.println(bit == ERROR ? android.util.Log.ERROR : bit == WARN ? android.util.Log.WARN
					: bit == INFO ? android.util.Log.INFO : android.util.Log.DEBUG, category, tag + ": " + msg
					+ (t != null ? "\n" + android.util.Log.getStackTraceString(t) : ""));
		} catch (Throwable notOnDevice) {
			// Off a device android.util.Log can fail, so the formatted line goes to standard error
			// instead.
			System.err.println(text);
		}
	}
}
