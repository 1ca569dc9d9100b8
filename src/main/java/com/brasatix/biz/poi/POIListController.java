/*
 * Shows the stored points of interest as a sortable list, with each row giving name, address and
 * distance from the latest GPS fix. Tapping a row expands it into an info, call and directions
 * panel. The constructor registers for GPS fixes and builds the sort bar; createAdapter loads
 * every POI and sorts it with createComparator, while onRefresh enqueues a PoiSyncTask whose
 * completion and error callbacks reset the sync animation. The selected row is kept in static
 * fields, so all instances share it; createAdapter drops it when it no longer matches the loaded
 * list, and PoiAdapter and ListItemView read it to decide which row shows its panel.
 */
package com.brasatix.biz.poi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.streetsmart.feature.R;
import com.brasatix.biz.home.SyncAppBarItem;
import com.brasatix.biz.location.Address;
import com.brasatix.collections.SortableList;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.communication.task.PoiSyncTask;
import com.brasatix.device.communication.task.SyncTask;
import com.brasatix.device.controller.ListController;
import com.brasatix.device.directions.DirectionsRequest;
import com.brasatix.device.gps.GpsFix;
import com.brasatix.device.gps.GpsFixCallback;
import com.brasatix.device.resources.Colors;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.util.AnalyticsUtil;
import com.brasatix.device.util.DeviceUtils;
import com.brasatix.device.util.DistanceUtils;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.UserSettings;
import com.brasatix.device.persistence.PersistentObject;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.MessageDialog;
import com.brasatix.device.ui.MenuItem2;
import com.brasatix.device.ui.Screen;
import com.brasatix.device.ui.DialogManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 *
 * screen allowing to view the list of POI
 *
 */
public class POIListController extends ListController implements PoiSyncTask.PoiSyncListener, GpsFixCallback {

    private static final String TAG = "POIListController";

    /**
     * Radius choices shown in the filter dialog; the "poi.search.radius" setting stores an index
     * into this array, not the radius itself, so index 0 means "5".
     */
    private static final String[] RADIUS_OPTIONS = { "5", "10", "15", "20", "50" };

    /**
     * Position of the expanded row, or -1 when none; paired with selectedPoi so createAdapter can
     * detect that a reload moved or removed that row.
     */
    private static int selectedIndex;
    private static Poi selectedPoi;

    private MenuItem2 distanceSortOption, nameSortOption, filterOption;

    protected ArrayAdapter adapter2;

    /**
     * Latest GPS fix used for every distance; while it is null, distances show as unavailable and
     * sort last.
     */
    protected GpsFix locator;

    /**
     * Registers as fix listener before asking for an immediate fix, so the answer reaches
     * onSyncComplete(GpsFix). Seeding locator from getLastValidFix lets distances show before that
     * fix arrives. restoreSortState runs last, after all three items are in the sort bar.
     */
    public POIListController() {
	super(TAG);

	ServiceManager.getInstance().getGpsService().setFixListener(this);
	ServiceManager.getInstance().getGpsService().requestImmediateFix();
	
	distanceSortOption = new MenuItem2(0, nextId(), "poi.sort.distance.asc",
		R.drawable.menu_distance, "poi.sort.distance.desc", R.drawable.menu_distance);
	nameSortOption = new MenuItem2(1, nextId(), "poi.sort.name", R.drawable.menu_sort_az, "poi.sort.name",
		R.drawable.menu_sort_za);

	// The radius preference sits in the sort bar but has its own key, so it never sorts.
	filterOption = new MenuItem2(2, nextId(), "poi.pref", R.drawable.menu_preferences);

	addSortedItem(distanceSortOption);
	addSortedItem(nameSortOption);
	addSortedItem(filterOption);
	selectedIndex = -1;
	selectedPoi = null;

	locator = ServiceManager.getInstance().getGpsService().getLastValidFix();
	restoreSortState();
    }

    private void showError(String message) {
	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	    }
	};

	MessageDialog dialog = new MessageDialog("error.title", message, "confirm.ok", listener);

	dialog.useErrorIcon();
	dialog.setCancelable(true);

	DialogManager.getInstance().showDialog(dialog);
    }

    /**
     * Returns null when either the POI or the fix is missing; otherwise the fix's compareDoubles
     * value for the POI's coordinates, which bind shows as miles and the distance comparator
     * orders by.
     */
    protected Double computeDistance(Poi poi) {
	if (poi == null || locator == null) {
	    return null;
	}
	double lat = poi.getLatitude();
	double lon = poi.getLongitude();
	return locator.compareDoubles(lat, lon);
    }

    /**
     * Picks a comparator by matching the item's key against the two sort options; a null or any
     * other item yields null and the list keeps its current order.
     */
    @Override
    public Comparator<? extends PersistentObject> createComparator(final MenuItem2 selectedItem, final boolean descending) {
	if (selectedItem == null) {
	    return null;
	}
	/* sort by name */
	if (selectedItem.getKey().equalsIgnoreCase(nameSortOption.getKey())) {
	    // Descending is done by swapping the arguments, so names compare case-insensitively in
	    // reverse, e.g. "bravo" before "Alpha".
	    return new Comparator() {
		public int compareItems(Poi one, Poi two) {
		    if (descending) {
			Poi tmp = one;
			one = two;
			two = tmp;
		    }
		    return one.getString("NAME").compareToIgnoreCase(two.getString("NAME"));
		}

		@Override
		public int compare(Object o1, Object o2) {
		    return compareItems((Poi) o1, (Poi) o2);
		}
	    };
	}
	/* sort by distance */
	else if (selectedItem.getKey().equalsIgnoreCase(distanceSortOption.getKey())) {
	    // Swaps the arguments for descending, then puts POIs without a distance last in both
	    // directions. Ascending with o1 at 2.0 and o2 unknown hits the distanceTwo branch and
	    // returns -1. Descending, the swap makes distanceOne the unknown one, and that branch's -1
	    // again places o1 first.
	    return new Comparator() {
		public int compareItems(Poi one, Poi two) {
		    if (descending) {
			Poi tmpOne = one;
			one = two;
			two = tmpOne;
		    }
		    Double distanceOne = computeDistance(one);
		    Double distanceTwo = computeDistance(two);

		    if (distanceOne == null && distanceTwo == null) {
			return 0;
		    }
		    if (distanceOne == null) {
			return descending ? -1 : 1;
		    }
		    if (distanceTwo == null) {
			return descending ? 1 : -1;
		    }
		    return distanceOne.compareTo(distanceTwo);
		}

		@Override
		public int compare(Object o1, Object o2) {
		    return compareItems((Poi) o1, (Poi) o2);
		}
	    };
	}
	/* do not sort */
	return null;
    }

    @Override
    public void onSyncComplete(SyncTask.SyncStatus status) {

    }
    
    /**
     * GPS fix callback registered in the constructor. The fix replaces locator at once, but the
     * list update is posted to the wake provider. Rows are redrawn with the new distances and
     * re-sorted only while distance is the active sort; the posted step does nothing if no adapter
     * exists yet.
     */
    @Override
    public void onSyncComplete(GpsFix received) {
	locator = received;

	ServiceManager.getInstance().getWakeProvider().post(new Runnable() {
	    @Override
	    public void run() {
		if(adapter2 == null) {
		    return;
		}
		adapter2.notifyDataSetChanged();
		if (selectedItem == distanceSortOption) {
		    sortAdapter(selectedItem, adapter2, sortDescending);
		}
	    }
	});
    }

    /**
     * Stops the sync animation before showing the message so the bar is not left animating after a
     * failed POI sync.
     */
    @Override
    public void onError(String errorMsg) {
	SyncAppBarItem.getInstance().resetAnimation();
	showError(errorMsg);
    }

    /**
     * Reloads all POIs from persistence on each call. A non-empty result gets a fresh adapter
     * sorted by the current option. An empty result reuses the existing, now cleared adapter, or
     * creates an empty one the first time, so the method never returns null.
     */
    @Override
    public ArrayAdapter createAdapter(Context context) {
	SortableList items = ServiceManager.getInstance().getPersistenceService().queryAll(Poi.SCHEMA);
	if(adapter2 != null) {
	    adapter2.clear();
	}

	if (items.size() > 0) {
	    adapter2 = new PoiAdapter(context, items);
	    sortAdapter(selectedItem, adapter2, sortDescending);
	} else if (adapter2 == null) {
	    adapter2 = new PoiAdapter(context, new ArrayList<Poi>());
	}
	/* the persist info is wrong reset it */
	if (selectedIndex >= 0) {
	    try {
		Poi poi = (Poi) adapter2.getItem(selectedIndex);
		if (!poi.equals(selectedPoi)) {
		    selectedIndex = -1;
		    selectedPoi = null;
		}
	    } catch (Exception e) {
		selectedIndex = -1;
		selectedPoi = null;
	    }
	}
	return adapter2;
    }

    @Override
    public String getTypeCode() {
	return Localizer.getInstance().getString("poi.list.title");
    }

    @Override
    public String getEmptyMessage() {
	return Localizer.getInstance().getString("poi.list.noitem");
    }

    @Override
    public void onComplete() {
	// The dialog refresh is requested only when the dialog on top is this screen, whose title is
	// TAG; the animation is reset either way.
	if (TAG.equals(DialogManager.getInstance().getCurrentTitle())) {
	    DialogManager.getInstance().refresh();
	}
	SyncAppBarItem.getInstance().resetAnimation();
    }

    @Override
    public boolean hasHeaderMenu() {
	return true;
    }

    @Override
    public boolean isBackAllowed() {
	return true;
    }

    /**
     * A sync needs a valid fix, and without one the user gets an error instead. The radius falls
     * back to 5 if the stored index is out of range or its entry does not parse; a stored 4, for
     * example, gives 50.
     */
    @Override
    public void onRefresh() {
	GpsFix gpsFix = ServiceManager.getInstance().getGpsService().getLastValidFix();
	if (gpsFix == null || !gpsFix.isValid()) {
	    SyncAppBarItem.getInstance().resetAnimation();
	    showError(Localizer.getInstance().getString("poi.list.gps.error"));
	} else {
	    int radius = 5;
	    try {
		radius = Integer.parseInt(RADIUS_OPTIONS[UserSettings.getInt("poi.search.radius", 0)]);
	    } catch (Exception e) {
		log.error(TAG, "Error while parsing the radius...", e);
	    }

	    ServiceManager.getInstance().getWakeProvider().enqueue(new PoiSyncTask(radius, this, new Date()));
	}
    }

    @Override
    public void onClick(View view) {
	log.debug(TAG, "Clicked view with id : " + view.getId());

	MenuItem2 newSelectedItem = null;

	// The sort choice is saved under a key built from getTypeCode, which is the localized title,
	// together with the option's current key, for restoreSortState to pick up.
	if (view.getId() == nameSortOption.getViewId()) {
	    AnalyticsUtil.logEvent("POIList.SortName.Tap");
	    UserSettings.setString(getTypeCode() + ".sort.option", nameSortOption.getCurrentKey());
	    newSelectedItem = nameSortOption;
	} else if (view.getId() == distanceSortOption.getViewId()) {
	    AnalyticsUtil.logEvent("POIList.SortDistance.Tap");
	    UserSettings.setString(getTypeCode() + ".sort.option", distanceSortOption.getCurrentKey());
	    newSelectedItem = distanceSortOption;
	} else if (view.getId() == filterOption.getViewId()) {
	    AnalyticsUtil.logEvent("POIList.Filter.Tap");
	    AlertDialog.Builder alert = new AlertDialog.Builder(view.getContext());

	    alert.setTitle(Localizer.getInstance().getString("poi.radius.title"));
	    alert.setSingleChoiceItems(RADIUS_OPTIONS, UserSettings.getInt("poi.search.radius", 0),
		    new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			    UserSettings.setLong("poi.search.radius", which < 0 ? 0 : which);
			    dialog.dismiss();
			    onRefresh();
			}
		    });

	    alert.setCancelable(true);
	    alert.setNeutralButton(Localizer.getInstance().getString("confirm.ok"), null);
	    alert.create().show();
	}

	// Only the two sort options reach here; the index is their position among the items added for
	// this type code.
	if (newSelectedItem != null) {
	    setSortIndex(sortedItems.get(getTypeCode()).indexOf(newSelectedItem));
	    setSubtitle(Localizer.getInstance().getString(newSelectedItem.getLabel()));
	}
    }

    /**
     * Tapping the expanded row collapses it; tapping another moves the expansion there, and since
     * only one index is kept, the previous row collapses on the redraw.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
	Poi poi = (Poi) adapter2.getItem(position);
	if (selectedIndex == position) {
	    selectedIndex = -1;
	    selectedPoi = null;
	} else {
	    selectedIndex = position;
	    selectedPoi = poi;
	    AnalyticsUtil.logEvent("POIList.Select.Tap");
	    // Rows at the edges can hide the panel that opens below them. With rows 3 to 10 visible,
	    // tapping 10 redraws, scrolls so the row sits two row heights above the list bottom, and
	    // returns. Tapping 9 or 3 only asks the parent to keep the row's rectangle on screen.
	    if (position >= listView.getLastVisiblePosition() - 1 || position == listView.getFirstVisiblePosition()) {
		if (position == listView.getLastVisiblePosition()) {
		    adapter2.notifyDataSetChanged();
		    listView.setSelectionFromTop(position, listView.getHeight() - 2 * view.getHeight());
		    view.requestRectangleOnScreen(new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom()));
		    return;
		} else {
		    view.requestRectangleOnScreen(new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom()));
		}

	    }
	}
	adapter2.notifyDataSetChanged();
    }

    private class PoiAdapter extends ArrayAdapter<Poi> {

	private PoiAdapter(Context context, ArrayList<Poi> items) {
	    super(context, android.R.layout.simple_list_item_1, items);
	}

	/**
	 * A null convertView gets a new ListItemView, whose constructor binds itself; a recycled view
	 * is rebound so it shows the POI and expansion state of its new position.
	 */
	@Override
	public View getView(int position, View view, ViewGroup parent) {
	    if (view == null) {
		return new ListItemView(getContext(), position);
	    }
	    ListItemView listItemView = (ListItemView) view;
	    listItemView.bind(position, (selectedIndex == position));
	    return listItemView;
	}
    }

    /**
     * List row made of a fixed top part built once by createRow, plus an action panel below it
     * that bind adds while the row is the selected one.
     */
    private class ListItemView extends RelativeLayout {

	private RelativeLayout rowLayout;

	private LinearLayout actionPanel;

	private Poi poi;

	public ListItemView(Context context, int position) {
	    super(context);
	    poi = ((PoiAdapter) adapter2).getItem(position);
	    rowLayout = createRow();
	    // Selected and pressed states use the platform selector, and every other state uses the
	    // list background.
	    StateListDrawable states = new StateListDrawable();
	    states.addState(new int[] { android.R.attr.state_selected }, NativeActivity.instance.getResources().getDrawable(
		    android.R.drawable.list_selector_background));
	    states.addState(new int[] { android.R.attr.state_pressed }, NativeActivity.instance.getResources().getDrawable(
		    android.R.drawable.list_selector_background));
	    states.addState(new int[] { 0 }, NativeActivity.instance.getResources().getDrawable(R.drawable.list_background));
	    setBackgroundDrawable(states);

	    // bind runs after rowLayout exists because it looks up that layout's children by id.
	    bind(position, (selectedIndex == position));

	    addView(rowLayout);
	}

	private ImageView createDivider(Context context) {
	    ImageView divider = new ImageView(context);
	    divider.setImageResource(R.drawable.common_divider_black);
	    divider.setPadding(0, Screen.BUTTON_ID_2, 0, Screen.BUTTON_ID_2);
	    return divider;
	}

	/**
	 * The numeric ids tie the pieces together. RelativeLayout rules place the title (2) between
	 * the icon (1) and the distance cell (3), with the address (4) below it and aligned to it.
	 * bind finds views 2, 4 and 22, and 1111 lets the action panel be placed below the row.
	 */
	private RelativeLayout createRow() {
	    Context context = getContext();

	    RelativeLayout layout = new RelativeLayout(context);
	    layout.setMinimumHeight(context.getResources().getDrawable(R.drawable.list_background).getIntrinsicHeight());

	    ImageView action = new ImageView(context);
	    action.setId(1);
	    action.setPadding(Screen.BUTTON_ID_8, Screen.BUTTON_ID_8, Screen.BUTTON_ID_8, 0);
	    action.setImageResource(R.drawable.poi_icon);
	    RelativeLayout.LayoutParams actionLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
		    LayoutParams.WRAP_CONTENT);
	    actionLayout.addRule(ALIGN_PARENT_LEFT);
	    layout.addView(action, actionLayout);

	    TextView tx = new TextView(context);
	    tx.setId(2);
	    tx.setSingleLine(true);
	    tx.setEllipsize(TextUtils.TruncateAt.END);

	    ViewStyler.getInstance().applyStyle(tx, "poilist.item.title");
	    tx.setTextColor(Colors.getInstance().getColor("poilist.item.title"));

	    /* make a layout to display the distance */
	    TableLayout cellLayout = new TableLayout(context);
	    cellLayout.setId(3);

	    RelativeLayout.LayoutParams txParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
		    LayoutParams.WRAP_CONTENT);
	    txParams.addRule(ALIGN_PARENT_TOP);
	    txParams.addRule(LEFT_OF, cellLayout.getId());
	    txParams.addRule(RelativeLayout.RIGHT_OF, action.getId());
	    layout.addView(tx, txParams);

	    TextView tx2 = new TextView(context);
	    tx2.setId(4);

	    tx2.setMaxLines(1);
	    tx2.setSingleLine();

	    tx2.setEllipsize(TextUtils.TruncateAt.MARQUEE);

	    ViewStyler.getInstance().applyStyle(tx2, "poilist.item.text");
	    tx2.setTextColor(Colors.getInstance().getColor("poilist.item.text"));

	    RelativeLayout.LayoutParams tx2Params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
		    LayoutParams.WRAP_CONTENT);
	    tx2Params.addRule(BELOW, tx.getId());
	    tx2Params.addRule(ALIGN_LEFT, tx.getId());
	    tx2Params.addRule(ALIGN_RIGHT, tx.getId());
	    layout.addView(tx2, tx2Params);

	    /* add the cell layout at the end */
	    RelativeLayout.LayoutParams pLl2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    pLl2.setMargins(8, 0, 0, 0);
	    pLl2.addRule(CENTER_VERTICAL);
	    pLl2.addRule(ALIGN_PARENT_RIGHT);
	    layout.addView(cellLayout, pLl2);

	    TableRow layout2 = new TableRow(context);
	    layout2.setId(20);

	    ImageView imageView = new ImageView(context);
	    imageView.setId(21);
	    imageView.setPadding(Screen.BUTTON_ID_8, Screen.BUTTON_ID_3, Screen.BUTTON_ID_8, Screen.BUTTON_ID_3);
	    imageView.setImageResource(R.drawable.common_distance);

	    TextView tx3 = new TextView(context);
	    tx3.setId(22);
	    tx3.setGravity(Gravity.RIGHT);
	    ViewStyler.getInstance().applyStyle(tx3, "poilist.subitem.text");
	    tx3.setTextColor(Colors.getInstance().getColor("poilist.subitem.text"));

	    // The distance text is added before the icon, so it sits to the icon's left inside the
	    // right-hand cell.
	    layout2.addView(tx3);
	    layout2.addView(imageView);

	    cellLayout.addView(layout2);

	    layout.setId(1111);
	    return layout;
	}

	/**
	 * Builds a button only for data the POI has: info when any of info, phone or address is
	 * non-blank, call when there is a phone, and directions when there is an address. Dividers
	 * follow info and call, so with only an address the panel holds the info and directions
	 * buttons with one divider.
	 */
	private LinearLayout createActionPanel() {
	    LinearLayout buttonLayout = new LinearLayout(getContext());
	    buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
	    buttonLayout.setBackgroundResource(R.drawable.common_orange_layer);
	    buttonLayout.setMinimumHeight(getContext().getResources().getDrawable(R.drawable.common_orange_layer).getIntrinsicHeight());
	    buttonLayout.setGravity(Gravity.CENTER);
	    buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
		    LinearLayout.LayoutParams.WRAP_CONTENT));

	    LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
		    LinearLayout.LayoutParams.WRAP_CONTENT, 0.25f);

	    if (!StringUtils.isBlank(poi.getInfo()) || !StringUtils.isBlank(poi.getPhone())
		    || !StringUtils.isBlank(poi.getAddress())) {
		TextView infoButton = new TextView(getContext());
		infoButton.setText(Localizer.getInstance().getString("poi.list.info"));
		infoButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.slidout_job_summary, 0, 0);
		infoButton.setPadding(0, Screen.BUTTON_ID_10, 0, 0);
		infoButton.setGravity(Gravity.CENTER);
		ViewStyler.getInstance().applyStyle(infoButton, "poilist.slidout.text");
		infoButton.setTextColor(Colors.getInstance().getColor("poilist.slidout.text"));

		infoButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View view) {
			AnalyticsUtil.logEvent("POIList.Info.Tap");
			DialogManager.getInstance().push(new PoiInfoController(poi));
		    }
		});
		buttonLayout.addView(infoButton, buttonParams);
		buttonLayout.addView(createDivider(getContext()));
	    }

	    if (!StringUtils.isBlank(poi.getPhone())) {

		TextView callButton = new TextView(getContext());
		callButton.setText(Localizer.getInstance().getString("call.title"));
		callButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.slidout_job_call, 0, 0);
		callButton.setPadding(0, Screen.BUTTON_ID_10, 0, 0);
		callButton.setGravity(Gravity.CENTER);
		ViewStyler.getInstance().applyStyle(callButton, "poilist.slidout.text");
		callButton.setTextColor(Colors.getInstance().getColor("poilist.slidout.text"));

		callButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View view) {
			AnalyticsUtil.logEvent("POIList.Call.tap");
			ServiceManager.getInstance().getPhoneService().placeCall(poi.getPhone(), true);
		    }
		});
		buttonLayout.addView(callButton, buttonParams);
		buttonLayout.addView(createDivider(getContext()));
	    }

	    if (!StringUtils.isBlank(poi.getAddress())) {
		/* create the direction for the poi */
		Address address = new Address();

		address.setValue("STREET", poi.getAddress());
		address.setValue("SUITE", "");
		address.setValue("STATE", "");
		address.setValue("ZIP", "");
		address.setValue("CITY", "");
		address.setDouble("LATITUDE", poi.getLatitude());
		address.setDouble("LONGITUDE", poi.getLongitude());

		final DirectionsRequest navData = new DirectionsRequest(poi.getName(), address);

		TextView navButton = new TextView(getContext());
		navButton.setText(Localizer.getInstance().getString("navigation.title"));
		navButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.slidout_job_marker, 0, 0);
		navButton.setPadding(0, Screen.BUTTON_ID_10, 0, 0);
		navButton.setGravity(Gravity.CENTER);
		ViewStyler.getInstance().applyStyle(navButton, "poilist.slidout.text");
		navButton.setTextColor(Colors.getInstance().getColor("poilist.slidout.text"));

		navButton.setOnClickListener(new OnClickListener() {

		    @Override
		    public void onClick(View v) {
			AnalyticsUtil.logEvent("POIList.Nav.Tap");
			ServiceManager.getInstance().getDirectionsService().selectProvider().dispatch(navData);
		    }
		});

		buttonLayout.addView(navButton, buttonParams);
	    }

	    // The panel is wrapped in an outer layout that carries the layout animation.
	    LinearLayout buttonLayout2 = new LinearLayout(getContext());
	    buttonLayout2.addView(buttonLayout);
	    buttonLayout2.setLayoutAnimation(createLayoutAnimation());
	    return buttonLayout2;
	}

	/**
	 * Refreshes the text for the POI at position, since recycled rows change POIs, then rebuilds
	 * or hides the action panel.
	 */
	public void bind(int position, boolean active) {
	    poi = ((PoiAdapter) adapter2).getItem(position);
	    String name = poi.getName();
	    String address = poi.getAddress();

	    final TextView tx = (TextView) rowLayout.findViewById(2);
	    tx.setText(name);

	    if (address == null) {
		address = "";
	    }
	    final TextView tx2 = (TextView) rowLayout.findViewById(4);
	    tx2.setText(address);

	    final TextView tx3 = (TextView) rowLayout.findViewById(22);
	    String distanceText = null;
	    Double distance = computeDistance(poi);
	    if (distance == null) {
		distanceText = Localizer.getInstance().getString("list.unavailable");
	    } else {
		// Locale.US keeps a dot as the decimal separator in any locale, so 3.46 shows as "3.5 mi".
		// When the "distance" setting is true, the kilometre value replaces it.
		DecimalFormat formatter = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US));
		String miles = formatter.format(DeviceUtils.roundDouble(distance, 1)) + " mi";
		distanceText = miles;

		if (UserSettings.getBoolean("distance", false)) {
		    double km = DistanceUtils.milesToKilometers(distance);
		    String str2 = formatter.format(DeviceUtils.roundDouble(km, 1)) + " km";
		    distanceText = str2;
		}

	    }

	    tx3.setText(distanceText);

	    // The panel is rebuilt on each active bind because its buttons and listeners capture the
	    // POI, which differs on a recycled row; an inactive row only hides its old panel.
	    if (active) {
		if (actionPanel != null) {
		    actionPanel.setVisibility(View.GONE);
		    removeView(actionPanel);
		    actionPanel = null;
		}
		actionPanel = createActionPanel();
		actionPanel.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams actionLayout = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
			LayoutParams.WRAP_CONTENT);
		actionLayout.addRule(RelativeLayout.BELOW, rowLayout.getId());
		addView(actionPanel, actionLayout);

	    } else if (actionPanel != null) {
		actionPanel.setVisibility(View.GONE);
	    }
	}
    }
}
