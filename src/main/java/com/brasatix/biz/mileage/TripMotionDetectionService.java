/*
 * Starts and ends mileage trips automatically from Google Play activity recognition results.
 * startMonitoring starts the service and registers a PendingIntent, so recognition results arrive
 * in onHandleIntent on the service's worker thread. Each probable activity goes to
 * onActivityRecognized. A confident in-vehicle reading starts a trip. A confident still or on-foot
 * reading during a trip is posted to the main thread, where a still reading starts a two-minute
 * countdown and other readings report the end at once. The end is shown as a dialog while the
 * application is started and as a notification otherwise. The static driving flag and tripTimer
 * are shared by every instance.
 */
package com.brasatix.biz.mileage;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.brasatix.collections.ItemComparator;
import com.brasatix.collections.SortableList;
import com.brasatix.device.Application;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.communication.GpsStitchData;
import com.brasatix.device.communication.task.SubmitEventRequest;
import com.brasatix.device.gps.FusedLocationProvider;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.persistence.RecordCondition;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.AbstractViewController;
import com.brasatix.device.ui.MessageDialog;
import com.brasatix.device.ui.DialogManager;
import com.brasatix.device.util.AnalyticsUtil;
import com.brasatix.device.util.DeviceUtils;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.UserSettings;

import java.util.ArrayList;
import java.util.Date;

public class TripMotionDetectionService extends IntentService {
    protected static final String serviceName = TripMotionDetectionService.class.getSimpleName();
    protected static final Logger2 log = Logger2.getLogger("UIInfo");
    /**
     * Created on the first getInstance call; any instance the system builds to deliver intents is
     * separate, which is why driving and tripTimer are static and both instances share them.
     */
    private static TripMotionDetectionService instance;
    private Intent serviceIntent;
    private PendingIntent pendingIntent;
    private ActivityRecognitionClient activityClient;
    /**
     * Set by a confident in-vehicle reading and cleared in handleActivityType; while true,
     * repeated in-vehicle readings do nothing, and end readings are only acted on while it is
     * true.
     */
    private static boolean driving = false;
    /**
     * Non-null only while the two-minute still countdown runs, so repeated still readings do not
     * restart it.
     */
    public static CountDownTimer tripTimer;
    private com.brasatix.device.notification.NotificationHelper notification = null;
    /**
     * Written on the worker thread and read later on the main thread, so activityRunnable and the
     * timer see the latest stored type, not the type at the time they were posted.
     */
    private int lastActivityType = 0;

    private Handler handler;
    private Runnable activityRunnable;

    public TripMotionDetectionService() {
        super(serviceName);
        // With no activity instance, serviceIntent, pendingIntent and activityClient stay null, so
        // startMonitoring and stopMonitoring need an instance built while NativeActivity.instance
        // exists.
        if (NativeActivity.instance != null) {
            serviceIntent = new Intent(NativeActivity.instance, TripMotionDetectionService.class);
            // The same intent and request code give back the same PendingIntent, so
            // removeActivityUpdates matches the registration even when called from another
            // instance.
            pendingIntent = PendingIntent.getService(NativeActivity.instance, 1, serviceIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            activityClient = new ActivityRecognitionClient(NativeActivity.instance);
        }

        // onHandleIntent runs on the IntentService worker thread; the main-looper handler moves
        // timer creation and UI work onto the main thread.
        handler = new Handler(Looper.getMainLooper());
        activityRunnable = new Runnable() {
            @Override
            public void run() {
                handleActivityType(lastActivityType);
            }
        };
    }

    public static TripMotionDetectionService getInstance() {
        if (instance == null) {
            instance = new TripMotionDetectionService();
        }
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // extractResult gives null for intents without a recognition result, such as the plain
        // start intent sent by startMonitoring, and those are ignored.
        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
        if (result == null) {
            return;
        }
        ArrayList<DetectedActivity> probableActivities = (ArrayList<DetectedActivity>) result.getProbableActivities();
        for (DetectedActivity activity : probableActivities) {
            onActivityRecognized(activity.getType(), activity.getConfidence(), activity.toString());
        }
    }

    // Invoked when the client has activity information to report.
    private void onActivityRecognized(int type, int confidence, String desc) {

        // This key differs from the two keys checked by isAutoDetectEnabled; only this one gates
        // recognition handling here.
        if (UserSettings.getBoolean("auto.drive.detection.setting", false)) {
            // Example: IN_VEHICLE at confidence 97 while not driving cancels any pending still
            // countdown, sets driving, and starts a trip only if none is already running;
            // confidence 94 is ignored.
            if (type == DetectedActivity.IN_VEHICLE && confidence >= 95 && !driving) {
                cancelTripTimer();
                driving = true;
                if (!TripState.isTripStarted()) {
                    startTrip();
                }
            } else if ((type == DetectedActivity.STILL || type == DetectedActivity.ON_FOOT || type == DetectedActivity.WALKING
                    || type == DetectedActivity.RUNNING) && confidence >= 95 && driving
                    && TripState.isTripStarted()) {
                // End readings count only while driving and with a trip started; the type is
                // stored for the main-thread runnable to read.
                lastActivityType = type;
                handler.post(activityRunnable);
            }
        }
    }

    /**
     * Resets driving first so a later in-vehicle reading cancels the countdown. A still reading
     * starts the countdown once; walking, on-foot or running readings cancel it and report the end
     * immediately.
     */
    private void handleActivityType(int type) {
        driving = false;
        if (type == DetectedActivity.STILL) {
            if (tripTimer == null) {
                startTripTimer();
            }
        } else {
            cancelTripTimer();
            detectTripEnd();
        }
    }

    public static void cancelTripTimer() {
        if (tripTimer != null) {
            tripTimer.cancel();
            tripTimer = null;
        }
    }

    private void startTripTimer() {
        // Counts down 120000 ms, that is two minutes, in one-second ticks that are ignored.
        tripTimer = new CountDownTimer(120000L, 1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                // Reports the end only if the last stored reading is still STILL; the timer is
                // then cleared so a later still reading can start a new countdown.
                if (lastActivityType == DetectedActivity.STILL) {
                    detectTripEnd();
                }
                cancelTripTimer();
            }
        };
        tripTimer.start();
    }

    public static boolean isAutoDetectEnabled() {
        // True only when both settings are on, Play services are available and the debug flag is
        // off.
        if (UserSettings.getBoolean("auto.drive.detect", false)
                && UserSettings.getBoolean("show.trip", false)
                && FusedLocationProvider.isPlayServicesAvailable() && !DeviceUtils.isDebugFlag()) {
            return true;
        }
        return false;
    }

    /***
     * @return Returns the event source of the trip without an end time, or -1 if there is none
     */
    public static int getLastTripSource() {

        // Open trips are those with no END_TIME; the first one returned decides the source.
        SortableList trips = ServiceManager.getInstance().getPersistenceService()
                .query(Trip.tripType, new RecordCondition("END_TIME", 1, RecordCondition.MISSING));
        if (trips.size() > 0) {
            Trip trip = (Trip) trips.get(0);
            return trip.getEventSource();
        }
        return -1;
    }

    private void requestActivityUpdates() {

        // Asks for updates with a 30000 ms interval, delivered through pendingIntent to
        // onHandleIntent; both listeners only log.
        Task<Void> task = activityClient.requestActivityUpdates(30000L,
                pendingIntent);
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                log.debug(serviceName, "Successfully requested activity updates....");
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                log.debug(serviceName, "Requesting activity updates failed to start....");
            }
        });
    }

    private void removeActivityUpdates() {

        // Unregisters by the same PendingIntent that requestActivityUpdates registered.
        Task<Void> task = activityClient.removeActivityUpdates(pendingIntent);
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                log.debug(serviceName, "Removed activity updates successfully!");
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                log.debug(serviceName, "Failed to remove activity updates!");
            }
        });
    }

    /**
     * Start an automatic trip
     */
    private void startTrip() {
        log.debug(serviceName, "Auto trip started at : " + new Date());

        AnalyticsUtil.logEvent("Trips.Start.Detected");

        // The start odometer is taken from the stored end odometer of the last trip, with an empty
        // value treated as "0"; a non-numeric value makes Double.valueOf throw
        // NumberFormatException, which is not caught.
        String odometer = UserSettings.getStringOrDefault("mileage.trip.end.odometer", "");
        if (odometer.equals("")) {
            odometer = "0";
        }

        // Marks the trip started before saving, so recognition results arriving meanwhile see a
        // running trip and do not start another.
        ServiceManager.getInstance().setGpsStarted(true);
        TripState.setTripStarted(true);

        double tempOdometer = Double.valueOf(odometer);
        double categoryValue = 0.0d;
        String categoryName = null;
        int categoryId = -1;
        // Categories are sorted by NAME ignoring case and the first default one wins; for example,
        // defaults "beta" and "Alpha" give "Alpha". With none, id stays -1, name null and value
        // 0.0.
        if (UserSettings.getBoolean("mileage.enablecategories", false)) {
            SortableList categories = ServiceManager.getInstance().getPersistenceService().queryAll(TripCategory.categoryType)
                    .sorted(new ItemComparator() {
                        public int compare(Object obj1, Object obj2) {
                            return ((TripCategory) obj1).getString("NAME").compareToIgnoreCase(
                                    ((TripCategory) obj2).getString("NAME"));
                        }
                    });
            if (categories.size() > 0) {
                for (int i = 0; i < categories.size(); i++) {
                    TripCategory category = (TripCategory) categories.get(i);
                    if (category.isSetDefault()) {
                        categoryId = category.getId();
                        categoryName = category.getName();
                        categoryValue = category.getValue();
                        break;
                    }
                }
            }
        }

        String purposeName = null;
        int purposeId = -1;
        // Same rule as categories: the first default purpose by name is used, otherwise id -1 and
        // a null name.
        if (UserSettings.getBoolean("mileage.enablepurpose", false)) {
            com.brasatix.collections.SortableList purposeItems = ServiceManager.getInstance().getPersistenceService().queryAll(TripPurpose.TRIP_PURPOSE)
                    .sorted(new ItemComparator() {
                        public int compare(Object obj1, Object obj2) {
                            return ((TripPurpose) obj1).getString("NAME").compareToIgnoreCase(
                                    ((TripPurpose) obj2).getString("NAME"));
                        }
                    });
            if (purposeItems.size() > 0) {
                for (int i = 0; i < purposeItems.size(); i++) {
                    TripPurpose purpose = (TripPurpose) purposeItems.get(i);
                    if (purpose.isDefault()) {
                        purposeName = purpose.getName();
                        purposeId = purpose.getId();
                        break;
                    }
                }
            }
        }
        Date currentDate = new Date();
        // Saved with the auto-detect event source, which getLastTripSource later reads to pick the
        // kind of end prompt.
        Trip trip = new Trip(currentDate, tempOdometer, categoryId, categoryName, categoryValue, purposeId, purposeName, -1, "", "", "", Trip.EventSource.EVENT_SOURCE_AUTO_DETECT.getValue());
        ServiceManager.getInstance().getPersistenceService().save(trip);

        GpsStitchData data = null;
        // The stitch record is created and synced only with GPS consent; otherwise data stays null
        // and the event is queued without it.
        if (ServiceManager.getInstance().getGpsService().isConsentOk()) {
            data = new GpsStitchData(false, currentDate);

            ServiceManager.getInstance().getPersistenceService().save(data);
            ServiceManager.getInstance().getCommunicationService().requestSyncNow();
        }
        // The start is sent as a manual start is (event 50, TES the trip's auto-detect source),
        // stitched with the record above.
        ServiceManager.getInstance().getCommunicationService()
                .queueTask(new SubmitEventRequest(currentDate, 50, trip, null, data));
        // Clears saved trip-screen fields so the screen does not show values left from an earlier
        // entry.
        clearTripScreenData();
        // When the current screen's title is the TripController name, that screen is cast to
        // TripController, given the new trip, and its summary is shown on the main thread.
        if (DialogManager.getInstance().getCurrentScreen().getTitle().equals(TripController.class.getSimpleName())) {
            final TripController controller = (TripController) DialogManager.getInstance().getCurrentScreen();
            controller.trip = trip;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    controller.showTripSummary();
                }
            });
        }
    }

    /**
     * Notify the user when an automatic trip end is detected
     */
    private void detectTripEnd() {
        log.debug(serviceName, "Trip end detected at : " + new Date());

        AnalyticsUtil.logEvent("Trips.End.Detected");
        // The end prompt is a notification while the application is not started, and a dialog
        // otherwise.
        if (!Application.isStarted()) {
            showTripEndNotification();
        } else {
            showTripEndDialog();
        }

    }

    /**
     * Method to show trip end dialog
     */
    private void showTripEndDialog() {
        MessageDialog dialog;
        // Opens the trip screen for an open trip, popping to an existing TripController if one is
        // on the stack, otherwise pushing one for the first open trip; with no open trip, it
        // pushes an empty TripController.
        DialogInterface.OnClickListener continueListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                SortableList trips = ServiceManager.getInstance().getPersistenceService()
                        .query(Trip.tripType, new RecordCondition("END_TIME", 1, RecordCondition.MISSING));
                if (trips.size() > 0) {
                    if (!DialogManager.getInstance().popTo(TripController.class)) {
                        Trip trip = (Trip) trips.get(0);
                        DialogManager.getInstance().push(new TripController(trip.getClientId(), AbstractViewController.ViewOrigin.ISFROM_HOME));
                    }
                } else {
                    DialogManager.getInstance().push(new TripController());
                }
            }
        };

        DialogInterface.OnClickListener neutralListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        // A manually started trip gets a dialog whose second action only logs and dismisses; an
        // auto-detected trip, or none (-1), gets a dialog that can also end the trip.
        int triptype = getLastTripSource();
        if (triptype == Trip.EventSource.EVENT_SOURCE_MANUAL.getValue()) {
            DialogInterface.OnClickListener continueClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AnalyticsUtil.logEvent("mileage.continue.trip");
                    dialog.dismiss();
                }
            };
            dialog = new MessageDialog("trip.end.title", Localizer.getInstance()
                    .getString("trip.manual.end.trip.auto.detect.notification.message"), "trip.end.title", "trip.end.trip.auto.detect.notification.button.continue",
                    continueListener, continueClickListener);
        } else {
            // Ends the first open trip through TripState.endTrip and, if a trip screen is on the
            // stack, pops to it and calls closeIfDeleted; with no open trip it only dismisses.
            DialogInterface.OnClickListener skipClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SortableList trips = ServiceManager.getInstance().getPersistenceService()
                            .query(Trip.tripType, new RecordCondition("END_TIME", 1, RecordCondition.MISSING));
                    if (trips.size() > 0) {

                        AnalyticsUtil.logEvent("mileage.skip.trip");
                        TripState.endTrip((Trip) trips.get(0));
                        if (DialogManager.getInstance().popTo(TripController.class)) {
                            ((TripController) DialogManager.getInstance().getCurrentScreen())
                                    .closeIfDeleted();
                        }
                    }
                    dialog.dismiss();
                }
            };
            dialog = new MessageDialog("trip.end.title", Localizer.getInstance().getString("trip.end.trip.auto.detect.notification.message"), "trip.end.title",
                    "trip.end.button.ignore", "trip.end.trip.auto.detect.notification.button.continue",
                    continueListener, skipClickListener, neutralListener);
        }
        dialog.setQuiet(true);
        DialogManager.getInstance().showDialog(dialog);
    }

    /**
     * Removes every saved trip-screen field, the job id and the linked job, so the next trip
     * screen starts empty.
     */
    private void clearTripScreenData() {
        UserSettings.removeSetting("trip.screen.data.odo");
        UserSettings.removeSetting("trip.screen.data.imagepath");
        UserSettings.removeSetting("trip.screen.data.autofill");
        UserSettings.removeSetting("trip.screen.data.category.id");
        UserSettings.removeSetting("trip.screen.data.purpose.id");
        UserSettings.removeSetting("trip.screen.data.notes");
        UserSettings.removeSetting("trip.screen.data.vehicle.id");
        UserSettings.removeSetting("mileage.trip.job.id");
        UserSettings.removeSetting("trip.screen.data.linkedjob");
    }

    /**
     * Method to show notification for trip end
     */
    private void showTripEndNotification() {
        // Cancels any earlier notification under 27 before posting again with the same first
        // number, so repeated end detections replace it rather than stack.
        com.brasatix.device.notification.NotificationHelper.cancel(27);
        notification = new com.brasatix.device.notification.NotificationHelper(this);
        int triptype = getLastTripSource();

        // As with the dialog, a manual trip gets two actions, while other sources get a third,
        // ignore action.
        if (triptype == Trip.EventSource.EVENT_SOURCE_MANUAL.getValue()) {
            notification.show(27, 28, 29,
                    Localizer.getInstance().getString("trip.title"),
                    Localizer.getInstance()
                            .getString("trip.manual.end.trip.auto.detect.notification.message"),
                    Localizer.getInstance().getString("trip.end.button.end"),
                    Localizer.getInstance()
                            .getString("trip.end.trip.auto.detect.notification.button.continue"),
                    new Date().getTime(), null);
        } else {
            notification.showThreeActions(27, 28, 29,
                    30, Localizer.getInstance()
                            .getString("trip.title"), Localizer
                            .getInstance().getString("trip.end.trip.auto.detect.notification.message"),
                    Localizer.getInstance().getString("trip.end.button.end"),
                    Localizer.getInstance()
                            .getString("trip.end.trip.auto.detect.notification.button.continue"),
                    Localizer.getInstance().getString("trip.end.button.ignore"),
                    new Date().getTime(), null);
        }
    }

    /**
     * Start detection
     */
    public void startMonitoring() {
        // Starts the service, then registers for updates. driving is copied from the trip state so
        // that a trip already running can be ended by still or on-foot readings and is not started
        // twice.
        NativeActivity.instance.startService(serviceIntent);
        requestActivityUpdates();
        driving = TripState.isTripStarted();
    }

    /**
     * Stop detection
     */
    public void stopMonitoring() {
        // Stops the service, unregisters updates and cancels any pending countdown; driving keeps
        // its value.
        NativeActivity.instance.stopService(serviceIntent);
        removeActivityUpdates();
        cancelTripTimer();
    }
}
