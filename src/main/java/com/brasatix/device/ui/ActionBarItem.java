/*
 * Stores an item id plus two label slots; getLabel returns the slot at selectedIndex, which stays
 * 0 in this code, so it yields the constructor's label.
 */
package com.brasatix.device.ui;

public class ActionBarItem 
{
	private int id;
	private String[] labels = new String[2];
	private int[] extras = new int[2];
	private int selectedIndex = 0;
	
	public ActionBarItem(int id, String label, int drawableId) {
		this.id = id;
		this.labels[0] = label;
		this.labels[1] = "";
		this.extras[0] = drawableId;
		this.extras[1] = -1;
	}
	
	public int getId() {
		return id;
	}
		
	public String getLabel() {
		return labels[selectedIndex];
	}
}
