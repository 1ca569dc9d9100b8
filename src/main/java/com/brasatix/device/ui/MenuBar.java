/*
 * Builds a horizontal menu bar from a list of MenuItem2 entries. Each entry becomes a single-line,
 * equal-width text view with its icon drawn above the label, and thin image dividers sit between
 * neighbouring entries. Every entry shares the one click listener given to the constructor, and
 * its text colour follows a focused, pressed or default state list. setItemSelected later restyles
 * the entries by finding each item's view id inside this bar, and getFirstMenuId reports the id of
 * the first entry built.
 */
package com.brasatix.device.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.streetsmart.feature.R;
import com.brasatix.device.resources.Colors;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.util.DeviceUtils;
import com.brasatix.device.util.Logger2;

import java.util.Iterator;
import java.util.List;

public class MenuBar extends LinearLayout{
	List<MenuItem2> items;
	/**
	 * Stays -1 when the list is null or empty, or when building the first entry fails.
	 */
	int firstMenuId = -1;
	public MenuBar(Context context, List<MenuItem2> items, View.OnClickListener li) {
		
		super(context);
		this.items = items;
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));		
		setBackgroundResource(R.drawable.menu_bar_background);
		setGravity(Gravity.CENTER);
		
		// Android picks the first state set that matches, so focused wins over pressed, and the
		// empty set is the fallback.
		ColorStateList stateList = new ColorStateList(
				new int[][] {
						new int[] { android.R.attr.state_focused },
						new int[] { android.R.attr.state_pressed },
						new int[] { }
				},
				new int[] {
						Colors.getInstance().getColor("menubar.item.focussed"),
						Colors.getInstance().getColor("menubar.item.pressed"),
						Colors.getInstance().getColor("menubar.item.default")
				}
		);

		
		try{
			if(this.items != null){
				// Each entry gets an equal share, e.g. four items weigh 0.25 each, while dividers
				// are added without weight and keep their own width. An empty list gives an
				// infinite weight, but the loop then adds nothing.
				float weight = 1f/items.size();			
				// This one LayoutParams object is reused for every text view.
				LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, weight);
				Iterator<MenuItem2> itr = items.iterator();
				while(itr.hasNext()){
					MenuItem2 item = itr.next();
					TextView textView = new TextView(context);
					textView.setId(item.getViewId());
					textView.setGravity(Gravity.CENTER);
					textView.setPadding(0, DeviceUtils.scaleInt(11), 0, DeviceUtils.scaleInt(1));
					ViewStyler.getInstance().applyStyle(textView,"menubar.item.default");
					textView.setText(Localizer.getInstance().getString(item.getLabel()));					
					textView.setTextColor(stateList);
					textView.setCompoundDrawablesWithIntrinsicBounds(0, item.getIcon(), 0, 0);
					textView.setOnClickListener(li);
					textView.setFocusable(true);
					textView.setClickable(true);
					textView.setSingleLine();
					textView.setEllipsize(TextUtils.TruncateAt.END);
					addView(textView, layoutParams);
					
					// Dividers go only between entries, so n items get n - 1 dividers.
					if(itr.hasNext()){
						ImageView imageView = new ImageView(context);
						imageView.setPadding(0, DeviceUtils.scaleInt(11), 0, DeviceUtils.scaleInt(1));
						imageView.setImageResource(R.drawable.divider_thin);
						addView(imageView);	
					}
					
					if(firstMenuId == -1)
						firstMenuId = textView.getId();
				}
			} 					
		}catch(Exception e){
			// Any failure is only logged, and entries added before it stay in the bar.
			Logger2.getLogger("UIInfo").error("MenuBar", "Error in creating menu bar...", e);
		}
	}
	
	
	/**
	 * For the entry whose view id matches, setActive receives the negation of isActive, so with an
	 * alternate pair, isActive true shows the alternate label and icon. Every other entry is reset
	 * to its initial pair and default style. Items with no view in this bar are skipped.
	 */
	public void setItemSelected(int viewId, boolean isActive){
		if(items == null)
			return;
		
		Iterator<MenuItem2> itr = items.iterator();
		while(itr.hasNext()){
			MenuItem2 item = itr.next();
			TextView textView =  (TextView) findViewById(item.getViewId());
			if(textView != null){
				if(textView.getId() == viewId){
					item.setActive(!isActive);
					textView.setText(Localizer.getInstance().getString(item.getLabel()));
					textView.setCompoundDrawablesWithIntrinsicBounds(0, item.getIcon(), 0, 0);
					ViewStyler.getInstance().applyStyle(textView,"menubar.item.active");
				} else {
					item.setActive(true);
					textView.setText(Localizer.getInstance().getString(item.getLabel()));
					textView.setCompoundDrawablesWithIntrinsicBounds(0, item.getIcon(), 0, 0);
					ViewStyler.getInstance().applyStyle(textView,"menubar.item.default");
				}
			}
		}
	}


	public int getFirstMenuId() {
		return firstMenuId;
	}	
}
