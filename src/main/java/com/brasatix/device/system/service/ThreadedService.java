package com.brasatix.device.system.service;

import com.brasatix.device.communication.CommunicationService;
import com.brasatix.device.communication.CommunicationWatcherService;
import com.brasatix.device.system.XThread;
import com.brasatix.device.util.Logger2;

/**
 * An implementation of a ManagedService, that wraps up the detail of the
 * service management thread, so services can just implement the doWork()
 * method. It also handles the service locking.
 */
public abstract class ThreadedService extends ManagedService implements
		Runnable {
  private static final Logger2 log = Logger2.getLogger("UIInfo");
	private XThread thread = null;
	private WaitProvider waitProvider = null;
	private volatile boolean wakeRequested = false;

	protected ThreadedService(final String name) {
		this(name, null);
	}

	protected ThreadedService(final String name,
			final WaitProvider waitProvider) {
		super(name);
		this.waitProvider = waitProvider;
	}

	public void wakeUp() {
		log.trace("ThreadedService", name + " is waking up");
		checkCommunicationStuck();
		// Only an idle service is notified; a wake while the service works is remembered, and the
		// loop then runs again at once instead of waiting.
		wakeRequested = true;
		if (getState() == ManagedService.IDLE
				|| getState() == ManagedService.IDLE_AFTER_ERROR) {
			synchronized (this) {
				if (waitProvider != null) {
					waitProvider.wake(this);
				} else {
					notify();
				}
			}
		}
	}
	
	public void checkCommunicationStuck() {
    CommunicationWatcherService watcher = ServiceManager.getInstance().getCommunicationWatcherService();
	  if (watcher != null && this instanceof CommunicationService && ((CommunicationService) this).isNetworkAvailable()) {
      try {
        log.error("ThreadedService", " last success time : "+lastSuccessTime + " threashold : "+watcher.computeTimeout()+ " is Communcation not working for a long time  : "+(((System.currentTimeMillis() - this.lastSuccessTime) > watcher.computeTimeout())));
        // Example: with a timeout of 60000 ms and no success for 61000 ms, the watcher is
        // triggered and lastSuccessTime moves 60000 ms ahead, so it cannot fire again for about
        // two timeouts.
        if ((System.currentTimeMillis() - this.lastSuccessTime) > watcher.computeTimeout()) {
          log.error("ThreadedService", "Setting up the alarm as communication is Stuck...");
          lastSuccessTime = System.currentTimeMillis()+watcher.computeTimeout();
          watcher.handleTimeout();
        }
      } catch (Exception e) {
        log.error("ThreadedService", " Not able to connect to bridge....", e);
      }
    }
	}

	@Override
	public void stop() {
		super.stop();
		// Waking the thread lets the run loop see stopRequested instead of staying blocked in its
		// wait.
		wakeUp();
	}

	/**
	 * Do any work for the service. Note that this is run on the services own
	 * thread.
	 */
	protected abstract void doWork() throws Exception;

	protected long getWaitTime() {
		return 0;
	}

	/**
	 * Override the default start(), so we can run the service off its on
	 * thread.
	 */
	@Override
	public void start() {
		super.start();
		// The run loop clears thread when it exits, so a service can start again only after its
		// loop has ended.
		if (thread != null)
			throw new ServiceException("Attempting to restart a ThreadedService ("
					+ name + ") without stopping?");

		setState(ManagedService.INITIALIZING);
		thread = new XThread(name, this);
		// Holding the monitor while the thread starts means its first signal in run comes only
		// after this thread is waiting, so start returns once the loop reaches IDLE or ends.
		synchronized (this) {
			try {
			  log.trace("ThreadedService", name + " service thread waiting for run signal");
				thread.start();
				if (waitProvider != null) {
					waitProvider.await(this, 0);
				} else {
					wait(0);
				}
			} catch (InterruptedException e) {
				// It's cool, just start as normal.
			}
		}
	}

	/**
	 * The main run loop of the service. Having this in run() rather than a
	 * different method on ManagedService, hides the complexity of the threading
	 * model. Most services just implement doWork().
	 */
	@Override
	public void run() {
    log.debug("ThreadedService", name + " service thread running");
		while (!stopRequested) {
			try {
				setState(ManagedService.IDLE);
				synchronized (this) {
					log.trace("ThreadedService", name + " service thread run signal");
					if (waitProvider != null) {
						waitProvider.signal(this);
					} else {
						notifyAll();
					}
					// Zero means wait until woken; a positive value is the time between work
					// cycles in milliseconds.
					final long waitTime = getWaitTime();
				  log.trace("ThreadedService", name + " service thread waiting for " + waitTime);
					if (!wakeRequested) {
						if (waitProvider != null) {
							waitProvider.await(this, waitTime);
						} else {
							wait(waitTime);
						}
					}
					wakeRequested = false;
				}
				// Checked again because stop wakes the thread, and work must not run after a stop.
				if (!stopRequested) {
					setState(ManagedService.WORKING);
					doWork();
					clearErrors();
				}
			} catch (final Throwable t) {
				recordError(t);
				log.error("ThreadedService", "An error occurred during work on service "
						+ name, t);
			}
		}
		
		// Clears any pending alarm and wake lock count once the loop exits.
		if (waitProvider != null)
			waitProvider.cancel();
		
		setState(ManagedService.STOPPED);
		thread = null;
		// A stop that lands before the first signal ends the loop at once: start still waits for it.
		synchronized (this) {
			wakeRequested = false;
			notifyAll();
		}
    log.info("ThreadedService", name + " service thread stopped");
	}
}
