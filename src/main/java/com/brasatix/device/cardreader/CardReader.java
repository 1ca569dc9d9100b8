/*
 * A card reader that reports one read to a listener and can be cancelled while that read runs.
 */
package com.brasatix.device.cardreader;

import com.brasatix.device.io.ConnectionException;

import java.io.IOException;

public interface CardReader {
    public void cancel();

    public void read(CardReadListener listener) throws ConnectionException, IOException;
}
