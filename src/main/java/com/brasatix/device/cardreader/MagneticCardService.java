/*
 * Runs card reads as a threaded service. A caller installs a listener, and each doWork pass hands
 * it to the reader when the device.mcr setting is on, or reports not_enabled to it otherwise.
 * Clearing the listener or stopping the service cancels the reader. Polling and reads both depend
 * on that same setting, which is read fresh on every call.
 */
package com.brasatix.device.cardreader;

import com.brasatix.device.io.ConnectionException;
import com.brasatix.device.system.service.ThreadedService;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.UserSettings;

import java.io.IOException;

public class MagneticCardService extends ThreadedService {
    private static final Logger2 log = Logger2.getLogger( "Peripheral" );

    CardReader reader;
    CardReadListener listener;

    public MagneticCardService( final CardReader reader ) {
        super( "MCR" );
        this.reader = reader;
    }

    @Override
    public void stop() {
        if ( reader != null ) {
            reader.cancel();
        }

        super.stop();
    }

    // A null listener cancels any read in progress
    public void setListener( final CardReadListener listener ) {
        // The listener is stored before the null check, so even with no reader a non-null listener
        // stays set, and doWork reports the missing reader to it as an error.
        this.listener = listener;

        if ( listener == null ) {
            if ( reader != null ) {
                log.debug( "MCR", "cancelling read operation" );
                reader.cancel();
            }
        } else {
            if ( reader == null ) {
                log.warn( "MCR", "Attempting to scan card but no provider is available." );
                return;
            }

            this.listener = listener;
        }
    }

    @Override
    public boolean isPollingRequired() {
        return (UserSettings.getBoolean( "device.mcr", false ));
    }

    @Override
    public void doWork() throws ConnectionException, IOException {
        // The setting is checked again on each pass. Turning it off after a listener is set makes
        // the next pass report a not_enabled error instead of reading.
        if ( listener != null && reader != null && UserSettings.getBoolean( "device.mcr", false ) ) {
            reader.read( listener );
        } else if ( listener != null ) {
            log.warn( "MCR", "Attempting to scan card but preference is disabled." );
            listener.onError( "mcr.error.not_enabled" );
        }
    }

    @Override
    protected long getWaitTime() {
        // Given to ThreadedService in milliseconds: 10 * 1000L = 10000, ten seconds.
        return 10 * 1000L;
    }

}
