/*
 * Holds one menu entry: a numeric key, a view id and up to two label and icon pairs, with state
 * choosing which pair getLabel and getIcon return.
 */
package com.brasatix.device.ui;

public class MenuItem2 {
	private String[] labels;
	private int icons[];
	
	private int state = 0;  // 0 -> initial label and icon, 1 -> alternate label and icon
	private int key;
	private int viewId;
	private boolean hasAlternate = false;
	
	/**
	 * With only one pair, hasAlternate stays false, so setActive never moves state off 0 and the
	 * empty alternate slot is never read.
	 */
	public MenuItem2(int key, int viewId, String label, int icon){
		labels = new String[2];
		icons = new int[2];
		
		this.key = key;
		this.viewId = viewId;		
		labels[0] = label;
		labels[1] = "";
		icons[0] = icon;
		icons[1] = -1;
		
		hasAlternate = false;
	}
	
	public MenuItem2(int key, int viewId, String initialLabel, int initialIcon, String alternateLabel, int alternateIcon){			
		labels = new String[2];
		icons = new int[2];
		
		this.key = key;
		this.viewId = viewId;		
		labels[0] = initialLabel;
		labels[1] = alternateLabel;
		icons[0] = initialIcon;
		icons[1] = alternateIcon ;
		hasAlternate = true;
	}

	/**
	 * The key as text: callers store it in the settings and show it as the sort subtitle.
	 */
	public String getKey() {
		return String.valueOf(key);
	}

	public String getCurrentKey() {
		return getKey();
	}
	
	/**
	 * Active selects the initial pair and inactive the alternate; the call is ignored when there
	 * is no alternate.
	 */
	public void setActive(boolean active){
		if(hasAlternate)
			state = active ? 0 : 1;
	}
	
	public int getViewId(){
		return this.viewId;
	}

	public int getMenuId() {
		return getViewId();
	}

	public String getLabel() {
		return labels[state];
	}

	public int getIcon() {
		return icons[state];
	}
}
