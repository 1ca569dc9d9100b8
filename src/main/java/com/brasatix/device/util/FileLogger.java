/*
 * Buffers log lines in memory and appends them to the log file on flush, trimming both the buffer
 * and the file to bound their size. Every public method synchronizes on the instance, so writes,
 * flushes and reads do not interleave. Until the application context is set there is no file and
 * lines only accumulate.
 */
package com.brasatix.device.util;

import android.content.Context;

import com.brasatix.device.BackgroundService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Log sink behind Logger2: lines are kept in memory and appended to the file "device.log" in the
 * app's files folder when flushed (once the app's context, BackgroundService.appContext, is known).
 * The file is cut back to its newer half when it grows past MAX_SIZE.
 */
public class FileLogger {
	public static final String FILE_NAME = "device.log";
	private static final long MAX_SIZE = 256 * 1024;

	private final StringBuilder pending = new StringBuilder();

	public synchronized void write(String line) {
		pending.append(line).append('\n');
		if (pending.length() > MAX_SIZE) {
			flush();
			// Still over the limit means the flush could not write (no context yet, or an I/O
			// error); the oldest characters are dropped, keeping the newest 131,072.
			if (pending.length() > MAX_SIZE) {
				pending.delete(0, pending.length() - (int) (MAX_SIZE / 2));
			}
		}
	}

	public synchronized void flush() {
		File file = getFile();
		if (file == null || pending.length() == 0) {
			return;
		}
		try {
			FileOutputStream out = new FileOutputStream(file, true);
			try {
				out.write(pending.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
			// Cleared only after a successful write, so lines from a failed write are tried again
			// on the next flush.
			pending.setLength(0);
			if (file.length() > MAX_SIZE) {
				String text = readFile(file);
				// The file is read whole and only its later half, counted in characters, is
				// written back.
				String tail = text.substring(text.length() / 2);
				FileOutputStream rewrite = new FileOutputStream(file, false);
				try {
					rewrite.write(tail.getBytes("UTF-8"));
				} finally {
					rewrite.close();
				}
			}
		} catch (IOException e) {
			System.err.println("FileLogger: " + e);
		}
	}

	/** The whole log: the file's contents followed by lines not yet written. */
	public synchronized String read() {
		// Flushing first moves pending lines into the file; whatever is still pending could not be
		// written and is appended after the file text.
		flush();
		File file = getFile();
		String text = "";
		if (file != null && file.exists()) {
			try {
				text = readFile(file);
			} catch (IOException e) {
				System.err.println("FileLogger: " + e);
			}
		}
		return text + pending;
	}

	public synchronized void clear() {
		pending.setLength(0);
		File file = getFile();
		if (file != null) {
			file.delete();
		}
	}

	private static String readFile(File file) throws IOException {
		RandomAccessFile in = new RandomAccessFile(file, "r");
		try {
			byte[] data = new byte[(int) in.length()];
			in.readFully(data);
			return new String(data, "UTF-8");
		} finally {
			in.close();
		}
	}

	private static File getFile() {
		Context context = BackgroundService.appContext;
		if (context == null) {
			return null;
		}
		return new File(context.getFilesDir(), FILE_NAME);
	}
}
