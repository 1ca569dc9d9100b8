/*
 * Contract for the screens that DialogManager stacks, plus shared scaled sizes. The constants are
 * implicitly static and final, each computed once through DeviceUtils.scaleInt when the interface
 * is initialized.
 */
package com.brasatix.device.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.brasatix.device.util.DeviceUtils;

public interface Screen {

	public int BUTTON_ID_1 = DeviceUtils.scaleInt(1);
	public int BUTTON_ID_2 = DeviceUtils.scaleInt(2);
	public int BUTTON_ID_3 = DeviceUtils.scaleInt(3);
	public int BUTTON_ID_4 = DeviceUtils.scaleInt(4);
	public int BUTTON_ID_5 = DeviceUtils.scaleInt(5);
	public int BUTTON_ID_8 = DeviceUtils.scaleInt(8);
	public int BUTTON_ID_10 = DeviceUtils.scaleInt(10);
	public int BUTTON_ID_15 = DeviceUtils.scaleInt(15);
	public int BUTTON_ID_20 = DeviceUtils.scaleInt(20);

	/**
	 * Named paddings the screens lay their rows out with, scaled the same way.
	 */
	public int SMALL_PADDING = DeviceUtils.scaleInt(3);
	public int DEFAULT_PADDING = DeviceUtils.scaleInt(5);
	public int ROW_TOP_PADDING = DeviceUtils.scaleInt(5);
	public int TEXT_PADDING = DeviceUtils.scaleInt(5);
	public int HEADER_PADDING = DeviceUtils.scaleInt(8);
	public int EDGE_PADDING = DeviceUtils.scaleInt(10);
	public int INPUT_PADDING = DeviceUtils.scaleInt(10);
	/**
	 * Reuses the scaled 15 of BUTTON_ID_15 rather than scaling again.
	 */
	public int ICON_PADDING = BUTTON_ID_15;

	/**
	 * DialogManager calls this on every attach (push, back, popTo, refresh), so an implementation
	 * must be able to build a fresh view repeatedly.
	 */
	public View createView(Context context);

	public void setMode(int mode);

	public void onConfigurationChanged(Configuration newConfig);

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo);

	public boolean onContextItemSelected(MenuItem item);

	public boolean onOptionsItemSelected(MenuItem item);

	/**
	 * Called only on the screen leaving the top; screens popped beneath it by popTo or clearStack
	 * get no call.
	 */
	public void onHide();

	/**
	 * Read on each attach and tab refresh to decide whether the header shows the tabs.
	 */
	public boolean isTabsVisible();

	public String getTitle();

	public void onResume();

	public void onPause();

	public void onShow();

	public boolean prepareOptionsMenu();

	public void onBack();

	public boolean isBackAllowed();

	public void onRefresh();

	public void onDestroy();

}
