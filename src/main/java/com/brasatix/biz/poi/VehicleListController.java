/*
 * Shows stored licence-plate records as a sortable list and lets the user pair with one plate or
 * unpair the current one. createAdapter queries Vehicle.SCHEMA with a condition on the paired
 * number kept in UserSettings, and createHeaderView shows that paired number above the list.
 * Tapping a list row or the header opens a confirmation dialog that queues a VehiclePairTask. That
 * task, the refresh task started by onRefresh and the persistence transaction callbacks report
 * back through the listener methods, which refresh the screen, reset the sync animation or show an
 * error dialog.
 */
package com.brasatix.biz.poi;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.streetsmart.feature.R;
import com.brasatix.biz.home.SyncAppBarItem;
import com.brasatix.collections.SortableList;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.communication.task.SyncTask;
import com.brasatix.device.communication.task.VehicleListRefreshTask;
import com.brasatix.device.communication.task.VehiclePairTask;
import com.brasatix.device.controller.ListController;
import com.brasatix.device.resources.Colors;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.persistence.Committable;
import com.brasatix.device.persistence.PersistentObject;
import com.brasatix.device.persistence.RecordCondition;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.MessageDialog;
import com.brasatix.device.ui.DialogManager;
import com.brasatix.device.ui.MenuItem2;
import com.brasatix.device.ui.Screen;
import com.brasatix.device.util.AnalyticsUtil;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.UserSettings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

public class VehicleListController extends ListController implements
		VehicleListRefreshTask.VehicleListRefreshListener,
		VehiclePairTask.PairListener, Committable {

	// Sort Menu Items
	private MenuItem2 statusSort;
	private MenuItem2 nameSort;
	/**
	 * Holds the adapter from the latest createAdapter call. onItemClick reads the tapped vehicle
	 * from it.
	 */
	private ArrayAdapter<Vehicle> adapter3;

	public VehicleListController() {
		super("VehicleListController");

		statusSort = new MenuItem2(0, nextId(),
				"emrm.veicle.sort.status", R.drawable.menu_status);

		nameSort = new MenuItem2(1, nextId(),
				"emrm.veicle.sort.name", R.drawable.menu_sort_az,
				"emrm.veicle.sort.name", R.drawable.menu_sort_za);

		addSortedItem(statusSort);
		addSortedItem(nameSort);

		// Get the current Sort value
		restoreSortState();
	}

	/**
	 * Builds the header row for the paired plate: vehicle_paired icon, the number, and a localized
	 * subtitle that falls back to the "forms.description.unavailable" text when it resolves blank.
	 * Returns null for a blank number. A tap asks to unpair the number read from UserSettings at
	 * tap time, with a false flag.
	 */
	private View createItemView(Context context, String vehicleNumber) {

		if (StringUtils.isBlank(vehicleNumber)) {
			return null;
		}

		// Create a state list drawable
		StateListDrawable itemStateListDrawable = new StateListDrawable();
		// StateListDrawable uses the first state set that matches, so the focused, pressed and
		// selected entries must be added before the list_background entry that is added last.
		itemStateListDrawable.addState(
				new int[] { android.R.attr.state_focused },
				NativeActivity.instance.getResources().getDrawable(
						android.R.drawable.list_selector_background));
		itemStateListDrawable.addState(
				new int[] { android.R.attr.state_pressed },
				NativeActivity.instance.getResources().getDrawable(
						android.R.drawable.list_selector_background));
		itemStateListDrawable.addState(
				new int[] { android.R.attr.state_selected },
				NativeActivity.instance.getResources().getDrawable(
						android.R.drawable.list_selector_background));
		itemStateListDrawable.addState(new int[] { 0 },
				NativeActivity.instance.getResources().getDrawable(
						R.drawable.list_background));

		// Create item layout
		RelativeLayout itemLayout = new RelativeLayout(context);
		itemLayout.setMinimumHeight(context.getResources()
				.getDrawable(R.drawable.list_background).getIntrinsicHeight());
		itemLayout.setFocusable(true);
		itemLayout.setBackgroundDrawable(itemStateListDrawable);
		itemLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmPair("emrm.unpair.title", "emrm.unpair.msg",
						UserSettings.getString("emrm.pairedLicensePlateNumber"), new java.util.Date(), false);
			}
		});

		// Ids count up from 1 within this row only. They just need to be unique among itemLayout's
		// children, because RelativeLayout rules look up sibling ids.
		int itemLayoutId = 0;
		// Add Icon
		ImageView icon = new ImageView(context);
		icon.setId(++itemLayoutId);
		icon.setPadding(ICON_PADDING, ICON_PADDING, ICON_PADDING, 0);
		icon.setImageResource(R.drawable.vehicle_paired);

		RelativeLayout.LayoutParams iconLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		iconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		itemLayout.addView(icon, iconLayoutParams);

		// Add Number
		TextView numberView = new TextView(context);
		numberView.setId(++itemLayoutId);
		numberView.setText(vehicleNumber);
		ViewStyler.getInstance().applyStyle(numberView, "vehiclelist.item.title");
		numberView.setTextColor(Colors.getInstance().getColor("vehiclelist.item.title"));

		RelativeLayout.LayoutParams numberLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		numberLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		numberLayoutParams.addRule(RelativeLayout.RIGHT_OF, icon.getId());

		itemLayout.addView(numberView, numberLayoutParams);

		TextView pairedView = new TextView(context);
		pairedView.setId(++itemLayoutId);
		String pairedTxt = Localizer.getInstance().getString(
				"emrm.vehicle.settings.paired.subtitle");
		pairedTxt = StringUtils.isBlank(pairedTxt) ? Localizer.getInstance().getString(
				"forms.description.unavailable") : pairedTxt;

		pairedView.setText(pairedTxt);
		pairedView.setPadding(TEXT_PADDING, 0, TEXT_PADDING, 0);
		ViewStyler.getInstance().applyStyle(pairedView, "vehiclelist.item.text");
		pairedView.setTextColor(Colors.getInstance().getColor("vehiclelist.item.text"));

		RelativeLayout.LayoutParams pairedLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// pairedView sits below the number with its left edge on the number's left edge; RIGHT_OF
		// also keeps it clear of the icon.
		pairedLayoutParams.addRule(RelativeLayout.BELOW, numberView.getId());
		pairedLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, numberView.getId());
		pairedLayoutParams.addRule(RelativeLayout.RIGHT_OF, icon.getId());

		itemLayout.addView(pairedView, pairedLayoutParams);

		return itemLayout;
	}

	/**
	 * Shows a yes/no dialog. Only the yes button queues the VehiclePairTask, with this controller
	 * as listener so that onPairingDone or onPairingError runs later, and it refreshes
	 * PairingToast right after queueing. The flag is true from onItemClick and false from the
	 * header row.
	 */
	private void confirmPair(String titleLabelId, String msgLabelId,
			final String numPlate, final java.util.Date date, final boolean flag) {
		// Pair or unpair the vehicle when confirmed
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				ServiceManager
						.getInstance()
						.getCommunicationService()
						.queueTask(new VehiclePairTask(numPlate, date, flag,
								VehicleListController.this));
				PairingToast.getInstance().refresh();
			}
		};

		DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};

		// The title is passed as a label id and the message is localized here, so MessageDialog is
		// expected to localize the title.
		String cTitle = titleLabelId;
		String cMessage = Localizer.getInstance().getString(msgLabelId);
		String positiveTitle = "confirm.yes";
		String negativeTitle = "confirm.no";

		MessageDialog confirmDialog = new MessageDialog(cTitle, cMessage,
				positiveTitle, negativeTitle, positiveListener,
				negativeListener);

		DialogManager.getInstance().showDialog(confirmDialog);
	}

	/**
	 * Show an error dialog
	 */
	private void showError(String msg) {

		// Create dialog listener for ok button
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};

		// Create the dialog config
		MessageDialog config = new MessageDialog("error.title", msg,
				"confirm.ok", positiveListener);

		// Set error icon
		config.useErrorIcon();

		DialogManager.getInstance().showDialog(config);
	}

	/**
	 * Picks a Comparator by matching the item's label against each sort item's label, ignoring
	 * case. A null item or an unmatched label gives null. descending is applied by swapping the
	 * two arguments, which flips the sign of every result.
	 */
	@Override
	public Comparator<? extends PersistentObject> createComparator(
			final MenuItem2 menuItem, final boolean descending) {

		// Return null if the menuItem is null
		if (menuItem == null) {
			return null;
		}

		// Sort by name
		if (menuItem.getLabel().equalsIgnoreCase(nameSort.getLabel())) {
			return new Comparator<Vehicle>() {
				public int compareVehicles(Vehicle v1, Vehicle v2) {
					if (descending) {
						Vehicle tmp = v2;
						v2 = v1;
						v1 = tmp;
					}
					int k = 0;

					// Ascending example: "ab12" and "AB12" tie at 0, and "AB12" sorts before
					// "AC01" because 'B' minus 'C' is -1. With descending the swap makes that pair
					// return +1.
					k = v1.getNumber().compareToIgnoreCase(v2.getNumber());
					return k;
				}

				@Override
				public int compare(Vehicle lhs, Vehicle rhs) {
					return compareVehicles(lhs, rhs);
				}

			};
		}

		// Sort by Status
		if (menuItem.getLabel().equalsIgnoreCase(statusSort.getLabel())) {
			return new Comparator<Vehicle>() {
				public int compareVehicles(Vehicle v1, Vehicle v2) {
					if (descending) {
						Vehicle tmp = v2;
						v2 = v1;
						v1 = tmp;
					}
					int k = 0;

					// Boolean.compareTo puts false before true, so ascending lists STATUS false
					// first. Rows with equal status are then ordered by plate number.
					k = ((Boolean) v1.getStatus())
							.compareTo(((Boolean) v2.getStatus()));
					if (k == 0) {
						k = v1.getNumber().compareToIgnoreCase(v2.getNumber());
					}
					return k;
				}

				@Override
				public int compare(Vehicle lhs, Vehicle rhs) {
					return compareVehicles(lhs, rhs);
				}
			};
		}

		// Return null if we don't recognize the menu item
		return null;
	}

	@Override
	public void onSyncComplete(SyncTask.SyncStatus stat) {
	}

	public void onItemCountChanged(int itemCount) {
	}

	@Override
	public void onRefreshError(String errorMsg) {
		SyncAppBarItem.getInstance().resetAnimation();
		showError(errorMsg);
	}

	@Override
	public ArrayAdapter createAdapter(Context context) {
		// The query filters NUMBER against the paired plate number stored in UserSettings.
		RecordCondition pairCondition = new RecordCondition("NUMBER", 2,
				UserSettings.getString("emrm.pairedLicensePlateNumber"));
		SortableList serviceVehicles = ServiceManager.getInstance().getPersistenceService()
				.query(Vehicle.SCHEMA, pairCondition);

		// The previous adapter is emptied first. With results, a new adapter replaces it and is
		// sorted by the current selection. With no results, the emptied adapter is returned again;
		// only when none exists yet is a new empty one made.
		if (adapter3 != null) {
			adapter3.clear();
		}
		
		if (serviceVehicles.size() > 0) {
			adapter3 = new VehicleListAdapter(context,
					serviceVehicles);
			sortAdapter(selectedItem, adapter3, sortDescending);
		} else if (adapter3 == null) {
			adapter3 = new VehicleListAdapter(context,
					new ArrayList<Vehicle>());
		}

		return adapter3;
	}

	@Override
	public void onPairingDone() {
		// Refreshes only when DialogManager's current title is the same string this controller
		// gave its superclass. PairingToast is refreshed either way.
		if ("VehicleListController".equals(DialogManager.getInstance()
				.getCurrentTitle())) {
			// Refresh the screen
			DialogManager.getInstance().refresh();
		}
		PairingToast.getInstance().refresh();
	}

	@Override
	public void onPairingError(String errorMsg) {
		showError(errorMsg);
		PairingToast.getInstance().refresh();
	}

	@Override
	protected View createHeaderView(Context context) {
		// A non-null but blank setting still gives no header, because createItemView returns null
		// for blank numbers.
		if (UserSettings.getString("emrm.pairedLicensePlateNumber") != null) {
			return createItemView(context,
					UserSettings.getString("emrm.pairedLicensePlateNumber"));
		}
		return null;
	}

	@Override
	public String getTypeCode() {
		return Localizer.getInstance().getString("emrm.vehicle.list.title");
	}

	@Override
	public String getEmptyMessage() {
		return Localizer.getInstance().getString("emrm.vehicle.list.noitem");
	}

	@Override
	public void onRefreshComplete() {
		if ("VehicleListController".equals(DialogManager.getInstance()
				.getCurrentTitle())) {
			// Refresh the screen
			DialogManager.getInstance().refresh();
		}
		SyncAppBarItem.getInstance().resetAnimation();
	}
	
  /**
   * The transaction listener is set in onShow and cleared in onHide. This refresh has no title
   * check, unlike onPairingDone and onRefreshComplete.
   */
  @Override
	public void commit() {
         // Refresh the screen
         DialogManager.getInstance().refresh();
	}

	@Override
	public void onHide() {
		// Cleared before the superclass hides the screen, so commits no longer reach this list.
		// The cast selects the Committable overload for null.
		ServiceManager.getInstance().getPersistenceService().setTransactionListener((Committable) null);
		super.onHide();
	}

	@Override
	public void onShow() {
		ServiceManager.getInstance().getPersistenceService().setTransactionListener(this);
		
		super.onShow();
	}

	@Override
	public boolean isBackAllowed() {
		return true;
	}
	
	@Override
	public void onRefresh() {
		// Results come back through onRefreshComplete or onRefreshError, since this controller is
		// passed to the task as its listener.
		ServiceManager.getInstance().getWakeProvider()
			.enqueue( new VehicleListRefreshTask(VehicleListController.this,null));
	}
	
	@Override
	public void onClick(View v)
	{
		// A tap on a sort item saves its key under getTypeCode() + ".sort.option", for example
		// "Vehicles.sort.option" when the title resolves to "Vehicles". It then selects the item
		// by its index in the sortedItems list for that type code and shows its localized label as
		// the subtitle. Any other view leaves sortOption null, and nothing changes.
		MenuItem2 sortOption = null;

		// Sort By Name
		if (v.getId() == nameSort.getViewId()) {
			AnalyticsUtil.logEvent("VehicleList.SortName.Tap");
			UserSettings.setString(getTypeCode() + ".sort.option",
					nameSort.getKey());
			sortOption = nameSort;
		}
		// Sort by status
		else if (v.getId() == statusSort.getViewId()) {
			AnalyticsUtil.logEvent("VehicleList.SortStatus.Tap");
			UserSettings.setString(getTypeCode() + ".sort.option",
					statusSort.getKey());
			sortOption = statusSort;
		}

		// If we found a valid sort mode, sort by it and show its label as subtitle
		if (sortOption != null) {
			setSortIndex(sortedItems.get(getTypeCode()).indexOf(sortOption));
			String subTitle = Localizer.getInstance().getString(sortOption.getLabel());
			setSubtitle(subTitle);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
			// A list tap always asks to pair: the plate is confirmed with the pair texts, a true
			// flag and the current time.
			Vehicle serviceVehicle = (Vehicle)adapter3.getItem(position);
			String numPlate = serviceVehicle.getNumber();
		    java.util.Date date = new java.util.Date();
		    
		    confirmPair("emrm.pair.title", "emrm.pair.msg", numPlate, date, true);
	}

	/**
	 * Builds rows with fixed ids 1 to 6 shared by every row. A recycled convertView is reused as
	 * it is, so each call rebinds only the number text and the status image. The right-hand table
	 * holds one row with one status icon.
	 */
	private class VehicleListAdapter extends ArrayAdapter<Vehicle> {
		private int iconId = 1;
		private int nameId = 2;
		private int subtitleId = 3;
		private int tableId = 4;
		private int rowId = 5;
		private int distanceId = 6;

		private VehicleListAdapter(Context context,
				ArrayList<Vehicle> vehicles) {
			super(context, android.R.layout.simple_list_item_1, vehicles);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout mainLayout = null;
			if (convertView != null) {
				mainLayout = (RelativeLayout) convertView;
			} else {
				Context context = getContext();

				// Create a state list drawable
				StateListDrawable itemStateListDrawable = new StateListDrawable();

				itemStateListDrawable.addState(
						new int[] { android.R.attr.state_selected },
						NativeActivity.instance.getResources().getDrawable(
								android.R.drawable.list_selector_background));
				itemStateListDrawable.addState(
						new int[] { android.R.attr.state_pressed },
						NativeActivity.instance.getResources().getDrawable(
								android.R.drawable.list_selector_background));
				itemStateListDrawable.addState(new int[] { 0 },
						NativeActivity.instance.getResources().getDrawable(
								R.drawable.list_background));

				// Create main layout
				mainLayout = new RelativeLayout(context);
				mainLayout.setMinimumHeight(context.getResources()
						.getDrawable(R.drawable.list_background)
						.getIntrinsicHeight());
				mainLayout.setBackgroundDrawable(itemStateListDrawable);

				// Add Icon
				ImageView icon = new ImageView(context);
				icon.setId(iconId);
				icon.setPadding(Screen.ICON_PADDING, Screen.ICON_PADDING, Screen.ICON_PADDING, 0);
				icon.setImageResource(R.drawable.vehicle_icon);

				RelativeLayout.LayoutParams iconLayoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				iconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				mainLayout.addView(icon, iconLayoutParams);

				// Add Number
				TextView number = new TextView(context);

				number.setId(nameId);
				number.setSingleLine(true);
				number.setEllipsize(TextUtils.TruncateAt.END);
				ViewStyler.getInstance().applyStyle(number, "vehiclelist.item.title");
				number.setTextColor(Colors.getInstance().getColor("vehiclelist.item.title"));

				TableLayout detailsLayout = new TableLayout(context);
				detailsLayout.setId(tableId);

				// Add Number to the mainLayout
				RelativeLayout.LayoutParams numberLayoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				numberLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				// MATCH_PARENT width, bounded by the icon on the left and the status table on the
				// right. With a single line and an end ellipsis, a long plate is cut before the
				// status dot.
				numberLayoutParams.addRule(RelativeLayout.LEFT_OF,
						detailsLayout.getId());
				numberLayoutParams.addRule(RelativeLayout.RIGHT_OF,
						icon.getId());

				mainLayout.addView(number, numberLayoutParams);

				// Add detailsLayout to the mainLayout
				RelativeLayout.LayoutParams detailsLayoutLayoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				detailsLayoutLayoutParams
						.addRule(RelativeLayout.CENTER_VERTICAL);
				detailsLayoutLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				mainLayout.addView(detailsLayout, detailsLayoutLayoutParams);

				// Add Row to the detailsLayout
				TableRow row = new TableRow(context);
				row.setId(rowId);

				// Add Status
				ImageView statusIcon = new ImageView(context);
				// The status icon gets distanceId and common_distance as its first image. getView
				// replaces that image on every call, so a bound row never shows it.
				statusIcon.setId(distanceId);
				statusIcon.setPadding(Screen.ICON_PADDING, Screen.SMALL_PADDING, Screen.ICON_PADDING, Screen.SMALL_PADDING);
				statusIcon.setImageResource(R.drawable.common_distance);

				// Add Status Icon to the row
				row.addView(statusIcon);

				// Add Row to the detailsLayout
				detailsLayout.addView(row);
			}

			// Binding runs for new and recycled rows alike. A true STATUS shows reddot and a false
			// one shows greendot.
			Vehicle v = getItem(position);

			((TextView) mainLayout.findViewById(nameId)).setText(v.getNumber());

			// Set the status image
			((ImageView) mainLayout.findViewById(distanceId))
					.setImageResource(v.getStatus() ? R.drawable.reddot
							: R.drawable.greendot);

			return mainLayout;
		}
	}
}
