/*
 * Lays out one styled button per ActionBarItem in a horizontal, centered, transparent bar, and
 * wires every button to the click and focus listeners passed in. Each button's text comes from the
 * localizer, with the item's label as the key. The button id is the item id, so the shared click
 * listener can tell buttons apart by view id. A null list yields an empty bar.
 */
package com.brasatix.device.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.streetsmart.feature.R;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.util.DeviceUtils;
import com.brasatix.device.util.Logger2;

import java.util.List;

public class ActionBarView extends LinearLayout
{
	protected static final Logger2 LOG = Logger2.getLogger("UIInfo");
	List<ActionBarItem> items;
	int lastButtonId = -1;
	
	public ActionBarView(Context context, List<ActionBarItem> items, OnClickListener clickListener, OnFocusChangeListener focusListener)
	{		
		super(context);
		this.items = items;
		LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(mainParams);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setGravity(Gravity.CENTER);
		
		try
		{
			if(this.items!=null)
			{
	    		int totalWidth= (int)context.getResources().getDimension(R.dimen.clear_all_button_width);
	    		int height= (int)context.getResources().getDimension(R.dimen.clear_all_button_height);
			    // All buttons share one params object one third of the clear-all width, e.g. a 300
			    // px dimension gives 100 px buttons, so three items fill that width.
			    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(totalWidth/3, height);
	    		            
		        for (final ActionBarItem item: items) 
		        {	        	
		        	Button button= new Button(context);
		        	button.setId(item.getId());
		        	button.setGravity(Gravity.CENTER);
		        	button.setPadding(0, DeviceUtils.scaleInt(1), 0, DeviceUtils.scaleInt(1));
					ViewStyler.getInstance().applyStyle(button, "menubar.item.default");
		        	button.setText(Localizer.getInstance().getString(item.getLabel()));
		        	button.setBackgroundResource(R.drawable.round_corners);
		        	button.setOnClickListener(clickListener);
					button.setFocusable(true);                
					button.setClickable(true);     
		        	button.setOnFocusChangeListener(focusListener);
		        	this.addView(button,params);	        	
		        	
		        	// Set only while still -1, so it keeps the first button's id.
		        	if(lastButtonId==-1)
		        	{
		        		lastButtonId=button.getId();
		        	}        	
		        }
			}
		}
		catch(Exception ex)
		{
			// A failure stops adding buttons; the ones already added stay, and the error is only
			// logged.
			LOG.error("ActionBar", "Error in creating action bar..."+ex);
		}			
	}
}
