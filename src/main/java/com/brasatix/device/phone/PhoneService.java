package com.brasatix.device.phone;

import com.brasatix.device.Application;
import com.brasatix.device.AppConfig;
import com.brasatix.device.system.service.ManagedService;
import com.brasatix.device.system.service.ServiceException;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.UserSettings;

public class PhoneService extends ManagedService {
    private final static Logger2 log = Logger2.getLogger("UIInfo");
    PhoneProvider provider;

    public PhoneService(PhoneProvider provider) {
        super("Phone");
        this.provider = provider;
    }

    private String normalizeUrl(String url) {
        if (StringUtils.isBlank(url)) {
            // A blank URL throws ServiceException, whereas placeCall returns quietly on blank
            // input.
            throw new ServiceException("Invalid URL: " + url);
        }

        String lowerUrl = url.toLowerCase();

        if (!lowerUrl.startsWith("http://")) {
            if (lowerUrl.startsWith("https://")) {
                return url;
            } else {
                return "http://" + url;
            }
        }

        return url;
    }

    private String extractDigits(String phoneNumber) {
        final StringBuffer buffer = new StringBuffer();
        // Bytes are tested one at a time, so for example "+1 (555) 010-2000" becomes
        // "15550102000".
        final byte[] bytes = phoneNumber.getBytes();
        char ch;

        for (int i = 0; i < bytes.length; i++) {
            ch = (char) bytes[i];

            if (Character.isDigit(ch)) {
                buffer.append(ch);
            }
        }

        return buffer.toString();
    }

    @Override
    public void stop() {
        super.stop();
        provider.stopListening();
    }

    public final void openUrl(String url) {
        final String safeUrl = normalizeUrl(url);

        provider.openBrowser(safeUrl);
    }

    public final void placeCall(String phoneNumber, boolean dialLocal) {
        if (StringUtils.isBlank(phoneNumber)) {
            return;
        }

        phoneNumber = extractDigits(phoneNumber);

        // Input with no digits at all, such as "ext", stops here.
        if (StringUtils.isBlank(phoneNumber)) {
            return;
        }

        // The tel: scheme gives the provider a URI it can parse into a call or dial intent.
        phoneNumber = "tel:" + phoneNumber;

        try {
            if (dialLocal) {
                dial(phoneNumber);
            } else {
                call(phoneNumber);
            }
        } catch (Exception ex) {
            log.error("PhoneService", "Could not place phone call. Value: " + phoneNumber, ex);
        }
        // Runs after any attempt, failed or not; only the two blank-input returns above skip it.
        Application.setStarted(true);
    }

    public final String getPhoneNumber() {
        String manager = provider.getPhoneNumber();
        // For example "15550102000" becomes "5550102000"; null and numbers of any other length
        // come back unchanged.
        if (manager != null && manager.length() == 11 && manager.startsWith("1")) {
            // Drop a leading country code 1
            return manager.substring(1);
        } else {
            return manager;
        }
    }

    public void vibrate(int millis) {
        provider.vibrate2(millis);
    }

    protected void call(String no) {
        provider.call(no);
    }

    public void playBeep(int tone) {
        // Defaults to 100 when unset; a volume of 0 or below plays nothing.
        int volume = UserSettings.getInt("beepVolume", 100);

        if (volume > 0) {
            try {
                provider.playTone(tone, 1000, volume);
            } catch (Exception ex) {
                log.error("PhoneService", "Got an Error Playing tone: " + ex);
            }
        }
    }

    protected void dial(String no) {
        provider.dial(no);
    }

    public String getDeviceModel() {
        // A non-blank customHost is returned as it is, without the 50-character cap.
        if (StringUtils.isBlank(AppConfig.customHost)) {
            String host = provider.getDeviceName();
            // For example, a 60-character name comes back as its first 50 characters.
            if (host != null && host.length() > 50) {
                return host.substring(0, 50);
            }
            return host;
        }
        log.debug("PhoneService", "Device model is hardcoded lets return it.");
        return AppConfig.customHost;
    }

    public String getOsVersion() {
        String os = provider.getOsVersion();
        if (StringUtils.isBlank(os)) {
            return "Unknown";
        }
        return os;
    }

    public boolean isPushEnabled() {
        return provider.isPushEnabled();
    }

    public int getBatteryLevel() {
        return provider.getBatteryLevel();
    }

    public long getTotalMemory() {
        return provider.getTotalMemory();
    }

    public long getFreeMemory() {
        return provider.getFreeMemory();
    }

    public String getNetworkType() {
        return provider.getNetworkType();
    }

    public int getSignalStrength() {
        return provider.getSignalStrength();
    }

    public boolean isCharging() {
        return provider.isCharging();
    }

    @Override
    public void start() {
        // startListening only posts the registration, so state 2 can be set before the listeners
        // are actually registered.
        super.start();
        provider.startListening();
        setState(2);
    }

    /** The device's first non-loopback IPv4 address, or null when it has none. */
    public String getIpAddress() throws java.net.SocketException {
        java.util.Enumeration<java.net.NetworkInterface> nets = java.net.NetworkInterface.getNetworkInterfaces();
        // getNetworkInterfaces can return null when there are none, which ends the loop and
        // returns null; addresses are checked in enumeration order and IPv6 ones are skipped.
        while (nets != null && nets.hasMoreElements()) {
            java.util.Enumeration<java.net.InetAddress> addrs = nets.nextElement().getInetAddresses();
            while (addrs.hasMoreElements()) {
                java.net.InetAddress addr = addrs.nextElement();
                if (!addr.isLoopbackAddress() && addr instanceof java.net.Inet4Address) {
                    return addr.getHostAddress();
                }
            }
        }
        return null;
    }

}
