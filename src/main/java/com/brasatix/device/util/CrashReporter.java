/*
 * Logs an uncaught exception with its stack trace, forces pending log lines into the log file,
 * then passes the exception to whatever default handler existed when the singleton was first
 * built. getInstance does not install it as the default handler.
 */
package com.brasatix.device.util;

/**
 * Default handler for uncaught exceptions: writes the crash to the log, flushes the log file so
 * the entry survives the process, then hands the exception on to the handler that was there
 * before (which ends the process as usual).
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {
	private static CrashReporter instance;
	private static final Logger2 log = Logger2.getLogger("UIInfo");

	private final Thread.UncaughtExceptionHandler previous;

	private CrashReporter(Thread.UncaughtExceptionHandler previous) {
		this.previous = previous;
	}

	public static synchronized CrashReporter getInstance() {
		if (instance == null) {
			Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
			// The previous handler is captured once; a CrashReporter already installed is not
			// chained, so it is never called as its own previous handler.
			instance = new CrashReporter(current instanceof CrashReporter ? null : current);
		}
		return instance;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringBuilder trace = new StringBuilder();
		for (StackTraceElement e : ex.getStackTrace()) {
			trace.append("\n  at ").append(e);
		}
		log.error("CrashReporter", "Uncaught exception in thread " + thread.getName() + trace, ex);
		// Without sending: only the file write has to happen before the process goes on to end.
		Logger2.flush(false);
		if (previous != null) {
			previous.uncaughtException(thread, ex);
		}
	}
}
