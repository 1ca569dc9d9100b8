/*
 * Shows saved trips in a list with three filter tabs (all, automatic, manual) and a header with a
 * shortcut to the current trip. createAdapter queries the trips, wraps them in TripListAdapter and
 * runs its TripFilter with the current filter key. The filter keeps the full trip list in a
 * separate copy, refills the shown rows from it, and then calls onFilterComplete, which sets the
 * empty-list subtitle and the context menu. A tab click in onClick changes the key and runs the
 * same filter again, and a row click opens that trip's details.
 */
package com.brasatix.biz.mileage;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.streetsmart.feature.R;
import com.brasatix.collections.SortableList;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.communication.task.SyncTask;
import com.brasatix.device.controller.ListController;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.persistence.PersistentObject;
import com.brasatix.device.persistence.RecordCondition;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.MenuBar;
import com.brasatix.device.ui.MenuItem2;
import com.brasatix.device.ui.DialogManager;
import com.brasatix.device.ui.AbstractViewController.ViewOrigin;
import com.brasatix.device.util.AnalyticsUtil;
import com.brasatix.device.util.DateFormatter;
import com.brasatix.device.util.DeviceUtils;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.UserSettings;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

public class TripListController extends ListController implements Filter.FilterListener {
	protected TripListAdapter tripAdapter;
	DecimalFormat distanceFormat = new DecimalFormat("0.0");
	
	private LayoutInflater inflater;
	/**
	 * Filter keys passed to TripFilter as the constraint. Any other non-empty key, including all,
	 * falls back to the end-time condition in resolveFilter.
	 */
	private static String AUTO_FILTER = "auto";
	private static String MANUAL_FILTER = "manual";
	private static String ALL_FILTER = "all"; 
	
	/**
	 * Kept across adapter rebuilds, so createAdapter reapplies the tab chosen last.
	 */
	private String currentFilter = ALL_FILTER;
	
	private MenuItem2 allTab = new MenuItem2(0,nextId(),"trip.filter.title.all",R.drawable.trip_all);
	private MenuItem2 autoTab = new MenuItem2(1,nextId(),"trip.filter.title.auto.trips",R.drawable.trip_automatic);
	private MenuItem2 manualTab = new MenuItem2(2,nextId(),"trip.filter.title.manual.trips",R.drawable.trip_manual);
	
	public TripListController() 
	{
		super("TripListController");
		
		addSortedItem(allTab);
		addSortedItem(autoTab);
		addSortedItem(manualTab);
		
		setHeaderHidden(true);
		restoreSortState();
	}

	@Override
	public Comparator<? extends PersistentObject> createComparator(MenuItem2 item, boolean asc) {
		// No tab supplies a comparator; the tabs take effect through the filter in onClick
		// instead.
		return null;
	}

	@Override
	public void onSyncComplete(SyncTask.SyncStatus status) {
		// The dialog stack is refreshed only when a sync changed the language or the jobs; other
		// syncs leave the view as it is.
		if (status.isLanguageChanged() || status.isJobsChanged()){
			DialogManager.getInstance().refresh();
		}
	}
	@Override
	public ArrayAdapter createAdapter(Context context) {
		// Fetches trips ordered by end time, capped by the mileage.maxtripsondevice setting, or 50
		// when it is unset.
		SortableList trips = ServiceManager.getInstance().getPersistenceService().queryOrderedBy(Trip.tripType, Trip.endTimeProperty, UserSettings.getInt("mileage.maxtripsondevice",50),"desc","START_TIME");
		
		// Empties the previous adapter's rows and its full-list copy, so old trips do not stay on
		// screen after a new query.
		if(tripAdapter != null) {
			tripAdapter.clear();
			tripAdapter.items.clear();
		}
		
		// With trips, a new adapter is sorted for the selected tab and filtered with
		// currentFilter, reporting to onFilterComplete. With none, an existing adapter, now empty,
		// is reused, and an empty one is created only if none exists yet.
		if (trips.size() > 0) 
		{
			tripAdapter = new TripListAdapter(context, trips);
			this.sortAdapter(selectedItem,tripAdapter, sortDescending);
			tripAdapter.getFilter().filter(currentFilter, this);
		} 
		else if (tripAdapter == null) 
		{
			tripAdapter = new TripListAdapter(context, new ArrayList<Trip>());
		}
		
		return tripAdapter;
	}

	LinearLayout tripListLayout;
	@Override
	protected View createHeaderView(Context context) 
	{
		if(inflater == null)
			inflater = LayoutInflater.from(context);
		
		tripListLayout = (LinearLayout) inflater.inflate(R.layout.tab_view_triplist_layout, null);
		
		final Button tripListTab = (Button)tripListLayout.findViewById(R.id.tab_trip_list);
		tripListTab.setText(Localizer.getInstance().getString("trip.tab.trip.list"));
		
		Button currentTripTab = (Button)tripListLayout.findViewById(R.id.triplist_current_trip);
		currentTripTab.setText(Localizer.getInstance().getString("trip.tab.current.trip"));
		
		// Non-touch devices get a fixed header height of 30 pixels, feature-sized text, a
		// background on the list tab that follows focus, and text colors that follow focus.
		if(!NativeActivity.instance.isTouchScreenDevice()){
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 30);
			tripListLayout.setLayoutParams(params);
			tripListTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.trip_tab_text_size_feature));
			currentTripTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.trip_tab_text_size_feature));
			tripListTab.setOnFocusChangeListener(new View.OnFocusChangeListener(){

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					tripListTab.setBackgroundResource(hasFocus ? R.drawable.bg_tab_focused : R.drawable.bg_tab_pressed);
				}
				
			});
			
			// A ColorStateList uses the first state set that matches, so the focused entry must
			// come before the enabled one. If they were swapped, a focused tab, which is also
			// enabled, would never turn black.
			int[][] states = new int[][] {
				    new int[] { android.R.attr.state_focused}, // focused
				    new int[] { android.R.attr.state_enabled }  // enabled
				};

			int[] colors = new int[] {
			        Color.parseColor("#000000"),
			        Color.parseColor("#b2bfc8")
			};

			ColorStateList myList = new ColorStateList(states, colors);
			
			currentTripTab.setTextColor(myList);
			tripListTab.setTextColor(myList);
		}
		
		currentTripTab.setOnClickListener(new Button.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				AnalyticsUtil.logEvent("Trips.CurrentTrip.Tap");
				// Leaves the list before pushing the trip screen. A trip with a missing END_TIME
				// counts as running: the first one found is reopened, and if there is none a new
				// trip screen opens.
				DialogManager.getInstance().back();
			
				SortableList trips = ServiceManager.getInstance().getPersistenceService().query(Trip.tripType,new RecordCondition("END_TIME",1,RecordCondition.MISSING));
			
				if (trips.size() > 0)				
					DialogManager.getInstance().push(new TripController(((Trip)trips.get(0)).getClientId(), ViewOrigin.ISFROM_TRIPS));
				else 
					DialogManager.getInstance().push(new TripController());
			}
		});
		
		return tripListLayout;
	}

	@Override
	public String getTypeCode() {
		return Localizer.getInstance().getString("trip.list.title");
	}

	@Override
	public String getEmptyMessage() {
		return Localizer.getInstance().getString("trip.list.notripitem");
	}

	@Override
	public boolean prepareOptionsMenu() {
		return false;
	}

	public static class TripRowViews 
	{
		TextView startDate;
		TextView startTime;
		TextView odometer;
		TextView miles;
		TextView reimburse;
		TextView purpose;
	}

	private class TripListAdapter extends ArrayAdapter<Trip> 
	{
		/**
		 * Locale.US symbols make the decimal separator a dot, which the zero checks in getView
		 * compare against.
		 */
		DecimalFormat oneDecimalFormat = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US));
		DecimalFormat twoDecimalFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
		/**
		 * Full, unfiltered copy of the trips. The adapter's own backing list holds only the rows
		 * now shown, and TripFilter refills it from this copy.
		 */
		public ArrayList<Trip> items = new ArrayList<Trip>();
		private LayoutInflater inflater;
		private TripFilter filter;

		private TripListAdapter(Context context, ArrayList<Trip> items) 
		{
			// The superclass uses the given list as its shown rows. The separate copy below lets a
			// later filter restore rows that an earlier filter removed.
			super(context, android.R.layout.simple_list_item_1, items);
			this.inflater = LayoutInflater.from(context);
			this.items.addAll(items);
			this.filter = new TripFilter();
		}

		@Override
		public Filter getFilter() {
			if (filter == null) {
				filter = new TripFilter();
			}
			return filter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// The selector drawable is built on every call but applied only to newly inflated
			// rows.
			StateListDrawable drawable = new StateListDrawable();
			drawable.addState(new int[]{android.R.attr.state_selected }, NativeActivity.instance.getResources().getDrawable(android.R.drawable.list_selector_background));
			drawable.addState(new int[]{android.R.attr.state_pressed }, NativeActivity.instance.getResources().getDrawable(android.R.drawable.list_selector_background));
			drawable.addState(new int[]{0 }, NativeActivity.instance.getResources().getDrawable(R.drawable.list_background));
			
			TripRowViews view;
			
			if (convertView == null) 
			{
				convertView = inflater.inflate(R.layout.mileage_listview, null);
		
				view = new TripRowViews();

				view.startDate = (TextView) convertView.findViewById(R.id.mileage_listview_startDate);
				view.startTime = (TextView) convertView.findViewById(R.id.mileage_listview_startTime);
				view.odometer = (TextView) convertView.findViewById(R.id.mileage_listview_odo);
				
				view.purpose = (TextView) convertView.findViewById(R.id.mileage_listview_purpose);
				view.miles = (TextView) convertView.findViewById(R.id.mileage_listview_miles);
				view.reimburse = (TextView) convertView.findViewById(R.id.mileage_listview_reimburse);
				if(!NativeActivity.instance.isTouchScreenDevice())
				{
					view.startDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, NativeActivity.instance.getResources().getDimension(R.dimen.trip_list_items_size_feature));
					view.startTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, NativeActivity.instance.getResources().getDimension(R.dimen.trip_list_items_size_feature));
					view.odometer.setTextSize(TypedValue.COMPLEX_UNIT_PX, NativeActivity.instance.getResources().getDimension(R.dimen.trip_list_items_size_feature));
					view.purpose.setTextSize(TypedValue.COMPLEX_UNIT_PX, NativeActivity.instance.getResources().getDimension(R.dimen.trip_list_items_size_feature));
					view.miles.setTextSize(TypedValue.COMPLEX_UNIT_PX, NativeActivity.instance.getResources().getDimension(R.dimen.trip_list_items_size_feature));
					view.reimburse.setTextSize(TypedValue.COMPLEX_UNIT_PX, NativeActivity.instance.getResources().getDimension(R.dimen.trip_list_items_size_feature));
					
					DisplayMetrics metrics=new DisplayMetrics();
	                NativeActivity.instance.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	                view.reimburse.setMaxWidth(metrics.widthPixels/4);
	                view.reimburse.setEllipsize(TextUtils.TruncateAt.END);
	                view.reimburse.setSingleLine(true);
				}
				convertView.setTag(view);
				convertView.setBackgroundDrawable(drawable);
			} 
			else 
			{
				// Recycled rows are blanked first because the purpose, and on non-touch devices
				// the time, are set only in some cases. Without this they would keep showing
				// another trip's values.
				view = (TripRowViews) convertView.getTag();
				
				view.startDate.setText("");
				view.startTime.setText("");
				view.odometer.setText("");
				view.purpose.setText("");
				view.miles.setText("");
				view.reimburse.setText("");
			}
			
			Trip item = tripAdapter.getItem(position);
			
			//set start date and time
			if(!NativeActivity.instance.isTouchScreenDevice())
			{
				// On non-touch devices, earlier trips show only the date, and today's trips show
				// the today label plus the time.
				if(!DateUtils.isToday(item.getStartTime().getTime()))
					view.startDate.setText(DateFormatter.formatDate(item.getStartTime()));
				else
				{
					view.startDate.setText(Localizer.getInstance().getString("timecards.date.today"));
					view.startTime.setText(DateFormatter.formatTime(item.getStartTime()));
				}
			}
			else
			{
				// On touch devices, today's trips get the today label. Earlier days get the
				// formatted date unless DateFormatter.isRecent holds, in which case they get the
				// yesterday label. The time is always shown.
				if(DateUtils.isToday(item.getStartTime().getTime())){
					view.startDate.setText(Localizer.getInstance().getString("timecards.date.today"));
				}else if(!DateFormatter.isRecent(item.getStartTime())){
					view.startDate.setText(DateFormatter.formatDate(item.getStartTime()));	
				}else{
					view.startDate.setText(Localizer.getInstance().getString("timecards.date.yesterday"));
				}
				view.startTime.setText(DateFormatter.formatTime(item.getStartTime()));
			}
			
			//set start and stop odometer
			view.odometer.setText(item.getStartOdometer() + " - " + item.getEndOdometer());
			
			//set purpose if applicable
			if (!StringUtils.isBlank(item.getPurposeName()) && UserSettings.getBoolean("mileage.enablepurpose.worker", false)) {
				view.purpose.setText("(" + item.getPurposeName() + ")");
			}
			
			//set miles and total cost
			if (item.getTripDistance() == -1) 
			{
				view.miles.setText("n/a");
				view.reimburse.setText("n/a");	
			} 
			else 
			{
				// Distance is rounded to one decimal and a formatted 0.0 shows as 0. The cost is
				// rounded half up to two decimals and treated the same way, so a cost of 0.004
				// becomes 0.00 and shows as 0.
				String dist = oneDecimalFormat.format(DeviceUtils.roundDouble(item.getTripDistance(),1));
				String distText = dist.equalsIgnoreCase("0.0") ? "0" : dist;
				view.miles.setText(distText+TripController.getDistanceUnit());
			
				String tripdist = twoDecimalFormat.format(DeviceUtils.roundHalfUp(item.getTotalCost(),2));
				distText = tripdist.equalsIgnoreCase("0.00") ? "0" : tripdist;
				view.reimburse.setText(distText);
			}
			
			ImageView editedImage = (ImageView) convertView.findViewById(R.id.editedimage);
			// Hidden first, so a recycled row shows an edit icon only when the current trip's edit
			// source calls for one.
			editedImage.setVisibility(View.GONE);
			
			// 2: edited on the mobile, 1: edited on the web
			if(item.getEditSource()==2)
			{
				//set icon
				editedImage.setImageResource(R.drawable.edit_trip_mobile);
				editedImage.setVisibility(View.VISIBLE);				
			}
			else if(item.getEditSource()==1)
			{
				//set icon
				editedImage.setImageResource(R.drawable.edit_trip_web);
				editedImage.setVisibility(View.VISIBLE);
			}
			
			ImageView tripImage = (ImageView) convertView.findViewById(R.id.trip_start_source);
			tripImage.setVisibility(View.GONE);
			// Auto-detected trips get the automatic icon and all other trips the manual one; the
			// icon is visible on every row.
			tripImage.setImageResource( item.getEventSource() == Trip.EventSource.EVENT_SOURCE_AUTO_DETECT.getValue() ? R.drawable.automatic_trip : R.drawable.manual_trip);
			tripImage.setVisibility(View.VISIBLE);			
			
			return convertView;
		}

		private class TripFilter extends Filter {
			
			/**
			 * Maps a filter key to the condition a trip must match: auto and manual pick the two
			 * event-source conditions, and any other key picks the end-time condition.
			 */
			private RecordCondition resolveFilter(String condition){
				RecordCondition filter = Trip.endTimeProperty;
				if(condition.equals(AUTO_FILTER))
					filter = Trip.eventSourceProperty;
				else if (condition.equals(MANUAL_FILTER)) {
					filter = Trip.eventSourceSecondaryProperty;
				}
				
				return filter;
			}
			
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				
				// Runs on the filter's worker thread. The constraint is lowercased, so keys match
				// regardless of case. An empty key returns the whole copy without testing any
				// condition.
				CharSequence filterString = constraint.toString().toLowerCase();
				FilterResults results = new FilterResults();

				if (filterString != null && filterString.toString().length() > 0) {

					RecordCondition filter = resolveFilter(filterString.toString());
					ArrayList<Trip> list = new ArrayList<Trip>();

					int count = items.size();
					Trip obj;

					for (int i = 0; i < count; i++) {
						obj = items.get(i);
						
						if(filter.matches(obj)){
							list.add(obj);
						}
					}

					results.count = list.size();
					results.values = list;
				} else {
					synchronized (this) {
						results.values = items;
						results.count = items.size();
					}
				}
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// On the UI thread, replaces every shown row with the filtered trips. The full
				// copy in items is left untouched, so a later, wider filter can bring rows back.
				ArrayList<Trip> filtered = (ArrayList<Trip>) results.values;

				notifyDataSetChanged();
				clear();
				int count = filtered.size();
				for (int i = 0; i < count; i++) {
					add(filtered.get(i));
				}
				notifyDataSetChanged();
			}
		}
	}
	@Override
	public void onFilterComplete(int count) 
	{
		// When nothing matches, the context menu is hidden and a subtitle names the empty
		// category; when anything matches, the menu is shown again.
		if (count == 0) {
			setContextMenuVisible(false);
			String message;
			if(currentFilter.equals(AUTO_FILTER))
				message = Localizer.getInstance().getString("trip.list.no.auto.trip");
			else if(currentFilter.equals(MANUAL_FILTER))
				message = Localizer.getInstance().getString("trip.list.no.manual.trip");
			else
				message = Localizer.getInstance().getString("trip.list.notripitem");
			
			setSubtitle(message);
		}
		else
			setContextMenuVisible(true);
	}
	@Override
	public void onClick(View v) {
		log.debug("ListController", "Clicked view with id : "+v.getId());
		boolean isValidClick = false;
		// Only the three tab ids change the filter; a click on any other view has no effect.
		if(v.getId() == allTab.getViewId()){
			AnalyticsUtil.logEvent("Triplist.SortAll.Tap");
			currentFilter = ALL_FILTER;
			selectedItem = allTab;
			isValidClick = true;
		}else if(v.getId() == autoTab.getViewId()){
			AnalyticsUtil.logEvent("Triplist.SortAuto.Tap");
			currentFilter = AUTO_FILTER;
			selectedItem = autoTab;
			isValidClick =  true;
		}else if(v.getId() == manualTab.getViewId()){
			AnalyticsUtil.logEvent("Triplist.SortManual.Tap");
			currentFilter = MANUAL_FILTER;
			selectedItem = manualTab;
			isValidClick = true;
		}
		
		if (isValidClick) {
			// Filters the existing adapter again from its full copy instead of querying again,
			// then marks the clicked tab as selected in the menu bar.
			tripAdapter.getFilter().filter(currentFilter, this);
			((MenuBar)NativeActivity.instance.findViewById(5003)).setItemSelected(v.getId(), true);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long databaseID) {
		AnalyticsUtil.logEvent("Trips.List.Select");
		// The position indexes the filtered rows, so the trip opened is the one shown on the
		// tapped row.
		Trip item = tripAdapter.getItem(position);
		
		DialogManager.getInstance().push(new TripDetailsView(item));
	}

}
