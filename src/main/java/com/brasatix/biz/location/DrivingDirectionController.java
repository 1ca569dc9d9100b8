/*
 * Shows a read-only list of driving direction steps below a "Direction" header. The list
 * constructor reverses the given steps in place and turns each into a DirectionItem labelled with
 * the step key, a hyphen and the direction string. createView later hands that items list to a
 * DirectionAdapter, which renders each entry as a styled TextView. Leaving the screen, by back or
 * by startNavigation, deletes stored direction steps and then closes the screen through
 * DialogManager.
 */
package com.brasatix.biz.location;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.streetsmart.feature.R;
import com.brasatix.collections.SortableList;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.directions.DrivingDirectionStep;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.AbstractViewController;
import com.brasatix.device.ui.BottomBarLayout;
import com.brasatix.device.ui.HeaderView;
import com.brasatix.device.ui.Screen;
import com.brasatix.device.ui.DialogManager;

import java.util.ArrayList;
import java.util.Collections;

public class DrivingDirectionController extends AbstractViewController implements AdapterView.OnItemClickListener {
	
	private class DirectionItem
	{
		private final String text;
		private final int code;
		
		public DirectionItem(String text, int code)
		{
			this.text = text;
			this.code = code;
		}
		
		public String getText()
		{
			return this.text;
		}
		
	}
	
	private class DirectionAdapter extends ArrayAdapter<DirectionItem>
	{
	private DirectionAdapter(Context context, ArrayList<DirectionItem> items)
	{
		super(context, android.R.layout.simple_list_item_1, items);
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			Context ctx = getContext();

			final DirectionItem item = getItem(position);
			TextView tv;
			// A recycled row already carries its styling, so only its text is reset below; new
			// rows are styled once here.
			if (convertView != null)
			{
				tv = (TextView) convertView;
			}
			else
			{
				tv = new TextView(ctx);
				tv.setId(1);
				tv.setTag(item);
				tv.setPadding(Screen.BUTTON_ID_5, Screen.BUTTON_ID_5, Screen.BUTTON_ID_5, Screen.BUTTON_ID_5);

				ViewStyler.getInstance().applyStyle(tv, "service.details.desc");
				tv.setMaxLines(4);
				tv.setGravity(Gravity.CENTER_VERTICAL);
				tv.setBackgroundColor(Color.WHITE);
				tv.setCompoundDrawablePadding(Screen.BUTTON_ID_5);
				if (NativeActivity.instance
						.isTouchScreenDevice())
				{
					// On touch-screen devices a row is at least as tall as the list background
					// drawable's intrinsic height.
					tv.setMinimumHeight(ctx.getResources().getDrawable(
									R.drawable.list_background)
									.getIntrinsicHeight());
				}
				tv.setLayoutParams(new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));


			}
			if (item != null)
			{
				tv.setText(item.getText());



			}
			return tv;
		}
		
	}
	
	private int mode;
    ArrayList<DirectionItem> items = new ArrayList<DirectionItem>();
    DirectionAdapter adapter;
	private Context context;
	
	private SortableList<DrivingDirectionStep> directions = new SortableList<DrivingDirectionStep>();

	public DrivingDirectionController(int mode)
	{
		super("DrivingDirectionListController");
	    this.mode = mode;
	    for(int i=0;i<directions.size();i++)
	    {	    	
	    	items.add(new DirectionItem(directions.get(i).toString(),0));
	    }
	    	
	}
	
	public DrivingDirectionController(SortableList<DrivingDirectionStep> dir)
	{
		// this(1) runs first, while directions is still the new empty list, so it adds no items;
		// the rows come from the loop below.
		this(1);
		directions = dir;	
		// Reverses the caller's list itself, since directions now refers to the same SortableList;
		// steps A, B, C show as C, B, A, and the caller also sees them reversed.
		Collections.reverse(directions);
		for(int i=0;i<directions.size();i++)
	    {	 
			items.add(new DirectionItem(directions.get(i).getKey() + "-" + directions.get(i).getDirectionString(),0));
	    }
	}
	
	@Override
	public View createView(Context ctx)
	{
		
		this.context =ctx;
		LinearLayout rootLayout = new LinearLayout(ctx);
		rootLayout.setOrientation(LinearLayout.VERTICAL);

		HeaderView header = new HeaderView(ctx, "Direction", true);
		rootLayout.addView(header);
		
		// The adapter wraps the same items list the constructor filled, so the rows show whatever
		// was added before createView.
		this.adapter = new DirectionAdapter(ctx, items);
		ListView listView = new ListView(ctx);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);
		listView.setBackgroundResource(R.drawable.list_background);
		rootLayout.addView(listView);

		return new BottomBarLayout(ctx, rootLayout, null, null, -2);
    }
	
	public void startNavigation()
	{
	    // Deletes the stored records described by the step descriptor before going back, and
	    // onBack calls this too, so the cleanup runs whichever way the screen is left.
	    ServiceManager.getInstance().getPersistenceService().delete(DrivingDirectionStep.DESCRIPTOR);
	    DialogManager.getInstance().back();
	}
	
	@Override
	public void onBack()
	{
		startNavigation();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// Direction steps are display only
	}
}
