/*
 * Managed service over an array of barcode scanners indexed by type, where index 2 is the picture
 * scanner. Scanning counts as enabled for any device.barcode setting other than "0", which is the
 * default, and each setState call also notifies the state listener.
 */
package com.brasatix.device.barcode;

import com.brasatix.device.system.service.ManagedService;
import com.brasatix.device.util.UserSettings;

public class BarcodeService extends ManagedService {
    
    public interface StateListener {
        public void onStateChanged();
    }

    BarcodeScanner scanner = null;
    BarcodeScanner[] scanners;
    StateListener stateListener;

    public BarcodeService(BarcodeScanner[] scanners) {
        super("BarcodeService");
        this.scanners = scanners;
    }
    
    private void logMessage(String message) {
        log.debug("BarcodeService", message);
    }
    
    /**
     * True only when the array is long enough to hold the index and has a scanner there; for
     * example, a two-element array has no type 2.
     */
    private boolean hasScanner(short type) {
        return (scanners != null && scanners.length >= (type + 1) && scanners[type] != null);
    }
    
    @Override
    public void stop() {
        logMessage("stopping barcode service");
        if(scanner != null) {
            // A null listener makes IntentBarcodeScanner clear its stored listener without
            // starting a scan.
            scanner.startScan(null);
            scanner = null;
        }
        super.stop();
    }
    
    @Override
    protected void setState(int state) {
        super.setState(state);
        if(stateListener != null) {
            stateListener.onStateChanged();
        }
    }
        
    public void scanPicture(BarcodeListener listener) {
        if(hasPictureScanner()) {
            scanners[2].startScan(listener);
        } else {
            logMessage("picture barcode scanning is not supported");
        }
    }
    
    public boolean hasPictureScanner() {
        return hasScanner((short) 2);
    }
    
    public boolean isBarcodeEnabled() {
        return !("0".equals(UserSettings.getStringOrDefault("device.barcode", "0")));
    }
    
	@Override
	public boolean isPollingRequired() {
		return scanners != null && scanners.length > 0 && !("0".equals(UserSettings.getStringOrDefault("device.barcode", "0")));
	}
}
