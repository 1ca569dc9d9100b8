/*
 * Builds the jobs screen on SplitView. On a touch screen with display.job.map.mobile on, the map
 * fragment sits on top and the job list below. The layout follows the state stored under
 * job.view.state: SPILT_VIEW, EXPAND_TOP_VIEW or EXPAND_BOTTOM_VIEW. Otherwise only the simple
 * list layout is used. JobListController supplies the list, search and menu views and receives
 * this screen's show, hide and back steps. setupViews creates the map fragment and wires it to the
 * presenter, and a configuration change refills the presenter's selected jobs and redraws the map
 * after a delay.
 */
package com.brasatix.biz.job;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import com.streetsmart.feature.R;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.communication.task.SyncTask.SyncStatus;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.ui.MenuBar;
import com.brasatix.device.ui.DialogManager;
import com.brasatix.device.ui.SplitView;
import com.brasatix.device.ui.AbstractViewController.ViewOrigin;
import com.brasatix.device.util.AnalyticsUtil;
import com.brasatix.device.util.UserSettings;

public class JobsScreen extends SplitView {
	
	protected static final String SCREEN_ID = "t";
	/**
	 * Taken from NativeActivity.instance when the screen is built; buildSimpleLayout and
	 * createMenuBar use it instead of the createView argument.
	 */
	private Context context = NativeActivity.instance;
	protected JobsMapFragment mapFragment;
	/**
	 * Built during field setup, before either constructor body runs, so origin is assigned
	 * afterwards.
	 */
	private JobListController presenter =  new JobListController(this);

	public JobsScreen(ViewOrigin origin) {
		super(SCREEN_ID);
		presenter.origin = origin;
	}

	public JobsScreen() {
		super(SCREEN_ID);
	}
	
	/**
	 * Returns whether the jobs map is enabled for mobile.
	 */
	public  static boolean  toggleSplitView(){
		return UserSettings.getBoolean("display.job.map.mobile", false);
	}
	
	@Override
	public View createView(Context context) {
		View view;
		// Uses the same test as isTabsVisible, so tabs are hidden exactly when the map split is in
		// use.
		if(NativeActivity.instance.isTouchScreenDevice() && toggleSplitView()) {
			
			// Map expanded: the menu bar height is forced to 0, and the buttons offer a return to
			// the split view or to the list.
			if(UserSettings.getStringOrDefault("job.view.state", "SPILT_VIEW").equals("EXPAND_TOP_VIEW")){
				setTopBarHidden(true);
				view = super.createView(context);
				menuBar.getLayoutParams().height = 0;
				splitUpButton.setImageResource(R.drawable.icon_split);
				splitDownButton.setImageResource(R.drawable.icon_split_up);
				splitButton.setText(Localizer.getInstance().getString("button.split.view.text"));
				mapButton.setText(Localizer.getInstance().getString("button.list.text"));
			}else if(UserSettings.getStringOrDefault("job.view.state", "SPILT_VIEW").equals("EXPAND_BOTTOM_VIEW")){
				setTopBarHidden(true);
				view = super.createView(context);
				splitUpButton.setImageResource(R.drawable.icon_split);
				splitDownButton.setImageResource(R.drawable.icon_split_down);
				splitButton.setText(Localizer.getInstance().getString("button.split.view.text"));
				mapButton.setText(Localizer.getInstance().getString("button.map.text"));
			}else{
				setTopBarHidden(true);
				view = super.createView(context);
				// Split view: the menu bar height is recorded for SplitView's later resizing.
				super.menuHeight = menuBar.getMeasuredHeight();
			}
			
		} else {
			setSimpleLayout(true);
			view = super.createView(context);
		}
		// The menu is shown only while the list adapter has items.
		setMenuVisible(presenter.adapter.getCount() != 0);
		return view;
	}

	/**
	 * Collapses the panel that is hidden by the current view state (panel ids 1 and 3).
	 */
	@Override
	public LinearLayout populateUpperView(LinearLayout layout) {
		// Example: in EXPAND_TOP_VIEW a layout with id 1 keeps weight 1 and any other id gets
		// weight 0. In EXPAND_BOTTOM_VIEW only id 3 keeps weight 1. In the split view every layout
		// gets weight 1. -1 is MATCH_PARENT and the height comes from the weight.
		layout.setLayoutParams(UserSettings.getStringOrDefault("job.view.state", "SPILT_VIEW").equals("EXPAND_TOP_VIEW") && layout.getId() != 1
				|| UserSettings.getStringOrDefault("job.view.state", "SPILT_VIEW").equals("EXPAND_BOTTOM_VIEW") && layout.getId() != 3
				? new LinearLayout.LayoutParams(-1, 0, 0.0F) : new LinearLayout.LayoutParams(-1, 0, 1.0F));
		return layout;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Rebuilds selectedJobs from what the adapter currently lists, so the map redraw below
		// matches the list.
		presenter.selectedJobs.clear();
		for (int i = 0; i < this.presenter.adapter.getCount(); i++) {
            this.presenter.selectedJobs.add((Job) this.presenter.adapter.getItem(i));
        }
		if (toggleSplitView()) {
			DialogManager.getInstance().refresh();
			Handler handler = new Handler();
			// Runs one second later, after DialogManager.refresh. It restores the highlighted
			// marker and list scroll for the selected job, or scrolls to the top when none is
			// selected.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {

					mapFragment.refreshMap(presenter.selectedJobs);
					if (JobListController.selectedJob != null) {
						mapFragment.updateMarker(JobListController.selectedJob,
								presenter.lastClickedPosition);
						presenter.listView
								.smoothScrollToPosition(presenter.lastClickedPosition);
					} else {
						if(JobListController.selectedJob == null){
							presenter.listView.smoothScrollToPosition(0);
						}
					}
				}
			}, 1000);
		}
	}

	@Override
	public void onSyncComplete(SyncStatus status) {
		// Refreshes only when the language, messages or jobs changed, and not while job creation
		// is the current screen.
		if (status.isLanguageChanged() || status.isMessagesChanged() || status.isJobsChanged()) {
			if (!(DialogManager.getInstance().getCurrentScreen() instanceof CreateJobController))
				DialogManager.getInstance().refresh();
		}
	}

	/**
	 * The list presenter is not on the screen stack itself, so this screen passes its show and
	 * hide steps on (GPS distance updates, the jobs notification); back goes through the
	 * presenter only when the list was opened to pick a job for a trip.
	 */
	@Override
	public void onShow() {
		super.onShow();
		presenter.onShow();
	}

	@Override
	public void onHide() {
		super.onHide();
		presenter.onHide();
	}

	@Override
	public void onBack() {
		if (presenter.origin == ViewOrigin.ISFROM_TRIPS) {
			presenter.onBack();
		} else {
			super.onBack();
		}
	}

	@Override
	public void onViewStateChanged(boolean flag) {

		// true means the map is expanded: the collapse icon is shown and the id is set to
		// toggleId, so the next tap returns to split. Any other id (111 here) makes the next tap
		// expand the map.
		if (flag) {
			mapFragment.toggleButton.setImageResource(R.drawable.icon_collapse);
			mapFragment.toggleButton.setId(mapFragment.toggleId);
		} else {
			mapFragment.toggleButton.setImageResource(R.drawable.icon_expand);
			mapFragment.toggleButton.setId(111);
		}
	}
	@Override
	public View createContentView(Context context) {
		return presenter.createSearchLayout(context);
	}
	@Override
	public void buildSimpleLayout(){
		rootLayout.addView(presenter.createView(context));
	}

	@Override
	public void expandTopView() {
		AnalyticsUtil.logEvent("JobsMap.FullScreen.Tap");
		UserSettings.setString("job.view.state","EXPAND_TOP_VIEW");
		// The menu height is stored before SplitView expands the top panel.
		super.menuHeight = menuBar.getMeasuredHeight();
		super.expandTopView();
	}

	@Override
	public void expandBottomView() {
		AnalyticsUtil.logEvent("JobsList.FullScreen.Tap");
		UserSettings.setString("job.view.state","EXPAND_BOTTOM_VIEW");
		super.expandBottomView();
	}

	@Override
	public void showSplitView() {
		AnalyticsUtil.logEvent("JobsSplitView.Screen.Tap");
		UserSettings.setString("job.view.state","SPILT_VIEW");
		super.showSplitView();
	}

	@Override
	public MenuBar createMenuBar() {
		if (!splitEnabled){
			
			// No menu bar when split is unsupported and there is no adapter or it is empty.
			// Otherwise the bar shows the presenter's sort items for the jobs title, with the
			// current sort item marked selected.
			if(isSplitSupported() == false && (presenter.adapter == null || presenter.adapter.getCount() <= 0)) {
				menuBar = null;
			} else {
				menuBar = new MenuBar(context, presenter.sortedItems.get(getMenuTitle()), presenter);
				menuBar.setItemSelected(presenter.selectedItem.getViewId(), !presenter.sortDescending);
				// Lets key navigation move from the list down into the menu.
				presenter.listView.setNextFocusDownId(menuBar.getFirstMenuId());
			}
		}
		return menuBar;
	}
	
	@Override
	public View createBottomView() {
		return presenter.createView(NativeActivity.instance);
	}
	@Override
	public String getMenuTitle() {
		return Localizer.getInstance().getString("jobs.title");
	}
	
	@Override
	public boolean isTabsVisible() {
		if( NativeActivity.instance.isTouchScreenDevice() && toggleSplitView()) {
			return false;
		}
		return true;
	}
	
	@Override
	public void setupViews() {
		// The map fragment replaces the container with id 1. commit only schedules the
		// transaction, so the fields set after it are in place before the fragment builds its
		// view.
		FragmentTransaction fTransaction = NativeActivity.instance.getFragmentManager().beginTransaction(); 
		mapFragment = new JobsMapFragment();
		mapFragment.jobsScreen=this;
		fTransaction.replace(1, mapFragment,"fragment");			
		fTransaction.commit();
		presenter.callback = mapFragment;
		((JobsMapFragment)mapFragment).presenter = presenter;
		// Gives onMapReady the presenter's currently selected jobs to draw.
		mapFragment.jobs.addAll(presenter.selectedJobs);
		 
	}
}
