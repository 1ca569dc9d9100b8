package com.brasatix.device.system.service;

/**
 * A generic exception during the operation of a service.
 */
public class ServiceException extends RuntimeException {
  public ServiceException(final String message) {
    this(message, null);
  }

  public ServiceException(final String message, final Exception e) {
    // The cause is only added to the message text and is not set as the chained cause; with no
    // cause the text ends in "null".
    super(message + ", cause : " + e);
  }
}
