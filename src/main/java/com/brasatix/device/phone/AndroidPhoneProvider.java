/*
 * Implements PhoneProvider on Android: it launches call, dial and browser intents, vibrates, plays
 * a click, a generated prompt tone or a raw sound resource chosen by a user setting, and reports
 * device, memory and network details. Signal strength, battery level and charging state are cached
 * in fields that start at -1, -1 and false; startListening fills them by registering a phone-state
 * listener and a broadcast receiver, and stopListening unregisters both. The receiver also submits
 * DeviceEventTask events for charging changes, shutdown and airplane-mode changes. The mediaPlayer
 * field holds at most one player, which each playSound replaces and which completion or failure
 * clears.
 */
package com.brasatix.device.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.brasatix.device.Application;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.communication.task.DeviceEventTask;
import com.brasatix.device.notification.FCMReceiver;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.BatteryEvent;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.UserSettings;

import java.util.Date;

public class AndroidPhoneProvider implements PhoneProvider {
    private final String tag = "AndroidPhoneProvider";
    TelephonyManager telephonyManager;
    Context context;
    /**
     * Stays -1 until the first signal callback; afterwards it is on the GSM 0 to 31 scale, or -1
     * when the radio reports unknown.
     */
    int signalStrength = -1;
    SignalStateListener phoneStateListener = null;
    BatteryReceiver batteryReceiver = null;
    /**
     * Starting false means the first known charging status raises a CHARGING event, while a first
     * non-charging status raises none.
     */
    boolean charging = false;
    int batteryLevel = -1;
    /**
     * The app's raw resources, from the context this provider was made with.
     */
    private final String RAW_URI_PREFIX;
    /**
     * A new playSound stops and releases the previous player, so only one sound plays at a time.
     */
    MediaPlayer mediaPlayer;
    private final Logger2 log = Logger2.getLogger("UIInfo");

    private String normalizeSoundName(String sound) {
        // Turns a setting such as "Soft Chime" into "softchime" so it can be used as a raw
        // resource name; lower-casing uses the default locale.
        return sound.toLowerCase().replace(" ", "");
    }

    public AndroidPhoneProvider(Context context) {
        // The application context is kept for every later service lookup, receiver registration
        // and activity launch.
        this.context = context.getApplicationContext();
        this.telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        this.RAW_URI_PREFIX = "android.resource://" + this.context.getPackageName() + "/raw/";
    }

    public String getPhoneNumber() {
        return this.telephonyManager.getLine1Number();
    }

    public void vibrate2(int millis) {
        final AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        // Vibrates in normal and vibrate ringer modes; only silent mode skips it.
        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
            Vibrator v = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(millis);
        }
    }

    public void playTone(int tone, int duration, int volume) {
        // Nothing plays until the application reports it has started.
        if (!Application.isStarted()) {
            return;
        }
        final AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        // Only the normal ringer mode plays anything; silent and vibrate modes return without
        // sound.
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            String sound;
            // The value -2 always means the click resource and bypasses the user's sound choice,
            // including "None".
            if (tone == -2) {
                sound = "click";
            } else {
                String selectedSound = UserSettings.getStringOrDefault("selected.sound", "Default");

                if (selectedSound.equals("None")) {
                    return;
                }

                if (selectedSound.equals("Default")) {
                    // The caller's volume becomes the generator's volume on the ring stream.
                    final ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_RING, volume);

                    if (tg != null) {
                        // The prompt plays for its own length; the generator is freed after it.
                        tg.startTone(ToneGenerator.TONE_PROP_PROMPT, 300);

                        // Releasing 400 ms later, on the main looper, gives the 300 ms tone time
                        // to finish; releasing at once would cut it off, and never releasing would
                        // keep the native generator held.
                        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
                            public void run() {
                                tg.release();
                            }
                        }, 400);
                    }

                    return;
                }

                sound = this.normalizeSoundName(selectedSound);
            }

            this.playSound(sound);
        }
    }

    public void call(String no) {
        // The number must already carry a scheme, such as the "tel:" prefix PhoneService adds; the
        // new-task flag is required because the activity is started from a non-activity context.
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(no));
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(callIntent);
    }

    public String getDeviceName() {
        // For example, manufacturer "Acme" and model "X1" give "Acme-X1".
        return Build.MANUFACTURER + "-" + Build.MODEL;
    }

    public void dial(String no) {
        // Opens the dialer with the number filled in, leaving the user to start the call, unlike
        // call above.
        Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(no));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    public String getOsVersion() {
        // For example, API level 30 gives "Android_SDK:30".
        return "Android_SDK:" + Build.VERSION.SDK_INT;
    }

    public void openBrowser(String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.context.startActivity(i);
        } catch (Exception e) {
            // Any launch failure, such as no app handling the URL, is logged and swallowed.
            this.log.error(tag, "Exception while opening the browser", e);
        }
    }

    public void playSound(final String tone) {
        try {
            // The sound name is appended with no extension and resolved as a raw resource of this
            // package.
            Uri soundUri = Uri.parse(RAW_URI_PREFIX + tone);

            if (soundUri != null) {
                if (this.mediaPlayer != null) {
                    this.mediaPlayer.stop();
                    this.mediaPlayer.release();
                    this.mediaPlayer = null;
                }

                this.mediaPlayer = new MediaPlayer();
                // On completion the player in the field is stopped, released and cleared, so the
                // next playSound starts from null.
                this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer arg0) {
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                });
                this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                this.mediaPlayer.setDataSource(this.context, soundUri);
                // prepare runs synchronously on the caller's thread before playback starts.
                this.mediaPlayer.prepare();
                this.mediaPlayer.start();
            }
        } catch (Exception ex) {
            // Any failure, such as a missing resource, releases the half-built player and leaves
            // the sound silently unplayed.
            if (this.mediaPlayer != null) {
                this.mediaPlayer.release();
                this.mediaPlayer = null;
            }
        }
    }

    @Override
    public boolean isPushEnabled() {
        return FCMReceiver.isSdkSupported();
    }

    @Override
    public long getTotalMemory() {
        // These figures come from the app's Java runtime heap, not from device RAM.
        return Runtime.getRuntime().totalMemory();
    }

    @Override
    public long getFreeMemory() {
        return Runtime.getRuntime().freeMemory();
    }

    @Override
    public String getNetworkType() {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.context.getSystemService
                (Context.CONNECTIVITY_SERVICE);
        String connection = "";
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        // Returns an empty string when no network is active or connecting; mobile networks report
        // their subtype name (for example "LTE") and others their type name (for example "WIFI").
        if ((activeNetwork != null) && activeNetwork.isConnectedOrConnecting()) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                connection = activeNetwork.getSubtypeName();
            } else {
                connection = activeNetwork.getTypeName();
            }
        }

        return connection;
    }

    @Override
    public int getSignalStrength() {
        return signalStrength;
    }

    @Override
    public boolean isCharging() {
        return charging;
    }

    @Override
    public int getBatteryLevel() {
        log.debug(tag, "BatteryLevel : " + batteryLevel);
        return batteryLevel;
    }

    @Override
    public void startListening() {
        // Registration is posted through the wake provider rather than run on the caller's
        // thread.
        ServiceManager.getInstance().getWakeProvider().post(new Runnable() {
            @Override
            public void run() {
                TelephonyManager tm =
                        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                phoneStateListener = new SignalStateListener();
                int events = PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                        | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
                        | PhoneStateListener.LISTEN_SIGNAL_STRENGTH
                        | PhoneStateListener.LISTEN_SERVICE_STATE;
                tm.listen(phoneStateListener, events);

                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_BATTERY_CHANGED);
                filter.addAction(Intent.ACTION_SHUTDOWN);
                filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);

                batteryReceiver = new BatteryReceiver();
                // registerReceiver returns the current sticky ACTION_BATTERY_CHANGED intent, which
                // gives a level at once instead of waiting for the next broadcast.
                Intent battery = context.registerReceiver(batteryReceiver,
                        filter);

                // No battery broadcast has been sent yet when the intent is null.
                int level = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                // The raw EXTRA_LEVEL is stored with no scaling by EXTRA_SCALE, as in the receiver
                // below.
                batteryLevel = level;
                log.debug(tag, "BatteryLevel Percentage : " + batteryLevel);
            }
        });
    }

    @Override
    public void stopListening() {
        // The null checks and the resets below make a second stopListening call do nothing.
        if (null != phoneStateListener) {
            TelephonyManager tm =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            phoneStateListener = null;
        }

        if (null != batteryReceiver) {
            context.unregisterReceiver(batteryReceiver);
            batteryReceiver = null;
        }
    }

    private class SignalStateListener extends PhoneStateListener {
        public void onDataConnectionStateChanged(int state) {
            log.debug(tag, "Date Connection State changed : " + state);
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            log.debug(tag, "Service State changed : " + serviceState.getState());
        }

        public void onSignalStrengthsChanged(
                SignalStrength signalStrength) {
            if (signalStrength.isGsm()) {
                // From TS 27.007 Sec. 8.5: [0; 31] corresponds to RSSI of [-113 dBm; -51 dBm]
                // with 2 dBm granularity; 99 means unknown.
                AndroidPhoneProvider.this.signalStrength = signalStrength.getGsmSignalStrength();
                // 99 is turned into -1 so unknown matches the unset value.
                if (AndroidPhoneProvider.this.signalStrength == 99) {
                    AndroidPhoneProvider.this.signalStrength = -1;
                }
            } else {
                // EVDO dBm is preferred when negative, then CDMA; if neither is negative the
                // previous value is kept unchanged.
                int dbm = 0;
                if (signalStrength.getEvdoDbm() < 0) {
                    dbm = signalStrength.getEvdoDbm();
                } else if (signalStrength.getCdmaDbm() < 0) {
                    dbm = signalStrength.getCdmaDbm();
                }

                // Worked: -85 dBm gives (28)/2 = 14; -112 gives 0.5, which rounds to 1; -51 gives
                // 31. There is no clamp, so -40 gives 36.5, rounded to 37.
                if (dbm < 0) {
                    // Map dBm onto the GSM scale: [0; 31] corresponds to RSSI of [-113 dBm; -51 dBm] with 2 dBm granularity.
                    AndroidPhoneProvider.this.signalStrength = Math.round((float)
                            (dbm + 113) / 2);
                }
            }

            super.onSignalStrengthsChanged(signalStrength);
        }
    }

    private class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent battery) {
            if (battery == null) {
                return;
            }

            if (Intent.ACTION_BATTERY_CHANGED.equals(battery.getAction())) {
                // The level is updated on every battery broadcast, whether or not the status is
                // known.
                batteryLevel = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

                final int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS,
                        BatteryManager.BATTERY_STATUS_UNKNOWN);
                log.debug(tag, "BatteryStatus : " + status);
                // An unknown status leaves charging unchanged and raises no event.
                if (status != BatteryManager.BATTERY_STATUS_UNKNOWN) {
                    // Only STATUS_CHARGING counts as charging, so FULL while plugged in reads as
                    // not charging and, after charging, raises DISCHARGING.
                    boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;

                    // Events are raised only on a change, and the field is updated after the
                    // submit so the next broadcast compares against the new state.
                    if (charging != isCharging) {
                        // If it was plug, then its charging else its discharging.
                        int event = isCharging ? BatteryEvent.CHARGING : BatteryEvent.DISCHARGING;
                        //raise  an event with time stamp.
                        DeviceEventTask.submit(event, new Date());
                        charging = isCharging;
                    }
                }
            } else if (Intent.ACTION_SHUTDOWN.equals(battery.getAction())) {
                log.debug(tag, "Device switching off..");
                //raise an event for Shutdown with the time stamp.
                DeviceEventTask.submit(BatteryEvent.SHUTDOWN, new Date());
            } else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(battery.getAction())) {
                int event;
                // A true "state" extra means airplane mode turned on; a missing extra reads as
                // off.
                if (battery.getBooleanExtra("state", false)) {
                    event = BatteryEvent.AIRPLANE_MODE_ON;
                } else {
                    event = BatteryEvent.AIRPLANE_MODE_OFF;
                }
                DeviceEventTask.submit(event, new Date());
            }
        }
    }
}
