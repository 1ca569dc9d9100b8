/*
 * Drives a card reader over a Connection. read connects, sends the init and mode commands, calls
 * onReady, then polls for bytes until a line end or '?' arrives. It turns the reply's last line
 * into an error id or a CardTrackData for the listener. read and cancel both synchronize on the
 * connection, and the cancelled flag set by cancel ends the polling loop.
 */
package com.brasatix.device.cardreader;

import com.brasatix.device.io.Connection;
import com.brasatix.device.io.ConnectionException;
import com.brasatix.device.util.Logger2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PrintekCardReader implements CardReader {
    private static final Logger2 log = Logger2.getLogger( "Peripheral" );

    Connection connection;
    boolean cancelled;

    static final byte[] initCommand = new byte[] { 0x1B, 0x1B, 0x01 };
    static final byte[] setModeCommand = new byte[] { 0x1B, 0x4D, 0x32, 0x30, 0x31, 0x0D };
    static final byte[] readCommand = new byte[] { 0x1B, 0x43 };

    public PrintekCardReader( final Connection connection ) {
        this.connection = connection;
    }

    private void parseResponse( final String response, final CardReadListener listener ) {
        // Takes the reply's last line. For "OK\n%/1/ABC?\n" (length 12) the search starts at index
        // 10, which skips the final newline. It finds the newline at index 2, so trackData is
        // "%/1/ABC?\n". With no newline, the whole reply is used.
        final int lineStart = response.lastIndexOf( '\n', response.length() - 2 ) + 1;
        final String trackData = response.substring( lineStart );
        log.info( "Printek", "Using " + trackData.length() + " characters" );

        // Any E,0 code counts as an error, and the checks below only refine the message id. A
        // later match replaces an earlier one, and an unlisted code such as E,01 stays badRead.
        if ( trackData.indexOf( "E,0" ) != -1 ) {
            String msgId = "mcr.error.badRead";

            // 05 - Swipe Timeout
            if ( trackData.indexOf( "E,05" ) != -1 ) {
                msgId = "mcr.error.timeout";
            }
            // 06 - Invalid Character in data
            if ( trackData.indexOf( "E,06" ) != -1 ) {
                msgId = "mcr.error.invalidCharacter";
            }
            // 07 - Invalid Track Number
            if ( trackData.indexOf( "E,07" ) != -1 ) {
                msgId = "mcr.error.invalidTrackNumber";
            }
            // 08 - You are trying to read a unsupported track
            if ( trackData.indexOf( "E,08" ) != -1 ) {
                msgId = "mcr.error.unsupportedTrack";
            }
            // 09 - Cancel Read Request
            if ( trackData.indexOf( "E,09" ) != -1 ) {
                msgId = "mcr.error.cancelRequest";
            }

            listener.onError( msgId );
        } else if ( trackData.indexOf( "%/1/E" ) != -1 || trackData.indexOf( "%/1/?" ) != -1 ) {
            // We didn't get a valid card read.
            listener.onError( "mcr.error.badRead" );
        } else {

            // The track is rebuilt from the text after %/1/ up to and including the last '?', with
            // one '%' in front. For example, %/1/B123^A^0305? gives start 4 and stop 15, and
            // becomes %B123^A^0305?.
            final int start = trackData.indexOf( "%/1/" ) + 4;
            final int stop = trackData.lastIndexOf( '?' );

            final CardTrackData track = new CardTrackData( "%" + trackData.substring( start, stop + 1 ) );

            listener.onCardRead( track );
        }
    }

    @Override
    public void cancel() {
        log.info( "Printek", "Cancelling read" );
        cancelled = true;

        // Only the flag is set outside the lock. A read in progress holds this lock until its loop
        // ends and it closes the connection, so this block waits for that.
        synchronized( connection ) {
            if ( connection.isConnected() ) {
                try {
                    connection.write( readCommand );
                    connection.flush();
                    connection.close();
                } catch ( final Exception e ) {
                    log.warn( "Printek", "Unable to properly cancel read" );
                    connection.abort();
                }
            }
        }
    }

    @Override
    public void read( final CardReadListener listener ) throws ConnectionException, IOException {
        try {
            synchronized( connection ) {
                // Cleared inside the lock so that a cancel from an earlier read does not end this
                // one.
                cancelled = false;

                // Attempt to connect
                connection.connect();

                // initialize
                connection.write( initCommand );
                // Configure
                connection.write( setModeCommand );

                // Make sure all data is sent before we continue
                connection.flush();

                log.info( "Printek", "Ready to read" );
                listener.onReady();

                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] chunk = null;
                int pos = 0;
                while ( !cancelled && connection.isConnected() ) {
                    final int available = connection.available();
                    if ( available > 0 ) {
                        chunk = new byte[available];
                        final int read = connection.read( chunk );

                        if ( read > 0 ) {
                            bytes.write( chunk, 0, read );
                        }
                        // Only the last byte of the latest chunk is tested, so a '?' or newline
                        // earlier in a chunk does not end the loop.
                        pos = read;

                        // End of stream ends the read; an empty read just polls again.
                        if ( pos == -1 || pos > 0 && ( chunk[pos - 1] == '\n' || chunk[pos - 1] == '?' ) ) {
                            break;
                        }
                    }
                }

                if ( !cancelled ) {
                    final String trackData = bytes.toString();
                    log.info( "Printek", "Read " + trackData.length() + " characters" );
                    this.parseResponse( trackData, listener );
                }

                connection.close();
            }
        } catch ( final ConnectionException e ) {
            // Connection failures reach the listener as not_enabled. The connection is aborted
            // rather than closed, and the exception is rethrown to the caller.
            listener.onError( "mcr.error.not_enabled" );
            connection.abort();
            log.warn( "Printek", "Connection exception", e );
            throw e;
        } catch ( final Exception e ) {
            // Any other failure, parse errors included, gives the listener a null message id
            // before the rethrow.
            listener.onError( null );
            connection.abort();
            throw e;
        }
    }
}
