/*
 * Callback that receives each scanned barcode value as a string.
 */
package com.brasatix.device.barcode;

public interface BarcodeListener {
    public boolean onBarcodeScanned(String value);
}
