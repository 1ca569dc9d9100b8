/*
 * Keeps a header action button in step with GPS fix results. The GpsService calls onFixResult,
 * which stores the status code and message. While the app is in the foreground, refreshState then
 * maps the code to an icon and a message key, and DialogManager redraws the tabs, which read
 * getIcon. A restricted-GPS status can also raise an error dialog once per process, and tapping
 * the button acts on the latest stored status.
 */
package com.brasatix.biz.home;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.streetsmart.feature.R;
import com.brasatix.device.Application;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.gps.GpsService;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.DialogManager;
import com.brasatix.device.ui.HeaderLayout;
import com.brasatix.device.ui.MessageDialog;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.UserSettings;

import java.util.List;

/**
 * Appbar button which tracks status changes during GPS init. Also notifies the user with a dialog if there was some
 * error.
 */
public class GpsStatusNotifier implements GpsService.FixListener, HeaderLayout.ActionItem {
    /**
     * Static, so the automatic dialog appears at most once per process unless onFixResult is
     * called with force set; it is set only after the dialog has actually been shown.
     */
    private static boolean notified = false;

    /**
     * Compares the package of the top activity in the most recent task with this app's package,
     * ignoring case.
     */
    private boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> services = activityManager.getRunningTasks(1);
        boolean isActivityFound = services.get(0).topActivity.getPackageName().equalsIgnoreCase(context.getPackageName());
        return isActivityFound;
    }

    public static GpsStatusNotifier instance;

    /**
     * Registering here means the single instance receives fix results as soon as getInstance first
     * creates it.
     */
    private GpsStatusNotifier() {
        ServiceManager.getInstance().getGpsService().addListener(this);
    }

    public static GpsStatusNotifier getInstance() {
        if (null == instance) {
            instance = new GpsStatusNotifier();
        }
        return instance;
    }

    final private static int FIX_CANCELED = 116;
    final private static int GPS_REQUESTED = -1;
    final private static int GPS_ERROR = 1;
    final private static int GPS_POLLING_RESET = -4;
    final private static int GPS_COLLECTION_DISABLED = 117;
    final int GPS_UNDETERMINED = -11;


    /**
     * Starts at 0, so before any fix result a tap falls to the toast branch of onClick and shows
     * the localized initial message key.
     */
    int statusCode;
    String message = "gps.starting";
    int iconRes = R.drawable.gps_initializing;


    @Override
    public Drawable getBackground() {
        return null;
    }


    @Override
    public boolean isEnabled() {
        // The button is enabled only when the GPS service exists and reports that polling is
        // required.
        return ServiceManager.getInstance().getGpsService() != null && ServiceManager.getInstance().getGpsService().isPollingRequired();
    }

    @Override
    public Drawable getIcon() {
        // Returns whichever drawable refreshState last chose, so a status change only appears
        // after refreshState and a tab refresh.
        return NativeActivity.instance.getResources().getDrawable(iconRes);

    }

    @Override
    public void onFixResult(int status, String msg, boolean force) {
        // Status and message are stored before the foreground check, so onClick still acts on the
        // latest status even when the icon was not refreshed.
        statusCode = status;
        message = msg;

        // Status updates are ignored while another app is in the foreground
        if (NativeActivity.instance != null &&
                !isAppInForeground(NativeActivity.instance)) {
            return;
        }

        // Must run before refreshTabs so the header reads the new iconRes.
        refreshState();


        DialogManager.getInstance().refreshTabs();

        // Example: status GPS_POLLING_RESET with force false shows the dialog only if none was
        // shown yet in this process and shouldShowEula returns true.
        if ((force || !notified) && status == GPS_POLLING_RESET && Application.getInstance().shouldShowEula()) {

            // Show the "GPS is restricted" dialog unless notifications are suppressed in Settings
            if (!UserSettings.getBoolean("device.suppress.notifications", false)) {
                // refreshState has just set the restricted message key; a non-blank caller message
                // replaces it, so the dialog shows msg when given and the generic key otherwise.
                if (msg != null && !msg.trim().equals("")) message = msg;
                showGpsDialog();
                notified = true;
            }
        }
    }

    private void showGpsDialog() {
        // The positive button opens the system location settings and then resets the state to the
        // initializing icon; because force is false and the status is not GPS_POLLING_RESET, this
        // call cannot reopen the dialog.
        final DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                NativeActivity.instance.startActivity(i);
                onFixResult(GPS_UNDETERMINED, "gps.starting", false);
            }
        };
        final DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };


        // The message field is localized when the dialog is built, so the dialog shows whatever
        // key or text the field held when this method ran.
        final MessageDialog dlg = new MessageDialog("error.title",
                Localizer.getInstance().localize(message), "settings.title", "confirm.ok", yesListener, noListener);


        dlg.setCancelable(true);
        dlg.useErrorIcon();

        DialogManager.getInstance().showDialog(dlg);
    }


    @Override
    public void onClick(View button) {

        // A tap while in the restricted state reopens the dialog regardless of the notified flag.
        if (statusCode == GPS_POLLING_RESET) {
            showGpsDialog();
        } else if (statusCode == GPS_COLLECTION_DISABLED) {
            GpsService gps = ServiceManager.getInstance().getGpsService();
            // Restarts collection from the provider with the service's current mode and false.
            gps.collectFromProvider(gps.getMode(), false);
        } else {

            if (!StringUtils.isBlank(message)) {
                Toast toast = Toast.makeText(NativeActivity.instance,
                        Localizer.getInstance().localize(message), Toast.LENGTH_SHORT);

                // Places the toast at the top of the screen, pushed down to the bottom edge of the
                // tapped button.
                toast.setGravity(Gravity.TOP, 0, button.getBottom());
                toast.show();
            }
        }
    }

    public void refreshState() {
        // For GPS_ERROR and GPS_COLLECTION_DISABLED only the icon changes, so the message stays
        // the one passed to onFixResult; a code with no case keeps the previous icon along with
        // the passed message.
        switch (statusCode) {
            case GPS_UNDETERMINED:
                iconRes = R.drawable.gps_initializing;
                message = "gps.starting";
                break;

            case GPS_REQUESTED:
            case FIX_CANCELED:
                iconRes = R.drawable.gps_error;
                message = "gps.unavailable";
                break;

            case GPS_ERROR:
                iconRes = R.drawable.gps_error;
                break;

            case GPS_POLLING_RESET:
                iconRes = R.drawable.gps_restricted;
                message = "gps.restricted.error.msg";
                break;

            case GPS_COLLECTION_DISABLED:
                iconRes = R.drawable.gps_blocked;
                break;

            case 0:
                iconRes = R.drawable.gps_ok;
                message = "gps.ok";
                break;


        }
    }

}
