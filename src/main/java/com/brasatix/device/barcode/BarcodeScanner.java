/*
 * A scanner started with the listener that should receive its result.
 */
package com.brasatix.device.barcode;

public interface BarcodeScanner {
    public void startScan(BarcodeListener listener);
}
