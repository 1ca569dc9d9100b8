/*
 * Singleton scanner that launches the ZXing intent scan from NativeActivity.instance and passes
 * the returned text to the listener saved by the most recent startScan.
 */
package com.brasatix.device.barcode;

import com.google.zxing.integration.android.IntentIntegrator;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.util.Logger2;

public class IntentBarcodeScanner implements BarcodeScanner {
    
    private static BarcodeListener listener;
    
    private static IntentBarcodeScanner instance;
    private static final Logger2 log = Logger2.getLogger("Peripheral");

    public static IntentBarcodeScanner getInstance() {
        if(instance == null) {
            instance = new IntentBarcodeScanner();
        }
        
        return instance;
    }
    
    /**
     * Needs a prior startScan call with a non-null listener.
     */
    public static void deliverResult(String result) {
        listener.onBarcodeScanned(result);
    }
    
    private void startIntentScan() {
        IntentIntegrator integrator = new IntentIntegrator(NativeActivity.instance);
        integrator.initiateScan();
    }

    @Override
    public void startScan(BarcodeListener listener) {
        // The field is static, so this assignment is shared by every instance.
        this.listener = listener;
        if(this.listener != null) {
            startIntentScan();
        }
    }
}
