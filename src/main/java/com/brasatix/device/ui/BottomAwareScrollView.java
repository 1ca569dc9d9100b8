/*
 * Scroll view that tells a registered listener when its content has been scrolled exactly to the
 * end. Each scroll change compares the last child's bottom edge with the visible bottom, and the
 * listener is called before the normal scroll handling when they match.
 */
package com.brasatix.device.ui;

import android.content.Context;
import android.view.View;
import android.widget.ScrollView;

public class BottomAwareScrollView extends ScrollView
{

    public BottomAwareScrollView(Context context)
    {
        super(context);
    }

    public boolean isAtBottom()
    {
        int count = getChildCount();
        View lastChild = getChildAt(count - 1);

        int bottom = lastChild.getBottom();
        int height = getHeight() + getScrollY();

        // The match must be exact. For example, a child bottom of 1200, a height of 800 and a
        // scrollY of 400 give 0 and count as the bottom; one pixel short does not.
        return ((bottom - height) == 0);
    }

    public OnBottomReachedListener getOnBottomReachedListener()
    {
        return bottomListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        // The listener may be null. It fires on every scroll change made while at the bottom, not
        // only the first one.
        if (isAtBottom() && bottomListener != null)
        {
            bottomListener.onBottomReached();
        }

        super.onScrollChanged(l, t, oldl, oldt);
    }

    public void setOnBottomReachedListener(OnBottomReachedListener listener)
    {
        bottomListener = listener;
    }

    OnBottomReachedListener bottomListener;

    public interface OnBottomReachedListener
    {
        public void onBottomReached();
    }
}
