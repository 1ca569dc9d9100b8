package com.brasatix.device.system;

import com.brasatix.device.util.Logger2;

import java.util.Vector;

/**
 * Thread that registers itself while running and logs uncaught exceptions.
 */

public class XThread extends Thread {
	/** <code>Vector</code> of guarded Threads. */
	public static Vector threads = new Vector();
	
	private final static Logger2 log = Logger2.getLogger("UIInfo");
	
	/**
	 * The target to be run by this thread. If <code>null</code>,
	 * {@link #runBody()} is run instead.
	 */
	private Runnable target = null;

	/**
	 * Create a new Thread with the name in the string
	 * 
	 * @param threadName
	 * @param r the target to run, may be <code>null</code>
	 */
	public XThread(String threadName, Runnable r) {
		super(threadName);
	    this.target = r;
	}

	/**
	 * Runs the body of this thread when no target is set.
	 */
	public void runBody() {
		super.run();
	}

	/**
	 * Implements guarded callback.
	 */
	@Override
	public final void run() {
		// Add the current thread to the registry.
		threads.addElement(this);

		// Run the target.
		try {
			if (target != null) {
				target.run();
			} else {
				this.runBody();
			}
		}

		// Log all exceptions.
		catch (Throwable e) {
		    log.info("XThread", "There was an uncaught exception in an XThread!", e);
		}

		// Remove the current thread from the registry.
		threads.removeElement(this);
	}
}
