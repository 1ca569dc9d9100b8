/*
 * Lets a list sit inside a scroll view and show every row: while expanded it measures with an
 * AT_MOST height too large to limit any row, so the outer scroll view does the scrolling;
 * collapsed, it measures as a plain ListView.
 */
package com.brasatix.biz.invoice;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * ListView for use inside a ScrollView (the invoice's parts list): when expanded it measures at
 * the full height of all its rows, so the enclosing ScrollView scrolls them instead of the list.
 */
public class ExpandableHeightListView extends ListView
{
	private boolean expanded = false;

	public ExpandableHeightListView(Context context)
	{
		super(context);
	}

	public ExpandableHeightListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ExpandableHeightListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public boolean isExpanded()
	{
		return expanded;
	}

	public void setExpanded(boolean expanded)
	{
		this.expanded = expanded;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (expanded)
		{
			// The largest height a measure spec can carry, with AT_MOST, lets every row be laid out.
			int fullHeightSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, fullHeightSpec);
			// Keeps the full height in the layout params too; they must be set, as they are once
			// the view has a parent.
			getLayoutParams().height = getMeasuredHeight();
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
