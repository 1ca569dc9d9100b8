/*
 * Builds a compact header bar: a small logo on the left and a right-aligned row of 25 by 25 icon
 * buttons made from the action items. It keeps the parent's two-step flow. buildHeader adds the
 * logo as child 0 and then calls populateItems, which keeps that child and replaces everything
 * after it with a fresh button row.
 */
package com.brasatix.device.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.streetsmart.feature.R;

import java.util.Collection;

public class CompactHeaderLayout extends HeaderLayout {
	public CompactHeaderLayout(Context context, Collection<ActionItem> items) {
		super(context, items);
		buildHeader(context, items);
	}
	
	@Override
	public void buildHeader(Context context, Collection<ActionItem> ai) {
		setId(5001);
		setBackgroundResource(R.drawable.header_background);

		// Add logo
		ImageView image = new ImageView(context);
		RelativeLayout.LayoutParams img =
			new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 30);
		img.addRule(CENTER_VERTICAL);

		image.setImageResource(R.drawable.header_logo);
		img.addRule(ALIGN_PARENT_LEFT);
		img.leftMargin = 5;
		addView(image, img);

		// Passing false leaves the header hidden (GONE) until populateItems is called again with
		// true.
		populateItems(ai, false);
	}

	@Override
	public void populateItems(Collection<ActionItem> ai, boolean isBackEnabled) {
		setVisibility(isBackEnabled ? View.VISIBLE : View.GONE);

		// Child 0 is the logo, so only the button row left by an earlier call is removed.
		if (getChildCount() > 1) { 
			this.removeViews(1, getChildCount() - 1); // delete before rebuilding
		}
		
		LinearLayout ll = new LinearLayout(getContext());
		for (final ActionItem item : ai) {
			if (item != null && item.isEnabled() && item.getIcon() != null) {
				item.getBackground();

				ImageButton btn = new ImageButton(getContext());
				// Every button gets the same id 5004. Nothing in this class positions by id,
				// because the LinearLayout stacks the buttons in the order they are added.
				btn.setId(5004);
				btn.setImageDrawable(item.getIcon());
				btn.setBackgroundResource(R.drawable.app_bar_background);
				btn.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						item.onClick(v);
					}
				});
				
				LinearLayout.LayoutParams rl = 
				    new LinearLayout.LayoutParams(25, 25);
				ll.setGravity(Gravity.CENTER);
				ll.addView(btn, rl);
			}
		}
		
		RelativeLayout.LayoutParams llay =
		    new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		llay.addRule(ALIGN_PARENT_RIGHT);
		llay.addRule(CENTER_VERTICAL);

		addView(ll,llay);
	}
}
