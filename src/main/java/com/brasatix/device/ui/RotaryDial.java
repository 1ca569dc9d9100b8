/*
 * Draws a dial image with a blurred shadow and turns drags on it into direction notifications.
 * onDraw fixes the dial centre, and onTouchEvent converts each touch point to an angle around it.
 * updateDirection infers clockwise or counter-clockwise travel, and getActionAngle measures the
 * turn since startAngle. Each time that turn reaches angleThreshold degrees, the listener hears
 * the current direction and startAngle restarts there; lifting the finger resets the angles.
 */
package com.brasatix.device.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;

import com.streetsmart.feature.R;

public class RotaryDial extends View {

    public interface OnRotateListener {
        public void onDirectionChanged(boolean clockwise);
    }

    private float angle;
    private int centerX, centerY;
    private float startAngle = 0;
    private float previousAngle = 0;
    boolean clockwise = true;
    private Point lastPoint = new Point(0, 0);
	private int angleThreshold = 90;
	
	private BitmapDrawable baseDrawable;
	private static int blurRadius=20;
	private Bitmap shadow;
	private int shadowOffset[];
	private OnRotateListener listener;
	private boolean moved;

	public RotaryDial(Context context, OnRotateListener listener, int threshold) {
		super(context, null , 0);
		this.listener = listener;
		baseDrawable = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.dial_base);
		
		BlurMaskFilter filter = new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL);
		Paint p = new Paint();
		p.setMaskFilter(filter);

        shadowOffset = new int[2];
        // extractAlpha blurs the dial's alpha into a new bitmap and writes into shadowOffset where
        // it must be drawn relative to the dial.
        shadow = baseDrawable.getBitmap().extractAlpha(p, shadowOffset).copy(Bitmap.Config.ARGB_8888, true);
		
	}
	
	

	// Angle of (x, y) around the dial centre, measured clockwise from the top
	private float computeAngle(float x, float y){
		float angle = 0.0f;
		// Quadrants use dx = x - centerX and dy = centerY - y, so up is positive: e.g. dx 10 and
		// dy -10 (below right) give atan(1) = 45 and 180 - 45 = 135. Points on either axis fall to
		// the last branch and give 0.
		float progress = (x - centerX) / (centerY - y);
		if((x - centerX > 0) && ((centerY - y) > 0)){
			angle = ((float)Math.atan(progress)*180/(float)Math.PI);
		} else if((x - centerX) > 0 && (centerY - y) < 0){
			angle = 180 - ((float)Math.atan(-progress)*180/(float)Math.PI);
		} else if((x-centerX) < 0 && (centerY-y) < 0){
			angle = ((float)Math.atan(progress)*180/(float)Math.PI) +180;
		} else if((x - centerX) < 0 && (centerY - y) > 0){
	        angle = 360 - ((float)Math.atan(-progress)*180/(float)Math.PI);
	    }
	    else{
	        angle = 0;
	    }
	    
		return angle;
	}
	
	private void reset(){
		angle = 0;
		startAngle = 0;
		lastPoint = new Point(0,0);
		invalidate();		
	}
	
	private void updateDirection(Point p){
		boolean tmpClockWise = true;
		// The four tests ask whether this point and the last one lie in the same quadrant. Only
		// then is the angle change compared; otherwise the old direction is kept.
		if((p.x > centerX && lastPoint.x > centerX && centerY > p.y && centerY > lastPoint.y) ||
			(p.x > centerX && lastPoint.x > centerX && p.y > centerY && lastPoint.y > centerY) ||
			(centerX > p.x && centerX > lastPoint.x && p.y > centerY && lastPoint.y > centerY) ||
			(centerX > p.x && centerX > lastPoint.x && centerY > p.y && centerY > lastPoint.y)){
			tmpClockWise = previousAngle < angle;
		}
		else{
			tmpClockWise = clockwise;
		}
		// A reversal restarts the turn measurement from the current angle.
		if(tmpClockWise != clockwise){
			startAngle = this.angle;
		}
			
		lastPoint = p;
		clockwise = tmpClockWise;
	}
	
	private float getActionAngle(){
		float displacement = 0;
		
		// Handles passing through 0/360: clockwise from 350 to 20 gives 10 + 20 = 30, and
		// counter-clockwise from 10 to 340 gives 20 + 10 = 30. The plain difference can be
		// negative, so the caller takes its absolute value.
		if(clockwise && startAngle > angle){
			displacement = (360 - startAngle) + angle;
		} else 
			if(!clockwise && startAngle < angle){
			displacement = (360 - angle) + startAngle;
		} else {
			displacement = angle - startAngle;	
		}
		return displacement;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
        
		super.onDraw(canvas);
		int left = (getWidth() - baseDrawable.getIntrinsicWidth())/2;
		// Lifts the dial so its top sits above the view, e.g. a 400 px image gives top -20 - 40 =
		// -60 and centerY 140. Touch handling uses these centre values, which stay 0 until the
		// first draw.
		int top = -blurRadius-(int)(baseDrawable.getIntrinsicHeight()*0.1);
		
		centerX = left + (baseDrawable.getIntrinsicWidth()/2) ;
		centerY = top + (baseDrawable.getIntrinsicHeight()/2);
		
		baseDrawable.setBounds(left, top, left + baseDrawable.getIntrinsicWidth(), top + baseDrawable.getIntrinsicHeight());
	
		canvas.drawBitmap(shadow, left + shadowOffset[0], top + shadowOffset[1], null);
		
		canvas.drawBitmap(baseDrawable.getBitmap(), left, top, null);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		float x = event.getX();
		float y = event.getY();
		// Touches above the dial's top edge are consumed without effect.
		if(y < centerY - (baseDrawable.getIntrinsicHeight()/2)){
			return true;
		}
		
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			updateDirection(new Point((int)x, (int)y));
			angle = computeAngle(x, y);
			startAngle = angle;
			previousAngle = angle;
			return true;
		case MotionEvent.ACTION_MOVE:
			// The angle must be updated before updateDirection, which compares it with
			// previousAngle.
			angle = computeAngle(x, y);
			updateDirection(new Point((int)x, (int)y));
			if(Math.abs(getActionAngle()) >= angleThreshold){				
				if(listener != null)
					listener.onDirectionChanged(clockwise);
			
				moved = true;	
				startAngle = angle;	
			} else if(Math.abs(startAngle - angle) > 15 && moved){
				moved = true;
			}
			previousAngle = angle;
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
			reset();
			return true;
		}
		return super.onTouchEvent(event);
		
	}
}
