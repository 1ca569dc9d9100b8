/*
 * Handles timer broadcasts that change the timecard status on their own. If no NativeActivity
 * exists, it launches the app with the timer id and, after a second, turns the screen on and sends
 * that task to the back. After three seconds, or at once when the activity already existed, it
 * calls SettingsBase.refreshStatus with 1, 2 or 4 for timer ids 15, 16 and 18. Both steps are
 * posted to Handlers on the receiver's thread, so they run after onReceive returns.
 */
package com.brasatix.device.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;

import com.brasatix.biz.settings.SettingsBase;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.util.DateUtils2;
import com.brasatix.device.util.StringUtils;

import java.util.Calendar;

public class NotificationsTimerActionReceiver extends BroadcastReceiver {
   /**
    * Launches NativeActivity with action NOTIFY_START_APP and a local-start invocation type; the
    * notification id extra is added only when it is not blank.
    */
   private void startActivityFromTimer(final Context context, final String notificationId) {
      final Intent activityIntent = new Intent(context, NativeActivity.class);
      activityIntent.setAction("NOTIFY_START_APP");
      activityIntent.setFlags(268435456);
      activityIntent.putExtra("INVOCATION_TYPE", "APP_START_TYPE_LOCAL_START");
      if (!StringUtils.isBlank(notificationId)) {
         activityIntent.putExtra("NOTIFICATION_ID", notificationId);
      }

      Log.d("XORA/NotificationsTimerActionReceiver", "Starting the activity from Notification Timer ...");
      context.startActivity(activityIntent);
   }

   @Override
   public void onReceive(final Context context, Intent intent) {
      Log.d("XORA/NotificationsTimerActionReceiver", "====== Wake-up broadcast received for Notification Timer");
      final Bundle intentExtras = intent.getExtras();
      // A missing timer id reads as 0, which no case below handles, so only the launch and
      // move-to-back steps can run.
      final int timerId = intentExtras.getInt("notificationTimerId");
      intentExtras.getLong("timeInMills");
      // A one-element array lets the posted Runnable clear this flag, since captured locals must
      // be effectively final.
      final boolean[] restoreInBackground = new boolean[]{false};
      Log.d("XORA/NotificationsTimerActionReceiver", "Received NativeActivity.CURRENT is NULL : " + (NativeActivity.instance == null));
      // The launch is requested only when no activity exists. Each delay below rechecks
      // NativeActivity.instance as its Runnable is posted, right after that request, giving 1 s
      // and 3 s when it is still null and 0 otherwise.
      if (NativeActivity.instance == null) {
         restoreInBackground[0] = true;
         this.startActivityFromTimer(context, String.valueOf(timerId));
      }

      (new Handler()).postDelayed(new Runnable() {
         @Override
         public void run() {
            // Acts only on an activity this receiver launched, and only once, since the flag is
            // cleared first.
            if (NativeActivity.instance != null && restoreInBackground[0]) {
               restoreInBackground[0] = false;
               Window mWindow = NativeActivity.instance.getWindow();
               // Dismiss keyguard and turn the screen on, then send the freshly started app to the back
               mWindow.addFlags(4194304);
               mWindow.addFlags(2097152);
               NativeActivity.instance.moveTaskToBack(true);
            }

         }
      }, NativeActivity.instance == null ? 1000L : 0L);
      (new Handler()).postDelayed(new Runnable() {
         @Override
         public void run() {
            // If the activity still does not exist after the delay, this timer's status change is
            // dropped.
            if (NativeActivity.instance != null) {
               // Timer ids 15, 16 and 18 become status codes 1, 2 and 4, which
               // NotificationAlarmReceiver logs as start shift, start break and end shift; 17 and
               // any other id do nothing.
               switch(timerId) {
               case 15:
                  Log.d("XORA/NotificationsTimerActionReceiver", "StartShiftTimerTask run at " + DateUtils2.formatDateTime(Calendar.getInstance().getTime()) + " Calling onStartShift");
                  (new SettingsBase(context)).refreshStatus(1);
                  break;
               case 16:
                  Log.d("XORA/NotificationsTimerActionReceiver", "StartBreakTimerTask run at " + DateUtils2.formatDateTime(Calendar.getInstance().getTime()) + " Calling onStartBreak");
                  (new SettingsBase(context)).refreshStatus(2);
                  break;
               // default sits before case 18, but it only catches ids that no case names; label
               // order does not change matching.
               default:
                  break;
               case 18:
                  Log.d("XORA/NotificationsTimerActionReceiver", "EndShiftTimerTask run at " + DateUtils2.formatDateTime(Calendar.getInstance().getTime()) + " Calling onEndShift");
                  (new SettingsBase(context)).refreshStatus(4);
               }
            }

         }
      }, NativeActivity.instance == null ? 3000L : 0L);
   }
}
