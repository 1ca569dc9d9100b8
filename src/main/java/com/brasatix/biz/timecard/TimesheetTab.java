/*
 * Builds the timesheet screen for a TimesheetController: a tab strip that switches between an
 * action view and a summary list, and the action view itself, with an icon, a name heading,
 * today's date and a row of shift buttons. buildContent creates the action view, calls
 * buildUpdateBar for the button row, and stores the result in actionView, which the tab listener
 * later shows or hides. Each button comes from buildShiftButton, carries its TimecardAction as its
 * tag and shares clickListener. Selecting the summary tab enqueues a TimesheetSummaryTask that is
 * given syncCallback.
 */
package com.brasatix.biz.timecard;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.text.Html;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.streetsmart.feature.R;
import com.brasatix.device.Application;
import com.brasatix.device.communication.task.TimesheetSummaryTask;
import com.brasatix.device.resources.Colors;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.util.DateFormatter;
import com.brasatix.device.util.DeviceUtils;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.UserSettings;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.BottomBarLayout;

import java.util.Date;

public class TimesheetTab extends TimesheetController {

	/**
	 * Builds one button for a TimecardAction, chosen by its id. Id 2 becomes a single TextView
	 * with a pause icon and returns early. Ids 1, 3 and 4, and any other id, share the
	 * RelativeLayout path below and differ only in icon, texts and padding. Either path is passed
	 * through wrapWithIcon when the action's form id is nonzero.
	 */
	protected View buildShiftButton(final Context context, final TimecardAction cmd) {

		// Both texts stay empty for ids outside 1 to 4, so such a button shows only the action
		// name and no icon.
		String toptxt = "";
		String toptxt2 = "";

		// Ids 3 and 4 keep this stop icon. Id 1 replaces it, and unknown ids clear it to 0, which
		// setCompoundDrawablesWithIntrinsicBounds treats as no drawable.
		int iconId = R.drawable.common_stop;
		if (cmd.getId() == 1) {
			iconId = R.drawable.common_start;
			toptxt = cmd.getName();
			toptxt2 = Localizer.getInstance().getString("timecardaction.button.text") + " " + cmd.getName();
		} else if (cmd.getId() == 4) {
			toptxt = Localizer.getInstance().getString("timecardaction.button.current.shift");
			toptxt2 = elapsedSince(1);
		} else if (cmd.getId() == 2) {
			View btn = new TextView(context);
			TextView view = (TextView) btn;
			view.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.common_pause, 0, 0);
			view.setText(cmd.getName());
			view.setTextColor(Color.BLACK);
			view.setGravity(Gravity.CENTER_HORIZONTAL);
			view.setEllipsize(TruncateAt.END);
			view.setSingleLine();
			ViewStyler.getInstance().applyStyle(view, "timesheet.shift.nt");
			btn.setClickable(true);
			btn.setFocusable(true);
			btn.setOnClickListener(clickListener);
			btn.setPadding(mediumPadding, smallPadding,
					mediumPadding, mediumPadding);
			btn.setTag(cmd);

			// A StateListDrawable uses the first state set that matches, so the empty set must
			// come last as the fallback. If it were added first, it would match every state and
			// hide the focused and pressed backgrounds; the same order is kept in the selector
			// below.
			StateListDrawable selector = new StateListDrawable();
			// Selected
			selector.addState(new int[] { android.R.attr.state_focused }, context
					.getResources().getDrawable(R.drawable.common_right_button_bgrd_selected));
			// Press
			selector.addState(new int[] { android.R.attr.state_pressed }, context
					.getResources().getDrawable(R.drawable.common_right_button_bgrd_selected));
			// Normal
			selector.addState(new int[] {}, context.getResources().getDrawable(
					R.drawable.common_right_button_bgrd));
			btn.setBackgroundDrawable(selector);

			// Because of the early return, this is the only place the pause button can get
			// wrapWithIcon; the check at the end of the method is never reached for id 2.
			if (cmd.getFormId() != 0) {
				return wrapWithIcon(context, btn);
			}

			return btn;
		} else if (cmd.getId() == 3) {

			toptxt = Localizer.getInstance().getString("timecardaction.button.current.break");
			toptxt2 = elapsedSince(2);
		} else {
			iconId = 0;
		}

		// Left to right, the layout is the icon view (id 11), then the thick divider (id 12)
		// placed RIGHT_OF the icon, then a vertical text box placed RIGHT_OF the divider. The
		// fixed ids exist so these RIGHT_OF rules can refer to their siblings.
		View btn = new RelativeLayout(context);
		btn.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		btn.setClickable(true);
		btn.setFocusable(true);
		btn.setOnClickListener(clickListener);
		btn.setTag(cmd);

		// Setting selector
		StateListDrawable selector = new StateListDrawable();
		// Selected
		selector.addState(new int[] { android.R.attr.state_focused }, context
				.getResources().getDrawable(R.drawable.shift_button_bgrd_selected));
		// press
		selector.addState(new int[] { android.R.attr.state_pressed }, context
				.getResources().getDrawable(R.drawable.shift_button_bgrd_selected));
		// Normal
		selector.addState(new int[] {},
				context.getResources().getDrawable(R.drawable.shift_button_bgrd));

		btn.setBackgroundDrawable(selector);
		btn.requestFocus();

		// Main button description
		TextView tv1 = new TextView(context);
		tv1.setTextColor(Color.BLACK);
		tv1.setText(toptxt);
		tv1.setSingleLine();
		tv1.setEllipsize(TruncateAt.END);
		ViewStyler.getInstance().applyStyle(tv1, "timesheet.shift.nt");
		// Measured after applyStyle, so the styled text size counts: the label is capped at the
		// pixel width of that fixed sample text in this paint, and longer labels are ellipsized at
		// the end.
		tv1.setMaxWidth((int) (tv1.getPaint().measureText("Terminar Turno")));

		TextView tv2 = new TextView(context);
		tv2.setTextColor(Color.BLACK);
		tv2.setText(toptxt2);
		ViewStyler.getInstance().applyStyle(tv2, "timesheet.desc");

		ImageView iv1 = new ImageView(context);
		iv1.setId(12);
		iv1.setBackgroundResource(R.drawable.divider_thick);

		// RelativeLayout parameters for the icon
		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rlParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		View icon;

		// Id 1 shows a bare image, centered vertically. Every other id shows the action name as
		// HTML-parsed text with iconId drawn above it, capped and ellipsized like tv1.
		if (cmd.getId() != 1) {

			icon = new TextView(context);
			icon.setId(11);
			TextView tv = (TextView) icon;
			tv.setTextColor(Color.BLACK);
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.setText(Html.fromHtml(cmd.getName()));
			tv.setMaxWidth((int) (tv.getPaint().measureText("Terminar Turno")));
			tv.setSingleLine();
			tv.setEllipsize(TruncateAt.END);
			ViewStyler.getInstance().applyStyle(tv, "timesheet.shift.nt");
			icon.setPadding(mediumPadding, smallPadding,
					largePadding, mediumPadding);

			tv.setCompoundDrawablesWithIntrinsicBounds(0, iconId, 0, 0);
		} else {
			icon = new ImageView(context);
			icon.setId(11);
			((ImageView) icon).setImageResource(iconId);
			icon.setPadding(smallPadding, smallPadding,
					mediumPadding, smallPadding);

			rlParams.addRule(RelativeLayout.CENTER_VERTICAL);
		}

		((RelativeLayout) btn).addView(icon, rlParams);

		// RelativeLayout parameters for the divider
		RelativeLayout.LayoutParams rlParamsDivider = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rlParamsDivider.addRule(RelativeLayout.RIGHT_OF, icon.getId());
		rlParamsDivider.addRule(RelativeLayout.CENTER_VERTICAL);
		((RelativeLayout) btn).addView(iv1, rlParamsDivider);

		// Text box
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setGravity(Gravity.LEFT);
		linearLayout.addView(tv1);
		linearLayout.addView(tv2);

		// Only id 3 gets a wider right padding, a scaled 50; every other id uses mediumPadding.
		linearLayout.setPadding(mediumPadding, 0,
				cmd.getId() == 3 ? DeviceUtils.scaleInt(50)
						: mediumPadding, 0);

		RelativeLayout.LayoutParams rlParams2 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rlParams2.addRule(RelativeLayout.RIGHT_OF, iv1.getId());
		rlParams2.addRule(RelativeLayout.CENTER_VERTICAL);
		rlParams2.addRule(RelativeLayout.CENTER_HORIZONTAL);
		((RelativeLayout) btn).addView(linearLayout, rlParams2);

		// Reached by ids 1, 3 and 4 and by unknown ids; id 2 returned earlier.
		if (cmd.getFormId() != 0) {
			return wrapWithIcon(context, btn);
		}
		return btn;

	}

	/**
	 * Inflates the tab strip, labels its two radio buttons through Localizer, sets their text size
	 * and colors, and wires the switch between actionView and summaryList.
	 */
	@Override
	public View buildTabs(Context context) {

		LayoutInflater inflater = LayoutInflater.from(context);
		tabLayout = (LinearLayout) inflater.inflate(
				R.layout.tab_timesheet_summary_list_layout, null, true);
		LayoutParams rootLayoutParam = new LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Places the strip below the sibling with id 10101; this rule takes effect only when the
		// parent is a RelativeLayout.
		rootLayoutParam.addRule(RelativeLayout.BELOW, 10101);
		tabLayout.setLayoutParams(rootLayoutParam);

		((RadioButton) tabLayout.findViewById(R.id.tab_timesheet_action)).setText(Localizer.getInstance()
				.getString("jobs.actions"));
		((RadioButton) tabLayout.findViewById(R.id.tab_timesheet_summary)).setText(Localizer.getInstance()
				.getString("jobs.summary"));

		tabGroup = (RadioGroup) tabLayout.findViewById(R.id.radio_tabs);
		// The height is 30 pixels as given, and the width fills the parent.
		LinearLayout.LayoutParams rgParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, 30);
		tabGroup.setLayoutParams(rgParams);

		RadioButton radioActionBtn = (RadioButton) tabLayout.findViewById(R.id.tab_timesheet_action);
		RadioButton radioSummaryBtn = (RadioButton) tabLayout.findViewById(R.id.tab_timesheet_summary);

		// getDimension already returns pixels, hence COMPLEX_UNIT_PX; passing the value as sp
		// would scale it a second time.
		radioActionBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(
				R.dimen.dim_timesheet_summary_text_size_feature));
		radioSummaryBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(
				R.dimen.dim_timesheet_summary_text_size_feature));

		// ColorStateList uses the first matching entry: a focused tab gets the first color and any
		// other enabled tab gets the second. A disabled, unfocused tab matches neither entry and
		// falls back to the list's default color.
		int[][] states = new int[][] { new int[] { android.R.attr.state_focused },
				new int[] { android.R.attr.state_enabled }, };

		int[] colors = new int[] { Color.parseColor("#000000"), Color.parseColor("#b2bfc8"), };

		ColorStateList colorStateList = new ColorStateList(states, colors);
		radioActionBtn.setTextColor(colorStateList);
		radioSummaryBtn.setTextColor(colorStateList);

		// The tab is checked before the listener is attached, so this initial selection does not
		// enqueue a summary request.
		tabGroup.check(R.id.tab_timesheet_action);

		tabGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// switch tabs
				if (checkedId == R.id.tab_timesheet_action) {
					actionView.setVisibility(View.VISIBLE);
					summaryList.setVisibility(View.GONE);
				} else if (checkedId == R.id.tab_timesheet_summary) {
					actionView.setVisibility(View.GONE);
					summaryList.setVisibility(View.VISIBLE);
					String fullTitle = Localizer.getInstance().getString("pleasewait.title");

					// Every switch to the summary tab enqueues a new TimesheetSummaryTask on the
					// wake provider, with the localized please-wait title and syncCallback.
					ServiceManager.getInstance().getWakeProvider()
							.enqueue(new TimesheetSummaryTask(fullTitle, syncCallback));
				}
			}
		});

		return tabLayout;
	}

	/**
	 * Builds the action view as a vertical column of icon, optional name heading, today's date and
	 * the shift button row. In portrait the column is returned directly; in landscape it scrolls
	 * inside a BottomBarLayout. Either way, the returned root gets id 13131, is placed BELOW
	 * tab_view_timesheet_layout and is stored in actionView.
	 */
	@Override
	protected View buildContent(Context context) {
		// Layout orientation
		boolean isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

		// root layout
		LinearLayout vl = new LinearLayout(context);
		vl.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		vl.setGravity(Gravity.CENTER_HORIZONTAL);
		vl.setOrientation(LinearLayout.VERTICAL);
		View rv = vl;

		// add image
		ImageView iv = new ImageView(context);
		iv.setImageResource(R.drawable.shift_icon);
		iv.setPadding(0, mediumPadding, 0, 0);
		iv.setLayoutParams(new android.widget.LinearLayout.LayoutParams(55, 50));

		vl.addView(iv);

		String fullname = null;

		if (this.session != null) {
			// For a managed worker session, the worker's name is used as the heading instead of the
			// user's name, and the name cleanup below is skipped.
			fullname = this.session.getDisplayName();
		} else {
			// Without a session, the heading uses the preferred name and falls back to "last,
			// first" when the preferred name is blank.
			fullname = Application.getInstance().getUserSettings().getPrefName();

			if (StringUtils.isBlank(fullname)) {
				fullname = Application.getInstance().getUserSettings().getLastName() + ", "
						+ Application.getInstance().getUserSettings().getFirstName();
			}

			// Strips a dangling comma left when one part of the name is empty. For example, last
			// name "X" with a blank first name gives "X, ", which trims to "X,", and the end check
			// cuts it to "X".
			fullname = fullname.trim();
			if (fullname.startsWith(",")) {
				fullname = fullname.substring(1);
			}

			if (fullname.endsWith(",")) {
				fullname = fullname.substring(0, fullname.length() - 1);
			}
		}

		// The heading is left out when fullname is null, which can happen on the session path.
		if (fullname != null) {
			TextView title = new TextView(context);
			ViewStyler.getInstance().applyStyle(title, "timesheet.name.nt");
			title.setGravity(Gravity.CENTER_HORIZONTAL);
			title.setText(fullname);
			vl.addView(title);
		}

		// add date text
		TextView datet = new TextView(context);
		String today = DateFormatter.formatDate(new Date());
		datet.setText(today);
		datet.setGravity(Gravity.CENTER_HORIZONTAL);
		ViewStyler.getInstance().applyStyle(datet, "timesheet.date.nt");
		datet.setTextColor(Colors.getInstance().getColor("timesheet.date"));
		vl.addView(datet);

		// The button row sits under the date; buildUpdateBar calls loadShiftState and
		// startRefreshTimer along the way.
		vl.addView(buildUpdateBar(context));

		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		rlParams.addRule(RelativeLayout.BELOW, R.id.tab_view_timesheet_layout);

		// In landscape the id and layout params move to the BottomBarLayout wrapper, so the
		// outermost view is the one positioned BELOW the tab layout.
		if (isLandscape) {
			ScrollView view = new ScrollView(context);
			view.addView(vl);
			BottomBarLayout newVl = new BottomBarLayout(context, view);
			newVl.setId(13131);
			newVl.setLayoutParams(rlParams);
			rv = newVl;
		} else {
			vl.setId(13131);
			vl.setLayoutParams(rlParams);
			rv = vl;
		}

		// Kept for the tab listener, which toggles this root's visibility.
		actionView = rv;

		return rv;
	}

	/**
	 * Adds one button for each action, id 4 down to 1, that is valid in currentShift. Buttons
	 * therefore appear in descending id order.
	 */
	protected LinearLayout buildUpdateBar(Context context) {
		// Runs before the loop, which reads shifts and currentShift.
		loadShiftState();

		// Defaults to true when the setting is absent; when it is false, the id 2 and id 3 buttons
		// are left out.
		boolean calculateTotals = UserSettings.getBoolean("100074", true);

		// make horizontal layout
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		LinearLayout ll = new LinearLayout(context);
		ll.setLayoutParams(lp);
		ll.setOrientation(LinearLayout.HORIZONTAL);

		// shifts is indexed from 4 down to 1, so the array needs at least five entries; index 0 is
		// never read.
		for (int i = 4; i >= 1; i--) {
			if (shifts[i].containsAction(currentShift)) {
				TimecardAction cmd = shifts[i];

				// Since && binds tighter than ||, this reads as calculateTotals || (id != 2 && id
				// != 3). With totals on, every valid action is shown; otherwise ids 2 and 3 are
				// skipped.
				if (calculateTotals || (cmd.getId() != 2)
						&& (cmd.getId() != 3)) {

					LinearLayout.LayoutParams layoutParams;
					// Id 4 gets a fixed width of 150 pixels; the others wrap their content.
					if (cmd.getId() == 4) {
						layoutParams = new LinearLayout.LayoutParams(150, ViewGroup.LayoutParams.WRAP_CONTENT);
					} else {
						layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
					}
					ll.addView(buildShiftButton(context, cmd), layoutParams);
				}

			}
		}

		// Called once per bar build, after all buttons are added.
		startRefreshTimer();

		return ll;
	}

}
