/*
 * Builds a header bar as a RelativeLayout: a logo pinned to the right edge, then a left-to-right
 * chain of icon buttons, each followed by a thick divider. buildHeader adds the logo first so it
 * stays child 0. populateItems removes every later child, rebuilds the chain from enabled items
 * that have an icon, and sets whether the bar is shown.
 */
package com.brasatix.device.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.streetsmart.feature.R;
import com.brasatix.device.util.DeviceUtils;

import java.util.Collection;

public class HeaderLayout extends RelativeLayout {
	/**
	 * Contract for one header button. Items that are null, disabled or lack an icon are skipped.
	 * getBackground may return null, which gives a transparent button. onClick receives the tapped
	 * button.
	 */
	public interface ActionItem {
		public Drawable getIcon();
		public void onClick(View v);
		public Drawable getBackground();
		public boolean isEnabled();
	}

	public HeaderLayout(Context context, Collection<ActionItem> items) {
		super(context);
		buildHeader(context, items);
	}

	private void reserveSpace(int firstAvailableNewId) {
		// do nothing for now
	}

	/**
	 * Places a divider with the given id just right of the button with buttonId, so the next
	 * button can anchor to the divider's id.
	 */
	private void addDivider(Context context, int id, int buttonId) {
		ImageView dv = new ImageView(context);
		dv.setId(id);
		dv.setBackgroundResource(R.drawable.divider_thick);
		RelativeLayout.LayoutParams vl = new RelativeLayout.LayoutParams(
		                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		vl.addRule(RelativeLayout.CENTER_VERTICAL);
		vl.addRule(RelativeLayout.RIGHT_OF, buttonId);
		addView(dv, vl);
	}

	public void buildHeader(Context context, Collection<ActionItem> ai) {
		setId(5001);
		setBackgroundResource(R.drawable.header_background);

		// Add logo
		ImageView image = new ImageView(context);
		image.setImageResource(R.drawable.header_logo);
		image.setPadding(0, 25, 0, 25);
		RelativeLayout.LayoutParams img = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		img.addRule(CENTER_VERTICAL);
		img.addRule(ALIGN_PARENT_RIGHT);
		img.rightMargin = 10;
		addView(image, img);

		populateItems(ai, false);
	}

	public void populateItems(Collection<ActionItem> ai, boolean isBackEnabled) {
		setVisibility(isBackEnabled ? View.VISIBLE : View.GONE);

		if (getChildCount() > 1) {
			this.removeViews(1, getChildCount() - 1); // delete before rebuilding
		}
		// Buttons take even ids from 5004 and each divider takes the following odd id, so ids
		// advance by two per shown item.
		int buttonId = 5004;
		for (final ActionItem item : ai) {
			if (item != null && item.isEnabled() && item.getIcon() != null) {
				Drawable d = item.getBackground();
				ImageButton btn = new ImageButton(getContext());
				btn.setId(buttonId);
				btn.setImageDrawable(item.getIcon());

				if (d != null) {
					btn.setBackgroundDrawable(d);
				} else {
					btn.setBackgroundColor(Color.TRANSPARENT);
				}
				
				btn.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						item.onClick(v);
					}
				});
				
				RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
				                LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);

				if (DeviceUtils.isScaleEnabled()) {
				                rl.setMargins(Screen.BUTTON_ID_5, 0, Screen.BUTTON_ID_5, 0);
				}

				rl.addRule(CENTER_VERTICAL);
				// Only the first shown item anchors to the left edge. Each later one sits right of
				// buttonId - 1, the previous divider; for example, button 5006 sits right of
				// divider 5005.
				if (buttonId == 5004) {
					rl.addRule(ALIGN_PARENT_LEFT);
				} else {
					rl.addRule(RIGHT_OF, buttonId - 1);
				}
				addView(btn, rl);
				addDivider(getContext(), buttonId + 1, buttonId);
				buttonId += 2;
			}
		}
		// buttonId now holds the next unused id; the called method's body is empty.
		reserveSpace(buttonId);
	}
}
