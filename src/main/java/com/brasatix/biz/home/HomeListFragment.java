/*
 * Shows the home menu as a numbered vertical list instead of a grid, built from the items added in
 * registerItems. createView drops items whose visibility is 2 and the adapter dims those with
 * visibility 1. Two routes lead to the same tap handler: touching a row, and pressing number keys
 * 1 to 9, which setMode turns into a click on the matching row. Tap handling matches the grid
 * adapter: only items with visibility 0 act, the exit entry asks for confirmation, and the trip
 * entry reopens an open trip before any fresh screen is created.
 */
package com.brasatix.biz.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.streetsmart.feature.R;
import com.brasatix.biz.auth.ExitController;
import com.brasatix.biz.form.FormListController;
import com.brasatix.biz.form.FormRecord;
import com.brasatix.biz.job.Job;
import com.brasatix.biz.job.JobsScreen;
import com.brasatix.biz.location.Location2;
import com.brasatix.biz.location.LocationListController;
import com.brasatix.biz.message.Message;
import com.brasatix.biz.message.MessageListController;
import com.brasatix.biz.mileage.Trip;
import com.brasatix.biz.mileage.TripController;
import com.brasatix.biz.settings.OptionsController;
import com.brasatix.biz.timecard.TimesheetTab;
import com.brasatix.collections.SortableList;
import com.brasatix.device.persistence.RecordCondition;
import com.brasatix.device.resources.Colors;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.Screen;
import com.brasatix.device.ui.DialogManager;
import com.brasatix.device.ui.AbstractViewController.ViewOrigin;
import com.brasatix.device.util.AnalyticsUtil;
import com.brasatix.device.util.UserSettings;

import java.util.ArrayList;

public class HomeListFragment  extends HomeController{
		
	private ListView listView;
	
	private HomeListAdapter adapter;
		
	/**
	 * Cached child views of one row, stored as the row's tag so recycled rows skip the lookups.
	 */
	class ItemViews{
		ImageView icon;
		TextView number;
		TextView title;
		TextView subtitle;
	}
	
	//Adapter
	@SuppressLint("InflateParams")
	private class HomeListAdapter extends BaseAdapter{

		/**
		 * Points at the holder of the row built or reused most recently; getView reassigns it on
		 * each call.
		 */
		ItemViews itemViews;
		ArrayList<HomeController.MenuItem2> items;
		
		Context context;
		
		public HomeListAdapter(Context context, ArrayList<HomeController.MenuItem2> items){
			this.context = context;
			this.items = items;
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int arg0) {
			return items.get(arg0);
		}

		@Override
		public long getItemId(int position) {
			// The item's icon resource id doubles as its row id.
			return items.get(position).iconRes;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView;
			if (convertView == null) {		// inflate the layout and setup it's view items
				 itemViews = new ItemViews();

				 rowView =  LayoutInflater.from (parent.getContext()).inflate(R.layout.home_list_item_layout, parent, false);
				 itemViews.icon = (ImageView) rowView.findViewById(R.id.iv_item) ;
				 itemViews.number = (TextView) rowView.findViewById(R.id.tv_item_number) ;
				 itemViews.title = (TextView) rowView.findViewById(R.id.tv_item_title) ;
				 itemViews.subtitle = (TextView) rowView.findViewById(R.id.tv_item_subtitle) ;
				 
				 // The holder travels with the view, so a recycled convertView brings it back in
				 // the else branch.
				 rowView.setTag(itemViews);					//set the view holder object
			 } else {
				 rowView = convertView;
				 itemViews = (ItemViews) convertView.getTag();
			 }
			
            MenuItem2 item = items.get(position);
            // set the values in layout items
            itemViews.subtitle.setVisibility(View.GONE);
			itemViews.icon.setImageResource(item.iconRes);
			
			// Rows are numbered from 1 to match the number keys: position 0 shows "1." and is
			// opened by key 1.
			itemViews.number.setText((position+1)+".");
			itemViews.title.setText(Localizer.getInstance().getString(item.titleKey));
			
			// Visibility 1 rows get the inactive label colour on both number and title, and a
			// faded icon.
			if(item.getVisibility() == 1){
				itemViews.title.setTextColor(Colors.getInstance().getColor("home.deactive.item.label"));
				itemViews.number.setTextColor(Colors.getInstance().getColor("home.deactive.item.label"));
				itemViews.icon.setAlpha(96);
			}
            return rowView;
            
			
		}
	}
	
	@Override
	@SuppressLint("InflateParams")
	public View createView(Context context) {
		
		RelativeLayout rl = new RelativeLayout(context);

		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View listLayout = layoutInflater.inflate(R.layout.home_list_layout, rl, false);
		listView = (ListView) listLayout.findViewById(R.id.lv_home);
		
		// Items with visibility 2 are left out entirely, so list positions and number keys count
		// only the remaining items.
		ArrayList<MenuItem2> finalItems = new ArrayList<MenuItem2>();
		for(MenuItem2 item: items){
			if(item.getVisibility() != 2)
				finalItems.add(item);
		}
			
		adapter = new HomeListAdapter(context, finalItems);
		listView.setAdapter(adapter);
		// Focus on the list lets its key listener receive number key presses.
		listView.requestFocus();
		// Number keys 1..9 (key codes 8..16) open the numbered rows through setMode.
		listView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode >= KeyEvent.KEYCODE_1 && keyCode <= KeyEvent.KEYCODE_9) {
					// Passes the raw key code as the mode; setMode maps it to a row.
					setMode(keyCode);
					return true;
				}
				return false;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
			@Override
			public void onItemClick(AdapterView<?> parent, View v,  
	    		 int position, long id) 
			{ 
				// Reads from the adapter's filtered list, so the position matches the displayed
				// row.
				MenuItem2 selectedItem = (MenuItem2)parent.getItemAtPosition(position);
				if(selectedItem.getVisibility() == 0){
					ServiceManager.getInstance().getCommunicationService().setLastUserActionTime(System.currentTimeMillis());
					// A null screen class is acted on only for the exit entry, which may start
					// GPS, resets the sync animation and asks for exit confirmation.
					if (selectedItem.menuClass == null) {
		              if(selectedItem.titleKey.equals("exit.title")){
		            	  
		            	  /* need to get the current location */
		      			uiLog.debug("HomeControllerFeature", "gps for exit called................");
		      			if(!UserSettings.getBoolean("device.gpspolling", false)) {
		      				ServiceManager.getInstance().setGpsStarted(true);
		      			}
		            	  SyncAppBarItem.getInstance().resetAnimation();
		            	  
		            	  ExitController exitController = new ExitController();
		            	  exitController.showExitConfirm();
		            	  
			      		}
						
					}else{
		                /* First check if trip is open */
		                if (selectedItem.menuClass.equals(TripController.class)) {
		                	/* lets get the first open trip */
		                    SortableList openTripsList = ServiceManager.getInstance().getPersistenceService().query(Trip.tripType, new RecordCondition(
		                            "END_TIME", 1, RecordCondition.MISSING));
		                    // An open trip, one with no END_TIME, is reopened in TripController,
		                    // and the fresh-screen path and its analytics are skipped.
		                    if (openTripsList.size() > 0) {
		                    	uiLog.debug("HomeControllerFeature", "Found a open trip lets show trip end view.....................");
		                        DialogManager.getInstance().push(new TripController(((Trip) openTripsList.get(0)).getClientId(), ViewOrigin.ISFROM_HOME));
		                        return;
		                    }
		                }
		            	try {
			                // Any failure creating or casting the screen is logged, and nothing is
			                // pushed.
			                Screen newarc = (Screen) selectedItem.menuClass.newInstance();
			                DialogManager.getInstance().push(newarc);
			                if(selectedItem.tag != null){
			                	AnalyticsUtil.logEvent(selectedItem.tag);
			                }
		                }catch(Exception e){
		                	uiLog.error("HomeControllerFeature", "Cannot show next page", e); 
		                }
		             }
				}
			} 
		}); 
		
		return listLayout;
	}

	/** The list has no grid to rebuild on rotation; it is only redrawn. */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		DialogManager.getInstance().refresh();
	}

	@Override
	@SuppressWarnings("deprecation")
	public  void setMode(int mode) {
    	// The parent handles the mode first; the rest acts only on key codes for the digits 1 to
    	// 9.
    	super.setMode(mode);
		// 8 is the value of KeyEvent.KEYCODE_1, so the row index is mode minus 8.
		int cc = 8;
		// Limited to rows currently attached as children of the ListView; with 5 children, only
		// codes 8 to 12 act.
		if(listView != null && mode >= cc && mode <= ((listView.getChildCount()-1) + cc)){
			int pos = 0;
			// Counts up from 8 until it reaches mode, so pos ends at mode minus 8. Example: key 3
			// has code 10, giving pos 2, the row labelled "3.".
			for(int i= cc; i < (listView.getChildCount()-1) + cc && mode != i;i++){
				pos++;
			}
			if (listView != null) {
				// Fires the list's item click listener as if the row had been tapped.
				listView.performItemClick(listView, pos, listView.getItemIdAtPosition(pos));
			}
		}
	}
	
	@Override
	public void registerItems() {	
		
		MenuItem2 timeSheetMenuItem =new MenuItem2(TimesheetTab.class,
				"timesheets.title", null, null, R.drawable.timesheets_home, "show.timecard", null, null, "Timecard.Tap");

		MenuItem2 jobsMenuItem = new MenuItem2(JobsScreen.class, "jobs.title", "jobs.singular","jobs.plural",
				R.drawable.jobs_home, "show.jobs", Job.JOB_TABLE, Job.EMPTY_FILTER, "Jobs.Tap");
		 
		MenuItem2 msgMenuItem = new MenuItem2(MessageListController.class, "messages.title", "messages.singular","messages.plural", R.drawable.messages_home,
				"show.messages", Message.TABLE, Message.deletedDateField, "Messages.Tap");
		 		
		MenuItem2 formsMenuItem = new MenuItem2(FormListController.class, "forms.title", "forms.singular","forms.plural", R.drawable.forms_home,
				"show.forms", FormRecord.formDefinition, FormRecord.adHocFlag, "Forms.Tap");
				
		MenuItem2 tripMenuItem = new MenuItem2(TripController.class, "trip.title", null, null, R.drawable.trip_home,
				"show.trip",null, null, "Trips.Tap");
		
		MenuItem2 AddressMenuItem = new MenuItem2(LocationListController.class,"locations.title", "locations.singular","locations.plural", R.drawable.locations_home,
				"show.addresses", Location2.LOCATION_TYPE, Location2.DELETED_DATE_DEFAULT, "Locations.Tap");
		 
		MenuItem2 settingMenuItem = new MenuItem2(OptionsController.class, "settings.title", null, null,
				R.drawable.settings_home, "show.settings", null, null, "Settings.Tap");
		
		// The exit entry has no screen class; the click handlers recognise it by its exit.title
		// key.
		MenuItem2 exitMenuItem = new MenuItem2(null, "exit.title", R.drawable.exit_home,
				"show.exit");
		
		
		// The order of these adds sets the row order and so which number key opens each entry.
		items.add(timeSheetMenuItem);
		items.add(jobsMenuItem);
		items.add(msgMenuItem);
		items.add(formsMenuItem);
		items.add(tripMenuItem);
		items.add(AddressMenuItem);
		items.add(settingMenuItem);
		items.add(exitMenuItem);
		// Registers the sync and GPS status items as header tabs with the dialog manager.
		DialogManager.getInstance().registerTab("sync", SyncAppBarItem.getInstance());
		DialogManager.getInstance().registerTab("GPS", GpsStatusNotifier.getInstance());
		
	}
}
