/*
 * Builds the job's action screen as a scrolling list. createContentView stacks a header, a title
 * block with the job's display id and name, and a ListView whose JobActionAdapter draws each
 * JobActionItem as a row with a timer-state icon, a name, a description and small tag icons.
 * Tapping an enabled row records the first and last visible positions and hands the action to
 * startJob. The next createContentView uses those saved positions to restore the scroll, instead
 * of jumping to the first enabled item. getIconRes turns a timer option and the enabled flag into
 * the row's drawable.
 */
package com.brasatix.biz.job;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.streetsmart.feature.R;
import com.brasatix.collections.SortableList;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.resources.Colors;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.ui.BottomBarLayout;
import com.brasatix.device.ui.HeaderView;
import com.brasatix.device.ui.DialogManager;
import com.brasatix.device.ui.Screen;
import com.brasatix.device.util.DeviceUtils;
import com.brasatix.device.util.StringUtils;

import java.util.ArrayList;

/**
 * Class that lays out the actions in the style of a list
 */
public class JobActionList extends JobActionBase implements AdapterView.OnItemClickListener {
	
	/**
	 * Set in createContentView and read by onItemClick to find which item was tapped.
	 */
	private ArrayAdapter<JobActionItem> adapter;
	
	/*
	 * The 2 attributes below are to save the current first visible position & last
	 * visible position in the ListView so that when an action is launched, the ListView
	 * can position itself back to the first position that the user last viewed.
	 */
	private int savedFirst = -1;
	/**
	 * Both stay -1 until an enabled row is tapped, and createContentView treats a savedLast of 0
	 * or less as nothing saved.
	 */
	private int savedLast = -1;

	// padding of the title header, in pixels
	private final int sideSpacing = DeviceUtils.scaleInt(10);
	/**
	 * addTitleHeader puts sideSpacing left and right of the title and subtitle, and topSpacing
	 * above the title and below the subtitle.
	 */
	private final int topSpacing = DeviceUtils.scaleInt(5);
	
	public JobActionList(Job job) {
		super(job);	
	}
	
	/**
	 * getView never calls super.getView, so the simple_list_item_1 layout given to the constructor
	 * is never inflated here. Each row is built in code instead, and the ids below let a recycled
	 * row find its own children again.
	 */
	private class JobActionAdapter extends ArrayAdapter<JobActionItem> {
		
		private int iconId = 1;
		private int nameId = 2;
		private int tableId = 3;
		private int descId = 4;	
		/**
		 * A tag icon's id is baseId plus its drawable id, so each distinct icon gets its own id
		 * within one row.
		 */
		private int baseId = 10;
		private int rowId = 5;
		
		private JobActionAdapter(Context context, ArrayList<JobActionItem> actions) {
			super(context, android.R.layout.simple_list_item_1, actions);
		}
		
		/**
		 * The icon is added only when the row has no view with that derived id, so one icon never
		 * appears twice in the same row.
		 */
		void addRowIcon(Context context, int resId, ViewGroup tableRow) {
			if (tableRow.findViewById(baseId + resId) == null) {
				ImageView formImage = new ImageView(context);
				formImage.setImageResource(resId);
				formImage.setPadding(Screen.BUTTON_ID_1, 0, Screen.BUTTON_ID_1, 0);
				formImage.setId(baseId + resId);
				tableRow.addView(formImage);
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String actionName;
			Drawable selector;
			Context context = getContext();
			RelativeLayout baseView; 

			// A recycled view is cast straight to RelativeLayout, so it must be a row built by the
			// branch below; only its contents are rebound.
			if (convertView != null) {
				baseView = (RelativeLayout) convertView;
			} else {
				selector = new StateListDrawable();
				((StateListDrawable) selector).addState(new int[] { android.R.attr.state_selected },
						NativeActivity.instance.getResources().getDrawable(android.R.drawable.list_selector_background));
				((StateListDrawable) selector).addState(new int[] { android.R.attr.state_pressed },
				NativeActivity.instance.getResources().getDrawable(android.R.drawable.list_selector_background));
				((StateListDrawable) selector).addState(new int[] { 0 },
				NativeActivity.instance.getResources().getDrawable(R.drawable.list_background));
				
				baseView = new RelativeLayout(context);
				// A row is at least as tall as the list_background drawable's intrinsic height,
				// even when its text is shorter.
				baseView.setMinimumHeight(context.getResources().getDrawable(R.drawable.list_background).getIntrinsicHeight());
				baseView.setBackgroundDrawable(selector);
				
				ImageView icon = new ImageView(context);
				icon.setId(iconId);
				icon.setPadding(Screen.BUTTON_ID_8, Screen.BUTTON_ID_8, Screen.BUTTON_ID_4, 0);
				RelativeLayout.LayoutParams baseParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
						LayoutParams.WRAP_CONTENT);
				baseParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);	
				baseView.addView(icon, baseParam);
			
				TextView name = new TextView(context);
				name.setId(nameId);
				name.setPadding(Screen.BUTTON_ID_4, Screen.BUTTON_ID_2, Screen.BUTTON_ID_4, 0);	
				ViewStyler.getInstance().applyStyle(name, "formlist.itemname");
				name.setTextColor(Colors.getInstance().getColor("formlist.itemname"));
				name.setMaxLines(1);
				name.setEllipsize(TextUtils.TruncateAt.END);
			
				// The table sits top right and holds a single TableRow, found later by rowId,
				// which receives the tag icons each time the row is bound.
				TableLayout table = new TableLayout(context);
				table.setId(tableId);
				RelativeLayout.LayoutParams tableParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
						LayoutParams.WRAP_CONTENT);
				tableParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				tableParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				table.setPadding(0, Screen.BUTTON_ID_5, Screen.BUTTON_ID_5, 0);
				TableRow row = new TableRow(context);
				row.setId(rowId);
				table.addView(row);
				
				// The name is placed between the icon and the table, so a long name is cut off
				// with an ellipsis before it reaches the tag icons.
				RelativeLayout.LayoutParams nameParam = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, 
						LayoutParams.WRAP_CONTENT);
				nameParam.addRule(RelativeLayout.ALIGN_TOP);
				nameParam.addRule(RelativeLayout.LEFT_OF,table.getId());
				nameParam.addRule(RelativeLayout.RIGHT_OF,icon.getId());				
				
				baseView.addView(name, nameParam);	
				baseView.addView(table, tableParam);
				
				TextView desc = new TextView(context);
				desc.setId(descId);
				desc.setPadding(Screen.BUTTON_ID_4, 0, Screen.BUTTON_ID_4, 0);
				desc.setMaxLines(2);
				desc.setEllipsize(TextUtils.TruncateAt.END);
	            ViewStyler.getInstance().applyStyle(desc, "formlist.item.text");
				desc.setTextColor(Colors.getInstance().getColor("formlist.item.text"));

				// The description goes below the name and is aligned on both sides with it, so it
				// shares the name's width and shows at most two lines.
				RelativeLayout.LayoutParams descParam = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, 
						LayoutParams.WRAP_CONTENT);
				descParam.addRule(RelativeLayout.BELOW,name.getId());
				descParam.addRule(RelativeLayout.ALIGN_LEFT,name.getId());
				descParam.addRule(RelativeLayout.ALIGN_RIGHT,name.getId());
				baseView.addView(desc, descParam);
			}			
			// From here on, the code runs for new and recycled rows alike, filling in the item at
			// this position.
			JobActionItem jobActionItem = getItem(position);
			JobAction action = jobActionItem.getAction();
			actionName = action.getName();
		
			ImageView icon = (ImageView)baseView.findViewById(iconId);
			icon.setImageResource(getIconRes(action.getInt("TIMER_OPTIONS_ID"), jobActionItem.isEnabled()));
		
			TextView name = (TextView)baseView.findViewById(nameId);
			name.setText(actionName);				
			name.setHorizontallyScrolling(true);
			name.setEllipsize(TextUtils.TruncateAt.END);
			
			TextView desc = (TextView)baseView.findViewById(descId);
			String description = getDescription(action, jobActionItem.isEnabled());
			// A blank description is replaced by the localized "forms.description.unavailable"
			// text, so the second line is never left empty.
			if (StringUtils.isBlank(description)) {
				desc.setText(Localizer.getInstance().getString("forms.description.unavailable"));	
			} else {
				desc.setText(description);
			}
			
			TableRow row = (TableRow)baseView.findViewById(rowId);		
			// The row is cleared first because a recycled view may still hold the previous item's
			// tag icons.
			row.removeAllViews();

			SortableList<String> actionTags = parseParamKeys(action);
			// With no form and no tags, the row is returned with an empty tag row.
			if (action.getFormId() == 0 && actionTags == null) {
				return baseView;
			}
			
			// Icons are added in the order form, call, web, print, so an action with a form and a
			// WEB tag shows the form icon left of the web icon.
			if (action.getFormId() != 0) {
				addRowIcon(context, R.drawable.common_form, row);
			}
			
			if (actionTags != null) {
				if (actionTags.contains("CALL")) {
					addRowIcon(context, R.drawable.common_ph, row);
				}
		
				if (actionTags.contains("WEB")) {
					addRowIcon(context, R.drawable.common_web, row);
				}
		
				if (actionTags.contains("PRINT")) {
					addRowIcon(context, R.drawable.common_printer, row);			
				}
			}		
			return baseView;
		}
	}
		
	/**
	 * Get the icon resource
	 * @param timerOptions Integerer representing the timer options
	 * @param enabled true if the action is enabled false otherwise
	 * @return int Icon resource
	 */
	@Override
	protected int getIconRes(int timerOptions, boolean enabled) {
		
		// Each timer option from 0 to 3 picks a pair of drawables, taking the _disable one when
		// enabled is false; for example 2 with enabled false gives jobaction_list_pause_disable.
		// Any other value skips the switch and returns -1.
		switch(timerOptions) {
			case 0:
				if (enabled){
					return R.drawable.jobaction_list_notimer;
				} else {
					return R.drawable.jobaction_list_notimer_disable;
				}
			case 1: 
				if(enabled){
					return R.drawable.jobaction_list_start;
				} else {
					return R.drawable.jobaction_list_start_disable;
				}
			case 2: 
				if (enabled){
					return R.drawable.jobaction_list_pause;
				} else{
					return R.drawable.jobaction_list_pause_disable;
				}
			case 3: 
				if (enabled){
					return R.drawable.jobaction_list_stop;
				} else{
					return R.drawable.jobaction_list_stop_disable;
				}
		}
		return -1;
	}

	/**
	 * Add a title header for this page
	 */
	private void addTitleHeader(Context context, ViewGroup parent) {
		// create a caption layout
		LinearLayout cationLayout = new LinearLayout(context);
		// nextId gives the caption layout its id.
		cationLayout.setId(nextId());
		cationLayout.setOrientation(LinearLayout.VERTICAL);
		cationLayout.setBackgroundResource(R.drawable.jobs_description_background);
		
		// add a title
		TextView title = new TextView(context);
		title.setPadding(sideSpacing, topSpacing, sideSpacing, 0);
		ViewStyler.getInstance().applyStyle(title, "page.title");
		title.setTextColor(Colors.getInstance().getColor("page.title"));
		title.setText(job.getDisplayJobId());
		title.setMaxLines(1);
		title.setSingleLine();
		title.setEllipsize(TextUtils.TruncateAt.END);
		RelativeLayout.LayoutParams titleParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT);
		cationLayout.addView(title, titleParam);
		
		// then a subtitle
		TextView subtitle = new TextView(context);
		subtitle.setPadding(sideSpacing, 0, sideSpacing, topSpacing);
		ViewStyler.getInstance().applyStyle(subtitle, "page.subtitle");
		subtitle.setTextColor(Colors.getInstance().getColor("page.subtitle"));
		subtitle.setText(job.getString("NAME"));
		subtitle.setMaxLines(1);
		subtitle.setSingleLine();
		subtitle.setEllipsize(TextUtils.TruncateAt.END);
		RelativeLayout.LayoutParams subtitleParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT);
		cationLayout.addView(subtitle, subtitleParam);
		
		// The caption block spans the full width under the header.
		parent.addView(cationLayout, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 
				LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * Builds the header, the title block and the list in that order, picks the starting selection,
	 * and wraps everything in a BottomBarLayout. A new adapter is made from items on every call,
	 * and onItemClick reads it later.
	 */
	@Override
	protected View createContentView(Context context) {
		LinearLayout contentView = new LinearLayout(context);
		contentView.setOrientation(LinearLayout.VERTICAL);
	
		HeaderView header = new HeaderView(context, Localizer.getInstance().getString("jobs.actions.title"));
		contentView.addView(header);
		addTitleHeader(context, contentView);

		adapter  = new JobActionAdapter(context, items);
		ListView selectList = new ListView(context);
		selectList.setAdapter(adapter);
		
		// The list is added, and its click listener set, only when there is at least one item;
		// otherwise the screen shows just the header and the title block.
		if (adapter != null && adapter.getCount() > 0) {
			selectList.setOnItemClickListener(this);
			selectList.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			selectList.setSelector(android.R.drawable.list_selector_background);
			selectList.setDivider(null);
			contentView.addView(selectList, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 
					LayoutParams.WRAP_CONTENT));
		}
		
		int selection;
		// After a launch, the list scrolls back to where the user was. If initialIndex is past
		// the old last visible row, the view shifts by the same amount. For example, savedFirst 2,
		// savedLast 6 and initialIndex 8 gives 4.
		if (savedLast > 0) {
			if (initialIndex > savedLast) {
				selection = savedFirst + initialIndex - savedLast;
			} else {
				selection = savedFirst;
			}
		} else {
			// A negative initialIndex selects past the end, which is the list's count.
			if (initialIndex < 0) {
				selection = adapter.getCount();
			} else {
				selection = initialIndex;
			}
		}
		selectList.setSelection(selection);

		// When no position was saved, the first enabled action is selected whenever one exists.
		if (savedLast <= 0 && adapter != null && adapter.getCount() > 0) {
			// Whenever an enabled item exists, this replaces the selection made from initialIndex
			// above; if none is enabled, that earlier selection stands.
			for (int i = 0; i < adapter.getCount(); i++) {
				JobActionItem item = adapter.getItem(i);
				if (item.isEnabled()) {
					selectList.setSelection(i);
					selectList.requestFocus();
					break;
				}
			}
		}

		return new BottomBarLayout(context, contentView);
	}
	
	/**
	 * Taps on disabled items do nothing, and nothing is saved for them.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View awv, int position, long id) {
		if (adapter.getItem(position).isEnabled()) { 
			// These positions are saved before startJob so that the next createContentView can
			// scroll back to them.
			savedFirst = parent.getFirstVisiblePosition();
			savedLast = parent.getLastVisiblePosition();
			
			// For an action whose timer option is 3, on a device without a touch screen,
			// DialogManager.back is called before the action starts.
			if (adapter.getItem(position).getAction().getInt("TIMER_OPTIONS_ID") == 3) { 
				if (!NativeActivity.instance.isTouchScreenDevice()) {
					DialogManager.getInstance().back();
				}
			}

			startJob(adapter.getItem(position).getAction());
		}
	}
}
