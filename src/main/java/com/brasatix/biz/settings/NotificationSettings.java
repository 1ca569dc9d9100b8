/*
 * Replaces SettingsBase's expand and collapse hooks with instant visibility changes for the time
 * picker rows.
 */
package com.brasatix.biz.settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Timecard reminder settings for devices without a touch screen. Same rows and alarms as
 * SettingsBase; a row's time picker is shown or hidden at once instead of animating its height,
 * so key focus never lands on a half-drawn row.
 */
public class NotificationSettings extends SettingsBase {

	public NotificationSettings(Context context) {
		super(context);
	}

	@Override
	protected void expandView(final View view) {
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		if (layoutParams != null) {
			// WRAP_CONTENT drops any fixed height left on the row so it shows at full size.
			layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			view.setLayoutParams(layoutParams);
		}
		view.setVisibility(View.VISIBLE);
	}

	@Override
	protected void collapseView(final View view) {
		// GONE also gives up the row's space, so rows below move up at once.
		view.setVisibility(View.GONE);
	}
}
