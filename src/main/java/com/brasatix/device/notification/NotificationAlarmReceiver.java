/*
 * Turns timecard reminder alarms into notifications, but only while the app is not in the
 * foreground. The alarm's notification id picks the branch. For 15, 16 and 18, the next alarm is
 * first re-armed through SettingsBase, and a reminder is shown only if the last timecard status
 * from TimecardActionManager fits it. For 17, a reminder is shown without re-arming, and for 25 a
 * fixed app-kill message is shown. Shift reminders 15 and 18 are also dropped when today's hours
 * of operation are unset, and break reminders 16 and 17 need setting 100074.
 */
package com.brasatix.device.notification;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.brasatix.biz.settings.SettingsBase;
import com.brasatix.biz.timecard.TimecardActionManager;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.UserSettings;

import java.util.Calendar;

public class NotificationAlarmReceiver extends WakefulBroadcastReceiver {
   /**
    * Maps a timecard status code to a localizer key, used only for the log line in onReceive;
    * codes outside 1 to 4 give an empty string. The status checks below follow the same mapping: 1
    * start shift, 2 start break, 3 end break, 4 end shift.
    */
   private String getNotificationKey(int key) {
      switch (key) {
         case 1:
            return "notifications.start.shift";
         case 2:
            return "notifications.start.break";
         case 3:
            return "notifications.end.break";
         case 4:
            return "notifications.end.shift";
         default:
            return "";
      }
   }

   /**
    * Compares the package of the top activity of the most recent running task with this app's
    * package. With no running task the app is not in the foreground.
    */
   private boolean isAppInForeground(Context context) {
      ActivityManager mActivityManager = (ActivityManager)context.getSystemService("activity");
      // Asks for at most one task, the most recent, and reads only its top activity.
      java.util.List<ActivityManager.RunningTaskInfo> tasks = mActivityManager.getRunningTasks(1);
      if (tasks == null || tasks.isEmpty()) {
         return false;
      }
      String foregroundTaskPackageName = ((ActivityManager.RunningTaskInfo)tasks.get(0)).topActivity.getPackageName();
      String packageName = context.getPackageName();
      Log.e("XORA/NotificationAlarmReceiver", " foregroundTaskPackageName : " + foregroundTaskPackageName + "======packageName " + packageName);
      // A case-insensitive match means the app is in front and onReceive shows nothing; any other
      // package on top lets the reminder branches run.
      return foregroundTaskPackageName.equalsIgnoreCase(packageName);
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      Log.d("XORA/NotificationAlarmReceiver", "====== Wake-up broadcast received for Notification Alarm");
      Bundle intentExtras = intent.getExtras();
      // Bundle.getInt and getLong return 0 for an absent key, and 0 matches none of the ids below,
      // so such an alarm shows nothing.
      int notificationId = intentExtras.getInt("notificationId");
      // Passed to the notification as its when timestamp, not used as a delay.
      long interval = intentExtras.getLong("timeInMills");
      Log.d("XORA/NotificationAlarmReceiver", "======isAppOnForeground (context) : " + this.isAppInForeground(context));
      if (!this.isAppInForeground(context)) {
         // Read once and shared by the reminder branches; getNotificationKey shows what each code
         // means.
         int lastTimecardStatus = TimecardActionManager.getInstance().getEndShiftStatus();
         Log.d("XORA/NotificationAlarmReceiver", "lastTimecardStatus : " + this.getNotificationKey(lastTimecardStatus));
         if (notificationId == 15) {
            SettingsBase sb = new SettingsBase(context);
            // The next start-shift alarm is armed before any check, so the chain of alarms
            // continues even when this reminder is suppressed.
            sb.scheduleStartShiftAlarm();
            // The key ends in today's value of Calendar field 7, and the setting holds a
            // comma-separated start,end pair that defaults to 0,0. For example, 480,1020 differs
            // from both 0,0 and 0,1440, so the check below passes.
            String HOOS = UserSettings.getStringOrDefault("mops." + Calendar.getInstance().get(7), "0,0");
            String[] tok = StringUtils.tokenize(HOOS, ",");
            // "0,1440" and "0,0" both mean no hours of operation are set for today
            if ((!tok[0].equalsIgnoreCase("0") || !tok[1].equalsIgnoreCase("1440")) && (!tok[0].equalsIgnoreCase("0") || !tok[1].equalsIgnoreCase("0"))) {
               // Any status other than 4 (end shift) returns without showing, so the start-shift
               // reminder appears only between shifts.
               if (lastTimecardStatus != 4) {
                  return;
               } else {
                  (new NotificationHelper(context)).show(15, Localizer.getInstance().getString("notifications.start.shift.title"), Localizer.getInstance().getString("notifications.start.shift.alertbody"), Localizer.getInstance().getString("notifications.start.shift.title"), interval, (Bundle)null);
                  return;
               }
            } else {
               Log.d("XORA/NotificationAlarmReceiver", "HOO not set for that day - Do not display StartShift Notification");
               return;
            }
         } else if (notificationId == 16) {
            // With setting 100074 off, neither the reminder nor the next start-break alarm is
            // scheduled.
            if (!UserSettings.getBoolean("100074", false)) {
               return;
            } else {
               (new SettingsBase(context)).scheduleStartBreakAlarm();
               // Start break is offered only while on shift: status 1 (start shift) or 3 (end
               // break).
               if (lastTimecardStatus != 1 && lastTimecardStatus != 3) {
                  return;
               } else {
                  (new NotificationHelper(context)).show(16, Localizer.getInstance().getString("notifications.start.break.title"), Localizer.getInstance().getString("notifications.start.break.alertbody"), Localizer.getInstance().getString("notifications.start.break.title"), interval, (Bundle)null);
                  return;
               }
            }
         } else if (notificationId == 17) {
            // Needs setting 100074 and status 2 (on break). Unlike 15, 16 and 18, this branch arms
            // no next alarm.
            if (UserSettings.getBoolean("100074", false) && lastTimecardStatus == 2) {
               (new NotificationHelper(context)).show(17, Localizer.getInstance().getString("notifications.end.break.title"), Localizer.getInstance().getString("notifications.end.break.alertbody"), Localizer.getInstance().getString("notifications.end.break.title"), interval, (Bundle)null);
            }

            return;
         } else if (notificationId == 18) {
            SettingsBase sb = new SettingsBase(context);
            // Re-arms the next end-shift alarm before the hours check, as branch 15 does.
            sb.scheduleEndShiftAlarm();
            String HOOS = UserSettings.getStringOrDefault("mops." + Calendar.getInstance().get(7), "0,0");
            String[] tok = StringUtils.tokenize(HOOS, ",");
            // "0,1440" and "0,0" both mean no hours of operation are set for today
            if ((!tok[0].equalsIgnoreCase("0") || !tok[1].equalsIgnoreCase("1440")) && (!tok[0].equalsIgnoreCase("0") || !tok[1].equalsIgnoreCase("0"))) {
               // Shown only while the shift is open, status 1 or 3.
               if (lastTimecardStatus == 1 || lastTimecardStatus == 3) {
                  (new NotificationHelper(context)).show(18, Localizer.getInstance().getString("notifications.end.shift.title"), Localizer.getInstance().getString("notifications.end.shift.alertbody"), Localizer.getInstance().getString("notifications.end.shift.title"), interval, (Bundle)null);
               }
               return;
            } else {
               Log.d("XORA/NotificationAlarmReceiver", "HOO not set for that day - Do not display EndShift Notification");
               return;
            }
         } else if (notificationId == 25) {
            // The message is the localized app name, a space, then the app-kill text. It is also
            // stored under message in the bundle, and this show variant opens NativeActivity on
            // tap, with the current time as timestamp.
            StringBuilder notificationMessage = new StringBuilder(Localizer.getInstance().getString("app.name"));
            notificationMessage.append(" ");
            notificationMessage.append(Localizer.getInstance().getString("notifications.appkill.alertbody"));
            Bundle actionMessage = new Bundle();
            actionMessage.putString("message", notificationMessage.toString());
            NotificationHelper notificationHelper = new NotificationHelper(context);
            notificationHelper.show(25, Localizer.getInstance().getString("app.name"), notificationMessage.toString(), actionMessage);
         }
      }

   }
}
