package com.brasatix.device.system.service;

import com.brasatix.device.util.Logger2;

/**
 * Abstract implementation of the base functionality of a managed service.
 */
public abstract class ManagedService {
  protected final static Logger2 log = Logger2.getLogger("UIInfo");
  // The service is not running.
  public static final int STOPPED = 0;
  // The service is being initialized.
  public static final int INITIALIZING = 1;
  // The service is running, but waiting (or stopped).
  public static final int IDLE = 2;
  // The service is running, and working away.
  public static final int WORKING = 3;

  // The service is running, and waiting after encountering one or more errors.
  public static final int IDLE_AFTER_ERROR = 4;
  // The service is running, and retrying after encountering one or more errors.
  public static final int RETRYING_AFTER_ERROR = 5;

  /**
   * Read and written under lock; the IDLE and WORKING requests are mapped to their error variants
   * by setState.
   */
  int state = STOPPED;
  protected final Object lock = new Object();

  protected final String name;
  protected long lastErrorTime = 0; // Last time an error was recorded.
  protected long lastSuccessTime  = System.currentTimeMillis();

  // Any error messages or other status information about the health of the
  // service.
  protected String statusMessage = "Service Okay";

  /**
   * Not guarded by lock, so another thread may see the change late.
   */
  protected boolean stopRequested = false;
  protected int errorCount = 0;

  protected ManagedService(final String name) {
    this.name = name;
  }

  protected boolean isStopRequested() {
    return stopRequested;
  }

  public int getState() {
    synchronized (lock) {
      return state;
    }
  }

  public String getStateName() {
    String state = "";
    synchronized (lock) {
      switch (this.state) {
      case ManagedService.STOPPED:
        state = "Stopped";
        break;
      case ManagedService.INITIALIZING:
        state = "Initializing";
        break;
      case ManagedService.IDLE:
        state = "Idle";
        break;
      case ManagedService.WORKING:
        state = "Working";
        break;
      case ManagedService.IDLE_AFTER_ERROR:
        state = "Error - Idle";
        break;
      case ManagedService.RETRYING_AFTER_ERROR:
        state = "Error - Retrying";
        break;
      }
    }
    return state;
  }

  public boolean isRunning() {
    synchronized (lock) {
      // Every state except STOPPED, including INITIALIZING and the error states, counts as
      // running.
      return (state != STOPPED ? true : false);
    }
  }

  public String getName11() {
    return name;
  }

  public String getStatusMessage() {
    return this.statusMessage;
  }

  public void resetErrorCount() {
    errorCount = 0;
  }

  public void stop() {
    log.debug("Service", name + " stop requested");
    stopRequested = true;
  }

  /**
   * Sets the state of the service. Handles the IDLE* and WORKING* states,
   * adding the error markers if the service has had errors.
   */
  protected void setState(final int state) {
    final int oldState;

    synchronized (lock) {
      oldState = this.state;

      // An IDLE or WORKING request becomes IDLE_AFTER_ERROR or RETRYING_AFTER_ERROR while
      // errorCount is above zero.
      switch (state) {
      case ManagedService.IDLE:
        if (errorCount > 0)
          this.state = ManagedService.IDLE_AFTER_ERROR;
        else
          this.state = ManagedService.IDLE;
        break;
      case ManagedService.WORKING:
        if (errorCount > 0)
          this.state = ManagedService.RETRYING_AFTER_ERROR;
        else
          this.state = ManagedService.WORKING;
        break;
      default:
        this.state = state;
        break;
      }
      log.trace("Service", name + "'s status changed to " + state
              + "  current Status is : " + this.state);
    }

    // Compares the requested state, not the stored one, so IDLE after errors still counts as a
    // change from IDLE_AFTER_ERROR.
    if (state != oldState && isPollingRequired()
        && ServiceManager.getInstance().getWakeProvider() != null)
      ServiceManager.getInstance().getWakeProvider().restartUi();
  }

  protected void recordError(final Throwable e) {
    // A throwable with no message leaves statusMessage null.
    statusMessage = e.getMessage();
    lastErrorTime = System.currentTimeMillis();
    errorCount++;
  }

  public boolean isPollingRequired() {
    return false;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o)
      return true;

    if (!(o instanceof ManagedService))
      return false;

    final ManagedService other = (ManagedService) o;
    if (name.equals(other.name))
      return true;

    return false;
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  protected void clearErrors() {
    this.errorCount = 0;
  }

  /**
   * Starts the service.
   */
  public void start() {
    log.debug("Service", name + " start requested");
    stopRequested = false;
  }

  @Override
  public String toString() {
    return "Service{" +
            "name='" + name + "125";
  }
}
