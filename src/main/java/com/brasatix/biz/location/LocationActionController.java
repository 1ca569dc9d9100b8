/*
 * Shows an options list for one Location2 and acts on the chosen row. The constructor fills
 * options in order: navigation (action 0) always, then delete (action 1) only when the user
 * setting "device.location.delete" is true, which it is by default. createView shows them under a
 * title picked by mode. onItemClick maps the tapped row's action to showRoute or confirmDelete,
 * and both read the location field, so only the Location2 constructor gives them a target.
 */
package com.brasatix.biz.location;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.streetsmart.feature.R;
import com.brasatix.device.communication.task.DeviceStatusTask;
import com.brasatix.device.directions.DirectionsRequest;
import com.brasatix.device.gps.GpsFix;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.util.AnalyticsUtil;
import com.brasatix.device.util.UserSettings;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.AbstractViewController;
import com.brasatix.device.ui.BottomBarLayout;
import com.brasatix.device.ui.MessageDialog;
import com.brasatix.device.ui.HeaderView;
import com.brasatix.device.ui.Screen;
import com.brasatix.device.ui.DialogManager;

import java.util.ArrayList;
import java.util.Date;

public class LocationActionController extends AbstractViewController implements
		AdapterView.OnItemClickListener {
	private class OptionItem {
		private final String text;
		private final int action;

		public OptionItem(String text, int action) {
			this.text = text;
			this.action = action;
		}

		public String getText() {
			return text;
		}

		public int getAction() {
			return action;
		}
	}

	private class OptionAdapter extends ArrayAdapter<OptionItem> {
		private OptionAdapter(Context context, ArrayList<OptionItem> options) {
			super(context, android.R.layout.simple_list_item_1, options);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Context ctx = getContext();

			final OptionItem option = getItem(position);
			TextView tv;
			// A recycled row keeps its styling; its text and icon are reset below for the current
			// option.
			if (convertView != null) {
				tv = (TextView) convertView;
			} else {
				tv = new TextView(ctx);
				tv.setId(1);
				tv.setTag(option);
				tv.setPadding(Screen.BUTTON_ID_5, Screen.BUTTON_ID_5,
						Screen.BUTTON_ID_5, Screen.BUTTON_ID_5);

				ViewStyler.getInstance().applyStyle(tv, "options.list.text");
				tv.setMaxLines(3);
				tv.setHorizontallyScrolling(true);
				tv.setEllipsize(TextUtils.TruncateAt.END);
				tv.setGravity(Gravity.CENTER_VERTICAL);
				tv.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.location_icon, 0, 0, 0);
				tv.setCompoundDrawablePadding(Screen.BUTTON_ID_5);
				tv.setLayoutParams(new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));
			}
			if (option != null) {
				tv.setText(option.getText());

				// Navigation (action 0) gets the location icon, delete the delete icon.
				if (option != null && option.getAction() == 0) {
					// Icons are set on every bind because a recycled row may have shown the other
					// action's icon.
					tv.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.location_icon, 0, 0, 0);
				} else if (option != null) {
					tv.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.slidout_delete, 0, 0, 0);
				}

			}
			return tv;
		}

	}

	private Location2 location;

	private int mode;
	final ArrayList<OptionItem> options;
	OptionAdapter adapter;
	private Context context;

	/**
	 * With the setting off the list holds only navigation, so position 0 is always navigation and
	 * position 1, when present, is delete.
	 */
	public LocationActionController(int mode) {
		super("LocationActionController");
		this.mode = mode;
		this.options = new ArrayList<OptionItem>();
		options.add(new OptionItem(Localizer.getInstance().getString("navigation.title"), 0));
		if (UserSettings.getBoolean("device.location.delete", true)) {
			options.add(new OptionItem(Localizer.getInstance().getString("delete.title"), 1));
		}
	}

	public LocationActionController(Location2 location) {
		// Builds the option list through this(1); mode 1 falls to the default "options.title"
		// header in createView.
		this(1);
		this.location = location;
	}

	@Override
	public View createView(Context ctx) {
		this.context = ctx;
		LinearLayout rootLayout = new LinearLayout(ctx);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		String title;

		// Mode 3 gives the advanced title, 2 the "more" title, and every other value, including 1,
		// the plain options title.
		if (mode == 3) {
			title = Localizer.getInstance().getString("options.advanced.title");
		} else if (mode == 2) {
			title = Localizer.getInstance().getString("options.more.title");
		} else {
			title = Localizer.getInstance().getString("options.title");
		}
		HeaderView header = new HeaderView(ctx, title, true);

		rootLayout.addView(header);
		this.adapter = new OptionAdapter(ctx, options);

		ListView listView = new ListView(ctx);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);
		listView.setBackgroundResource(R.drawable.list_background);

		rootLayout.addView(listView);

		return new BottomBarLayout(ctx, rootLayout, null, null,
				-2);
	}

	/**
	 * Pressing OK dismisses the dialog and also calls DialogManager back, so a warning ends by
	 * leaving this screen.
	 */
	public void showWarning(String message) {
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				DialogManager.getInstance().back();
				return;
			}
		};

		MessageDialog dialogConfig = new MessageDialog("Warning", message,
				"confirm.ok", listener);
		DialogManager.getInstance().showDialog(dialogConfig);
	}

	public void confirmDelete() {

		// Logged on tap, before the user answers, so declined deletes are counted too.
		AnalyticsUtil.logEvent("LocationsList.Delete.Tap");
		DialogInterface.OnClickListener yesAction = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Yes marks the location deleted by stamping DELETED_DATE with the current time
				// and saving it, keeping the record, then queues a DeviceStatusTask and closes
				// this screen.
				location.setValue("DELETED_DATE", (Object) new Date());
				ServiceManager.getInstance().getPersistenceService().save(location);
				ServiceManager.getInstance().getCommunicationService()
						.queueTask(new DeviceStatusTask(true));
				DialogManager.getInstance().back();
				dialog.dismiss();
			}

		};

		DialogInterface.OnClickListener noAction = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// No only closes the dialog and leaves this screen open.
				dialog.dismiss();
			}

		};

		MessageDialog dialogConfig = new MessageDialog("locations.delete.title",
				Localizer.getInstance().getString("locations.delete.message"), "confirm.yes",
				"confirm.no", yesAction, noAction);
		DialogManager.getInstance().showDialog(dialogConfig);
	}

	public void showRoute() {
		try {

			// The fix is only tested for null; the dispatched request holds an empty name and the
			// location's address, not the fix.
			GpsFix gpsFix = ServiceManager.getInstance().getGpsService().getLastValidFix();
			DirectionsRequest request = new DirectionsRequest(location.getName(),location.getAddress());
			if (gpsFix != null) {

				if (request != null) {
					ServiceManager.getInstance()
							.getDirectionsService()
							.selectProvider()
							.dispatch(new DirectionsRequest("", request
									.getAddress()));

				} else {
					showWarning("No route found");
				}

			} else {
				// Without a valid last fix no directions are requested, and the user gets a
				// warning that also leaves the screen.
				showWarning("No GPS found");
			}

		} catch (Exception e) {
			// Any exception while building or dispatching the request is printed and logged under
			// "UIInfo" without showing the user a message.
			com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
			com.brasatix.device.util.Logger2.getLogger("UIInfo").error("LocationActionController", "Cannot show next page", e);

		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		// Rows map one to one to options, so the position picks the option; an action other than 0
		// or 1 does nothing.
		OptionItem option = adapter.getItem(position);
		if (option == null) {
			return;
		}

		int code = option.getAction();
		switch (code) {
		case 0:
			showRoute();
			break;

		case 1:
			confirmDelete();
			break;
		}

	}

}
