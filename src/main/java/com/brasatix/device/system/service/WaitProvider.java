package com.brasatix.device.system.service;

/**
 * How a ThreadedService blocks between work cycles and is woken again.
 */
public interface WaitProvider {

  public void cancel();

  public void signal(final Object object);

  public void await(final Object object, long l) throws InterruptedException;

  public void wake(final Object object);
}
