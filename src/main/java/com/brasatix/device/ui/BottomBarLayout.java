/*
 * Relative layout that stacks an optional bottom bar at the foot, an optional top bar just above
 * it, and a content view filling the space above them. Each bar is first detached from any current
 * parent, then given a fixed id so the ABOVE rules can refer to it. The single-context constructor
 * only sets the background and adds no views.
 */
package com.brasatix.device.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.streetsmart.feature.R;

public class BottomBarLayout extends RelativeLayout {
		
	public BottomBarLayout(Context context) {
		super(context);		
		setBackgroundResource(R.drawable.background_no_watermark);
	}

	public BottomBarLayout(Context context, View content) {
		this(context, content, null);
	}
	
	public BottomBarLayout(Context context, View content, View bottomContent) {
		// Passing -2 as the background selects the default drawable in the full constructor.
		this(context, content, bottomContent, null, -2);
	}
	
	/**
	 * 
	 * 	ContentView
	 * 	TopView
	 * 	BottomView
	 * 
	 * @param context
	 * @param contentView
	 * @param bottomView
	 * @param topView
	 * @param background
	 */
	public BottomBarLayout(Context context, View contentView, View bottomView, View topView, int background) {
		super(context);

		// Both -2 and -3 select the default background. Any positive value is used as a drawable
		// resource id, and any other value, such as 0 or -1, leaves the background unset.
		if (background == -2 || background == -3) {
			setBackgroundResource(R.drawable.background_no_watermark);
		} else if (background > 0) {
			setBackgroundResource(background);
		}

		/*
		 * Bottom View 
		 */
		if (bottomView != null) {
        	//Remove from parent so the view can be added here.
            ViewGroup parentView = (ViewGroup) bottomView.getParent();
            if (parentView != null) {
                parentView.removeView(bottomView);
            }
            
            // The id must be set before the ABOVE rules below read it through getId.
            bottomView.setId(5003);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            
            addView(bottomView, params);
        }
      			 		
		
		/*
		 * Top View
		 */
		if (topView != null) {
        	//Remove from parent so the view can be added here.
            ViewGroup parentView = (ViewGroup) topView.getParent();
            if (parentView != null) {
            	parentView.removeView(topView);
            }
            
            topView.setId(5005);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            
            // The top view is added only when a bottom view exists, since its one placement rule
            // is ABOVE the bottom view. A top view passed alone never enters the layout.
            if (bottomView != null) { // Including bottom view.
				params.addRule(RelativeLayout.ABOVE, bottomView.getId());
				addView(topView, params);
			} 
		}
		
		/*
		 * Content View
		 */
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
					
		// Content sits above the top view when both bars exist and above the bottom bar when only
		// it exists. Otherwise, including when only a top view is given, it fills the whole
		// layout.
		if (bottomView != null && topView != null) {
		    params.addRule(RelativeLayout.ABOVE, topView.getId());
		} else if (bottomView != null) {
		    params.addRule(RelativeLayout.ABOVE, bottomView.getId());
		}
			
		addView(contentView, params);
	}

}
