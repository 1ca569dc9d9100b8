/*
 * Service exception type for persistence failures, carrying a message and optionally a cause.
 */
package com.brasatix.device.persistence;

import com.brasatix.device.system.service.ServiceException;

public class PersistenceException extends ServiceException {
    public PersistenceException(String s) {
        super(s);
    }

    public PersistenceException(String s, Exception e) {
        super(s, e);
    }
}
