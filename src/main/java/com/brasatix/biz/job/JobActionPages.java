/*
 * Builds the job's action screen as swipeable pages in a ScrollView: a header, a jobs icon, the
 * job's display id and name, and a ViewFlipper of action pages. createPageHeader sets
 * singleAction, builds either one page for the current action or one page per action through
 * createActionView, and steps the flipper to initialIndex. It then attaches a GestureDetector with
 * PageFlingListener to the ScrollView, so that horizontal flings move between pages and keep
 * initialIndex in step. Each page is a card with a timer icon, a divider, a scrolling name and a
 * description; enabled cards call startJob when clicked, and page dots and tag icons are added
 * when they apply.
 */
package com.brasatix.biz.job;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.streetsmart.feature.R;
import com.brasatix.collections.SortableList;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.ui.BottomBarLayout;
import com.brasatix.device.ui.HeaderView;
import com.brasatix.device.util.AnalyticsUtil;
import com.brasatix.device.util.DeviceUtils;
import com.brasatix.device.util.UserSettings;

/**
 * Class that lays out the actions in the style of swipeable pages using a ViewFlipper
 * @see ViewFlipper 
 */
public class JobActionPages extends JobActionBase {
	
	/**
	 * Made anew in each createPageHeader call and read by the touch listener for every touch
	 * event.
	 */
	private GestureDetector gestureDetector;
	/**
	 * createActionView reads this to decide whether to add page dots, so createPageHeader sets it
	 * before building any page.
	 */
	private boolean singleAction = true;

	// spacing of the pages, in pixels
	private final int iconPadding = DeviceUtils.scaleInt(2);
	/**
	 * spacing is used for the header icon's top margin, the card icon's right padding, the name
	 * block's left padding and the tag strip's margins. gap pads the dots and sets the name
	 * block's side margins. inset pads the card icon. sideSpacing spaces the dots and pads the
	 * bottom of the job name.
	 */
	private final int spacing = DeviceUtils.scaleInt(5);
	private final int sideSpacing = DeviceUtils.scaleInt(5);
	private final int gap = DeviceUtils.scaleInt(10);
	private final int inset = DeviceUtils.scaleInt(15);
			
	/**
	 * Turns horizontal flings into page changes on the flipper and keeps initialIndex in step
	 * with the page the flipper shows.
	 */
	class PageFlingListener extends SimpleOnGestureListener {
		/**
		 * The flipper whose pages the flings move.
		 */
		ViewFlipper flipper;
		
		public PageFlingListener(ViewFlipper flipper) {
			this.flipper = flipper;
		}
		
		@Override 
		public boolean onDown(MotionEvent e) {
			// The result of onDown is what the detector reports for a down event, and the touch
			// listener passes it on. So the listener consumes the down only on SDK versions up to
			// FROYO, and on later ones the down is left to the views themselves.
			return android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.FROYO;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, 
	            float velocityX, float velocityY) {
			try {
				// A fling counts as a swipe when the finger travels more than 120 px sideways and
				// moves faster than 200 px per second sideways. For example, going from x 400 to x
				// 250 is a 150 px move to the left, so it shows the next page.
				if (e1.getX() - e2.getX() > 120.0F && Math.abs(velocityX) > 200.0F) {
					// At the last page nothing happens, so the flipper never wraps around to the
					// first page and initialIndex stays below items.size().
					if (flipper != null && initialIndex < items.size()-1) {
						flipper.showNext();
						initialIndex++;
					}
					
		            return true; // Right to left
		        } else if (e2.getX() - e1.getX() > 120.0F && Math.abs(velocityX) > 200.0F) {
		        	// At the first page nothing happens, so initialIndex never drops below zero.
		        	if (flipper != null && initialIndex > 0) {
						flipper.showPrevious();
						initialIndex--;
					}
		        	return true; // Left to right
		        } 
			} catch (Exception e) {
				// nothing
			} 
			// A fling that is too short or too slow, or an exception thrown above, still reports
			// the fling as handled.
			return true;
		}
		
		@Override
		public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
				float arg3) {
			// Returning false leaves ordinary scrolls unclaimed by this listener.
			return false;
		}
	}
	
	public JobActionPages(Job job) {
		super(job);
	}

	/**
	 * White dot for the current page, grey for the others.
	 */
	private ImageView createDot(Context context, boolean selected) {
		ImageView dot = new ImageView(context);
		if (selected) {
			dot.setBackgroundResource(R.drawable.whitedot);
		} else {
			dot.setBackgroundResource(R.drawable.greydot);
		}
		
		return dot;
	}

	/**
	 * Wraps the page in a FrameLayout and, when there are tags or a form id, lays a strip of small
	 * icons over its top right corner.
	 */
	private View decorateWithIcons(Context context, View view, SortableList<String> actionTags, int priorityId) {
		FrameLayout layout = new FrameLayout(context);
		FrameLayout.LayoutParams frmLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT, Gravity.RIGHT);
		frmLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		layout.setLayoutParams(frmLayoutParams);

		layout.addView(view);
		if (actionTags != null || priorityId != 0) {
			LinearLayout tagIconsLayout = new LinearLayout(context);
			tagIconsLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
					LayoutParams.WRAP_CONTENT));
			tagIconsLayout.setOrientation(LinearLayout.HORIZONTAL);
			
			// The form icon needs both a nonzero form id and the show.forms user setting, which is
			// false when unset.
			if (priorityId != 0 && UserSettings.getBoolean("show.forms", false)) {
				ImageView priorityIcon = new ImageView(context);
				priorityIcon.setImageResource(R.drawable.common_form);
				priorityIcon.setPadding(iconPadding, 0, iconPadding, 0);
				tagIconsLayout.addView(priorityIcon);
			}
			
			if (actionTags != null) {
				if (actionTags.contains("CALL")) {
					ImageView callIcon = new ImageView(context);
					callIcon.setImageResource(R.drawable.common_ph);
					callIcon.setPadding(iconPadding, 0, iconPadding, 0);
					tagIconsLayout.addView(callIcon);
				}
	
				if (actionTags.contains("WEB")) {
					ImageView callIcon = new ImageView(context);
					callIcon.setImageResource(R.drawable.common_web);
					callIcon.setPadding(iconPadding, 0, iconPadding, 0);
					tagIconsLayout.addView(callIcon);
				}
	
				if (actionTags.contains("PRINT")) {
					ImageView callIcon = new ImageView(context);
					callIcon.setImageResource(R.drawable.common_printer);
					callIcon.setPadding(iconPadding, 0, iconPadding, 0);
					tagIconsLayout.addView(callIcon);
				}
			}
			
			// The strip gets fresh params: aligned right, with spacing margins from the top and
			// right. FrameLayout draws it over the page added before it.
			frmLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
					LayoutParams.WRAP_CONTENT, Gravity.RIGHT);
			frmLayoutParams.setMargins(0, spacing, spacing, 0);
			layout.addView(tagIconsLayout, frmLayoutParams);
		}
		return layout;
	}

	/**
	 * Add page dots.
	 *
	 */
	private void addPageDots(Context context, LinearLayout parent, int i) {
		LinearLayout dots = new LinearLayout(context);
		dots.setGravity(Gravity.CENTER_HORIZONTAL);
		dots.setOrientation(LinearLayout.HORIZONTAL);
		dots.setPadding(0, gap, 0, 0);
		dots.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT));
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT);
		param.setMargins(sideSpacing, 0, sideSpacing, 0);
		// Draws one dot per item, with the dot at index i shown white. For example, with 4 items
		// and i 2 the dots are grey, grey, white, grey.
		for (int j = 0; j < items.size(); j++) {
			dots.addView((i == j) ? createDot(context, true) : createDot(context, false), param);
		}
		parent.addView(dots);
	}
	
	/**
	 * Creates a page container
	 * @return the page view
	 */
	private View createActionView(Context context, JobAction action, boolean enabled, int i) {
		LinearLayout contentView = new LinearLayout(context);
		contentView.setGravity(Gravity.CENTER_HORIZONTAL);
		contentView.setOrientation(LinearLayout.VERTICAL);
		
		RelativeLayout relative = new RelativeLayout(context);
		relative.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT));
		relative.setClickable(true);
		relative.setFocusable(true);
		String actionTitle = action.getName();
		String actionDesc = getDescription(action, enabled);
		relative.setFocusable(true);
		// Only enabled cards get a click listener that starts the action, plus a background that
		// changes when focused or pressed. Disabled cards stay clickable but have a plain
		// background and no listener.
		if (enabled) {
			relative.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startJob(action);
				}
	        });
			StateListDrawable pressed = new StateListDrawable();
			pressed.addState(new int[] { android.R.attr.state_focused },
					context.getResources().getDrawable(R.drawable.jobactions_button_bkgrd_selected));
			pressed.addState(new int[] { android.R.attr.state_pressed },
					context.getResources().getDrawable(R.drawable.jobactions_button_bkgrd_selected));
			pressed.addState(new int[] { 0 },
					context.getResources().getDrawable(R.drawable.jobactions_button_bkgrd));
			relative.setBackgroundDrawable(pressed);
			relative.requestFocus();
		} else {
			relative.setBackgroundResource(R.drawable.jobactions_button_bkgrd);
		}

		int icon = getIconRes(action.getInt("TIMER_OPTIONS_ID"), enabled);
	
		// The text view always reports itself as focused and ignores focus-loss events. The
		// marquee set below only scrolls text that is focused or selected, so this keeps a long
		// name scrolling.
		TextView actionNameTextView = new TextView(context) {
			@Override
			public boolean isFocused() {
				return true;
			}
			
			@Override
			public void onFocusChanged(boolean focused, int direction,
					Rect previouslyFocusedRect) {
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
		actionNameTextView.setText(actionTitle);
		actionNameTextView.setSingleLine();
		actionNameTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		actionNameTextView.setHorizontallyScrolling(true);
		// A repeat limit of -1 makes the marquee repeat without end.
		actionNameTextView.setMarqueeRepeatLimit(-1);
		ViewStyler.getInstance().applyStyle(actionNameTextView, "jobaction.name.title");
	
		// add description below the title
		TextView actionDescTextView = new TextView(context);
		actionDescTextView.setText(actionDesc);
		actionDescTextView.setSingleLine();
		actionDescTextView.setEllipsize(TextUtils.TruncateAt.END);
		ViewStyler.getInstance().applyStyle(actionDescTextView, "jobaction.name.desc");
	
		ImageView divider = new ImageView(context);
		// The fixed ids 11 and 12 give the RIGHT_OF rules an anchor, so the divider follows the
		// icon and the name block follows the divider.
		divider.setId(12);
		divider.setBackgroundResource(R.drawable.divider_thick);
		
		View iconViw = new ImageView(context);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		iconViw.setId(11);
		((ImageView)iconViw).setImageResource(icon);
		iconViw.setPadding(inset, inset, spacing, inset);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		relative.addView(iconViw, layoutParams);
		// wrap the divider to the content
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.RIGHT_OF, iconViw.getId());
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		relative.addView(divider, layoutParams);
	
		LinearLayout nameView = new LinearLayout(context);
		nameView.setOrientation(LinearLayout.VERTICAL);
		nameView.setGravity(Gravity.LEFT);
		nameView.addView(actionNameTextView);
		nameView.addView(actionDescTextView);
	
		nameView.setPadding(spacing, 0, inset, 0);
	
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.RIGHT_OF, divider.getId());
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutParams.setMargins(gap, 0, gap, 0);
		relative.addView(nameView, layoutParams);
	
		contentView.addView(relative);
		
		// add page dots unless only a single action is shown
		if (!singleAction) {
			addPageDots(context, contentView, i);
		}

		SortableList<String> actionTags = parseParamKeys(action);
		// A page with tags or a form id is returned inside decorateWithIcons' FrameLayout;
		// otherwise it gets full-width layout params and is returned as is.
		if (actionTags != null || action.getFormId() != 0) {
			return decorateWithIcons(context, contentView, actionTags, action.getFormId());
		}
		
		contentView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 
				LayoutParams.WRAP_CONTENT));
		return contentView;
	}

	/**
	 * Creates the header
	 */
	private LinearLayout createPageHeader(Context context, View contentView) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
	
		HeaderView header = new HeaderView(context, Localizer.getInstance().getString(
		"jobs.actions.title"), true);
		layout.addView(header);
		
		ImageView icon = new ImageView(context);
		icon.setBackgroundResource(R.drawable.jobs_title);
		LinearLayout.LayoutParams locParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT);
		locParam.setMargins(0, spacing, 0, 0);
		locParam.gravity = Gravity.CENTER_HORIZONTAL;
		layout.addView(icon, locParam);
	
		TextView jobTitleTextView = new TextView(context);
		jobTitleTextView.setSingleLine();
		jobTitleTextView.setEllipsize(TextUtils.TruncateAt.END);
		jobTitleTextView.setText(job.getDisplayJobId());
		ViewStyler.getInstance().applyStyle(jobTitleTextView, "jobaction.header.title");
		jobTitleTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.addView(jobTitleTextView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 
				LayoutParams.WRAP_CONTENT));
	
		TextView jobNameTextView = new TextView(context);
		jobNameTextView.setPadding(0, 0, 0, sideSpacing);
		jobNameTextView.setText(job.getString("NAME"));
		ViewStyler.getInstance().applyStyle(jobNameTextView, "jobaction.jobname.title");
		jobNameTextView.setSingleLine();
		jobNameTextView.setEllipsize(TextUtils.TruncateAt.END);
		jobNameTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.addView(jobNameTextView);
	
		ViewFlipper viewParent = new ViewFlipper(context);
		
		// The starting page is the index of the job's current timer action found by indexOf, or 0
		// when the job has no current timer.
		if (job.getCurrentTimer() != null) {
			initialIndex = indexOf(job.getCurrentTimer());
		} else {
			initialIndex = 0;
		}
		
		// singleAction stays true only if every action is unrestricted (not required) and
		// available (not yet completed, or repeatable); it is worked out afresh on each build.
		singleAction = true;
		for (JobActionItem action : items) {
			// For example, with two actions where one is completed and not repeatable, the second
			// term is false, singleAction ends false, and every action gets its own page.
			singleAction &= !action.getAction().isRequired()
					&& (!action.getAction().isCompleted() || action.getAction().isRepeatable());
		}
		
		if (singleAction) { 
			// In single mode only the page at initialIndex is added, so the flipper has one child
			// and no dots. Flings are then no-ops, because the index can only change toward other
			// pages that are not shown.
			viewParent.addView(
					createActionView(context, items.get(initialIndex).getAction(), 
							items.get(initialIndex).enabled, 0));
		} else {
			// Every item gets a page, and its index is passed in so that its dots mark the right
			// page.
			for (int i = 0; i < items.size(); i++) {
				viewParent.addView(
						createActionView(
								context, items.get(i).getAction(), items.get(i).enabled, i));
			}
		}
		
		layout.addView(viewParent);

		// A new flipper shows child 0, so it is stepped forward initialIndex times. For example,
		// initialIndex 3 calls showNext three times.
		if (initialIndex != 0 && ! singleAction) {
			for (int i = 0; i != initialIndex; i++) {
				viewParent.showNext();
			}
		}
		
		// The detector drives the flipper built here, and the touch listener feeds it every event
		// on contentView.
		gestureDetector = new GestureDetector(new PageFlingListener(viewParent));
		contentView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	return gestureDetector.onTouchEvent(event);
            }
        });
		
		return layout;
	}	
	
	@Override
	protected View createContentView(Context context) {
		// The analytics event is logged each time the screen is built.
		AnalyticsUtil.logEvent("JA.LessThanSeven.Load");  
		
		ScrollView view = new ScrollView(context);

		// The ScrollView is passed into createPageHeader too, so swipes anywhere on it reach the
		// gesture detector.
		view.addView(createPageHeader(context, view));

		return new BottomBarLayout(context, view, null, null, -3);
	}

}
