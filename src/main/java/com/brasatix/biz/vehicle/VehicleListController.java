/*
 * Shows a searchable list of vehicles and lets the user pair with or unpair from one. createView
 * builds the views, stores them in fields the other methods use, and enqueues a VehicleSyncTask
 * whose callback reloads the list from local persistence. Typing in the search field runs a LIKE
 * query on names. A list tap, a QR scan or the unpair button leads to showPairConfirmation. Its
 * confirmed dialogs enqueue a VehiclePairRequestTask, and pairCallback then either reloads the
 * list or shows an error dialog. The view fields and the adapter are null until createView has
 * run.
 */
package com.brasatix.biz.vehicle;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.streetsmart.feature.R;
import com.brasatix.collections.SortableList;
import com.brasatix.device.barcode.BarcodeListener;
import com.brasatix.device.communication.CommunicationService;
import com.brasatix.device.communication.task.SyncTask;
import com.brasatix.device.communication.task.VehiclePairRequestTask;
import com.brasatix.device.communication.task.VehicleSyncTask;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.persistence.PersistenceService;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.MessageDialog;
import com.brasatix.device.ui.HeaderView;
import com.brasatix.device.ui.Screen;
import com.brasatix.device.ui.DialogManager;
import com.brasatix.device.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class VehicleListController implements Screen, SyncTask.SyncCallback {

	private Button unpairButton;
	private ListView listView;
	private TextView emptyView;
	private TextView currentVehicleView;
	private ImageButton qrButton;
	private EditText searchField;
	private VehicleAdapter adapter;
	/**
	 * Trimmed text of the last search; the text watcher compares against it to skip blank-to-blank
	 * changes, and reloadVehicles passes it on to pick the empty message.
	 */
	private String searchQeury = "";
	
	
	/**
	 * Caches a row's name TextView in the row's tag, so recycled rows skip findViewById.
	 */
	class ViewHolder {
		TextView nameView;
	}

	class VehicleAdapter extends ArrayAdapter<Vehicle> 
	{

		public VehicleAdapter(Context context, List<Vehicle> vehicles) 
		{
			super(context, R.layout.vehicle_list_item, vehicles);
		}

		/**
		 * Reuses convertView when one is given, otherwise inflates a row and attaches a new
		 * holder. Text comes from getDisplayName and colour from getPairingState: state 1 is
		 * green, states 2 and 3 use the unavailable colour state list, and state 0 is black.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder = null;

			if (convertView == null) 
			{
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.vehicle_list_item, parent, false);
				holder = new ViewHolder();
				holder.nameView = (TextView)convertView.findViewById(R.id.tv_name);
				convertView.setTag(holder);
			}
			else 
			{
				holder = (ViewHolder)convertView.getTag();
			}

			// Background alternates by position parity, e.g. position 0 gets the even drawable and
			// position 1 the odd one.
			convertView.setBackgroundResource(position % 2 == 0 ? R.drawable.vehicle_list_item_even : R.drawable.vehicle_list_item_odd);

			Vehicle currentVehicle = getItem(position);
			holder.nameView.setText(currentVehicle.getDisplayName());
			int pairingState = currentVehicle.getPairingState();
			if (pairingState == 1) {
				holder.nameView.setTextColor(getContext().getResources().getColor(R.color.click_green));
			} else if (pairingState == 2 || pairingState == 3) {
				holder.nameView.setTextColor(getContext().getResources().getColorStateList(R.color.unavailable_item_text_color));
			} else {
				holder.nameView.setTextColor(getContext().getResources().getColor(R.color.black));
			}

			return convertView;
		}
	}

	/**
	 * isPaired is true for a pair request and false for an unpair. With no network only an error
	 * dialog appears. Otherwise the pairing state picks the dialog, and only the unpair and pair
	 * confirmation dialogs go on to sendPairRequest on OK. A null vehicle gets the
	 * "vehicle.no.with.name" dialog.
	 */
	private void showPairConfirmation(final Vehicle vehicle, final boolean isPaired) {
		DialogInterface.OnClickListener onCancelListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};

		CommunicationService cs = ServiceManager.getInstance().getCommunicationService();
		// Defaults to true, so a missing communication service does not block the flow.
		boolean isNetAvailable = true;
		
		if (cs != null) {
			isNetAvailable = cs.isNetworkAvailable();
		}

		if (!isNetAvailable) {
			String titleId = isPaired ? "vehicle.pair.title" : "vehicle.unpair.title";
			String msg = Localizer.getInstance().translate("no.network.error");
			MessageDialog dialog = new MessageDialog(titleId, msg, "confirm.ok", null, onCancelListener, null);
			DialogManager.getInstance().showDialog(dialog);
			return;
		}

		// This default title is kept by the informational dialogs: own pairing, other worker,
		// unavailable and no vehicle.
		String titleId = "vehicle.pairing.msg.part2";
		if (vehicle != null) {
			String msg;
			String positiveButton;
			String negativeButton;
			// State 0 has no case, so it leaves the switch and reaches the pair confirmation
			// below; every listed case returns.
			switch (vehicle.getPairingState()) {
			case 1:
				// An unpair of the user's own vehicle asks for confirmation, while a pair attempt
				// on it only informs the user it is already theirs.
				if (!isPaired) {
					titleId = "vehicle.unpair.title";
					msg = Localizer.getInstance().translate("vehicle.unpair.confirmation") + " " + vehicle.getName();

					positiveButton = "confirm.ok";
					negativeButton = "confirm.cancel";
					DialogInterface.OnClickListener onOkUnPairListener = new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							sendPairRequest(vehicle, isPaired);
						}
					};
					MessageDialog unPairDialog = new MessageDialog(titleId, msg, positiveButton, negativeButton, onOkUnPairListener, onCancelListener);

					DialogManager.getInstance().showDialog(unPairDialog);
					return;
				} else {
					msg = Localizer.getInstance().translate("vehicle.pairing.msg.own.part1") + " you";
					MessageDialog ownPairedDialog = new MessageDialog(titleId, msg, "confirm.ok", null, onCancelListener, null);
					DialogManager.getInstance().showDialog(ownPairedDialog);
					return;
				}
			case 2:
				msg = Localizer.getInstance().translate("vehicle.pairing.msg.other.part1") + " " + vehicle.getPairedWorker();

				MessageDialog otherPairedDialog = new MessageDialog(titleId, msg, "confirm.ok", null, onCancelListener, null);
				DialogManager.getInstance().showDialog(otherPairedDialog);
				return;
			case 3:
				MessageDialog unavailableDialog = new MessageDialog(titleId, Localizer.getInstance().translate("vehicle.pairing.msg.unavailable"), "confirm.ok", null, onCancelListener, null);
				DialogManager.getInstance().showDialog(unavailableDialog);
				return;
			}

			titleId = "vehicle.pair.title";
			msg = Localizer.getInstance().translate("vehicle.pair.confirmation") + " " + vehicle.getName();
			positiveButton = "confirm.ok";
			negativeButton = "confirm.cancel";
			DialogInterface.OnClickListener onOkPairListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					sendPairRequest(vehicle, isPaired);
				}
			};
			MessageDialog pairDialog = new MessageDialog(titleId, msg, positiveButton, negativeButton, onOkPairListener, onCancelListener);

			DialogManager.getInstance().showDialog(pairDialog);
			return;
		}

		MessageDialog errorDialog = new MessageDialog(titleId, Localizer.getInstance().translate("vehicle.no.with.name"), "confirm.ok", null, onCancelListener, null);
		DialogManager.getInstance().showDialog(errorDialog);
	}

	/**
	 * An IOException gets a dialog whose OK enqueues a fresh VehicleSyncTask, so the list is
	 * resynced after the failure. A message of exactly "-3" selects the "paired by someone" text,
	 * and any other IOException message selects the unavailable text. All other exceptions get a
	 * generic communication error whose button only dismisses.
	 */
	private void showErrorDialog(Exception e) {
		DialogInterface.OnClickListener onCancelListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};

		MessageDialog dialog = null;
		if ((e instanceof IOException)) {
			DialogInterface.OnClickListener onOkListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					String waitMessage = Localizer.getInstance().translate("pleasewait.title");
					ServiceManager.getInstance().getWakeProvider().enqueue(new VehicleSyncTask(waitMessage, VehicleListController.this.taskCallback));
				}

			};
			String message;
			if ("-3".equals(((IOException)e).getMessage())) {
				message = Localizer.getInstance().translate("vehicle.pairing.msg.other.part1") + " someone";
				dialog = new MessageDialog("vehicle.pairing.msg.part2", message, "confirm.ok", null, onOkListener, null);

				DialogManager.getInstance().showDialog(dialog);
				return;
			}
			message = Localizer.getInstance().translate("vehicle.pairing.msg.unavailable");
			dialog = new MessageDialog("vehicle.pairing.msg.part2", message, "confirm.ok", null, onOkListener, null);
			DialogManager.getInstance().showDialog(dialog);
			return;
		}

		String message = Localizer.getInstance().translate("error.communication.error.message");

		dialog = new MessageDialog("error.communication.error.title", message, "confirm.ok", null, onCancelListener, null);
		DialogManager.getInstance().showDialog(dialog);
	}
	
	/**
	 * Builds a LIKE predicate by string concatenation; single quotes are doubled, and % and _ are
	 * backslash-prefixed so they match literally instead of acting as wildcards (backslash is the
	 * ESCAPE character). For example a'b_ becomes like '%a''b\_%' ESCAPE '\'.
	 */
	private void filterVehicles(String searchQeury) {
		// Quotes are doubled so the name cannot close the SQL string literal; the wildcard escapes
		// rely on the ESCAPE clause appended below.
		String quotationEscapedName = searchQeury.replace("'", "''");
		String percentEscapedName = quotationEscapedName.replace("%", "\\%");
		String escapedName = percentEscapedName.replace("_", "\\_");
		
		String searchPhrase = " like '%" + escapedName + "%' ESCAPE '\\'";
		
		StringBuffer predicate = new StringBuffer("(");
		predicate.append("NAME");
		predicate.append(searchPhrase);
		predicate.append(")");
		
		PersistenceService ps = ServiceManager.getInstance().getPersistenceService();
		SortableList trucks = ps.queryWhere(Vehicle.TYPE, predicate.toString(), null);
		
		// The empty state is set from the query result before the adapter is refilled, and passing
		// the query selects the "no vehicles found" text.
		updateEmptyState(trucks == null || trucks.size() <= 0, searchQeury);
		if (adapter != null) {
			adapter.clear();
			// ArrayAdapter.addAll exists only from API 11, so older platforms add items one at a
			// time.
			if (Build.VERSION.SDK_INT >= 11) {
				adapter.addAll(trucks);
			} else {
				for (Vehicle curObject : (SortableList<Vehicle>)trucks) {
					adapter.add(curObject);
					
				}
			}
			
			// Sorting before notifyDataSetChanged makes the list redraw once, already in name
			// order.
			adapter.sort(vehicleComparator);
			adapter.notifyDataSetChanged();
		}
		
	}
	
	/**
	 * Orders by name ignoring case, e.g. "alpha" sorts before "Bravo".
	 */
	Comparator<Vehicle> vehicleComparator = new Comparator<Vehicle>() {

		@Override
		public int compare(Vehicle lhs, Vehicle rhs) {
			return lhs.getName().compareToIgnoreCase(rhs.getName());
		}
		
	};
	
	/**
	 * Called to pair with or unpair from the given vehicle.
	 * @param vehicle to pair
	 * @param isPairing true to pair, false to unpair
	 */
	private void sendPairRequest(Vehicle vehicle, boolean isPairing) {
		String waitMessage = Localizer.getInstance().translate("pleasewait.title");
		// The task runs through the wake provider; its result arrives through pairCallback, not
		// through a return value.
		ServiceManager.getInstance().getWakeProvider().enqueue(new VehiclePairRequestTask(waitMessage, vehicle, Boolean.valueOf(isPairing), this.pairCallback));
	}

	/**
	 * Looks up the vehicle whose name matches the scanned QR code and shows the pair
	 * confirmation for it.
	 * @param vehicleName to match against the vehicle list.
	 */
	private void pairByQrCode(String vehicleName) {
		StringBuffer predicate = new StringBuffer("(UPPER(");
		predicate.append("NAME");
		// Both sides are uppercased for a case-insensitive exact match, e.g. a scan of "truck 7"
		// builds (UPPER(NAME) = 'TRUCK 7').
		predicate.append(")").append(" = '").append(vehicleName.toUpperCase().replace("'", "''")).append("')");
		PersistenceService ps = ServiceManager.getInstance().getPersistenceService();
		SortableList vehicles = ps.queryWhere(Vehicle.TYPE, predicate.toString(), null);
		Vehicle vehicle = null;

		// Only the first match is used; with none, null is passed and showPairConfirmation shows
		// its no-vehicle dialog.
		if ((vehicles != null) && (vehicles.size() > 0)) {
			vehicle = (Vehicle)vehicles.get(0);
		}

		showPairConfirmation(vehicle, true);
	}

	/**
	 * Shows the current vehicle and makes the unpair button visible only when a vehicle is paired.
	 * @param currentVehicle which is either empty or paired with a vehicle.
	 */
	private void setCurrentVehicleText(String currentVehicle) {
		currentVehicleView.setText(currentVehicle);
		if (StringUtils.isEmpty(currentVehicle)) {
			unpairButton.setVisibility(View.GONE);
		} else {
			unpairButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Update the list of vehicle available and the current assigned vehicle.
	 */
	private void reloadVehicles() {
		String currentVehicle = "";
		// Read before posting the Runnable so the captured final name is fixed; an empty string
		// hides the unpair button.
		if (Vehicle.findLastPaired() != null) {
			currentVehicle = Vehicle.findLastPaired().getName();
		}
		final String cur = currentVehicle;
		// The header text, the adapter refill and the query for all vehicles run inside the posted
		// Runnable.
		ServiceManager.getInstance().getWakeProvider().post(new Runnable() {

			@Override
			public void run() {
				setCurrentVehicleText(cur);
				adapter.clear();
				PersistenceService ps = ServiceManager.getInstance().getPersistenceService();
				// A null condition loads every vehicle, so any current search filter is dropped;
				// only the empty message still reflects searchQeury.
				SortableList vehicles = ps.query(Vehicle.TYPE, null, 0);

				if (Build.VERSION.SDK_INT >= 11) {
					adapter.addAll(vehicles);
				} else {
					for (Vehicle vehicle : (SortableList<Vehicle>)vehicles) {
						adapter.add(vehicle);
					}
				}

				boolean isEmpty = (vehicles == null) || (vehicles.size() <= 0);
				VehicleListController.this.updateEmptyState(isEmpty, searchQeury);
				adapter.sort(vehicleComparator);
				adapter.notifyDataSetChanged();
			}
		});
	}

	
	/**
	 * Completion and error both reload, so the list always shows whatever is stored locally after
	 * a sync attempt.
	 */
	VehicleSyncTask.VehicleSyncListener taskCallback = new VehicleSyncTask.VehicleSyncListener() {
		@Override
		public void onComplete() {
			reloadVehicles();
		}

		@Override
		public void onError(Exception exception) {
			reloadVehicles();
		}
	};

	/**
	 * A successful pair or unpair reloads the list and the current vehicle, while a failure goes
	 * to showErrorDialog.
	 */
	VehiclePairRequestTask.VehiclePairRequestListener pairCallback = new VehiclePairRequestTask.VehiclePairRequestListener() {
		@Override
		public void onComplete() {
			reloadVehicles();
		}

		@Override
		public void onError(Exception exception) {
			showErrorDialog(exception);
		}
	};

	/**
	 * Shows exactly one of emptyView and listView; a blank trimmed query selects "no vehicles",
	 * otherwise "no vehicles found".
	 */
	protected void updateEmptyState(boolean isEmpty, String searchQuery) {
		if (isEmpty) {
			emptyView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			String emptyText = null;
			if (TextUtils.getTrimmedLength(searchQuery) == 0) {
				emptyText = Localizer.getInstance().translate("vehicle.no.vehicles");
			} else {
				emptyText = Localizer.getInstance().translate("vehicle.no.vehicles.found");
			}

			emptyView.setText(emptyText);
		} else {
			emptyView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onSyncComplete(SyncTask.SyncStatus status) {

	}

	/**
	 * The QR button is offered only when the barcode service has a picture scanner and barcodes
	 * are enabled.
	 */
	public boolean canScanQrCode() {
		return ServiceManager.getInstance().getBarcodeService().hasPictureScanner() && ServiceManager.getInstance().getBarcodeService().isBarcodeEnabled();
	}

	/**
	 * The header gets id 1111 so the inflated layout can be placed BELOW it. The adapter starts
	 * empty and is filled by reloadVehicles once the sync enqueued at the end finishes.
	 */
	@Override
	public View createView(Context context) {
		RelativeLayout cont = new RelativeLayout(context);
		HeaderView headerView = new HeaderView(context, Localizer.getInstance().translate("vehicle.title"), true);
		headerView.setId(1111);
		cont.addView(headerView);
		
		
		View view = LayoutInflater.from(context).inflate(R.layout.vehicle_list_layout, cont, false);

		currentVehicleView = ((TextView)view.findViewById(R.id.tv_current_vehicle_value));

		unpairButton = ((Button)view.findViewById(R.id.btn_unpair));
		unpairButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unpairing targets the last paired vehicle from settings; if none is found, the
				// no-vehicle dialog appears.
				showPairConfirmation(Vehicle.findLastPaired(), false);
			}
		});
		ArrayList<Vehicle> vehicles = new ArrayList<Vehicle>();

		adapter = new VehicleAdapter(context, vehicles);
		listView = ((ListView) view.findViewById(R.id.lv_vehicles));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Vehicle truck = (Vehicle)parent.getItemAtPosition(position);
				showPairConfirmation(truck, true);
			}
		});

		qrButton = ((ImageButton)view.findViewById(R.id.ib_qr_code));
		qrButton.setVisibility(canScanQrCode() ? View.VISIBLE : View.GONE);
		qrButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ServiceManager.getInstance().getBarcodeService().scanPicture(new BarcodeListener() {
					@Override
					public boolean onBarcodeScanned(String data) {
						// Empty scan data returns false without a lookup; any other text is
						// matched against names by pairByQrCode.
						if (StringUtils.isEmpty(data)) {
							return false;
						}

						VehicleListController.this.pairByQrCode(data);
						return true;
					}
				});
			}
		});

		emptyView = ((TextView)view.findViewById(R.id.tv_empty));

		searchField = ((EditText)view.findViewById(R.id.et_search));
		searchField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Skips the query when the new text and the previous query are both blank, e.g.
				// typing spaces into an empty field.
				if ((TextUtils.getTrimmedLength(s) <= 0) && (TextUtils.getTrimmedLength(searchQeury) <= 0)) {
					return;
				}

				// The trimmed text is stored first so later empty-state checks see the same query
				// that was filtered.
				searchQeury = s.toString().trim();
				filterVehicles(searchQeury);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW, headerView.getId());
		view.setLayoutParams(params);
		
		cont.addView(view);
		String waitMessage = Localizer.getInstance().translate("pleasewait.title");
		// Starts the initial sync; taskCallback reloads the list when it completes or fails.
		ServiceManager.getInstance().getWakeProvider().enqueue(new VehicleSyncTask(waitMessage, taskCallback));
        return cont;
	}

	@Override
	public void onRefresh() {
		
		
	}

	@Override
	public void onShow() {
		// onShow and onHide pass this controller to notifySyncStart and notifySyncEnd.
		ServiceManager.getInstance().getCommunicationService().notifySyncStart(this);
	}

	@Override
	public void onHide() {
		ServiceManager.getInstance().getCommunicationService().notifySyncEnd(this);
		
	}

	@Override
	public void onDestroy() {
		
		
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		
		
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		
	}

	@Override
	public boolean prepareOptionsMenu() {
		
		return false;
	}

	@Override
	public void onResume() {
		
	}

	@Override
	public void onPause() {
		
	}

	@Override
	public String getTitle() {
		return "VehicleListController";
	}

	@Override
	public void setMode(int mode) {
		
	}

	@Override
	public void onBack() {
		DialogManager.getInstance().back();
	}

	@Override
	public boolean isBackAllowed() {
		return false;
	}

	@Override
	public boolean isTabsVisible() {
		return true;
	}
	
	

}
