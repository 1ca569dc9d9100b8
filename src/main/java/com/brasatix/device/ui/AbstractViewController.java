/*
 * Gives screens a default implementation of the Screen callbacks: most lifecycle and menu hooks do
 * nothing, onShow and onHide log the concrete class name, and getTitle returns the title passed to
 * the constructor. Navigation goes through the DialogManager singleton: onBack calls its back
 * step, and onDestroy rebuilds its stack around a new HomeController. Subclasses draw view ids
 * from nextId and can read the header padding fields.
 */
package com.brasatix.device.ui;

import android.content.res.Configuration;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.brasatix.biz.home.HomeController;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.util.DeviceUtils;
import com.brasatix.device.util.Logger2;

public abstract class AbstractViewController implements Screen 
{
	protected static final Logger2 LOG = Logger2.getLogger("UIInfo");
	/**
	 * Per-instance counter read only through nextId, which increments before returning, so the
	 * first id handed out is 101, then 102, and so on.
	 */
	protected int idCounter = 100;
	protected String title;
	
	
	public AbstractViewController(String title){
		this.title = title;
	}
	
	
	    @Override
	    public void setMode(int mode) {
		// nothing
	    }
	
	    @Override
	    public void onConfigurationChanged(Configuration newConfig) {
		// nothing
	    }
	
	    @Override
	    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// nothing
	    }
	
	    /**
	     * Returning false tells Android the item was not handled here, so a subclass must override
	     * this to act on a menu pick.
	     */
	    @Override
	    public boolean onContextItemSelected(MenuItem item) {
		// nothing
	
		return false;
	    }
	
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
		// nothing
	
		return false;
	    }
	
	    public enum ViewOrigin {
		ISFROM_HOME,
		ISFROM_JOBS,
		ISFROM_TRIPS,
		ISFROM_TIMESHEET,
		ISFROM_ANNOTATION,
		ISFROM_INVOICE,
		ISFROM_JOBCONTEXTMENULIST,
		IS_DEFAULT  // the default
	    };
	
	    @Override
	    public void onHide() {
    	LOG.debug("AbstractViewController", this.getClass().getName()+" onHide");
    }
	
    @Override
    public boolean isTabsVisible() {
		return true;
	}
	
	    @Override
	    public String getTitle() {
		return title;
	    }

	    @Override
	    public void onResume() {
		// nothing
	    }
	
	    @Override
	    public void onPause() {
		// nothing
	    }
	
	    @Override
	    public void onShow() {
    	LOG.debug("AbstractViewController", this.getClass().getName()+" onShow");
    }

    /**
     * Toggles the tab bar with a slide animation.
     *
     * @return true if the tab bar exists
     */
    @Override
    public boolean prepareOptionsMenu() {
    	// Looks up view 5003 in the activity's current content; when the current layout lacks it,
    	// nothing is toggled and false is returned.
    	View tabContainer = NativeActivity.instance.findViewById(5003);
        if (tabContainer != null) {
        	if (tabContainer.getVisibility() ==View.VISIBLE ) {
        		tabContainer.setAnimation(DeviceUtils.createSlideOutAnimation());
        		tabContainer.setVisibility(View.GONE);
        	} else {
        		tabContainer.setAnimation(DeviceUtils.createSlideInAnimation());
        		tabContainer.setVisibility(View.VISIBLE);
        	}
        	
        	return true;
        }
        return false;
	}
	
	@Override
	public void onBack()
	{
		DialogManager.getInstance().back();
	}

	@Override
	public boolean isBackAllowed()
	{
		return false;
	}
		
	@Override
	public void onRefresh() {
    }
	
	
	    @Override
	    public void onDestroy() {
    	// At the root nothing changes; otherwise the whole stack is cleared and a fresh
    	// HomeController pushed, so the next screen shown is home.
    	if(!DialogManager.getInstance().isRoot())
    	{
		    DialogManager.getInstance().clearStack();
		    DialogManager.getInstance().push(new HomeController());
    	}
    }
	
	    protected int nextId() {
    	idCounter++;
    	return idCounter;
    }

	/**
	 * Insets of a screen's page header: the room the close icon's button takes beyond the icon
	 * (4 + 4 px button padding, 5 px layout padding) and the gap under the header text.
	 */
	protected int horizontalPadding = 13;
	/**
	 * Field initializers run in order, so verticalPadding must stay declared before headerPadding,
	 * which copies its scaled value once; horizontalPadding is not scaled.
	 */
	protected int verticalPadding = com.brasatix.device.util.DeviceUtils.scaleInt(5);
	protected int headerPadding = verticalPadding;
}
