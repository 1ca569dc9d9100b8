/*
 * Builds and runs the device options menu in three modes: the main list (mode 1), an advanced list
 * (mode 3) and a short "more" list (mode 2). The constructor fills the menu item list once,
 * choosing entries from the mode, user settings and device abilities. createView wraps that list
 * in an adapter and ListView and stores the context that later dialogs and file Uris use.
 * onItemClick maps each row's action code either to a confirm or input dialog or to a new screen
 * pushed on the DialogManager stack. The drive detection row carries a checkbox whose changes go
 * to onCheckedChanged, which keeps the saved setting and the motion monitoring service in step.
 */
package com.brasatix.biz.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.streetsmart.feature.R;
import com.brasatix.biz.auth.AuthTask;
import com.brasatix.biz.auth.ClearDataTask;
import com.brasatix.biz.auth.UserSettingRecord;
import com.brasatix.biz.mileage.TripMotionDetectionService;
import com.brasatix.biz.timecard.TimecardActionManager;
import com.brasatix.device.Application;
import com.brasatix.device.AppConfig;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.biometric.BiometricSettingsScreen;
import com.brasatix.device.communication.CommunicationService;
import com.brasatix.device.communication.DispatchMessage;
import com.brasatix.device.communication.task.FcmRegistrationTask;
import com.brasatix.device.communication.task.SubmitEventRequest;
import com.brasatix.device.gps.GpsFix;
import com.brasatix.device.resources.Colors;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.notification.FCMReceiver;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.AbstractViewController;
import com.brasatix.device.ui.BottomBarLayout;
import com.brasatix.device.ui.DialogManager;
import com.brasatix.device.ui.HeaderView;
import com.brasatix.device.ui.MessageDialog;
import com.brasatix.device.util.DeviceUtils;
import com.brasatix.device.util.DialogDismissListener;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.UserSettings;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OptionsController extends AbstractViewController implements
		AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Selects which item set the constructor builds and which title createView shows: 3 uses the
	 * advanced title, 2 the "more" title, any other value the plain options title with the main
	 * list.
	 */
	private int mode = 1;
	/**
	 * Action codes stored in each MenuItem2 and switched on in onItemClick; ACTION_DRIVE_MODE_AUTO
	 * also becomes the checkbox view id that onCheckedChanged switches on.
	 */
	private static final int ACTION_SUMMARY = 0;
	private static final int ACTION_DEACTIVATE = 1;
	private static final int ACTION_CLEARDATA = 2;
	private static final int ACTION_FORCELOGIN = 3;
	private static final int ACTION_GETGPS = 4;
	private static final int ACTION_DEBUG = 5;
	private static final int ACTION_CLEARLOG = 6;
	private static final int ACTION_LOGLEVEL = 7;
	private static final int ACTION_PRIVACYPOLICY = 8;
	private static final int ACTION_ADVANCED = 9;
	private static final int ACTION_SERVICES = 10;
	private static final int ACTION_BRIDGEURL = 11;
	private static final int ACTION_SENDLOG = 12;
	private static final int ACTION_MORE = 13;
	private static final int ACTION_VEHICLE = 14;
	private static final int ACTION_ADVANCED_DEBUG = 15;
	private static final int ACTION_SETTINGS = 16;
	private static final int ACTION_SOUNDS = 17;
	private static final int ACTION_PASSWORD_UPDATE = 18;
	private static final int ACTION_BIOMETRIC_SETTING = 19;
	private static final int ACTION_DRIVE_MODE_AUTO = 20;

	/**
	 * Filled only in the constructor; the adapter made in createView reads this same list, so
	 * items added after createView would not be seen until the adapter is notified.
	 */
	final ArrayList<MenuItem2> items;
	OptionsAdapter adapter;
	/**
	 * Inner padding of the bridge URL dialog, scaled from 10 units by DeviceUtils.
	 */
	private int padding = DeviceUtils.scaleInt(10);

	/**
	 * Defaults to mode 1, the main options list.
	 */
	public OptionsController() {
		this(1);
	}

	public OptionsController(int mode) {
		super("OptionsController");

		this.mode = mode;

		int loginMode;

		items = new ArrayList<MenuItem2>();

		loginMode = AuthTask.getLoginMode();

		// Mode 2 holds only the services list and the bridge URL editor.
		if (mode == 2) {
			items.add(new MenuItem2(Localizer.getInstance().getString("services.title"),
					ACTION_SERVICES));
			items.add(new MenuItem2(Localizer.getInstance().getString("settings.title"),
					ACTION_BRIDGEURL));
		} else if (mode == 3) {
			items.add(new MenuItem2(Localizer.getInstance().getString("deactivation.command"),
					ACTION_DEACTIVATE));
			items.add(new MenuItem2(Localizer.getInstance().getString("cleardata.title"),
					ACTION_CLEARDATA));
			items.add(new MenuItem2(Localizer.getInstance().getString("forcelogin.title"),
					ACTION_FORCELOGIN));
			items.add(new MenuItem2(Localizer.getInstance().getString("debug.title"), ACTION_DEBUG));
			items.add(new MenuItem2(Localizer.getInstance().getString("clearlog.title"), ACTION_CLEARLOG));
			items.add(new MenuItem2(Localizer.getInstance().getString("loglevel.set.title"), ACTION_LOGLEVEL));

			// The condition reduces to: always on touch-screen devices, and on other devices only
			// when hasEmailClient finds a matching mail app.
			if (NativeActivity.instance.isTouchScreenDevice()
					|| (!NativeActivity.instance.isTouchScreenDevice() && hasEmailClient())  ) {
				items.add(new MenuItem2("Send Debug Data", ACTION_ADVANCED_DEBUG));
			}

			// Without the advanced flag the mode 3 list ends here; the final field is already
			// assigned, so the early return leaves a complete, shorter list.
			if (!UserSettings.getBoolean("device.options.advanced", false)) {

				return;
			}

			// This entry opens a mode 2 controller through ACTION_MORE in onItemClick.
			items.add(new MenuItem2(Localizer.getInstance().getString("options.more.title"),
					ACTION_MORE));

		} else {
			items.add(new MenuItem2(Localizer.getInstance().getString("summary.title"),
					ACTION_SUMMARY));

			// Drive detection row uses the seven-argument MenuItem2, so the adapter draws a
			// checkbox with id ACTION_DRIVE_MODE_AUTO, checked from the saved setting, and a
			// summary line below the title taken from the summary argument, not the subtitle.
			if (TripMotionDetectionService.isAutoDetectEnabled()  && !TimecardActionManager.getInstance().isLogoutRequired()) {
				items.add(new MenuItem2(Localizer.getInstance().getString("notifications.drive.detection.title"),
						ACTION_DRIVE_MODE_AUTO, true,"    "+ Localizer.getInstance().getString("notifications.drive.detection.timer.subtitle"),
						"  " + Localizer.getInstance().getString("notifications.drive.detection.timer.subtitle"),
						ACTION_DRIVE_MODE_AUTO,
						UserSettings.getBoolean("auto.drive.detection.setting", false)));
			}

			// Location sending is offered only while the GPS service reports GPS enabled.
			if (ServiceManager.getInstance().getGpsService()
					.isGpsEnabled()) {
				items.add(new MenuItem2(Localizer.getInstance().getString("getgps.command"),
						ACTION_GETGPS));
			}
			items.add(new MenuItem2(Localizer.getInstance().getString("send.log.to.server"),
					ACTION_SENDLOG));

			if (UserSettings.getBoolean("device.invehiclepairing", false)) {
				items.add(new MenuItem2(Localizer.getInstance().getString("emrm.vehicle.settings.title"), ACTION_VEHICLE));

			}

			/*
			 * Show fingerprint setting only if it is supported and the login mode is not 2
			 */
			if(ServiceManager.getInstance().getBiometricService().isSupported() && (loginMode != 2) ) {
				items.add(new MenuItem2(Localizer.getInstance().getString("options.fingerprint.title"),ACTION_BIOMETRIC_SETTING));
			}

			// Notification settings appear when timecards are shown or auto drive detection is
			// enabled; onItemClick picks the screen type by touch support.
			if(UserSettings.getBoolean("show.timecard", false) || TripMotionDetectionService.isAutoDetectEnabled()) {

				items.add(new MenuItem2(Localizer.getInstance().getString("notifications.title"),ACTION_SETTINGS));

			}

			items.add(new MenuItem2(Localizer.getInstance().getString("settings.sounds.title"),ACTION_SOUNDS));

			// The password expiry date "0" means no password is set. onItemClick repeats the same
			// test, so the label and the screen opened stay in step.
			if (loginMode == 4) {
				if ("0".equals(Application.getInstance().getUserSettings().getPasswordExpiryDate())) {
					//password setup is there only if the password length is 0
					items.add(new MenuItem2(Localizer.getInstance().getString("password.setup"),
							ACTION_PASSWORD_UPDATE));
				} else {
					//update the password if the password length is greater than 0
					items.add(new MenuItem2(Localizer
							.getInstance().getString("options.updatepassword.title"),
							ACTION_PASSWORD_UPDATE));
				}
			}

			/*
			 *  The advanced option is always the last item
			 */
			items.add(new MenuItem2(
					Localizer.getInstance().getString("options.advanced.title"),
					ACTION_ADVANCED));

		}
	}

	/**
	 * Shows a yes/no MessageDialog whose "no" button only dismisses; titleKey is passed as a key,
	 * while the callers here pass message text they have already localized.
	 */
	private void showConfirmDialog(String titleKey, String msgKey,
			DialogInterface.OnClickListener okListener) {

		OnClickListener cancelListener = new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		};

		MessageDialog dialog = new MessageDialog(
				titleKey, msgKey,
				"confirm.yes", "confirm.no", okListener, cancelListener);

		DialogManager.getInstance().showDialog(dialog);

	}

	/**
	 * Copies the app database to external files storage, then opens a mail chooser with that copy,
	 * any existing log files and a text block of account and queue details; any failure along the
	 * way shows a toast instead.
	 */
	private void sendDebugData(Context context) {

		// Path is relative to Environment.getDataDirectory(), so the file resolves under the app's
		// databases folder for the current package name.
		String dbs = "//data//" + context.getPackageName() + "//databases//streetsmart";

		File dbf;

		File dbfbackup;

		FileChannel src = null;
		FileChannel dst = null;

		dbf = new File(Environment.getDataDirectory(), dbs);

		dbfbackup = new File(NativeActivity.instance.getExternalFilesDir(null),
					"//streetsmart_BACKUP");

		try {
			// Copy the database to external storage
			src = new FileInputStream(dbf).getChannel();
			dst = new FileOutputStream(dbfbackup).getChannel();

			// Copies src.size() bytes into the backup starting at position 0, giving a full copy
			// of the database file as it is at this moment.
			dst.transferFrom(src, 0, src.size());

			final Intent emailIntent = new Intent(
					android.content.Intent.ACTION_SEND_MULTIPLE);
			emailIntent.setType("application/octet-stream");// Send all type of files
			emailIntent.putExtra(
					android.content.Intent.EXTRA_EMAIL,
					new String[] { "debug-data@support.example" });
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					"Debug Data");

			// Body text carries company and worker details, app version, current bridge URL and
			// the stored counts of DispatchMessage and GpsFix records.
			emailIntent.putExtra(
					android.content.Intent.EXTRA_TEXT,
					"Info"
							+ "\nCompany ID: "
							+ Application.getInstance().getUserSettings().getCompanyId()
							+ "\nCompany Name: "
							+ Application.getInstance().getUserSettings()
							.getCompanyName() + "\nWorker ID: "
							+ Application.getInstance().getUserSettings().getWorkId()
							+ "\nVersion No: "
							+ AppConfig.version
							+ "\nServer Url: "
							+ CommunicationService.getBridgeUrl()
							+ "\nHttp Queue Size: "
							+ ServiceManager.getInstance().getPersistenceService()
									.countAll(DispatchMessage.SCHEMA)
							+ "\nGps Queue Size: "
							+ ServiceManager.getInstance().getPersistenceService()
									.countAll(GpsFix.SCHEMA) + "\n");
			// convert from paths to Android friendly Parcelable Uri's
			ArrayList<Uri> uris = new ArrayList<>(6);
			// Backup copy is always the first attachment.
			uris.add(getFileUri(dbfbackup));
			// get log files
			String filename = NativeActivity.instance
					.getExternalFilesDir(null) + "/Xora_Log";
			File file;
			// Log files are checked from suffix .5 down to .0 and only existing ones are attached;
			// with only .0 and .1 present the list becomes backup, .1, .0.
			for (int i = 5; i >= 0; i--) {
				file = new File(filename + "." + i);
				if (file != null && file.exists()) {
					uris.add(getFileUri(file));
				}
			}

			emailIntent.putExtra(Intent.EXTRA_STREAM, uris);

			// The chooser lets the user pick any app that handles ACTION_SEND_MULTIPLE with a
			// binary type.
			context.startActivity(Intent.createChooser(emailIntent,
					"Send mail..."));
			src.close();
			dst.close();
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
			Toast.makeText(
					context,
					"Please make sure that device is not in mass storage mode. Please try again...",
					Toast.LENGTH_LONG).show();
		} finally {
			// Closes whichever channel is still open when the copy or intent building threw, since
			// the closes in the try block are skipped then.
			try {
				if (src != null && src.isOpen()) {
					src.close();
				}
				if (dst != null && dst.isOpen()) {
					dst.close();
				}
				if (dbfbackup != null) {
					// Only marks the backup for deletion when the process exits; the file stays
					// while the mail app may still read it.
					dbfbackup.deleteOnExit();
				}
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
		}
	}

	/**
	 * On "yes", flushes the logger with true and closes the dialog; what flushing sends is decided
	 * inside Logger2.
	 */
	private void promptSendLog() {

		OnClickListener okListener = new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Logger2.flush(true);
				dialog.dismiss();

			}
		};

		showConfirmDialog("send.log.to.server.title",
				Localizer.getInstance().getString("send.log.to.server") + " ?",
				okListener);

	}

	/**
	 * On "yes", queues a SubmitEventRequest stamped with the current time on the communication
	 * service.
	 */
	private void promptSendLocation() {

		OnClickListener okListener = new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				ServiceManager.getInstance().getCommunicationService()
						.queueTask(
								new SubmitEventRequest(new Date(),
										41,
										null, true));
				dialog.dismiss();

			}
		};

		showConfirmDialog("send.location.prompt.title",
				Localizer.getInstance().getString("send.location.prompt.msg"),
				okListener);

	}

	/**
	 * On "yes", enqueues the device deactivation task on the wake provider; the work runs there,
	 * not on the dialog thread.
	 */
	private void promptDeactivate() {

		OnClickListener okListener = new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				ServiceManager.getInstance()
						.getWakeProvider()
						.enqueue(
								new com.brasatix.device.system.DeactivateDeviceTask());
				dialog.dismiss();

			}
		};

		showConfirmDialog("activation.deactivating.title",
				Localizer.getInstance().getString("activation.deactivating.confirm"),
				okListener);
	}

	/**
	 * On "yes", clears the push registration when one is stored and then always enqueues
	 * ClearDataTask.
	 */
	private void promptClearData() {

		OnClickListener okListener = new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				/**
				 * Delete user record from bridge when clearing local data
				 */
				String messageObjectKey = UserSettings.getString("device.gcm.registrationid");
				// The registration id is read into a local before the setting is removed, so the
				// bridge deletion task still receives it.
				if (!StringUtils.isBlank(messageObjectKey)) {
					UserSettings.removeSetting("device.gcm.registrationid");
					//Request the Bridge to delete it if it already exists
					ServiceManager.getInstance().getWakeProvider().enqueue(
							new FcmRegistrationTask(messageObjectKey,1));

					//Unregistering the notification
					FCMReceiver.unregisterWithFcm();
				}
				ServiceManager.getInstance()
						.getWakeProvider().enqueue(new ClearDataTask());
				dialog.dismiss();

			}
		};

		showConfirmDialog("cleardata.title",
				Localizer.getInstance().getString("cleardata.confirm"),
				okListener);
	}

	/**
	 * On "yes", clears the stored PIN through the user settings object.
	 */
	private void promptForceLogin() {

		OnClickListener okListener = new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Application.getInstance().getUserSettings().clearPin();
				dialog.dismiss();

			}
		};

		showConfirmDialog("login.force.confirm.title",
				Localizer.getInstance().getString("login.force.confirm.message"),
				okListener);

	}

	/**
	 * Shows a multi-choice dialog of log levels where each row toggles one level flag in Logger2.
	 */
	private void showLogLevelDialog() {
		// Set level list
		Object[] item;
		int level;
		String[] levels = new String[Logger2.LEVEL_NAMES.length];
		boolean[] checkedValue = new boolean[Logger2.LEVEL_NAMES.length];

		for (int i = 0; i < Logger2.LEVEL_NAMES.length; i++) {
			// Each LEVEL_NAMES entry is an Object array of an Integer flag and a display name.
			item = (Object[]) Logger2.LEVEL_NAMES[i];
			level = ((Integer) item[0]).intValue();
			levels[i] = (String) item[1];
			// A row starts checked when its flag bit is set in the current level mask; with mask 6
			// and a row flag of 2, 6 & 2 is 2, so that row is checked.
			if ((Logger2.getLevel() & level) > 0) {
				checkedValue[i] = true;
			}
		}

		// Theme is switched before the dialog is built and restored in the cancel listener below.
		NativeActivity.instance
				.setTheme(android.R.style.Theme_NoTitleBar);

		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setTitle(Localizer.getInstance().getString("loglevel.set.title"));
		b.setMultiChoiceItems(levels, checkedValue,
				new OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog,
							int indexSelected, boolean isChecked) {

						// Toggle the level that had been selected
						Object[] selectedItem = (Object[]) Logger2.LEVEL_NAMES[indexSelected];
						int selectedLevel = ((Integer) selectedItem[0]).intValue();
						// Toggles the flag at once on each tap, so the change applies even if the
						// dialog is then backed out of.
						Logger2.toggleLevel(selectedLevel);
					}
				});

		b.setPositiveButton("Done", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Uses cancel rather than dismiss so the cancel listener runs and restores the
				// splash theme on "Done" as well as on back.
				dialog.cancel();
			}
		});

		b.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				NativeActivity.instance
						.setTheme(R.style.Theme_Splash);
			}
		});

		b.show();

	}


	public Uri getFileUri(File file) {

		if (Build.VERSION.SDK_INT >= 24) {
			return FileProvider.getUriForFile(context, "com.brasatix.fileProvider", file);
		}
		else
		{
			return Uri.fromFile(file);
		}
	}

	private Context context;

	@Override
	public View createView(Context context) {
		LinearLayout content;
		String titleKey = "options.title";

		// Saved for getFileUri and showLogLevelDialog, which both run after the view exists.
		this.context = context;

		content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);

		if (mode == 3) {
			titleKey = "options.advanced.title";
		} else if (mode == 2) {
			titleKey = "options.more.title";
		}

		String titleText = Localizer.getInstance().getString(titleKey);
		HeaderView headerView = new HeaderView(context, titleText, true);

		content.addView(headerView);

		// The adapter wraps the same items list the constructor filled.
		adapter = new OptionsAdapter(context,items);
		ListView listView = new ListView(context);

		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);
		listView.setBackgroundResource(R.drawable.list_background);
		content.addView(listView);

		BottomBarLayout layout = new BottomBarLayout(context, content, null,
				null, ViewGroup.LayoutParams.WRAP_CONTENT);

		return layout;
	}

	/*
	 * Check if the user has device email
	 */
	private boolean emailFound = false;

	/**
	 * Looks for any activity answering ACTION_SEND with message/rfc822 whose ResolveInfo text
	 * contains "email" in any case.
	 */
	public boolean hasEmailClient() {
		final Intent emailIntent = new Intent(
				android.content.Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		PackageManager pm = NativeActivity.instance
				.getPackageManager();
		List<ResolveInfo> appsList = pm.queryIntentActivities(emailIntent, 0);
		for (int i = 0; i < appsList.size(); i++) {
			ResolveInfo resolveInfo = (ResolveInfo) appsList.get(i);
			// Result goes into a field, so once a match is found this instance keeps answering
			// true on later calls.
			if (String.valueOf(resolveInfo).toLowerCase().indexOf("Email".toLowerCase()) != -1)
				emailFound = true;
		}
		return emailFound;
	}
	/**
	 * Shows a dialog with an edit field prefilled with the current bridge URL; "update" saves the
	 * field text as entered under the bridge URL setting.
	 */
	public void showBridgeUrlDialog() {

		Context ctx = NativeActivity.instance;
		LinearLayout content = new LinearLayout(ctx);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(padding, padding, padding, padding);

		TextView labelView;
		EditText urlField;

		labelView = new TextView(NativeActivity.instance);
		labelView.setText(Localizer.getInstance().getString("bridgeurl.title"));
		labelView.setTextColor(Colors.getInstance().getColor("auth.dialog.label"));

		ViewStyler.getInstance().applyStyle(labelView, "auth.dialog.label");
		labelView.setPadding(0, 0, 0, padding);
		content.addView(labelView);

		urlField = new EditText(NativeActivity.instance);
		urlField.setText(CommunicationService.getBridgeUrl());
		ViewStyler.getInstance().applyStyle(urlField, "auth.dialog.text");
		urlField.setPadding(padding, padding, padding, padding);

		content.addView(urlField);

		OnClickListener okListener = new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				UserSettings.saveSetting(new UserSettingRecord(
						"device.bootp.bridgeurl", urlField
								.getText().toString()));
				dialog.dismiss();

			}
		};
		OnClickListener cancelListener = new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		};

		MessageDialog dialog = new MessageDialog(
				"bridgeurl.set", null,
				"update.title", "cancel.title", okListener, cancelListener);
		dialog.setCustomView(content);

		DialogManager.getInstance().showDialog(dialog);

	}

	/**
	 * One menu row: a title and action code, plus optional checkbox state and summary text used
	 * only by the seven-argument constructor.
	 */
	private class MenuItem2 {

		private final String  title;
		private final String  summary;
		private final int     action;
		private final String  subtitle;
		private final boolean checkable;
		private final int checkId;
		private final boolean checked;

		/**
		 * Plain row: not checkable, with no subtitle or summary, which lets the adapter reuse a
		 * recycled plain row for it.
		 */
		public MenuItem2(String title, int action) {
			this.title = title;
			this.action = action;
			checkable=false;
			subtitle=null;
			checkId = 0;
			checked = false;
			summary=null;

		}

		/**
		 * checkId becomes the checkbox view id; a non-null subtitle makes the adapter add a
		 * summary line, whose text comes from summary.
		 */
		public MenuItem2(String title, int action, boolean checkable, String subtitle, String summary, int checkId, boolean checked) {

			this.title = title;
			this.action = action;
			this.checkable= checkable;
			this.subtitle=subtitle;
			this.checkId =  checkId;
			this.checked =  checked;
			this.summary=summary;
		}
		public String getTitle() {
			return title;
		}

		public int getAction() {
			return action;
		}

		public boolean isCheckable() {
			return checkable;
		}

		public String getSubtitle(){
			return subtitle;
		}

	}

	/**
	 * Inflates settings_layout per row, adding a visible checkbox and a summary line when the item
	 * asks for them.
	 */
	private class OptionsAdapter extends ArrayAdapter<MenuItem2> {

		private LayoutInflater inflater;

		private OptionsAdapter(Context context, ArrayList<MenuItem2> items) {
			super(context, android.R.layout.simple_list_item_1, items);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Context context = getContext();

			MenuItem2 item = this.getItem(position);
			ViewStyler styler;

			// A recycled row is reused only when both the old and the new item are plain rows, and
			// then only gets its title and content description updated. This relies on the layout
			// keeping a RelativeLayout as the first child with the title TextView at index 1.
			if (convertView != null) {
				LinearLayout ll = (LinearLayout) convertView;
				RelativeLayout rl = (RelativeLayout) ll.getChildAt(0);
				TextView tv = (TextView) rl.getChildAt(1);
				MenuItem2 shown = (MenuItem2) tv.getTag();
				if (!item.isCheckable() && item.getSubtitle() == null && shown != null
						&& !shown.isCheckable() && shown.getSubtitle() == null) {
					tv.setText(item.getTitle());
					tv.setContentDescription(item.getTitle());
					tv.setTag(item);

					return convertView;
				}
			}

			// Any row that is checkable, has a subtitle, or replaces such a row is built new,
			// since its extra children cannot be reset in place.
			LinearLayout view = (LinearLayout) this.inflater.inflate(
					R.layout.settings_layout, null);

			TextView titleView = (TextView) view
					.findViewById(R.id.settings_menu_item_label);
			// Id 1 gives the summary TextView a fixed anchor for its BELOW and ALIGN_LEFT rules;
			// the tag lets a recycled row tell what it last showed.
			titleView.setId(1);
			titleView.setTag(item);
			styler = ViewStyler.getInstance();
			styler.applyStyle(titleView, "options.list.text");
			titleView.setMaxLines(2);
			titleView.setEllipsize(TextUtils.TruncateAt.END);
			titleView.setText(item.getTitle());
			titleView.setContentDescription(item.getTitle());
			if(item.isCheckable()){
				CheckBox mCheckBox= (CheckBox) view
						.findViewById(R.id.settings_menu_item_checkBox);
				mCheckBox.setVisibility(View.VISIBLE);
				// Checkbox id is the item's checkId, so onCheckedChanged can tell which setting
				// changed from the button id alone.
				mCheckBox.setId(item.checkId);
				mCheckBox.setChecked(item.checked);
				mCheckBox.setOnCheckedChangeListener(OptionsController.this);

			}
			if(item.getSubtitle()!=null) {
				RelativeLayout mRelativceLayout = (RelativeLayout) view.findViewById(R.id.settings_menu_item_layout);
				RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.BELOW, titleView.getId());
				params.addRule(RelativeLayout.ALIGN_LEFT, titleView.getId());
				// Top margin of 7 is in raw pixels, not scaled like the padding field.
				params.setMargins(0,7,0,0);
				TextView mTextView = new TextView(context);
				mTextView.setText(item.summary);
				mTextView.setLayoutParams(params);
				mRelativceLayout.addView(mTextView);
			}

			return view;
		}
	}

	/**
	 * Actions that only show a dialog or run a task return directly; those that open a screen set
	 * both dialogMgr and screen and break to the shared push below.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		MenuItem2 item;
		AbstractViewController screen;
		DialogManager dialogMgr;

		// A null item ends the click with nothing done.
		item = adapter.getItem(position);
		if (item == null) {
			return;
		}

		switch (item.getAction()) {
			case ACTION_SUMMARY:

				dialogMgr = DialogManager.getInstance();
				screen = new SummaryController();
				break;
			case ACTION_DEACTIVATE:
				promptDeactivate();
				return;
			case ACTION_GETGPS:
				promptSendLocation();
				return;
			case ACTION_DEBUG:

				dialogMgr = DialogManager.getInstance();
				screen = new DebugController();
				break;
			case ACTION_CLEARLOG: //Clear log entries
				Logger2.clearEntries();
				return;
			case ACTION_LOGLEVEL: //Set log level
				showLogLevelDialog();
				return;
			// No row is built with this code, and it does nothing if reached.
			case ACTION_PRIVACYPOLICY:
				return;

			case ACTION_MORE:

				dialogMgr = DialogManager.getInstance();
				screen = new OptionsController(2);
				break;
			case ACTION_BRIDGEURL:

				showBridgeUrlDialog();

				return;
			case ACTION_SERVICES:

				dialogMgr = DialogManager.getInstance();
				screen = new ServicesListController();
				break;
			case ACTION_SENDLOG:

				promptSendLog();

				return;
			case ACTION_FORCELOGIN:

				promptForceLogin();

				return;
			case ACTION_VEHICLE:

				dialogMgr = DialogManager.getInstance();
				screen = new VehicleSettingsController();
				break;

			case ACTION_ADVANCED_DEBUG:
				sendDebugData(view.getContext());
				return;

			//Show notification settings depending on the device type
			case ACTION_SETTINGS:
				if(NativeActivity.instance.isTouchScreenDevice() ) {
					dialogMgr = DialogManager.getInstance();
					screen = new SettingsBase(NativeActivity.instance);
				}else {
					dialogMgr = DialogManager.getInstance();
					screen = new NotificationSettings(NativeActivity.instance);
				}
				break;
			case ACTION_SOUNDS:

				dialogMgr = DialogManager.getInstance();
				screen = new SoundsController();
				break;

			// Advanced options are gated behind the passcode dialog instead of being opened here.
			case ACTION_ADVANCED:

				PasscodeDialog.getInstance().showPasscodeDialog();

				return;

			case ACTION_PASSWORD_UPDATE:
				/*
				 *  Show password setup screen if the password length is 0,
				 *  otherwise the update password screen.
				 */
				if ("0".equals(Application.getInstance().getUserSettings().getPasswordExpiryDate())) {
					dialogMgr = DialogManager.getInstance();
					screen = new PasswordSetupSettingsController();
					break;
				}else{
					//Show the update password screen
					dialogMgr = DialogManager.getInstance();
					screen = new PasswordUpdateSettingsController();
					break;
				}

			case ACTION_CLEARDATA:

				promptClearData();

				return;

			case ACTION_BIOMETRIC_SETTING:

				dialogMgr = DialogManager.getInstance();
				screen = new BiometricSettingsScreen(NativeActivity.instance);
				break;

			default:
			return;
		}

		// Reached only from branches that assigned both variables.
		dialogMgr.push(screen);
	}

	/* (non-Javadoc)
	 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
	 */
	@Override
	public void onCheckedChanged(final CompoundButton buttonView,
			boolean isChecked) {
		// Only the drive detection checkbox is handled; other ids fall through with no effect.
		switch((int)buttonView.getId())
		{
		case ACTION_DRIVE_MODE_AUTO:
			// Checking asks for confirmation first; the setting and monitoring change only on
			// "yes".
			if(isChecked)
			{
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						/*
						 * Start service for motion detection
						 * */
						UserSettings.setBoolean("auto.drive.detection.setting",true);

						TripMotionDetectionService.getInstance().startMonitoring();

						dialog.dismiss();
					}
				};

				DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Unchecking the box fires this listener again with false, which saves
						// false and stops monitoring.
						buttonView.setChecked(false);
						dialog.dismiss();

					}
				};

				DialogDismissListener dismissListener= new DialogDismissListener(){
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						// On any dismissal without a saved true setting, such as backing out, the
						// box is unchecked to match.
						super.onDismiss(dialog);

						boolean isAutoDetectChecked= UserSettings.getBoolean("auto.drive.detection.setting", false);

						if(!isAutoDetectChecked)
						{
							/*
							 * This will allow you to disable all services related to auto detection of motion
							 */
							buttonView.setChecked(false);
						}
					}
				};
				MessageDialog dialog = null;

				dialog = new MessageDialog(
						"notifications.drive.detection.alert.title",
						Localizer.getInstance().getString("notifications.drive.detection.alert.message"),
						"confirm.yes", "confirm.no", okListener,
						cancelListener,dismissListener);

				DialogManager.getInstance().showDialog(dialog);
			}else
			{
				/*
				 * Stop Service for detection of motion
				 * */
				UserSettings.setBoolean("auto.drive.detection.setting",false);

				TripMotionDetectionService.getInstance().stopMonitoring();

			}
		}
	}

}
