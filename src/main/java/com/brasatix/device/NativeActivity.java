/*
 * The app's single activity. It starts BackgroundService and keeps static state that other code
 * reads: the running instance, the screen to show after login, a search result to open and the
 * orientation. It forwards activity events to DialogManager, the current Screen and Application.
 * Notification taps and searches that arrive before the application reaches startup phase 2 are
 * kept in pendingAction, pendingSearch or launchItemId and handled later, in onResume or from the
 * home screen. A session timer on a main-thread Handler restarts on each user interaction and,
 * when it fires, sends the user back through ActivationFlow.
 */
package com.brasatix.device;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.brasatix.biz.auth.ActivationFlow;
import com.brasatix.biz.auth.AuthTask;
import com.brasatix.biz.search.SearchController;
import com.brasatix.device.barcode.IntentBarcodeScanner;
import com.brasatix.device.notification.NotificationHelper;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.DialogManager;
import com.brasatix.device.ui.DrawSession;
import com.brasatix.device.ui.Screen;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.UserSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's only activity. Screens are views that DialogManager puts into it; the work runs in
 * BackgroundService, which this activity starts. Activity events are handed to the code that
 * handles them: keys to the current screen, menus and configuration to DialogManager, resume and
 * pause to Application, results to the camera and barcode providers, tags to NfcReadFragment and
 * searches to SearchController.
 */
public class NativeActivity extends Activity implements NfcCallback {

	private static final Logger2 log = Logger2.getLogger("UIInfo");

	/** Request code of the camera capture, used by AndroidCameraProvider. */
	public static final int REQUEST_CAMERA_CAPTURE = 102;
	private static final int REQUEST_APP_PERMISSIONS = 1;
	private static final int REQUEST_CAMERA_PERMISSION = 2;

	/** The running activity, or null when none is shown. */
	public static NativeActivity instance;
	/** Same as instance. */
	public static NativeActivity e;
	/**
	 * Screen to show above home after login: the one a notification opened the app for, or the
	 * one shown when the system last destroyed the activity.
	 */
	public static String c;
	/** Type of the search result to open on the home screen, -1 for none. */
	public static int launchItemId = -1;
	/** Record id of the search result to open on the home screen. */
	public static String launchExtraData;
	/** Current orientation of the screen (Configuration.ORIENTATION_*). */
	public static int screenOrientation;

	/** How the app was started (INVOCATION_TYPE extra). */
	public String invocationType;
	/** The notification the app was started from (NOTIFICATION_ID extra). */
	public String notificationId;

	private boolean touchScreen = true;
	/**
	 * Main-looper handler that runs the session expiry; onDestroy removes its pending callback.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Session period in minutes: positive while armed, 0 when off, and negative after the session
	 * expired so that the same period from a sync does not arm it again.
	 */
	private int sessionExpiryPeriod;
	private final Runnable sessionExpiry = new Runnable() {
		@Override
		public void run() {
			expireSession();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screens bring their own header bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Set first so other code can find the running activity; onDestroy clears both only if
		// they still point to this instance.
		instance = this;
		e = this;
		// A recreated activity gets back the screen title saved in onSaveInstanceState; a
		// notification action below can override it.
		if (savedInstanceState != null) {
			c = savedInstanceState.getString("screen");
		}
		// Opened from a notification: its screen is shown once the user is logged in.
		Bundle extras = getIntent() != null ? getIntent().getExtras() : null;
		// Only actions that map to a screen (1 to 5 and 7) override the saved screen; action 6 or
		// an unknown one leaves it as it was.
		if (extras != null && extras.containsKey("action") && screenForAction(extras.getInt("action")) != null) {
			c = screenForAction(extras.getInt("action"));
		}
		Configuration config = getResources().getConfiguration();
		screenOrientation = config.orientation;
		// A device that reports no touch screen is treated as key-driven, which lets back work on
		// every screen (see onBack).
		touchScreen = config.touchscreen != Configuration.TOUCHSCREEN_NOTOUCH;
		readLaunchExtras(getIntent());
		log.debug("NativeActivity", "onCreate, start type " + invocationType);

		// The first intent makes the service create the Application and its services; the
		// foreground one starts the application (init tasks, then authentication).
		startService(new Intent(this, BackgroundService.class));
		Intent start = new Intent(this, BackgroundService.class);
		start.putExtra("foreground", true);
		startService(start);

		// If the application is not running yet, a picked suggestion is only stored in
		// launchItemId and launchExtraData.
		handleSearchIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the activity's intent so later getIntent calls see this one, then reads its
		// launch extras.
		setIntent(intent);
		readLaunchExtras(intent);
		// A tag delivered by intent is handled the same way as one found in reader mode.
		if (intent.hasExtra(NfcAdapter.EXTRA_TAG)) {
			onTagIntent((Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
		}
		if (intent.getExtras() != null && intent.getExtras().containsKey("action")) {
			// A tap while the app is in the background is handled once it is resumed.
			pendingAction = intent.getExtras();
			if (isAppRunning()) {
				handlePendingAction();
			}
		}
		// Every new intent is kept; handleSearchIntent in onResume ignores the ones that are not
		// searches.
		pendingSearch = intent;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Application app = Application.instance;
		// Before the service has made the application, the foreground intent starts it.
		if (app != null && app.getStartupPhase() != 0) {
			// Once the application exists and has left phase 0, each resume calls start with a new
			// ActivationFlow, then handles a waiting notification tap and a waiting search.
			app.start(new ActivationFlow());
			handlePendingAction();
			Intent search = pendingSearch;
			// Cleared before handling so the same search is not run again on the next resume.
			pendingSearch = null;
			handleSearchIntent(search);
		}
		Screen screen = DialogManager.getInstance().getCurrentScreen();
		if (screen != null) {
			screen.onResume();
		}
	}

	@Override
	protected void onPause() {
		// The screen is paused first, then the application, and super.onPause runs last.
		Screen screen = DialogManager.getInstance().getCurrentScreen();
		if (screen != null) {
			screen.onPause();
		}
		if (Application.instance != null) {
			Application.instance.pause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Removes a pending expiry so it cannot fire for a destroyed activity.
		handler.removeCallbacks(sessionExpiry);
		// A newer activity may already have replaced the statics, so only this instance's own
		// references are cleared.
		if (instance == this) {
			instance = null;
			e = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The current title is what onCreate reads back into c when the system recreates the
		// activity.
		outState.putString("screen", DialogManager.getInstance().getCurrentTitle());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The static orientation is updated before DialogManager handles the change.
		screenOrientation = newConfig.orientation;
		DialogManager.getInstance().onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		DialogManager.getInstance().onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// DialogManager gets the item first; the default handling runs only when DialogManager did
		// not take it.
		return DialogManager.getInstance().onContextItemSelected(item) || super.onContextItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return DialogManager.getInstance().prepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return DialogManager.getInstance().onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here whenever a screen is shown, whether or not that screen actually
		// goes back.
		if (keyCode == KeyEvent.KEYCODE_BACK && DialogManager.getInstance().getCurrentScreen() != null) {
			onBack();
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The menu key shows or hides the current screen's menu bar.
			DialogManager.getInstance().prepareOptionsMenu(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// Without a screen, the default back handling applies, which finishes the activity.
		if (DialogManager.getInstance().getCurrentScreen() != null) {
			onBack();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Back goes to the current screen, and only screens that allow it go back; on a device driven by
	 * keys only (no Home in its header) every screen goes back.
	 */
	private void onBack() {
		// Callers reach this only while a screen is shown, so screen is not null.
		Screen screen = DialogManager.getInstance().getCurrentScreen();
		if (screen.isBackAllowed() || !touchScreen) {
			screen.onBack();
		}
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Every touch or key press restarts the session period.
		resetSessionTimer();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CAMERA_CAPTURE) {
			// A cancelled capture leaves no file, which the provider reports as no media.
			ServiceManager.getInstance().getCameraService().finishCapture();
		} else if (requestCode == IntentIntegrator.REQUEST_CODE) {
			IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
			// A cancelled or unparsable scan delivers null to the barcode scanner.
			IntentBarcodeScanner.deliverResult(result != null ? result.getContents() : null);
		}
	}

	/**
	 * @return true for devices with a touch screen, false for devices driven by keys only.
	 */
	public boolean isTouchScreenDevice() {
		return touchScreen;
	}

	/**
	 * Forms can be saved as drafts unless the allowed number of drafts is set to 0.
	 */
	public boolean isFormDraftsEnabled() {
		// The limit defaults to 20 when unset; 0 or a negative value turns drafts off.
		return UserSettings.getInt("device.max.draftforms", 20) > 0;
	}

	/**
	 * Asks for the phone and location permissions the app needs to log in.
	 * @return true when all are granted; otherwise they are requested and false is returned.
	 */
	public boolean requestAppPermissions() {
		return ensurePermissions(new String[] { Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION },
				REQUEST_APP_PERMISSIONS);
	}

	/**
	 * @return true when the camera may be used; otherwise it is requested and false is returned.
	 */
	public boolean ensureCameraPermission() {
		return ensurePermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA_PERMISSION);
	}

	private boolean ensurePermissions(String[] permissions, int requestCode) {
		// Below Android 6, permissions are granted at install, so there is nothing to ask for.
		if (Build.VERSION.SDK_INT < 23) {
			return true;
		}
		List<String> missing = new ArrayList<String>();
		for (String permission : permissions) {
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		if (missing.isEmpty()) {
			return true;
		}
		// Only the missing permissions are requested. With location granted and phone state
		// missing, only phone state is asked for and false is returned, so the caller must try
		// again after the user answers.
		requestPermissions(missing.toArray(new String[missing.size()]), requestCode);
		return false;
	}

	/**
	 * Arms the session timer: after the given number of minutes without use the PIN is asked
	 * again. 0 turns the timer off. Each sync passes the period again: only a changed period (or
	 * a new session, markSessionStart) restarts the timer, otherwise only user activity does.
	 */
	public void scheduleSessionExpiry(int interval) {
		// The absolute value makes an expired period count as unchanged. Armed at 15, expired to
		// -15, a sync passing 15 does nothing, while 30 stores 30 and arms the timer again.
		// Passing 0 stores 0 and only removes the pending callback.
		if (interval != Math.abs(sessionExpiryPeriod)) {
			sessionExpiryPeriod = interval;
			resetSessionTimer();
		}
	}

	/**
	 * Starts the session period again from now.
	 */
	public void resetSessionTimer() {
		handler.removeCallbacks(sessionExpiry);
		// A period of 0 or below only removes the callback; 15 minutes posts a delay of 900000 ms,
		// computed as a long.
		if (sessionExpiryPeriod > 0) {
			handler.postDelayed(sessionExpiry, sessionExpiryPeriod * 60000L);
		}
	}

	private void expireSession() {
		log.info("NativeActivity", "Session expired");
		// Off (negative) until the next session start (markSessionStart) arms the timer again; a
		// sync passing the same period is no change.
		sessionExpiryPeriod = -sessionExpiryPeriod;
		ActivationFlow flow = new ActivationFlow();
		if (AuthTask.getLoginMode() == 4) {
			// The PIN check screen shows the timeout message once for this flag.
			UserSettings.setString("APP_SHOW_SESSION_EXPIRE_ERROR", "APP_SHUT_DOWN_TYPE_SESSION_EXPIRE");
			flow.showErrorScreen(new AuthTask(flow), null, null);
		} else {
			// The worker's own PIN login screen, with the timeout message.
			flow.onLoginError(new AuthTask(flow), null, Localizer.getInstance().getString("session.timeout"));
		}
	}

	/**
	 * Colour buttons of the drawing screen name this in their layout.
	 */
	public void paintClicked(View view) {
		// A layout onClick attribute finds this method by name on the activity, so it must stay
		// public, take a single View and keep its name.
		DrawSession.paintClicked(view);
	}

	@Override
	public void onTagRead(String barCodeVal, DialogFragment readFrag) {
		if (readFrag != null) {
			// dismissAllowingStateLoss lets the dismiss go through even if the activity state has
			// already been saved.
			readFrag.dismissAllowingStateLoss();
		}
	}

	/**
	 * The NFC scan dialog is shown: tags are read while it is up.
	 */
	@Override
	public void onAttached() {
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
		if (adapter != null) {
			// Reader mode is on only between onAttached and onDetached; each tag it finds goes
			// through onTagIntent, like a tag delivered by intent.
			adapter.enableReaderMode(this, new NfcAdapter.ReaderCallback() {
				@Override
				public void onTagDiscovered(Tag tag) {
					onTagIntent(tag);
				}
			}, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_F
					| NfcAdapter.FLAG_READER_NFC_V, null);
		}
	}

	@Override
	public void onDetached() {
		// Must follow every onAttached so that reader mode does not stay on after the scan dialog
		// is gone.
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
		if (adapter != null) {
			adapter.disableReaderMode(this);
		}
	}

	private void onTagIntent(Tag tag) {
		// Only NDEF tags reach NfcReadFragment; a null tag or one without NDEF is ignored.
		Ndef ndef = tag != null ? Ndef.get(tag) : null;
		if (ndef != null) {
			NfcReadFragment.getInstance().onTagDiscovered(ndef);
		}
	}

	/**
	 * @return the screen a notification action opens (the ones NotificationHelper.handleAction
	 *         opens), or null.
	 */
	private static String screenForAction(int action) {
		switch (action) {
		case 1:
			return "JobListController";
		case 2:
			return "MessageListController";
		case 3:
			return "FormListController";
		case 4:
			return "LocationListController";
		case 5:
			return "TimesheetController";
		case 7:
			return "WorkerListController";
		// Action 6 and any unknown action map to no screen here.
		default:
			return null;
		}
	}

	private void readLaunchExtras(Intent intent) {
		Bundle extras = intent != null ? intent.getExtras() : null;
		if (extras == null) {
			return;
		}
		// Each field is overwritten only when its key is present, so a later intent without that
		// key keeps the earlier value.
		if (extras.containsKey("INVOCATION_TYPE")) {
			invocationType = extras.getString("INVOCATION_TYPE");
		}
		if (extras.containsKey("NOTIFICATION_ID")) {
			// Some senders put the id as an int.
			Object id = extras.get("NOTIFICATION_ID");
			// String.valueOf turns an int id into its decimal text, so 7 becomes "7".
			notificationId = id != null ? String.valueOf(id) : null;
		}
	}

	/**
	 * A typed search shows the results; a picked suggestion opens its record, at once when the
	 * app runs, otherwise when the home screen is shown.
	 */
	private void handleSearchIntent(Intent intent) {
		if (intent == null || !Intent.ACTION_SEARCH.equals(intent.getAction())) {
			return;
		}
		// A picked suggestion carries its result type as the data string, which is parsed to an
		// int; a typed query has no data string and takes the other branch.
		String type = intent.getDataString();
		if (type != null) {
			launchItemId = Integer.parseInt(type);
			launchExtraData = intent.getStringExtra(SearchManager.EXTRA_DATA_KEY);
			// The result opens at once only when the app runs and a screen is shown, and the
			// fields are then reset to -1 and null; otherwise they are kept for the home screen.
			if (isAppRunning() && DialogManager.getInstance().getCurrentScreen() != null) {
				SearchController.openSearchResult(launchItemId, launchExtraData, true);
				launchItemId = -1;
				launchExtraData = null;
			}
		} else if (isAppRunning()) {
			new SearchController(intent.getStringExtra(SearchManager.QUERY));
		}
	}

	/** A new intent's search, run once the activity is resumed (Android pauses it before a new intent). */
	private Intent pendingSearch;

	/** The extras of a notification tap not yet handled. */
	private Bundle pendingAction;

	private void handlePendingAction() {
		if (pendingAction != null && isAppRunning()) {
			Bundle action = pendingAction;
			// Cleared before handling so that a call made during handleAction does not handle the
			// same tap again.
			pendingAction = null;
			NotificationHelper.handleAction(action);
		}
	}

	private static boolean isAppRunning() {
		// Running means the application exists, is in startup phase 2 and reports itself started.
		return Application.instance != null && Application.instance.getStartupPhase() == 2 && Application.isStarted();
	}
}
