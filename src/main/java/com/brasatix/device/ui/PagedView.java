/*
 * Horizontal pager that lays out one child per view-width page, lets the user drag between pages
 * and snaps to a page on release with a Scroller animation. Touch state moves from IDLE to MOTION
 * once horizontal travel passes the system touch slop. From then on, onInterceptTouchEvent takes
 * events from the children and onTouchEvent scrolls. Children have drawing caches enabled during a
 * drag, and a row of dots at the bottom marks the current page.
 */
package com.brasatix.device.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.brasatix.device.resources.Colors;

public class PagedView extends ViewGroup {
	protected static enum TouchState {
		IDLE, MOTION
	}

	protected int pageCount;
	protected int childWidth;
	protected int childHeight;
	protected int currentPage = 0;
	protected int touchSlop;
	Scroller scroller;
	VelocityTracker velocityTracker;
	protected TouchState touchState;
	protected float lastTouchX;
	protected int pageWidth;
	protected int pageHeight;

	public PagedView(Context context, int width, int height) {
		super(context);
		this.pageWidth = width;
		this.pageHeight = height;
		final ViewConfiguration configuration = ViewConfiguration.get(getContext());
		touchSlop = configuration.getScaledTouchSlop();
		touchState = TouchState.IDLE;
		scroller = new Scroller(context);
		setWillNotDraw(false);
	}

	protected void enableDrawingCache() {
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);

			child.buildDrawingCache();
			child.setDrawingCacheEnabled(true);

		}
	}

	/**
	 * Requests are ignored while an earlier scroll is still animating. Duration is two
	 * milliseconds per pixel: from scroll 100 to page 1 at width 480 is 380 pixels over 760 ms.
	 * currentPage changes at once, before the animation ends.
	 */
	protected void scrollToPage(int pg) {
		if (!scroller.isFinished()) {
			return;
		}

		int startX = getScrollX();
		int scrollUnits = getWidth() * pg - getScrollX();
		int delta = Math.abs(scrollUnits);
		int duration = 2 * delta;

		scroller.startScroll(startX, 0, scrollUnits, 0, duration);
		currentPage = pg;
		invalidate();
	}

	protected void disableDrawingCache() {
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);

			child.setDrawingCacheEnabled(false);
			child.destroyDrawingCache();

		}
	}

	@Override
	public void computeScroll() {
		// While the Scroller runs, each frame moves the view to the next offset and asks for
		// another frame.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (pageCount > 1) {
			Paint paint;
			int radius = 4;
			int paddingX = 5;

			// For 3 pages the row is 4*3 + 5*2 = 22 pixels, so px = 229 on a 480-wide view. Adding
			// getScrollX keeps the dots fixed on screen while the content scrolls. Each dot is 13
			// pixels right of the last, and y = h - 6 falls in the 10-pixel strip onMeasure leaves
			// below the children.
			int totalDotNum = radius * pageCount + ((pageCount - 1) * paddingX);
			int h = getHeight();
			int px = (getWidth() - totalDotNum) / 2;
			int tmpX = getScrollX() + px + radius;
			int tmpY = h - 10 + radius;

			for (int i = 0; i < pageCount; i++) {
				paint = new Paint();
				if (i == currentPage) {
					paint.setColor(Colors.getInstance().getColor("flexgrid.selected"));
				} else {
					paint.setColor(Colors.getInstance().getColor("flexgrid.normal"));
				}

				canvas.drawCircle(tmpX, tmpY, radius, paint);
				tmpX = tmpX + (radius * 2) + paddingX;
			}
		}

	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		float eventX = event.getX();
		int xDiff;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			/*
			 * start in motion if a scroll is still in flight
			 */
			lastTouchX = eventX;
			touchState = scroller.isFinished() ? TouchState.IDLE : TouchState.MOTION;
			break;

		case MotionEvent.ACTION_MOVE:
			xDiff = (int) Math.abs(eventX - lastTouchX);

			// Once this returns true, the child gets a cancel and later events go to onTouchEvent.
			if (xDiff > touchSlop) {
				lastTouchX = eventX;
				touchState = TouchState.MOTION;
				enableDrawingCache();
			}

			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			touchState = TouchState.IDLE;
			disableDrawingCache();
			break;
		}

		return touchState != TouchState.IDLE;
	}

	@Override
	protected void onLayout(boolean isChanged, int l, int t, int r, int b) {

		// pageCount is rebuilt on every layout, and onDraw and onTouchEvent read it.
		pageCount = 1; // 1st page

		int childLeft = this.getPaddingLeft();
		int childTop = this.getPaddingTop();
		int n = getChildCount();
		int widgetcount = 0;

		for (int i = 0; i < n; i++) {
			View c = getChildAt(i);

			if (c.getVisibility() == View.GONE)
				continue;

			int childRight = childLeft + childWidth;
			int childBottom = childTop + childHeight;

			c.layout(childLeft, childTop, childRight, childBottom);

			widgetcount++;

			// one child per page
			if (widgetcount % 1 == 0 && widgetcount < n) {
				pageCount++;
				childTop = getPaddingTop();
			} else {
				childTop = childTop + childHeight;
			}

			childLeft = getPaddingLeft() + ((pageCount - 1) * getWidth());
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int screenWidth = MeasureSpec.getSize(widthMeasureSpec);

		int screenHeight = MeasureSpec.getSize(heightMeasureSpec);

		int maxChildWidth = screenWidth - this.getPaddingLeft() - this.getPaddingRight();
		// Every child is measured to exactly the padded width and to a height that leaves 10
		// pixels below it for the page dots.
		int maxChildHeight = screenHeight - this.getPaddingTop() - this.getPaddingBottom() - 10;

		childWidth = maxChildWidth;
		childHeight = maxChildHeight;

		int n = getChildCount();
		for (int i = 0; i < n; i++) {
			View c = getChildAt(i);

			int spec1 = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);
			int spec2 = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
			c.measure(spec1, spec2);
		}

		setMeasuredDimension(screenWidth, screenHeight);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float eventX = event.getX();
		int xDiff;
		int speedX;

		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}

		velocityTracker.addMovement(event);

		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}

			break;

		case MotionEvent.ACTION_MOVE:
			// xDiff is positive when the finger moves left, which scrolls forward. lastTouchX
			// updates on every move, so before MOTION the slop test compares single-event steps,
			// not total travel.
			xDiff = (int) (lastTouchX - eventX);
			lastTouchX = eventX;

			if (touchState == TouchState.MOTION) {
				int nScrollX = getScrollX() + xDiff;

				// A step that would go below 0 or reach the last page's offset is dropped.
				if (nScrollX < 0 || nScrollX >= (pageCount - 1) * getWidth()) {
					break;
				}
				scrollBy(xDiff, 0);
			} else {
				if (xDiff > touchSlop || xDiff < -touchSlop) {
					touchState = TouchState.MOTION;
					enableDrawingCache();
				}
			}

			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (touchState == TouchState.MOTION) {
				// Velocity is in pixels per second. A fling faster than 1000 to the right goes
				// back a page and one faster than 1000 to the left goes forward, if that page
				// exists.
				velocityTracker.computeCurrentVelocity(1000);
				speedX = (int) velocityTracker.getXVelocity();
				int pg;
				if (speedX > 1000 && currentPage > 0) {
					pg = currentPage - 1;
					scrollToPage(pg);
				} else if (speedX < -1000 && currentPage < pageCount - 1) {
					pg = currentPage + 1;
					scrollToPage(pg);
				} else {
					int width = getWidth();
					// Slower releases snap to the nearest page: scrollX 700 on a 480-wide view
					// gives (700 + 240) / 480 = 1.
					pg = (getScrollX() + (width / 2)) / width;
					scrollToPage(pg);
				}
				velocityTracker.recycle();
				velocityTracker = null;
			}

			touchState = TouchState.IDLE;
			disableDrawingCache();
			break;

		}
		return true;
	}
}
