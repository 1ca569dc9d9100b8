/*
 * Turns sync events from SyncTask.SyncListener into user-facing output: modal dialogs while the
 * application is started, and Android status-bar notifications otherwise. Callbacks either store
 * count text in the static pendingMessages table (onAlert) or add Alert objects to alertQueue.
 * isUiActive later drains both on a new thread, either showing the last queued alert as a dialog
 * or posting grouped notifications through showNotifications. Every dialog shown restarts a timer
 * that periodically requests a sync, and cancelling a dialog stops it. The static flags
 * upgradeDialogShown and pairingPromptShown, once set here, keep the upgrade and pairing prompts
 * from being raised again.
 */
package com.brasatix.device.communication.task;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.streetsmart.feature.R;
import com.brasatix.device.system.DeactivateDeviceTask;
import com.brasatix.biz.mileage.TripMotionDetectionService;
import com.brasatix.biz.poi.PairingToast;
import com.brasatix.biz.poi.VehicleListController;
import com.brasatix.biz.settings.SettingsBase;
import com.brasatix.biz.timecard.TimecardActionManager;
import com.brasatix.collections.SortableList;
import com.brasatix.device.Application;
import com.brasatix.device.BackgroundService;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.notification.NotificationHelper;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.MessageDialog;
import com.brasatix.device.ui.DialogManager;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.UserSettings;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimerTask;

public class NotificationManager2 implements DialogInterface.OnCancelListener,
    SyncTask.SyncListener {
    /**
     * Static, so one periodic sync request is shared by all instances; only scheduleRefresh and
     * cancelScheduledRefresh set it.
     */
    private static RefreshTimerTask refreshTask;

    @Override
    public void onCancel(DialogInterface di) {
        // showAlert sets this manager as the cancel listener of each dialog it shows, so
        // cancelling an alert, including through dismissAlert, stops the periodic sync request;
        // dismissAlert restarts it if another alert is then shown.
        cancelScheduledRefresh();
    }

    /**
     * Set once an upgrade prompt is shown or posted; onAuthenticate and showNotifications check it
     * so later upgrade notices are neither queued nor posted. Nothing in this class clears it.
     */
    public static boolean upgradeDialogShown = false;

    /**
     * Set just before showPairingPrompt is called, so onSyncStatus raises the pairing prompt at
     * most once while this class stays loaded.
     */
    private static boolean pairingPromptShown = false;

    /*
     * pendingMessages is a hashtable of all messages waiting to be displayed on status bar
     */
    private static Hashtable<String, String> pendingMessages;

    /*
     * an alert waiting in the queue
     */
    public static class Alert {
        /**
         * The only constructor that sets url, used by onAuthenticate and by onDataReset with a
         * null url; persistent stays false.
         */
        private Alert(String key, String message, String url, boolean important) {
            this.important = important;
            this.message = message;
            this.key = key;
            this.url = url;
        }

        /**
         * Delegates to the four-argument constructor with persistent false, leaving url null.
         */
        public Alert(String key, String message, boolean important) {
            this(key, message, important, false);
        }

        public Alert(String key, String message, boolean important, boolean persistent) {
            this.important = important;
            this.message = message;
            this.key = key;
            this.persistent = persistent;
        }

        boolean important;
        String url;
        String message;
        String key;
        /**
         * Persistent alerts get the error icon in showAlert; only onSyncError creates them.
         */
        boolean persistent;
    }

    /*
     * alertQueue holds the alerts waiting to be shown
     */
    SortableList<Alert> alertQueue = new SortableList<Alert>(4);

    /*
     * statusListeners are notified of the sync status
     */
    SortableList<SyncTask.SyncCallback> statusListeners = new SortableList<SyncTask.SyncCallback>();

    /*
     * cancels the dialog and shows the last queued alert
     */
    private void dismissAlert(DialogInterface di) {
        // cancel rather than dismiss, so the cancel listener that showAlert sets can stop the
        // refresh timer before the next alert restarts it.
        di.cancel();
        // Alerts are taken from the end, so the most recently queued one comes next: with queue
        // [A, B], B is shown and removed, and A waits until B is dismissed.
        int i = alertQueue.size() - 1;
        if (i >= 0) {
            showAlert(alertQueue.get(i));
            alertQueue.remove(i);
        }
    }

    /**
     * builds pending message to be added to status bar
     * @param messageKey pending message key
     */
    private String buildMessageText(String messageKey) {
        // Returns an empty string when the key is not pending, so callers can concatenate several
        // keys and test the result for blankness. For a pending key the text is two spaces, the
        // localized label for the key, then the stored value with no separator; a value of "3"
        // under jobs.alert.new.message gives two spaces, the label, then "3".
        StringBuffer messageTextBuff = new StringBuffer();
        if (pendingMessages.containsKey(messageKey)) {
            messageTextBuff.append("  ");
            messageTextBuff.append(Localizer.getInstance().getString(messageKey));
            messageTextBuff.append(pendingMessages.get(messageKey));
        }
        return messageTextBuff.toString();
    }

    /**
     * Posts one notification per category under a fixed id per category, merging the new, updated
     * and deleted texts of jobs, supervisors, locations and forms into one body each; timesheet
     * and message counts are posted on their own. A category is skipped when none of its keys is
     * pending.
     */
    private void showNotifications() {
        NotificationHelper notifier =
            new NotificationHelper(BackgroundService.appContext);

        StringBuffer jobTextBuff = new StringBuffer();
        jobTextBuff.append(buildMessageText("jobs.alert.new.message"));
        jobTextBuff.append(buildMessageText("jobs.alert.updated.message"));
        jobTextBuff.append(buildMessageText("jobs.deleted"));
        if (!StringUtils.isBlank(jobTextBuff.toString())) {
            notifier.show(1,
                Localizer.getInstance().getString("jobs.title") + " Updates...", jobTextBuff
                    .toString());
        }

        if (pendingMessages.containsKey("timesheets.alert.update.message")) {
            notifier
                .show(
                    5,
                    Localizer.getInstance().getString("timesheets.alert.update.message"),
                    pendingMessages.get("timesheets.alert.update.message"));
        }
        if (pendingMessages.containsKey("messages.alert.new.message")) {
            notifier.show(2, Localizer
                .getInstance().getString("messages.alert.new.message"), Localizer.getInstance().getString(
                "messages.alert.new.message")
                + pendingMessages.get("messages.alert.new.message"));
        }

        StringBuffer supervisorNameBuff = new StringBuffer();
        supervisorNameBuff
            .append(buildMessageText("supervisor.alert.new.message"));
        supervisorNameBuff
            .append(buildMessageText("supervisor.alert.updated.message"));
        supervisorNameBuff
            .append(buildMessageText("supervisor.alert.deleted.message"));
        if (!StringUtils.isBlank(supervisorNameBuff.toString())) {
            notifier.show(7,
                Localizer.getInstance().getString("supervisor.title") + " Updates...",
                supervisorNameBuff.toString());
        }

        StringBuffer locationNameBuff = new StringBuffer();
        locationNameBuff
            .append(buildMessageText("locations.alert.new.message"));
        locationNameBuff
            .append(buildMessageText("locations.alert.update.message"));
        locationNameBuff.append(buildMessageText("locations.deleted"));
        if (!StringUtils.isBlank(locationNameBuff.toString())) {
            notifier.show(4,
                Localizer.getInstance().getString("locations.title") + " Updates...",
                locationNameBuff.toString());
        }

        StringBuffer formBuff = new StringBuffer();
        formBuff.append(buildMessageText("forms.alert.new.message"));
        formBuff.append(buildMessageText("forms.alert.updated.message"));
        if (!StringUtils.isBlank(formBuff.toString())) {
            notifier.show(3, Localizer.getInstance()
                .getString("forms.title") + " Updates...", formBuff.toString());
        }

        // clear once pending messages are added to status bar
        pendingMessages.clear();

        // Only four alert keys are posted here; other queued alerts, such as notify.title from
        // onNotification, get no notification and are removed by the clear after the loop.
        Iterator<Alert> i = alertQueue.iterator();
        int id = 0;
        String title = "";
        String msg = "";
        while (i.hasNext()) {
            Alert alert = i.next();
            // Reset and language alerts use the same localized string for title and body.
            if (alert.key.equals("reset.title")) {
                id = 6;
                title = Localizer.getInstance().getString("reset.title");
                msg = Localizer.getInstance().getString("reset.title");
                notifier.show(id, title, msg);
            } else if (alert.key.equals("language.changed.title")) {
                id = 8;
                title = Localizer.getInstance().getString("language.changed.message");
                msg = Localizer.getInstance().getString("language.changed.message");
                notifier.show(id, title, msg);
            } else if (alert.key.equals("upgrade.check.title")) {
                // Checked here as well as in onAuthenticate: if two upgrade alerts are queued,
                // only the first is posted.
                if (!upgradeDialogShown) {
                    Bundle bundle = new Bundle();
                    bundle.putString("message", alert.message);
                    bundle.putString("url", alert.url);
                    notifier.show(9,
                        Localizer.getInstance().getString("upgrade.check.title"),
                        alert.message,
                        bundle);
                    upgradeDialogShown = true;
                }
            } else if (alert.key.equals("notify.overflow.title")) {
                Bundle bundle = new Bundle();
                bundle.putString("message", alert.message);
                notifier.show(10,
                    Localizer.getInstance().getString("notify.overflow.title"),
                    alert.message,
                    bundle);
            }
        }
        // Removes every queued alert, whether or not it was posted.
        alertQueue.clear();
    }

    public NotificationManager2() {
        super();
        // pendingMessages is static, so each new instance replaces the table seen by all instances
        // and drops any text still pending.
        pendingMessages = new Hashtable<String, String>();
    }

    /**
     * Builds one of three dialogs by key: a Yes/No upgrade prompt when a url is present, a reset
     * prompt whose single button deactivates the device, or a plain OK dialog. Upgrade and OK
     * dialogs move on to the next queued alert through dismissAlert. A null alert returns before
     * the refresh timer is touched.
     */
    public void showAlert(final Alert alert) {
        if (alert == null) {
            return;
        }

        // Restarts the periodic sync request for every alert shown; see scheduleRefresh.
        scheduleRefresh();

        MessageDialog alertDialog = null;

        if (alert.url != null && alert.key.equals("upgrade.check.title")) {
            DialogInterface.OnClickListener yesListener =
                new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface di, int i) {
                    // Any RuntimeException from opening the url is ignored, and finally still
                    // dismisses the dialog and shows the next queued alert.
                    try {
                        // open the upgrade url
                        ServiceManager.getInstance().getPhoneService().openUrl(alert.url);
                    } catch (RuntimeException e) {
                    } finally {
                        dismissAlert(di);
                    }
                }
            };

            DialogInterface.OnClickListener noListener =
                new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface di, int i) {
                    dismissAlert(di);
                }
            };

            alertDialog =
                new MessageDialog(alert.key, alert.message, "confirm.yes",
                    "confirm.no", yesListener, noListener);
            // Marks the upgrade prompt as shown so onAuthenticate stops queuing further upgrade
            // notices.
            upgradeDialogShown = true;
        } else if (alert.key.equals("reset.title")) {
            DialogInterface.OnClickListener yesListener =
                new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface di, int i) {
                    // Clears all notifications and queues device deactivation on the wake
                    // provider. The plain dismiss that follows neither drains the queue nor calls
                    // the cancel listener.
                    NotificationHelper.cancelAll();
                    ServiceManager.getInstance().getWakeProvider().enqueue(
                        new DeactivateDeviceTask());
                    di.dismiss();
                }
            };

            alertDialog =
                new MessageDialog(alert.key, alert.message, "exit.title",
                    yesListener);
        } else {
            DialogInterface.OnClickListener onListener =
                new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int i) {
                    dismissAlert(di);
                }
            };

            alertDialog =
                new MessageDialog(alert.key, alert.message, "confirm.ok",
                    onListener);
        }

        // Only alerts from onSyncError are persistent, so sync failures get the error icon.
        if (alert.persistent) {
            alertDialog.useErrorIcon();
        }

        // This manager's onCancel stops the refresh timer that scheduleRefresh started above.
        alertDialog.setCancelListener(this);
        alertDialog.setQuiet(true);

        DialogManager.getInstance().showDialog(alertDialog);
    }

    @Override
    public void onAlert(String messageKey, String message) {
        // A later value for the same key replaces the earlier one; the text waits until isUiActive
        // either posts or clears it.
        pendingMessages.put(messageKey, message);
    }

    @Override
    public void onCallbackRegistered(SyncTask.SyncCallback callback) {
        if (statusListeners != null) {
            statusListeners.remove(callback);
        }
    }

    @Override
    public void onConsentChanged(boolean consent) {
        // Passes the consent answer to the dialog of the active GPS provider.
        ServiceManager.getInstance().getGpsService().getActiveProvider().dismissConsentDialog(consent);
    }

    @Override
    public void onConfigChanged() {
        // Acts only when automatic trip detection is enabled. With setting 100075 on,
        // notifications 19 and 27 are cancelled, and monitoring stops only if the end-shift status
        // is 4; with any other status nothing more happens and the auto drive detection setting is
        // not read. Otherwise monitoring starts when auto drive detection is on.
        if (TripMotionDetectionService.isAutoDetectEnabled()) {
            if (UserSettings.getBoolean("100075",
                false)) {
                NotificationHelper.cancel(19);
                NotificationHelper.cancel(27);
                if (TimecardActionManager.getInstance().getEndShiftStatus() == 4) {
                    TripMotionDetectionService.getInstance().stopMonitoring();
                    return;
                }
            } else if (UserSettings.getBoolean("auto.drive.detection.setting",
                false)) {
                TripMotionDetectionService.getInstance().startMonitoring();
            }
        }
    }

    @Override
    public void onDataReset() {
        // Shown at once rather than queued, so it does not wait for isUiActive; the null url keeps
        // it out of the upgrade branch of showAlert.
        showAlert(new Alert("reset.title", Localizer.getInstance().getString(
            "exit.message"), null, false));
    }

    @Override
    public void onLanguageChanged() {
        // Only queued; it becomes a dialog or notification 8 on the next isUiActive call.
        alertQueue.add(new Alert("language.changed.title", Localizer.getInstance().getString(
            "language.changed.message"), false));
    }

    @Override
    public void onNotification(String message) {
        // Has no url, so it shows as an OK dialog when the app is started; showNotifications has
        // no case for notify.title.
        alertQueue.add(new Alert("notify.title", message, true));
    }

    @Override
    public void onSyncCallback(SyncTask.SyncCallback callback) {
        // Creates the list on demand if it is null, so a callback can always be added.
        if (statusListeners == null) {
            statusListeners = new SortableList<SyncTask.SyncCallback>();
        }
        statusListeners.add(callback);
    }

    @Override
    public void onSyncError(String messageKey, String message, Throwable syncException) {
        // Ignored only when both key and message are blank. With the app started the error becomes
        // a persistent dialog at once; otherwise it is posted as notification 13 with the message
        // in the bundle.
        if (!StringUtils.isBlank(messageKey)
            || !StringUtils.isBlank(message)) {
            if (Application.isStarted()) {
                showAlert(new Alert(messageKey, message, true, true));
            } else {
                NotificationHelper notifier =
                    new NotificationHelper(BackgroundService.appContext);
                Bundle bundle = new Bundle();
                bundle.putString("message", message);
                notifier
                    .show(
                        13,
                        Localizer.getInstance().getString(messageKey), message, bundle);
            }
        }
    }

    @Override
    public void onSyncStatus(SyncTask.SyncStatus syncStatus) {
        // Listeners are called in list order; null entries are skipped.
        if (statusListeners != null) {
            for (int i = 0; i < statusListeners.size(); i++) {
                if (statusListeners.get(i) != null)
                    statusListeners.get(i).onSyncComplete(syncStatus);
            }
        }
        PairingToast.getInstance().refresh();
        // Every condition must hold: app started, not yet prompted, in-vehicle pairing on,
        // start-up pairing allowed (default true, written by the prompt's checkbox),
        // shouldShowTerms true, and not setting 100075 on together with end-shift status 4.
        if (Application.isStarted() &&
            !pairingPromptShown &&
            UserSettings.getBoolean("device.invehiclepairing",
                false) &&
            UserSettings.getBoolean(
                "emrm.appStartPairingAllowed",
                true) &&
            Application.getInstance().shouldShowTerms() &&
            !(UserSettings.getBoolean(
                "100075", false) &&
                TimecardActionManager.getInstance()
                .getEndShiftStatus() == 4)) {
            // Set before the UI work is posted, so a later sync status cannot open a second
            // prompt.
            pairingPromptShown = true;
            showPairingPrompt();
        }

        // Alarms are refreshed after every sync status while the timecard setting is on.
        if (UserSettings.getBoolean("show.timecard", false)) {
            SettingsBase settingsBase = new SettingsBase(BackgroundService.appContext);
            settingsBase.refreshAlarms();
        }
    }

    @Override
    public void onAuthenticate(String url, String message) {
        // Dropped once an upgrade prompt has been shown or posted; the url kept on the alert
        // selects the Yes/No upgrade dialog in showAlert.
        if (!upgradeDialogShown) {
            alertQueue.add(new Alert("upgrade.check.title", message, url, false));
        }
    }

    @Override
    public boolean isUiActive() {
        // With nothing queued it returns false, and any pending count text stays for a later call.
        if (alertQueue.isEmpty()) {
            return false;
        }

        Thread th;

        // when the app is started the last queued alert is shown as a dialog,
        // otherwise everything goes to the status bar
        if (Application.isStarted()) {
            // counts of a sync in front are not kept for a later status bar notification
            pendingMessages.clear();
            // Shows only the last queued alert; the rest follow one by one as each dialog is
            // dismissed.
            th = new Thread(new Runnable() {
                @Override
                public void run() {
                    int i =  alertQueue.size() - 1;
                    if (i >= 0) {
                        showAlert(alertQueue.get(i));
                        alertQueue.remove(i);
                    }
                }
            });
        } else {
            // Posts pending counts and queued alerts as notifications, then clears both.
            th = new Thread(new Runnable() {
                @Override
                public void run() {
                    showNotifications();
                }
            });
        }
        th.start();
        // Returns true as soon as the thread starts, before anything is shown.
        return true;
    }

    @Override
    public void showRejectedCounts(int totalLocations, int totalFlexFields, int totalMessages) {
        // Builds the overflow text from non-zero totals only: totals 2, 0 and 5 give the overflow
        // message, a space, the jobs title with " (2) " and the messages title with " (5) ".
        // totalLocations is labelled with the jobs title and totalFlexFields with the locations
        // title.
        StringBuilder msgBuffer = new StringBuilder(Localizer.getInstance().getString("notify.overflow.message"));
        msgBuffer.append(" ");
        if (totalLocations > 0) {
            msgBuffer.append(Localizer.getInstance().getString("jobs.title"));
            msgBuffer.append(" (");
            msgBuffer.append(totalLocations);
            msgBuffer.append(") ");
        }
        if (totalFlexFields > 0) {
            msgBuffer.append(Localizer.getInstance().getString("locations.title"));
            msgBuffer.append(" (");
            msgBuffer.append(totalFlexFields);
            msgBuffer.append(") ");
        }
        if (totalMessages > 0) {
            msgBuffer.append(Localizer.getInstance().getString("messages.title"));
            msgBuffer.append(" (");
            msgBuffer.append(totalMessages);
            msgBuffer.append(") ");
        }
        // Only queued; showNotifications posts it as notification 10 when the app is not started.
        alertQueue.add(new Alert("notify.overflow.title", msgBuffer.toString(), false));
    }

    private void scheduleRefresh() {
        // The previous task is cancelled before a new one is stored in the static field.
        cancelScheduledRefresh();
        // The interval setting is in seconds: 30 gives 30000 ms, so the first sync request fires
        // after 30 s and then every 30 s. A missing setting reads 0 and no timer is scheduled.
        int refreshRate =
            (UserSettings.getInt("job.notification.interval", 0)*1000);
        if (refreshRate > 0) {
            refreshTask = new RefreshTimerTask();
            Application
                .getInstance().getTimer().schedule(refreshTask, refreshRate,
                    refreshRate);
        }
    }

    public void cancelScheduledRefresh() {
        if (refreshTask != null) {
            // A cancelled TimerTask does not run again; clearing the field lets the next
            // scheduleRefresh start a new one.
            refreshTask.cancel();
            refreshTask = null;
        }
    }

    // periodically requests a sync
    class RefreshTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the timer thread and only asks the communication service to sync now.
            ServiceManager.getInstance().getCommunicationService().requestSyncNow();
        } // run
    } // RefreshTimerTask

    /**
     * All view work is posted to the UI thread of NativeActivity.instance.
     */
    private void showPairingPrompt() {
        NativeActivity.instance.runOnUiThread(new Runnable()
        {
            public void run() {
                final String MSG_PREFIX = "emrm.app.start.prompt";
                final String title = Localizer.getInstance().getString(MSG_PREFIX + ".title");
                String licensePlate =
                    UserSettings
                    .getString("emrm.pairedLicensePlateNumber");
                StringBuffer msgBuffer = new StringBuffer();
                String message;
                // Names the currently paired plate in quotes when one is stored; otherwise the
                // generic prompt text is used.
                if (!StringUtils.isBlank(licensePlate)) {
                    msgBuffer
                        .append(Localizer.getInstance().getString(MSG_PREFIX + ".paired.msg.part1"));
                    msgBuffer.append(" '").append(licensePlate).append("'");
                    msgBuffer
                        .append(Localizer.getInstance().getString(MSG_PREFIX + ".paired.msg.part2"));
                } else {
                    msgBuffer.append(Localizer.getInstance().getString(MSG_PREFIX + ".msg"));
                }
                message = msgBuffer.toString();

                final String submessage =
                    Localizer.getInstance().getString(MSG_PREFIX + ".submsg");

                final String yes = Localizer.getInstance().getString("confirm.yes");
                final String no = Localizer.getInstance().getString("confirm.no");

                final AlertDialog dialog =
                    new AlertDialog.Builder(NativeActivity.instance).create();
                dialog.setTitle(title);
                dialog.setMessage(message);
                dialog.setIcon(R.drawable.prompt_icon);

                final CheckBox box = new CheckBox(NativeActivity.instance);
                box.setText(submessage);
                box.setTextColor(Color.WHITE);
                ViewStyler.getInstance().applyStyle((TextView)box, "header.label");
                LinearLayout layout = new LinearLayout(NativeActivity.instance);
                layout.setOrientation(LinearLayout.VERTICAL);
                dialog.setView(box);

                // Both buttons call cancel, not dismiss, so the cancel listener below runs for
                // Yes, No and the back key alike and the checkbox counts in every case; Yes then
                // opens the vehicle list.
                dialog.setButton3(yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialog.cancel();
                        DialogManager.getInstance().push(new VehicleListController());
                    }
                });

                dialog.setButton2(no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialog.cancel();
                    }
                });

                dialog
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        // Only when the box is ticked is "0" written to the setting that
                        // onSyncStatus reads before prompting.
                        if (box.isChecked()) {
                            UserSettings
                            .setString(
                                "emrm.appStartPairingAllowed",
                                "0");
                        }
                    }
                });
                dialog.show();
            }
        });
    }
}
