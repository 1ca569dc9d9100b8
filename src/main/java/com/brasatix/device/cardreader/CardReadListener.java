/*
 * Callbacks a card reader makes during one read: ready, card data, or an error id.
 */
package com.brasatix.device.cardreader;

public interface CardReadListener {
    public void onReady();

    public void onCardRead(CardTrackData trackData);

    public void onError(String msgId);
}
