/*
 * Builds and posts the app's system notifications, and runs the in-app step tied to an action
 * code. Constructing a helper stores the application context, replaces the shared static
 * NotificationManager and, on API 26 and up, creates two channels if they are absent. The static
 * cancel methods do nothing until a helper has been built. Each show variant writes an action
 * code, title and message into a Bundle and wraps it in a PendingIntent: a broadcast to
 * BackgroundNotificationActionReceiver for the button variants, or a launch of NativeActivity.
 * handleAction reads that same action key back and opens the matching screen, dialog or alert.
 */
package com.brasatix.device.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.streetsmart.feature.R;
import com.brasatix.biz.form.FormListController;
import com.brasatix.biz.job.JobsScreen;
import com.brasatix.biz.location.LocationListController;
import com.brasatix.biz.message.MessageListController;
import com.brasatix.biz.timecard.TimecardActionManager;
import com.brasatix.biz.timecard.TimesheetController;
import com.brasatix.biz.workers.WorkerListController;
import com.brasatix.device.Application;
import com.brasatix.device.BackgroundService;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.communication.task.NotificationManager2;
import com.brasatix.device.resources.Colors;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.MessageDialog;
import com.brasatix.device.ui.DialogManager;
import com.brasatix.device.util.UserSettings;

import java.io.IOException;

public class NotificationHelper {
   /**
    * Always the application context, so the helper never keeps an activity alive.
    */
   Context context;
   private NotificationChannel channel;
   /**
    * Static and shared by all helpers: each constructor overwrites it, and the static cancel
    * methods depend on at least one helper having been built.
    */
   private static NotificationManager manager;

   public NotificationHelper(Context context) {
      this.context = context.getApplicationContext();
      // Must be set before createChannels, which uses it on API 26 and up.
      manager = (NotificationManager)context.getSystemService("notification");
      this.createChannels();
   }

   public static void cancelAll() {
      // A no-op when no helper has been constructed yet.
      if (manager != null) {
         manager.cancelAll();
      }

   }

   public static void cancel(int notificationID) {
      // Same guard as cancelAll; an id that is not showing is simply ignored by the system.
      if (manager != null) {
         manager.cancel(notificationID);
      }

   }

   /**
    * Runs the in-app step for the code under the bundle's action key, the key each show method
    * writes. Null data is ignored, and a missing key reads as 0, which matches no case. Codes 1 to
    * 4 and 7 need both their show setting and isActionAllowed; code 5 needs only show.timecard.
    */
   public static void handleAction(Bundle data) {
      if (data != null) {
         int action = data.getInt("action");
         // Unless the engine is activated and shouldShowTerms is true, any action only refreshes
         // the current dialog.
         if (Application.getInstance().getEngine().isActivated() && Application.getInstance().shouldShowTerms()) {
            switch(action) {
            case 1:
               if (UserSettings.getBoolean("show.jobs", false) && isActionAllowed()) {
                  DialogManager.getInstance().push(new JobsScreen());
               }
               break;
            case 2:
               if (UserSettings.getBoolean("show.messages", false) && isActionAllowed()) {
                  DialogManager.getInstance().push(new MessageListController());
               }
               break;
            case 3:
               if (UserSettings.getBoolean("show.forms", false) && isActionAllowed()) {
                  DialogManager.getInstance().push(new FormListController());
               }
               break;
            case 4:
               if (UserSettings.getBoolean("show.addresses", false) && isActionAllowed()) {
                  DialogManager.getInstance().push(new LocationListController());
               }
               break;
            case 5:
               if (UserSettings.getBoolean("show.timecard", false)) {
                  DialogManager.getInstance().push(new TimesheetController());
               }
               break;
            case 6:
               (new NotificationManager2()).onDataReset();
               break;
            case 7:
               if (UserSettings.getBoolean("show.supervisor", false) && isActionAllowed()) {
                  DialogManager.getInstance().push(new WorkerListController());
               }
               break;
            case 8:
               DialogManager.getInstance().refresh();
               break;
            case 9:
               // Code 9 needs message and url entries; a missing entry reaches the dialog as null.
               showUpgradeDialog(data.getString("message"), data.getString("url"));
               break;
            case 10:
               (new NotificationManager2()).showAlert(new NotificationManager2.Alert("notify.overflow.title", data.getString("message"), false));
               break;
            case 11:
               // Codes 11 and 12 differ only in the boolean passed to showDeactivateDialog, and
               // both need BackgroundService.instance to be set.
               BackgroundService.instance.showDeactivateDialog(true, data.getString("title"), data.getString("message"));
               break;
            case 12:
               BackgroundService.instance.showDeactivateDialog(false, data.getString("title"), data.getString("message"));
               break;
            case 13:
               // Code 13 uses the out-of-coverage title with both boolean flags set, unlike the
               // alerts for 10 and 14.
               String lastPushYesNoMessage = data.getString("message");
               (new NotificationManager2()).showAlert(new NotificationManager2.Alert("services.http.outofcoverage.title", lastPushYesNoMessage, true, true));
               break;
            case 14:
               (new NotificationManager2()).showAlert(new NotificationManager2.Alert("info.title", data.getString("message"), false));
            // Codes 15 to 18 match the reminder notification ids, which the single-action show
            // stores as the action code; here they do nothing.
            case 15:
               return;
            case 16:
               return;
            case 17:
               return;
            case 18:
               return;
            }
         } else {
            DialogManager.getInstance().refresh();
         }

      }
   }

   /**
    * Yes opens the URL and always dismisses, even when opening fails. No only
    * dismisses.
    */
   private static void showUpgradeDialog(String message, final String url) {
      DialogInterface.OnClickListener yesClickListener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            try {
               ServiceManager.getInstance().getPhoneService().openUrl(url);
            } catch (RuntimeException ignored) {
            } finally {
               dialog.dismiss();
            }

         }
      };
      DialogInterface.OnClickListener noClickListener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
         }
      };
      MessageDialog alert = new MessageDialog("upgrade.check.title", message, "confirm.yes", "confirm.no", yesClickListener, noClickListener);
      DialogManager.getInstance().showDialog(alert);
   }

   /**
    * With setting 100075 off, every action is allowed. With it on, && binds tighter than ||, so
    * the result is false for status 4, 5 or 0; for example, status 1 gives true and status 4 gives
    * false.
    */
   private static boolean isActionAllowed() {
      int lastTimecardStatus = TimecardActionManager.getInstance().getEndShiftStatus();
      return !UserSettings.getBoolean("100075", false) || lastTimecardStatus != 4 && lastTimecardStatus != 5 && lastTimecardStatus != 0;
   }

   /**
    * Posts a notification with three buttons, each broadcasting its own action code to
    * BackgroundNotificationActionReceiver. Below API 16 it does nothing. NativeActivity.instance
    * must be set, because its base context builds the notification.
    */
   public void showThreeActions(int id, int action1, int action2, int action3, String actionTitle, String actionMessage, String actionLabel1, String actionLabel2, String actionLabel3, long when, Bundle notificationData) {
      if (Build.VERSION.SDK_INT >= 16) {
         if (notificationData == null) {
            notificationData = new Bundle();
         }

         Intent intent = new Intent(this.context, BackgroundNotificationActionReceiver.class);
         intent.addFlags(536870912);
         // One bundle serves all three intents. putExtras copies its entries at each call, so each
         // intent keeps its own action value, and the caller's bundle is left holding action3.
         notificationData.putInt("action", action1);
         notificationData.putString("title", actionTitle);
         notificationData.putString("message", actionMessage);
         intent.putExtras(notificationData);
         Intent intent2 = new Intent(this.context, BackgroundNotificationActionReceiver.class);
         intent2.addFlags(536870912);
         notificationData.putInt("action", action2);
         notificationData.putString("title", actionTitle);
         notificationData.putString("message", actionMessage);
         intent2.putExtras(notificationData);
         Intent intent3 = new Intent(this.context, BackgroundNotificationActionReceiver.class);
         intent3.addFlags(536870912);
         notificationData.putInt("action", action3);
         notificationData.putString("title", actionTitle);
         notificationData.putString("message", actionMessage);
         intent3.putExtras(notificationData);
         // The action code is also the request code. Broadcasts to the same receiver with equal
         // request codes resolve to one PendingIntent, because extras do not count in intent
         // equality, so buttons given the same code share one.
         PendingIntent pendingIntent1 = PendingIntent.getBroadcast(this.context, action1, intent, 1207959552);
         PendingIntent pendingIntent2 = PendingIntent.getBroadcast(this.context, action2, intent2, 1207959552);
         PendingIntent pendingIntent3 = PendingIntent.getBroadcast(this.context, action3, intent3, 1207959552);
         Notification.Builder mBuilder;
         if (Build.VERSION.SDK_INT >= 26) {
            // Unlike the single-action and launcher variants, this builds from
            // NativeActivity.instance's base context, so that instance must exist.
            mBuilder = new Notification.Builder(NativeActivity.instance.getBaseContext(), this.context.getString(R.string.notification_channel_smart_notifications));
         } else {
            mBuilder = new Notification.Builder(NativeActivity.instance.getBaseContext());
         }

         mBuilder.setWhen(when);
         mBuilder.setContentTitle(actionTitle);
         mBuilder.setContentText(actionMessage);
         mBuilder.setSmallIcon(R.drawable.prompt_icon);
         mBuilder.setAutoCancel(true);
         mBuilder.setOngoing(false);
         // Tapping the body sends the same broadcast as the first button.
         mBuilder.setContentIntent(pendingIntent1);
         Notification.BigTextStyle bigStyle = new Notification.BigTextStyle();
         bigStyle.bigText(actionMessage);
         mBuilder.setStyle(bigStyle);
         mBuilder.addAction(R.color.transparent, actionLabel1, pendingIntent1);
         mBuilder.addAction(R.color.transparent, actionLabel2, pendingIntent2);
         mBuilder.addAction(R.color.transparent, actionLabel3, pendingIntent3);
         Notification notification = mBuilder.build();
         // Vibration, sound defaults and LED are set on the built notification. On API 26 and up,
         // the channel's settings govern these instead, and createChannels gives the channel the
         // same pattern and color.
         notification.vibrate = new long[]{500L, 500L, 500L, 500L};
         notification.defaults |= 1;
         notification.ledARGB = Colors.getInstance().getColor("notification.led");
         notification.ledOnMS = 300;
         notification.ledOffMS = 1000;
         notification.flags |= 1;
         notification.flags |= 16;
         // Posting with an id that is already showing replaces that notification; cancel(id)
         // removes it.
         manager.notify(id, notification);
      }

   }

   /**
    * Two-button form of showThreeActions, with the same API level, shared bundle and
    * NativeActivity requirements.
    */
   public void show(int id, int action1, int action2, String actionTitle, String actionMessage, String actionLabel1, String actionLabel2, long when, Bundle notificationData) {
      if (Build.VERSION.SDK_INT >= 16) {
         if (notificationData == null) {
            notificationData = new Bundle();
         }

         Intent intent = new Intent(this.context, BackgroundNotificationActionReceiver.class);
         intent.addFlags(536870912);
         // As in showThreeActions, each putExtras copies the bundle at that moment, so intent
         // keeps action1 and intent2 keeps action2.
         notificationData.putInt("action", action1);
         notificationData.putString("title", actionTitle);
         notificationData.putString("message", actionMessage);
         intent.putExtras(notificationData);
         Intent intent2 = new Intent(this.context, BackgroundNotificationActionReceiver.class);
         intent2.addFlags(536870912);
         notificationData.putInt("action", action2);
         notificationData.putString("title", actionTitle);
         notificationData.putString("message", actionMessage);
         intent2.putExtras(notificationData);
         PendingIntent pendingIntent1 = PendingIntent.getBroadcast(this.context, action1, intent, 1207959552);
         PendingIntent pendingIntent2 = PendingIntent.getBroadcast(this.context, action2, intent2, 1207959552);
         Notification.Builder mBuilder;
         if (Build.VERSION.SDK_INT >= 26) {
            mBuilder = new Notification.Builder(NativeActivity.instance.getBaseContext(), this.context.getString(R.string.notification_channel_smart_notifications));
         } else {
            mBuilder = new Notification.Builder(NativeActivity.instance.getBaseContext());
         }

         mBuilder.setWhen(when);
         mBuilder.setContentTitle(actionTitle);
         mBuilder.setContentText(actionMessage);
         mBuilder.setSmallIcon(R.drawable.prompt_icon);
         mBuilder.setAutoCancel(true);
         mBuilder.setOngoing(false);
         mBuilder.setContentIntent(pendingIntent1);
         Notification.BigTextStyle bigStyle = new Notification.BigTextStyle();
         bigStyle.bigText(actionMessage);
         mBuilder.setStyle(bigStyle);
         mBuilder.addAction(R.color.transparent, actionLabel1, pendingIntent1);
         mBuilder.addAction(R.color.transparent, actionLabel2, pendingIntent2);
         Notification notification = mBuilder.build();
         notification.vibrate = new long[]{500L, 500L, 500L, 500L};
         notification.defaults |= 1;
         notification.ledARGB = Colors.getInstance().getColor("notification.led");
         notification.ledOnMS = 300;
         notification.ledOffMS = 1000;
         notification.flags |= 1;
         notification.flags |= 16;
         manager.notify(id, notification);
      }

   }

   /**
    * Shortcut: current time as the timestamp and no extra data.
    */
   public void show(int id, String actionTitle, String actionMessage) {
      this.show(id, actionTitle, actionMessage, System.currentTimeMillis(), (Bundle)null);
   }

   /**
    * Tapping opens NativeActivity through a launcher-style MAIN intent instead of a broadcast,
    * with the notification id as the action code. The visible title is always the app name;
    * actionTitle travels only in the extras.
    */
   public void show(int id, String actionTitle, String actionMessage, long when, Bundle notificationData) {
      if (Build.VERSION.SDK_INT >= 16) {
         Intent intent = new Intent(this.context, NativeActivity.class);
         intent.addCategory("android.intent.category.LAUNCHER");
         intent.setAction("android.intent.action.MAIN");
         intent.addFlags(536870912);
         if (notificationData == null) {
            notificationData = new Bundle();
         }

         notificationData.putInt("action", id);
         notificationData.putString("title", actionTitle);
         notificationData.putString("message", actionMessage);
         intent.putExtras(notificationData);
         // The request code is the id, so each id gets its own PendingIntent.
         PendingIntent pendingIntent = PendingIntent.getActivity(this.context, id, intent, 1207959552);
         Notification.Builder mBuilder;
         if (Build.VERSION.SDK_INT >= 26) {
            mBuilder = new Notification.Builder(this.context, this.context.getString(R.string.notification_channel_smart_notifications));
         } else {
            mBuilder = new Notification.Builder(this.context);
         }

         mBuilder.setSmallIcon(R.drawable.prompt_icon);
         mBuilder.setContentTitle(this.context.getString(R.string.app_name));
         mBuilder.setContentText(actionMessage);
         mBuilder.setContentIntent(pendingIntent);
         mBuilder.setPriority(1);
         Notification.BigTextStyle bigStyle = new Notification.BigTextStyle();
         bigStyle.bigText(actionMessage);
         mBuilder.setStyle(bigStyle);
         Notification notification = mBuilder.build();
         notification.vibrate = new long[]{500L, 500L, 500L, 500L};
         notification.defaults |= 1;
         notification.ledARGB = Colors.getInstance().getColor("notification.led");
         notification.ledOnMS = 300;
         notification.ledOffMS = 1000;
         notification.flags |= 1;
         notification.flags |= 16;
         manager.notify(id, notification);
      }

   }

   /**
    * Current time as the timestamp, with caller data; NotificationAlarmReceiver uses it for the
    * app-kill notice.
    */
   public void show(int id, String actionTitle, String actionMessage, Bundle notificationData) {
      this.show(id, actionTitle, actionMessage, System.currentTimeMillis(), notificationData);
   }

   /**
    * One-button variant: the body and the button both broadcast one intent, with the id as the
    * action code. It builds from the application context, so it works without NativeActivity, and
    * it sets priority as the launcher variant does.
    */
   public void show(int id, String actionTitle, String actionMessage, String actionLabel, long when, Bundle notificationData) {
      if (Build.VERSION.SDK_INT >= 16) {
         if (notificationData == null) {
            notificationData = new Bundle();
         }

         Intent intent = new Intent(this.context, BackgroundNotificationActionReceiver.class);
         intent.addFlags(536870912);
         notificationData.putInt("action", id);
         notificationData.putString("title", actionTitle);
         notificationData.putString("message", actionMessage);
         intent.putExtras(notificationData);
         PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, id, intent, 1207959552);
         Notification.Builder mBuilder;
         if (Build.VERSION.SDK_INT >= 26) {
            mBuilder = new Notification.Builder(this.context, this.context.getString(R.string.notification_channel_smart_notifications));
         } else {
            mBuilder = new Notification.Builder(this.context);
         }

         mBuilder.setWhen(when);
         mBuilder.setContentTitle(actionTitle);
         mBuilder.setContentText(actionMessage);
         mBuilder.setSmallIcon(R.drawable.prompt_icon);
         mBuilder.setAutoCancel(true);
         mBuilder.setOngoing(false);
         mBuilder.setContentIntent(pendingIntent);
         Notification.BigTextStyle bigStyle = new Notification.BigTextStyle();
         bigStyle.bigText(actionMessage);
         mBuilder.setStyle(bigStyle);
         // Unlike the multi-button variants, the button icon here is the prompt icon.
         mBuilder.addAction(R.drawable.prompt_icon, actionLabel, pendingIntent);
         mBuilder.setPriority(1);
         Notification notification = mBuilder.build();
         notification.vibrate = new long[]{500L, 500L, 500L, 500L};
         notification.defaults |= 1;
         notification.ledARGB = Colors.getInstance().getColor("notification.led");
         notification.ledOnMS = 300;
         notification.ledOffMS = 1000;
         notification.flags |= 1;
         notification.flags |= 16;
         manager.notify(id, notification);
      }

   }

   /**
    * On API 26 and up, creates two channels, each only when the manager does not have it yet: the
    * smart-notifications channel, with lights, LED color and vibration, and the default channel,
    * without a badge. For each, the channel id and the visible name are the same string. An
    * existing channel is skipped, so changing its color or pattern here does not reach devices
    * that already have it.
    */
   public void createChannels() {
      if (Build.VERSION.SDK_INT >= 26) {
         if (manager.getNotificationChannel(this.context.getString(R.string.notification_channel_smart_notifications)) == null) {
            String name = this.context.getString(R.string.notification_channel_smart_notifications);
            this.channel = new NotificationChannel(this.context.getString(R.string.notification_channel_smart_notifications), name, 4);
            this.channel.enableLights(true);
            this.channel.setLightColor(Colors.getInstance().getColor("notification.led"));
            this.channel.setVibrationPattern(new long[]{500L, 500L, 500L, 500L});
            manager.createNotificationChannel(this.channel);
         }

         if (manager.getNotificationChannel(this.context.getString(R.string.notification_channel_default)) == null) {
            String name = this.context.getString(R.string.notification_channel_default);
            // The channel field is overwritten on each creation, so it ends holding the last
            // channel created, or stays unset when both already existed.
            this.channel = new NotificationChannel(this.context.getString(R.string.notification_channel_default), name, 2);
            this.channel.setShowBadge(false);
            manager.createNotificationChannel(this.channel);
         }
      }

   }
}
