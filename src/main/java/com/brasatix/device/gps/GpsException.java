/*
 * Carries a numeric error code with the message; the provider raises codes 1 and 3.
 */
package com.brasatix.device.gps;

import com.brasatix.device.system.service.ServiceException;

public class GpsException extends ServiceException
{
    int errorCode;

    public GpsException(String string, int code)
    {
        super(string);
        errorCode = code;
    }
}
