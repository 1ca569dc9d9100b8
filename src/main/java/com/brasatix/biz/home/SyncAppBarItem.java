/*
 * Drives the header bar's sync button. A tap logs an analytics event and stamps the user action
 * time. It then either starts a sync with a looping spinner or switches the icon to an error state
 * and shows a toast. All state is static and shared through the one instance from getInstance: the
 * current drawable, the error flag, the pending toast and the repeating "Still working..." timer
 * task. getIcon reads that state, setErrorState changes it and asks the tabs to redraw, and
 * resetAnimation returns to the idle frame, cancels the timer task and cancels any toast.
 */
package com.brasatix.biz.home;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.streetsmart.feature.R;
import com.brasatix.device.Application;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.communication.CommunicationService;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.HeaderLayout;
import com.brasatix.device.ui.DialogManager;
import com.brasatix.device.util.AnalyticsUtil;
import com.brasatix.device.util.DeviceUtils;
import com.brasatix.device.util.Logger2;

import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;

public class SyncAppBarItem implements HeaderLayout.ActionItem {

  /**
   * Holds whatever getIcon hands out: the one-frame idle drawable or, after a tap while the
   * network is up, the six-frame looping animation.
   */
  private static AnimationDrawable syncAnimation;

  /**
   * The last toast shown, kept so resetAnimation can cancel it.
   */
  private static Toast toast;

  protected final static Logger2 log = Logger2.getLogger("NetworkIO");

  /**
   * While true, getIcon returns the error icon instead of the drawable above.
   */
  private static boolean showError = false;

  /**
   * At most one repeating reminder exists, because startAnimationTimer cancels the previous one
   * before scheduling another.
   */
  private static TimerTask animationTask;

  private static SyncAppBarItem instance;

  private SyncAppBarItem() {

  }

  /**
   * Can also be called from the timer thread. The toast is built inside a runnable posted through
   * the wake provider and is skipped if the application has not started. It sits at the top of the
   * screen, 4 scaled pixels below the bottom of the given view.
   */
  private void showToast(final String text, final View view) {
    if (Looper.myLooper() == null)
    // In case if the calling thread is not UI Thread.
    {
      // Looper.prepare throws if the thread already has a looper, so it runs only when myLooper
      // returns null.
      Looper.prepare();
    }
    ServiceManager.getInstance().getWakeProvider().post(new Runnable() {
      public void run() {
        if (Application.isStarted()) {
          toast = Toast.makeText(NativeActivity.instance, text, Toast.LENGTH_LONG);
          toast.setGravity(Gravity.TOP, 0, view.getBottom() + DeviceUtils.scaleInt(4));
          toast.show();
        }
      }
    });
  }

  /**
   * Compares the package of the top task's top activity with this app's package; with no task
   * listed, the app is not in front.
   */
  private boolean isAppInForeground(Context context) {
    ActivityManager activityManager = (ActivityManager) context
        .getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningTaskInfo> services = activityManager.getRunningTasks(1);
    if (services == null || services.isEmpty()) {
      return false;
    }
    ActivityManager.RunningTaskInfo runningTaskInfo = services.get(0);
    if (runningTaskInfo.topActivity.getPackageName().equalsIgnoreCase(context.getPackageName())) {
      return true;
    }
    return false;
  }

  /**
   * The first run comes after 30 seconds and then every 30 seconds, until stopAnimationTimer or
   * resetAnimation cancels it.
   */
  private void startAnimationTimer(View view) {
    stopAnimationTimer();
    animationTask = new StillWorkingTask(view);
    Application.getInstance().getTimer().schedule(animationTask, 30000, 30000);
  }

  /**
   * The first call creates the instance, and every later call returns that same one.
   */
  public static SyncAppBarItem getInstance() {
    if (instance == null) {
      instance = new SyncAppBarItem();
    }
    return instance;
  }

  /**
   * A single sync_0 frame, one-shot and built invisible, used as the resting icon.
   */
  private AnimationDrawable buildIdleDrawable() {
    AnimationDrawable animationDrawable = new AnimationDrawable();
    animationDrawable.setVisible(false, false);
    animationDrawable.addFrame(NativeActivity.instance.getResources().getDrawable(R.drawable.sync_0), 100);
    animationDrawable.setOneShot(true);
    return animationDrawable;
  }

  /**
   * Six frames of 100 ms each, sync_0 to sync_5, repeated, so one turn lasts 600 ms.
   */
  private AnimationDrawable buildSyncAnimation() {
    AnimationDrawable syncAnimation = new AnimationDrawable();
    syncAnimation.setVisible(false, false);

    syncAnimation.addFrame(NativeActivity.instance.getResources().getDrawable(R.drawable.sync_0), 100);
    syncAnimation.addFrame(NativeActivity.instance.getResources().getDrawable(R.drawable.sync_1), 100);
    syncAnimation.addFrame(NativeActivity.instance.getResources().getDrawable(R.drawable.sync_2), 100);
    syncAnimation.addFrame(NativeActivity.instance.getResources().getDrawable(R.drawable.sync_3), 100);
    syncAnimation.addFrame(NativeActivity.instance.getResources().getDrawable(R.drawable.sync_4), 100);
    syncAnimation.addFrame(NativeActivity.instance.getResources().getDrawable(R.drawable.sync_5), 100);

    syncAnimation.setOneShot(false);
    return syncAnimation;
  }

  /**
   * A repeating reminder run on the application timer. Each run shows the toast, and if that fails
   * it logs the error instead of throwing.
   */
  class StillWorkingTask extends TimerTask {

    View view;

    public StillWorkingTask(View view) {
      this.view = view;
    }

    @Override
    public void run() {
      try {
        showToast("Still working...", view);
      } catch (Exception e) {
        log.error("SyncAppBarItem", "Error is displaying toast..", e);
      }
    }

  }

  private void stopAnimationTimer() {
    if (animationTask != null) {
      animationTask.cancel();
      animationTask = null;
    }
  }

  @Override
  public Drawable getIcon() {
    // Before any tap, the first call builds the idle drawable lazily.
    if (syncAnimation == null) {
      syncAnimation = buildIdleDrawable();
    }
    if (showError == false) {
      return syncAnimation;
    }
    return NativeActivity.instance.getResources().getDrawable(R.drawable.comm_icon_error);
  }

  @Override
  public void onClick(View view) {
    // The analytics event records which dialog title was showing when the button was pressed.
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("From", DialogManager.getInstance().getCurrentTitle());
    AnalyticsUtil.logEvent("Sync.Pressed", params);
    CommunicationService communicationService = ServiceManager.getInstance()
        .getCommunicationService();
    // Records the press as a user action (device touch) before the network check.
    if (communicationService != null) {
      communicationService.setLastUserActionTime(System.currentTimeMillis());
    }
    // With no service, or no network, the tap falls through to the error branch below.
    if (communicationService != null && communicationService.isNetworkAvailable()) {
      syncAnimation = buildSyncAnimation();
      setErrorState(false);
      syncAnimation.start();
      // A screen that allows going back refreshes itself instead. Only otherwise is the reminder
      // timer started and a sync requested from the service.
      if (DialogManager.getInstance().getCurrentScreen() != null
          && DialogManager.getInstance().getCurrentScreen().isBackAllowed()) {
        DialogManager.getInstance().getCurrentScreen().onRefresh();
      } else {
        startAnimationTimer(view);
        communicationService.requestSyncNow();
      }
    } else {
      String activityMsg;
      // Both branches set the error icon. Only a present service records the error, and in that
      // case the message comes from the localizer.
      if (communicationService == null) {
        setErrorState(true);
        activityMsg = "Service is not initialised. Please try later..";
      } else {
        setErrorState(true);
        ServiceManager.getInstance().getCommunicationService()
            .recordError(new Exception("Device is not connected to any Network..."));
        activityMsg = Localizer.getInstance().getText("no.network.error");
      }
      showToast(activityMsg, view);
    }
  }

  @Override
  public Drawable getBackground() {
    return null;
  }

  @Override
  public boolean isEnabled() {
    return true;
  }

  /**
   * The tabs are redrawn so the header picks up the new icon. This is skipped only when the
   * activity exists and another app is in front; with no activity the redraw still runs.
   */
  public void setErrorState(boolean errorState) {
    if (showError != errorState) {
      showError = errorState;
    }
    if (NativeActivity.instance != null
        && !isAppInForeground(NativeActivity.instance)) {
      return;
    }
    DialogManager.getInstance().refreshTabs();
  }

  /**
   * Any exception here is logged rather than thrown, so callers can reset at any time, even when
   * nothing was started.
   */
  public void resetAnimation() {
    try {
      if (syncAnimation != null) {
        syncAnimation.stop();
        ServiceManager.getInstance().getWakeProvider().post(new Runnable() {
          public void run() {
            syncAnimation.invalidateSelf();
            syncAnimation.setVisible(false, false);
          }
        });
      }
      // The idle frame replaces the animation, so the next getIcon shows the resting icon.
      syncAnimation = buildIdleDrawable();
      stopAnimationTimer();
      if (toast != null) {
        toast.cancel();
        toast = null;
      }
    } catch (Exception e) {
      log.error("SyncAppBarItem", "Error in resetting the sync animation.", e);
    }
  }
}
