/*
 * Builds a job-actions screen that shows one action of the job at a time in a bubble, with a
 * rotary dial below it for stepping through the actions. createContentView stacks a header, the
 * job's display name, the bubble and the dial. It starts on the job's current timer when there is
 * one, and keeps the bubble in the static currentView. Each dial step calls onDirectionChanged,
 * which moves initialIndex by one with wrap-around and has buildActionView refill that same bubble
 * in place. createContentView must therefore run before the first rotation.
 */
package com.brasatix.biz.job;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.streetsmart.feature.R;
import com.brasatix.collections.SortableList;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.ui.BottomBarLayout;
import com.brasatix.device.ui.HeaderView;
import com.brasatix.device.ui.RotaryDial;
import com.brasatix.device.util.AnalyticsUtil;
import com.brasatix.device.util.DeviceUtils;
import com.brasatix.device.util.UserSettings;

public class JobActionFlipper extends JobActionBase implements RotaryDial.OnRotateListener {

	/**
	 * Bubble built by createContentView and refilled by onDirectionChanged; being static, it is
	 * shared by every instance and holds the most recently built one.
	 */
	private static View currentView;

	// spacing inside the action bubble, in pixels
	private final int padding = DeviceUtils.scaleInt(10);
	private final int iconPadding = DeviceUtils.scaleInt(2);
	/**
	 * Used both as the name row's left padding and as the icon column's right margin.
	 */
	private final int inset = DeviceUtils.scaleInt(20);
	private final int topMargin = DeviceUtils.scaleInt(5);

	public JobActionFlipper(Job job) {
		super(job);
	}

	/**
	 * Fills a vertical LinearLayout, top to bottom, with the job name (plus an icon column when
	 * the action has keys or a form), a divider, the description text, a second divider, and a row
	 * with the action button and its scrolling name. A given convertView must be a LinearLayout
	 * from an earlier call; it is emptied, refilled and returned as is, so callers can ignore the
	 * result. enabled decides the description, the button icon and whether the button reacts to
	 * clicks.
	 */
	private View buildActionView(Context context, final JobAction jobAction, boolean enabled, View convertView) {
		// Used for the side margins of both dividers and the side and bottom padding of the action
		// row.
		int margin = DeviceUtils.scaleInt(40);
		LinearLayout layout = null;
		
		if (convertView != null) {
			layout = (LinearLayout) convertView;
			// A reused layout keeps the orientation and size set when it was first made; only its
			// children are rebuilt, and the addView calls below request the new layout.
			layout.removeAllViewsInLayout();
		} else {
			layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		layout.setBackgroundResource(R.drawable.common_action_bubble);

		// job name
		TextView jobName = new TextView(context);
		jobName.setText(job.getString("NAME"));
		ViewStyler.getInstance().applyStyle(jobName, "jobaction.jobname.title");
		jobName.setSingleLine();
		jobName.setEllipsize(TruncateAt.END);
		jobName.setGravity(Gravity.CENTER_HORIZONTAL);

		// A null list together with a form id of 0 means there is nothing to show beside the name,
		// so it sits alone, centred and padded; any keys or a form id take the branch with the
		// icon column.
		SortableList actions = parseParamKeys(jobAction);

		if (actions == null && jobAction.getFormId() == 0) {
			jobName.setPadding(padding, padding, padding, 0);
			layout.addView(jobName);
		} else {
			LinearLayout icons = new LinearLayout(context);
			icons.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			icons.setOrientation(LinearLayout.HORIZONTAL);
			
			// The form icon also needs the show.forms setting, which defaults to false, so with
			// the setting off a form-only action still gets the icon row, just with no icon in it.
			if (jobAction.getFormId() != 0 && UserSettings.getBoolean("show.forms", false)) {
				ImageView formIcon = new ImageView(context);
				formIcon.setImageResource(R.drawable.common_form);
				formIcon.setPadding(iconPadding, 0, iconPadding, 0);
				icons.addView(formIcon);
			}
			
			if (actions != null) {
				// Icons come in the fixed order call, web, print, whatever the order of the keys
				// in the list.
				if (actions.contains("CALL")) {
					ImageView phoneIcon = new ImageView(context);
					phoneIcon.setImageResource(R.drawable.common_ph);
					phoneIcon.setPadding(iconPadding, 0, iconPadding, 0);
					icons.addView(phoneIcon);
				}

				if (actions.contains("WEB")) {
					ImageView webIcon = new ImageView(context);
					webIcon.setImageResource(R.drawable.common_web);
					webIcon.setPadding(iconPadding, 0, iconPadding, 0);
					icons.addView(webIcon);
				}
				
				if (actions.contains("PRINT")) {
					ImageView printIcon = new ImageView(context);
					printIcon.setImageResource(R.drawable.common_printer);
					printIcon.setPadding(iconPadding, 0, iconPadding, 0);
					icons.addView(printIcon);
				}
			}

			RelativeLayout jobContainer = new RelativeLayout(context);
			jobContainer.setPadding(inset, padding, padding, 0);

			// specific actions
			RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, 
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			iconParams.setMargins(0, topMargin, inset, 0);
			// The fixed id lets the name be placed LEFT_OF the icon column; it only has to be
			// unique inside this container. The name's full width is cut off at the icon column,
			// so its ellipsis ends before the icons.
			int iconColumnId = 11;
			icons.setId(iconColumnId);
			jobContainer.addView(icons, iconParams);

			RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, 
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			nameParams.addRule(RelativeLayout.LEFT_OF, iconColumnId);
			jobContainer.addView(jobName, nameParams);

			layout.addView(jobContainer);
		}

		ImageView divider1 = createDivider(context, true);
		LinearLayout.LayoutParams divider1Params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				 LinearLayout.LayoutParams.WRAP_CONTENT);
		divider1Params.setMargins(margin, 0, margin, 0);
		layout.addView(divider1, divider1Params);
		
		// time
		TextView time = new TextView(context);
		time.setGravity(Gravity.CENTER_HORIZONTAL);
		time.setTextColor(Color.BLACK);
		ViewStyler.getInstance().applyStyle(time, "jobaction.time.title");
		time.setText(getDescription(jobAction, enabled));
		
		layout.addView(time);
		
		ImageView divider2 = createDivider(context, true);
		// Reuses divider1Params, so both dividers get the same side margins.
		layout.addView(divider2, divider1Params);
		
		
		LinearLayout actionSeg = new LinearLayout(context);
		actionSeg.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		actionSeg.setOrientation(LinearLayout.HORIZONTAL);
		
		layout.setGravity(Gravity.CENTER);
		actionSeg.setPadding(margin, 0, margin, margin);
		
		ImageButton actionBtn = new ImageButton(context);
		// Only an enabled action gets a click listener; a disabled one still shows its icon but
		// does nothing when tapped. The action rides in the tag, and the listener reads it back
		// from the clicked view.
		if (enabled) {
			actionBtn.setTag(jobAction);
			actionBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View clickedView) {
					startJob((JobAction)clickedView.getTag());
				}
			});
		}
		actionBtn.setImageResource(getIconRes(jobAction.getInt("TIMER_OPTIONS_ID"), enabled));
		actionBtn.setBackgroundColor(Color.TRANSPARENT);
		
		LinearLayout actionBtnSeg = new LinearLayout(context);
		LinearLayout.LayoutParams actionSeg2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		actionSeg2.gravity = Gravity.CENTER;
		actionBtnSeg.addView(actionBtn, actionSeg2);
		
		LinearLayout.LayoutParams actionBtnSegParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT, 0.7f);
		actionBtnSegParams.gravity = Gravity.CENTER;
		actionSeg.addView(actionBtnSeg, actionBtnSegParams);
		
		ImageView divider = createDivider(context, false);
		
		actionSeg.addView(divider);
		
		// A marquee only scrolls while its TextView is focused or selected, so this one always
		// reports focus and ignores the calls for losing focus or window focus, keeping the action
		// name scrolling without the view holding real focus.
		TextView actionText = new TextView(context) {
			@Override
			public boolean isFocused() {
				return true;
			}

			@Override
			public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
				if (focused) {
					super.onFocusChanged(focused, direction, previouslyFocusedRect);
				}
			}
			
			@Override
			public void onWindowFocusChanged(boolean hasWindowFocus) {
				if (hasWindowFocus) {
					super.onWindowFocusChanged(hasWindowFocus);
				}
			}
		};
		
		actionText.setTextColor(Color.BLACK);
		actionText.setGravity(Gravity.CENTER);
		actionText.setPadding(padding, 0, 0, 0);
		actionText.setSingleLine();
		actionText.setMarqueeRepeatLimit(-1);
		actionText.setHorizontallyScrolling(true);
		actionText.setEllipsize(TruncateAt.MARQUEE);
		
		ViewStyler.getInstance().applyStyle(actionText, "jobaction.actionname.title");
		actionText.setText(jobAction.getName());
		
		LinearLayout.LayoutParams actionSeg3 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT, 0.3f);
		actionSeg3.gravity = Gravity.CENTER;
		actionSeg.addView(actionText, actionSeg3);
	
		layout.addView(actionSeg);
		return layout;
	}

	private ImageView createDivider(Context context, boolean isHorizontal) {
		ImageView divider1 = new ImageView(context);
		if (isHorizontal) {
			divider1.setBackgroundResource(R.drawable.job_action_hor_divider);
		} else {
			divider1.setBackgroundResource(R.drawable.common_divider_2);
		}
		return divider1;
	}

	@Override
	public void onDirectionChanged(boolean clockwise) {
		try {
			if (clockwise) {
				if (initialIndex >= this.items.size() - 1) {
					initialIndex = -1;
				}
				initialIndex ++;
				JobActionItem item = (JobActionItem)items.get(initialIndex);
				// Passing currentView as convertView refills the bubble in place, so the returned
				// view is not needed; invalidate then asks for a redraw.
				buildActionView(NativeActivity.instance, item.getAction(), item.isEnabled(), currentView);
				currentView.invalidate();
			} else {
				if (initialIndex <= 0) {
					initialIndex = this.items.size();
				}
				initialIndex --;
				JobActionItem item = (JobActionItem)items.get(initialIndex);
				buildActionView(NativeActivity.instance, item.getAction(), item.isEnabled(), currentView);
				currentView.invalidate();
			}
		} catch(Exception e) {
			LOG.error("JobActionFlipperController", "Error while resetting the rotary view...");
		}
	}

	@Override
	protected View createContentView(Context context) {
		AnalyticsUtil.logEvent("JA.Wheel.Load");
		JobAction jobAction = null;
		boolean enabled = true;
		ViewGroup parentLayout = new RelativeLayout(context);
		// Children may draw outside their bounds; together with bringToFront below, the bubble is
		// drawn over the dial wherever the two meet.
		parentLayout.setClipChildren(false);
		
		HeaderView header = new HeaderView(context, Localizer.getInstance().getString("jobs.actions.title"), true);
		header.setId(nextId());
		RelativeLayout.LayoutParams headerLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		headerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		parentLayout.addView(header, headerLayoutParams);
		
		TextView jobName = new TextView(context);
		jobName.setId(nextId());
		jobName.setSingleLine();
		jobName.setEllipsize(TruncateAt.END);
		jobName.setText(job.getDisplayName());
		ViewStyler.getInstance().applyStyle(jobName ,"jobaction.header.title");
		jobName.setGravity(Gravity.CENTER_HORIZONTAL);
		
		RelativeLayout.LayoutParams jobNameLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		jobNameLayoutParams.addRule(RelativeLayout.BELOW, header.getId());
		parentLayout.addView(jobName, jobNameLayoutParams);
		
		// With a running timer the screen opens on that timer and takes enabled from its list
		// entry; otherwise it opens on the entry at initialIndex, and enabled stays true.
		if (job.getCurrentTimer() != null) {
			initialIndex = this.indexOf(job.getCurrentTimer());
			jobAction = job.getCurrentTimer();
			enabled = ((JobActionItem)items.get(initialIndex)).isEnabled();
		} else {
			jobAction = ((JobActionItem)items.get(initialIndex)).getAction();
		}
		
		JobActionFlipper.currentView = buildActionView(context, jobAction, enabled, null);

		JobActionFlipper.currentView.setId(nextId());
		RelativeLayout.LayoutParams actionViewLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		actionViewLayoutParams.addRule(RelativeLayout.BELOW, jobName.getId());
		parentLayout.addView(JobActionFlipper.currentView, actionViewLayoutParams);

		// Degrees per dial step, by integer division: 4 items give 90 and 7 give 51. The list must
		// be non-empty.
		RotaryDial dial = new RotaryDial(context, this, 360 / items.size());
		RelativeLayout.LayoutParams dialLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		dialLayout.addRule(RelativeLayout.BELOW, JobActionFlipper.currentView.getId());
		parentLayout.addView(dial, dialLayout);
		
		JobActionFlipper.currentView.bringToFront();
		BottomBarLayout bottom = new BottomBarLayout(context,
				parentLayout,
				null,
				null,
				-3); 
		return bottom;
	}

	
}
