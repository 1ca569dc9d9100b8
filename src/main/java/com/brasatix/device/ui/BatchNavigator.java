/*
 * Holds the static state shared by the media batch viewer: the item list, the listener told of
 * edits, the current index, a saved screen orientation and the current view. open hands the items
 * to a touch or a key-driven preview screen. showItem fills a page with one item's position text,
 * image and notes, commitText writes the notes field back to the current item, and SwipeListener
 * moves the index on horizontal flings. items and listener are read but never assigned in this
 * code, so they must be set before showItem, commitText or a fling runs.
 */
package com.brasatix.device.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasatix.biz.form.MultiMediaMessage;
import com.brasatix.collections.SortableList;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.camera.ImageListener;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.util.Logger2;

public class BatchNavigator
{
  /**
   * Restored as the requested orientation when a nav button gets key code 4; stays -1 unless
   * assigned elsewhere.
   */
  protected static int savedOrientation = -1;
  protected static SortableList<MultiMediaMessage> items;
  protected static ImageListener listener;
  protected static int currentIndex = 0;
  private static final Logger2 log = Logger2.getLogger("UIInfo");


  public static Bitmap decodeScaled(String file, int scale)
  {
    // The first decode only reads the image size into op, so the second decode can pick a sample
    // size.
    BitmapFactory.Options op = new BitmapFactory.Options();
    op.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(file, op);

    WindowManager wm = (WindowManager)NativeActivity.instance.getSystemService("window");

    Display disp = wm.getDefaultDisplay();
    int width = disp.getWidth();
    int height = disp.getHeight();
    boolean flag;
    int bitmapRatio;
    if (scale <= 0) {
        // With no scale, the ratio uses the dimension whose difference from the display is larger,
        // e.g. a 3000x1000 image on a 1000x800 display differs by 2000 in width against 200 in
        // height, so 3000/1000 = 3.
        flag = Math.abs(op.outHeight - height) < Math.abs(op.outWidth - width);
    	if(flag)
    		bitmapRatio = op.outWidth / width;
    	else
    		bitmapRatio = op.outHeight / height;
    	
    } else {
        // With a scale the ratio is height-based, e.g. scale 4, image height 2400 and display
        // height 800 give 4*2400/800 = 12.
        bitmapRatio = (scale * op.outHeight) / height;
    }
    
	// Rounds the ratio down to a power of two: 12 gives log2 of about 3.58, floor 3, sample size
	// 8, and 3 gives 2.
	op.inSampleSize = (int)Math.pow(2D, Math.floor(Math.log(bitmapRatio) / Math.log(2D)));
	op.inJustDecodeBounds = false;
    Bitmap scaledBitmap =  BitmapFactory.decodeFile(file, op);
    return scaledBitmap;
  }

  protected static class SwipeListener extends GestureDetector.SimpleOnGestureListener{
	  private View view;
	  public SwipeListener(View view) {
		  this.view = view;
	  }
	  
	@Override
	public boolean onDown(MotionEvent e) {
		// Any touch first commits the notes. Returning true is needed for GestureDetector to
		// report the later fling.
		BatchNavigator.commitText(view);
		return true;
	}  
	  
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
        try {
            // A fling counts when it travels more than 120 pixels horizontally at over 200 pixels
            // per second; a right-to-left fling goes to the next item.
            if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200)
            {
                // Right to left swipe
              if (view != null) {
                // The index never leaves the list: no move past the last item here, and none
                // before the first below.
                if (currentIndex < items.size() - 1) {
                  commitText(view);
                  BatchNavigator.currentIndex += 1;
                  BatchNavigator.showItem(view, BatchNavigator.currentIndex);
                }
              }
            }
            else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200)
            {
              if (view != null) {
                if (currentIndex > 0) {
                  commitText(view);
                  BatchNavigator.currentIndex -= 1;
                  BatchNavigator.showItem(view, BatchNavigator.currentIndex);
                }
              }
            }else{
            	commitText(view);
            }
          } catch (Exception e) {
            // Errors are logged and swallowed, and the fling is still reported as handled.
            log.error("AndroidMediaUtils", "<------------- Error in gesture swipe...");
          }
          return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}
	  
  }


  static View currentView;

  protected static Button createNavButton(Context context, String title, final View page)
  {
    Button button = new Button(context)
    {
      @Override
      public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 leaves the viewer: it resets the index, shows the given page again and
        // restores the saved orientation.
        if (keyCode == 4) {
          BatchNavigator.currentIndex = 0;
          NativeActivity.instance.setContentView(page);
          NativeActivity.instance.setRequestedOrientation(BatchNavigator.savedOrientation);
          return true;
        }

        return super.onKeyDown(keyCode, event);
      }
    };
    // Weight 1 lets buttons placed in one row share its width equally.
    button.setLayoutParams(new LinearLayout.LayoutParams(-1, -2, 1.0F));
    button.setText(title);
    ViewStyler.getInstance().applyStyle((TextView)button, "form.button.text");
    return button;
  }

  public static void resetIndex()
  {
    currentIndex = 0;
  }

  public static void commitText(View view)
  {
    InputMethodManager imm = (InputMethodManager)NativeActivity.instance.getSystemService("input_method");

    // The keyboard is hidden even when there is nothing to commit.
    imm.hideSoftInputFromWindow(view.getWindowToken(), 2);

    EditText et = (EditText)view.findViewById(15);
    // An empty notes field leaves the item's stored notes unchanged, so notes cannot be cleared
    // this way.
    if ((et.getText() != null) && (et.getText().length() > 0))
    {
      String newNotes = et.getText().toString();
      items.get(currentIndex).setMediaNotes(newNotes);
      MultiMediaMessage item = (MultiMediaMessage)items.get(currentIndex);
      if (listener != null) {
        listener.onImageChanged(item);
      }
      // Removing and re-inserting at the same index keeps the item in place in the list.
      items.remove(currentIndex);
      items.add(currentIndex, item);
    }
  }

  public static void setCurrent(View view, int index) {
    currentView = view;
    currentIndex = index;
  }

  public static void onItemChanged(MultiMediaMessage item)
  {
  }

  public static void open(String description, Context context, SortableList<MultiMediaMessage> items, boolean allowMultiple, ImageListener itemListener) {
    // Touch-screen devices get MediaPreviewView and others MediaPreviewScreen; both receive the
    // same arguments.
    if (NativeActivity.instance.isTouchScreenDevice())
      new MediaPreviewView(description, context, items, allowMultiple, itemListener);
    else
      new MediaPreviewScreen(description, context, items, allowMultiple, itemListener);
  }

  protected static void showItem(View view, int index)
  {
    TextView tv = (TextView)view.findViewById(11);
    // The position is 1-based, e.g. index 0 of 3 items shows "1 of 3".
    tv.setText((index + 1) + " of " + items.size());
    tv.invalidate();

    ImageView image = (ImageView)view.findViewById(12);
    // Uses scale 4, so the sample size comes from the image height alone.
    image.setImageBitmap(decodeScaled(((MultiMediaMessage)items.get(index)).getMediaPath(), 4));
    image.invalidate();

    // The notes field is filled only on touch screens; other pages are not expected to hold one
    // under id 15.
    if (NativeActivity.instance.isTouchScreenDevice()) {
      EditText notes = (EditText)view.findViewById(15);
      notes.setText(((MultiMediaMessage)items.get(index)).getMediaNotes());
      notes.invalidate();
    }
    Button previous = (Button)view.findViewById(14);
    previous.requestFocus();
  }
}
