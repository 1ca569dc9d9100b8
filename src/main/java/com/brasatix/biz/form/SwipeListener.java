/*
 * Sorts a touch drag into one of four swipe directions and keeps the result for callers to read
 * through getGesture or isSwiping.
 */
package com.brasatix.biz.form;

import android.view.MotionEvent;
import android.view.View;

public class SwipeListener implements View.OnTouchListener
{

    /**
     * Down position; every move is compared with it, so distances are measured from where the
     * touch started, not from the last move.
     */
    private float   startX;
    private float   startY;
    private float   currentX;
    private float   currentY;
    private Gesture state = Gesture.None;

    public boolean isSwiping()
    {
        return state != Gesture.None;
    }

    public Gesture getGesture()
    {
        return state;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        switch (event.getAction())
        {

        case MotionEvent.ACTION_DOWN:
            startX = event.getX();
            startY = event.getY();
            // Every new touch clears the last gesture. The down event is left to the list, so a
            // tap (or a swipe ending in one) still reaches its item click listener.
            state = Gesture.None;
            return false;

        // Horizontal movement wins, and Y is only checked when the X distance is at most 100 px.
        // For example, start X 300 and current X 150 give diffX 150, past the threshold and
        // positive, so the gesture is RL.
        case MotionEvent.ACTION_MOVE:
            currentX = event.getX();
            currentY = event.getY();

            float diffX = startX - currentX;
            float diffY = startY - currentY;

            if( Math.abs(diffX) > 100 )
            {
                if( diffX < 0 )
                {
                    state = Gesture.LR;
                }
                else if( diffX > 0 )
                {
                    state = Gesture.RL;
                }
            }
            else
            {
                // A vertical swipe returns false so the move is left unconsumed; horizontal swipes
                // and short moves return true.
                if( Math.abs(diffY) > 100 )
                {
                    if( diffY < 0 )
                    {
                        state = Gesture.TB;
                    }
                    else if( diffY > 0 )
                    {
                        state = Gesture.BT;
                    }
                    else
                    {
                        return true;
                    }
                    return false;
                }
            }

            return true;
        case MotionEvent.ACTION_UP:
            return false;
        default:
            return false;
        }
    }

    public enum Gesture
    {
        LR,
        RL,
        TB,
        BT,
        None
    }
}
