/*
 * Shows an hourly toast with a pairing message and the paired license plate while user settings
 * hold a plate number. refresh starts the hourly task when a plate exists and none is running, and
 * stops it when the plate is gone. The timer, the task and the last toast live in static fields
 * shared through a lazily created singleton. Each toast is posted through the wake provider, shown
 * only once Application has started, and placed near the top of the screen.
 */
package com.brasatix.biz.poi;

import android.content.Context;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import com.brasatix.device.Application;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.UserSettings;
import com.brasatix.device.system.service.ServiceManager;

import java.util.TimerTask;

public class PairingToast {

    private static final Logger2 log = Logger2.getLogger("UIInfo");
    private static PairingToast instance;
    private static TimerTask timerTask;
    private static Toast toast;

    private PairingToast() {
    }

    public static PairingToast getInstance() {
        if (instance == null) {
            instance = new PairingToast();
        }
        return instance;
    }

    private void showToast(final String message) {
        // Runs on the thread that calls showToast, which is the timer task's thread, and prepares
        // a Looper there if that thread has none.
        if (null == Looper.myLooper()) {
            Looper.prepare();
        }
        ServiceManager.getInstance().getWakeProvider().post(new Runnable() {

            @Override
            public void run() {
                if (Application.isStarted()) {
                    toast = Toast.makeText(NativeActivity.instance, message, Toast.LENGTH_SHORT);
                    // The vertical offset is one sixth of the display height; a 1200-pixel display
                    // puts the toast 200 pixels below the top.
                    toast.setGravity(Gravity.TOP, 0, ((WindowManager) NativeActivity.instance.getSystemService(Context.WINDOW_SERVICE))
                            .getDefaultDisplay().getHeight() / 6);
                    toast.show();
                }

            }

        });

    }

    private void startTimer() {
        // Cancels any earlier task first, so at most one pairing task from this class stays
        // scheduled.
        stopTimer();
        timerTask = new PairingTask();
        // No initial delay, then a period of 3,600,000 ms (one hour), so the first toast appears
        // at once.
        Application.getInstance().getTimer().schedule(timerTask, 0, 60 * 60 * 1000);
    }

    private void stopTimer() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    public synchronized void refresh() {
        if ((UserSettings.getString("emrm.pairedLicensePlateNumber") == null)) {
            stopTimer();
        } else if (timerTask == null) {
            startTimer();
        }
    }

    class PairingTask extends TimerTask {

        @Override
        public void run() {
            try {
                PairingToast.this.showToast(Localizer.getInstance().getString("summary.vehicle.pairing.msg") + " "
                        + UserSettings.getString("emrm.pairedLicensePlateNumber"));
            } catch (Exception e) {
                log.error("", "Error in displaying the Pair/Un-Pair toast message.", e);

            }

        }

    }

}
