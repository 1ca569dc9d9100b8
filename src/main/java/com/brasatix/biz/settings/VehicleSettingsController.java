/*
 * Builds the vehicle settings screen: a header, a row showing the paired licence plate or a
 * not-paired notice, and a row whose checkbox switches the "emrm.appStartPairingAllowed" setting.
 * Pairing state comes from whether "emrm.pairedLicensePlateNumber" is stored, and it is read once,
 * when the rows are created. When paired, tapping the status row opens a yes/no dialog. Choosing
 * yes queues a VehiclePairTask for the stored plate with false as its flag, and the task's
 * listener either shows an error dialog or refreshes the dialog manager.
 */
package com.brasatix.biz.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.streetsmart.feature.R;
import com.brasatix.biz.poi.PairingToast;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.communication.task.VehiclePairTask;
import com.brasatix.device.resources.Colors;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.AbstractViewController;
import com.brasatix.device.ui.DialogManager;
import com.brasatix.device.ui.HeaderView;
import com.brasatix.device.ui.MessageDialog;
import com.brasatix.device.util.DeviceUtils;
import com.brasatix.device.util.UserSettings;

import java.util.Date;

public class VehicleSettingsController extends AbstractViewController
{
	/**
	 * Left and right padding for every text in both rows, scaled once per controller through
	 * DeviceUtils.
	 */
	private int horizontalPadding = DeviceUtils.scaleInt(10);

	public VehicleSettingsController()
	{
		super("VehicleSettingsController");
	}
	/**
	 * Shows the given text in a dialog with an error icon and a single OK button that only
	 * dismisses it; used for pairing failures reported by the task listener.
	 */
	private void showError(String error)
	{
		DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		};
		MessageDialog messageDialog = new MessageDialog("error.title", error, "confirm.ok", handler);
		messageDialog.useErrorIcon();
		DialogManager.getInstance().showDialog(messageDialog);
	}

	private View createPairingStatusView(final Context context)
	{
		// Any non-null stored plate counts as paired. The value is read only here, so the row
		// keeps this state until it is rebuilt.
		final boolean paired = UserSettings.getString("emrm.pairedLicensePlateNumber") != null;
		StateListDrawable states = new StateListDrawable();
		// Entries are matched in the order they were added, so focus or press shows the system
		// selector, and the third entry supplies the plain list background otherwise.
		states.addState(new int[] {android.R.attr.state_focused}, NativeActivity.instance.getResources().getDrawable(android.R.drawable.list_selector_background));
		states.addState(new int[] {android.R.attr.state_pressed}, NativeActivity.instance.getResources().getDrawable(android.R.drawable.list_selector_background));
		states.addState(new int[] {0}, NativeActivity.instance.getResources().getDrawable(R.drawable.list_background));


		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setMinimumHeight(context.getResources().getDrawable(R.drawable.list_background).getIntrinsicHeight());
		linearLayout.setBackgroundDrawable(states);

		// Only a paired row is focusable and clickable, since there is nothing to unpair
		// otherwise.
		if (paired)
		{
			linearLayout.setFocusable(true);
			linearLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					confirmUnpair();
				}
			});
		}

		TextView textView = new TextView(context);
		textView.setText(
				paired ?
						Localizer.getInstance().getString("emrm.vehicle.settings.paired.title") + "  " + UserSettings.getString("emrm.pairedLicensePlateNumber") :
						Localizer.getInstance().getString("emrm.vehicle.settings.notpaired.title")
		);
		textView.setPadding(horizontalPadding, 0, horizontalPadding, 0);
		ViewStyler.getInstance().applyStyle(textView, "joblist.item.title");
		textView.setTextColor(Colors.getInstance().getColor("joblist.item.title"));
		linearLayout.addView(textView);

		// The subtitle row appears only when paired.
		if (paired)
		{
			TextView text = new TextView(context);
			text.setText(Localizer.getInstance().getString("emrm.vehicle.settings.paired.subtitle"));
			text.setPadding(horizontalPadding, 0, horizontalPadding, 0);
			text.setGravity(Gravity.CENTER_HORIZONTAL);
			ViewStyler.getInstance().applyStyle(text, "joblist.item.text");
			text.setTextColor(Colors.getInstance().getColor("joblist.item.text"));
			linearLayout.addView(text);
		}

		return linearLayout;
	}

	private View createStartPairingToggle(final Context context)
	{
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] {android.R.attr.state_focused}, NativeActivity.instance.getResources().getDrawable(android.R.drawable.list_selector_background));
		states.addState(new int[] {android.R.attr.state_pressed}, NativeActivity.instance.getResources().getDrawable(android.R.drawable.list_selector_background));
		states.addState(new int[] {0}, NativeActivity.instance.getResources().getDrawable(R.drawable.list_background));

		final CheckBox checkBox = new CheckBox(context);
		checkBox.setEnabled(true);
		// An unset setting reads as true, so the box starts checked.
		checkBox.setChecked(UserSettings.getBoolean("emrm.appStartPairingAllowed", true));
		checkBox.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The box has already toggled itself by the time this runs. The stored setting is
				// flipped by writing "0" when it reads true and "1" otherwise, and the box is then
				// forced to match a fresh read of it.
				UserSettings.setString("emrm.appStartPairingAllowed", UserSettings.getBoolean("emrm.appStartPairingAllowed", true) ? "0" : "1");
				checkBox.setChecked(UserSettings.getBoolean("emrm.appStartPairingAllowed", true));
				checkBox.invalidate();
			}
		});

		LinearLayout checkBoxLayout = new LinearLayout(context);
		checkBoxLayout.setOrientation(LinearLayout.HORIZONTAL);
		checkBoxLayout.setGravity(Gravity.CENTER_VERTICAL);
		checkBoxLayout.setMinimumHeight(context.getResources().getDrawable(R.drawable.list_background).getIntrinsicHeight());
		checkBoxLayout.setBackgroundDrawable(states);
		checkBoxLayout.setFocusable(true);
		// Tapping anywhere on the row runs the same flip as the box itself, so both paths keep the
		// box and the setting in step.
		checkBoxLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				UserSettings.setString("emrm.appStartPairingAllowed", UserSettings.getBoolean("emrm.appStartPairingAllowed", true) ? "0" : "1");
				checkBox.setChecked(UserSettings.getBoolean("emrm.appStartPairingAllowed", true));
				checkBox.invalidate();
			}
		});

		checkBoxLayout.addView(checkBox);

		TextView checkBoxText = new TextView(context);
		checkBoxText.setText(Localizer.getInstance().getString("emrm.vehicle.settings.appstart.pairing"));
		checkBoxText.setPadding(horizontalPadding, 0, horizontalPadding, 0);
		ViewStyler.getInstance().applyStyle(checkBoxText, "joblist.item.title");
		checkBoxText.setTextColor(Colors.getInstance().getColor("joblist.item.title"));
		checkBoxLayout.addView(checkBoxText);
		return checkBoxLayout;
	}

	private void confirmUnpair()
	{
		DialogInterface.OnClickListener onYes = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// The task is built with the plate stored at the moment yes is pressed and with
				// the current time.
				ServiceManager.getInstance().getCommunicationService().queueTask(
						new VehiclePairTask(
								UserSettings.getString("emrm.pairedLicensePlateNumber"),
								new Date(),
								false,
								new VehiclePairTask.PairListener() {
									@Override
									public void onPairingError(String error)
									{
										showError(error);
									}

									@Override
									public void onPairingDone()
									{
										// On success only the dialog manager is refreshed; this
										// screen's rows are not rebuilt here.
										DialogManager.getInstance().refresh();
									}
								}
						)
				);
				// Called right after queueTask returns, independent of the task's listener
				// callbacks.
				PairingToast.getInstance().refresh();
			}
		};

		DialogInterface.OnClickListener onNo = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		};

		// Both buttons dismiss the dialog; only yes starts the unpair task.
		MessageDialog messageDialog = new MessageDialog("emrm.unpair.title", Localizer.getInstance().getString("emrm.unpair.msg"), "confirm.yes","confirm.no", onYes, onNo);
		DialogManager.getInstance().showDialog(messageDialog);
	}

	@Override
	public View createView(Context context)
	{
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);


		// Rows are added in a fixed order: header, pairing status, then the start-pairing toggle.
		layout.addView(new HeaderView(context, Localizer.getInstance().getString("emrm.vehicle.settings.title")));
		layout.addView(createPairingStatusView(context));
		layout.addView(createStartPairingToggle(context));

		return layout;
	}
}
