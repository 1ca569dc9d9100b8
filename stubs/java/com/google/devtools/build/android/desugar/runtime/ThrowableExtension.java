package com.google.devtools.build.android.desugar.runtime;

/**
 * Stand-in for the desugar runtime's ThrowableExtension (added by Android's desugaring to code
 * built for old platforms): the same calls made on the Throwable itself.
 */
public final class ThrowableExtension {
	public static void printStackTrace(Throwable t) {
		t.printStackTrace();
	}
}
