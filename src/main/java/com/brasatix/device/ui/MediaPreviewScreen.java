/*
 * Replaces the activity's content with a portrait preview of a list of media messages, built on
 * the navigation state held by BatchNavigator: the static item list and currentIndex. The screen
 * is a RelativeLayout with a header, a name bar, an image view and a bottom button bar. The bar
 * holds close, edit-notes and delete buttons, plus previous and next buttons when there is more
 * than one item. Back, close and deleting the last item each restore the view found by id 5000 and
 * the saved orientation. Note edits and deletes act on the caller's list and are reported to the
 * optional ImageListener.
 */
package com.brasatix.device.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.text.InputFilter;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brasatix.collections.SortableList;
import com.brasatix.biz.form.MultiMediaMessage;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.camera.ImageListener;
import com.brasatix.device.resources.Colors;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.resources.ViewStyler;

public class MediaPreviewScreen extends BatchNavigator {

    public MediaPreviewScreen(final String title, final Context context, final SortableList<MultiMediaMessage> items, final boolean isEditable, final ImageListener imageListener) {
        try {
            // The orientation is saved before forcing portrait, so the exit paths and the catch
            // block can restore it.
            savedOrientation = NativeActivity.instance.getRequestedOrientation();
            NativeActivity.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            currentIndex = 0;

        	// The static field now refers to the caller's list itself, so the edits and deletes
        	// below change that list.
        	BatchNavigator.items = items;

        	// The view with id 5000 is kept and set back as the content when the preview closes.
        	final View previousView = NativeActivity.instance.findViewById(5000);
        	final RelativeLayout layout = new RelativeLayout(context) {
        		// use this method to catch back key
        		@Override
        		public boolean onKeyDown(int keyCode, KeyEvent event) {
        			// Back restores the previous view and orientation and consumes the key; other
        			// keys fall through to the default handling.
        			if (keyCode == KeyEvent.KEYCODE_BACK) {
        				NativeActivity.instance.setContentView(previousView);
        				NativeActivity.instance.setRequestedOrientation(savedOrientation);
        				return true;
        			}
        	        return super.onKeyDown(keyCode, event);
        	    }
        	};

        	layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
        	// Focusable in touch mode so the layout can hold focus and receive key events such as
        	// back.
        	layout.setFocusableInTouchMode(true);

        	final HeaderView header = new HeaderView(context, title, false);
        	header.setFocusable(false);
        	// Fixed ids let the RelativeLayout rules and the findViewById calls locate the views:
        	// header 10, name bar 11, image 12, button bar 13, close 14, previous 16 and next 17.
        	header.setId(10);
        	RelativeLayout.LayoutParams headerLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        	headerLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        	layout.addView(header, headerLayout);

        	TextView nameLabel = new TextView(context);
        	nameLabel.setBackgroundResource(android.R.drawable.title_bar);
        	nameLabel.setId(11);
        	nameLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        	nameLabel.setFocusable(false);
        	nameLabel.setTextColor(Colors.getInstance().getColor("media.preview.header.text"));
        	ViewStyler.getInstance().apply(nameLabel, "media.preview.header.text");
        	nameLabel.setShadowLayer(4, 0, 0, Colors.getInstance().getColor("default.shadow"));
        	nameLabel.setMaxLines(1);
        	RelativeLayout.LayoutParams nameLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        	nameLayout.addRule(RelativeLayout.BELOW, header.getId());
        	layout.addView(nameLabel, nameLayout);

        	LinearLayout buttonLayout = new LinearLayout(context);

        	buttonLayout.setFocusable(false);
        	buttonLayout.setId(13);
        	buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        	buttonLayout.setBackgroundResource(android.R.drawable.bottom_bar);
        	buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        	buttonLayout.setGravity(Gravity.CENTER_VERTICAL);
        	final Button closeButton = createNavButton(context, Localizer.getInstance().get("media.preview.close"), previousView);
        	closeButton.setFocusableInTouchMode(true);
        	closeButton.setId(14);
        	closeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Hides any open soft keyboard before the previous view and orientation are
					// restored.
					InputMethodManager imm = (InputMethodManager)NativeActivity.instance.getSystemService(
						      Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    				NativeActivity.instance.setRequestedOrientation(savedOrientation);

					NativeActivity.instance.setContentView(previousView);
				}
        	});

        	Button editButton = createNavButton(context, Localizer.getInstance().get("media.preview.edit.notes"), previousView);
        	editButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// A new editor is built on each press. It shows 2 to 3 lines, accepts at most
					// 1000 characters and starts with the current item's notes.
					final EditText editNotes = new EditText(context);
					editNotes.setMinLines(2);
					editNotes.setMaxLines(3);
					editNotes.setPrivateImeOptions("KC_IME_MULTILINE_HAS_NEXT_FOCUSABLE:true");
					InputFilter[] FilterArray = new InputFilter[1];
					FilterArray[0] = new InputFilter.LengthFilter(1000);
					editNotes.setFilters(FilterArray);
					editNotes.setText(BatchNavigator.items.get(currentIndex).getMediaNotes());
					DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							MultiMediaMessage item = BatchNavigator.items.get(currentIndex);
							item.setMediaNotes(editNotes.getText().toString());
							// notifies the listener of the changed notes
							if(imageListener != null) {
								// The item is reported, then removed and re-added at the same index.
								imageListener.onImageChanged(item);
							}
							BatchNavigator.items.remove(currentIndex);
							BatchNavigator.items.add(currentIndex, item);
							// Focus goes back to the close button once the dialog is dismissed,
							// after both OK and cancel.
							dialog.dismiss();
							closeButton.requestFocus();
						}
					};
					DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							closeButton.requestFocus();
						}
					};

					MessageDialog mediaNotes = new MessageDialog("media.preview.edit.notes", null, "confirm.ok", "confirm.cancel", ok, cancel);
					mediaNotes.setCustomView(editNotes);
		        	DialogManager.getInstance().showDialog(mediaNotes);

				}
        	});

        	Button deleteButton = createNavButton(context, Localizer.getInstance().get("media.preview.delete"), previousView);
        	deleteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					InputMethodManager imm = (InputMethodManager)NativeActivity.instance.getSystemService(
						      Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

					// The listener receives the item before it is removed, while currentIndex
					// still points to it.
					if(imageListener != null) {
						// notifies the listener of the deleted item
						imageListener.onImageDeleted(BatchNavigator.items.get(currentIndex));
					}

		        	BatchNavigator.items.remove(currentIndex);

		        	// An empty list closes the preview. Otherwise the index steps back one when
		        	// possible, or else stays at 0. Example: for [a, b, c] at index 2, deleting c
		        	// shows b at index 1; at index 0, deleting a shows b, which is now at index 0.
		        	if (BatchNavigator.items.size() == 0) {
    					NativeActivity.instance.setRequestedOrientation(savedOrientation);
		        		NativeActivity.instance.setContentView(previousView);
		        	} else if ((currentIndex - 1) >= 0) {
	        			currentIndex--;
	        			showItem(layout, currentIndex);
		        	} else if(BatchNavigator.items.size() > currentIndex) {
		        		showItem(layout, currentIndex);
		        	}

		        	// with a single item left the navigation buttons are removed
		                if(BatchNavigator.items.size() == 1) {
		                    // The bar and the two buttons are looked up by ids 13, 16 and 17, and
		                    // the null checks let any of them be absent.
		                    LinearLayout myButtonLayout = (LinearLayout)layout.findViewById(13);
		                    if(myButtonLayout != null) {
		                            Button prevButton = (Button)layout.findViewById(16);
		                            if(prevButton != null) {
		                                myButtonLayout.removeView(prevButton);
		                            }
		                            Button nextButton = (Button)layout.findViewById(17);
		                            if(nextButton != null) {
		                                myButtonLayout.removeView(nextButton);
		                            }
		                    }
		                }


				}
        	});

        	buttonLayout.addView(closeButton);

	        buttonLayout.addView(editButton);

        	buttonLayout.addView(deleteButton);



        	// Previous and next are added only for more than one item. Inserted at 0 and then at
        	// 4, which is the end after the first insert, the bar reads previous, close, edit,
        	// delete, next.
        	if (items.size() > 1) {

        		Button prevButton = createNavButton(context, "<", previousView);
	        	prevButton.setId(16);
        		// Fixed size of 28 by 45 pixels.
        		prevButton.setLayoutParams(new LinearLayout.LayoutParams(28, 45));
        		prevButton.setOnClickListener(new View.OnClickListener() {

    				@Override
    				public void onClick(View view) {
    					// Stops at the first item; there is no wrap-around.
    					if (layout != null && currentIndex > 0) {
		        			currentIndex--;
		        			showItem(layout, currentIndex);
		        		}
    				}
        		});

        		Button nextButton = createNavButton(context, ">", previousView);
	        	nextButton.setId(17);
        		nextButton.setLayoutParams(new LinearLayout.LayoutParams(28, 45));
        		nextButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
    					// Stops at the last item. The bound is checked against the current list
    					// size because deletes shrink the list.
    					if (layout != null && currentIndex < BatchNavigator.items.size()-1) {
    						currentIndex++;
    						showItem(layout, currentIndex);
    					}
    					view.requestFocus();
					}
        		});


      			buttonLayout.addView(prevButton, 0);
	        	buttonLayout.addView(nextButton, 4);
        	}

        	RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        	buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        	layout.addView(buttonLayout, buttonLayoutParams);

        	final ImageView imageView = new ImageView(context);
        	imageView.setFocusable(false);
        	imageView.setId(12);
        	imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        	RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        	imageViewParams.addRule(RelativeLayout.BELOW, nameLabel.getId());
        	// The image fills the space between the name bar and the button bar; the ABOVE rule
        	// relies on the bar's id 13 set earlier.
        	imageViewParams.addRule(RelativeLayout.ABOVE, buttonLayout.getId());

        	layout.addView(imageView, imageViewParams);

        	// The first item is shown before the layout becomes the activity content.
        	showItem(layout, currentIndex);

        	// Touches on the layout go to a GestureDetector driven by a SwipeListener bound to
        	// this layout. The detector's result decides whether the touch is consumed.
        	final GestureDetector gestureDetector = new GestureDetector(new SwipeListener(layout));

        	layout.setOnTouchListener(new View.OnTouchListener() {
        		@Override
        		public boolean onTouch(View v, MotionEvent event) {
        			return gestureDetector.onTouchEvent(event);
        		}
        	});

        	NativeActivity.instance.setContentView(layout);
		} catch(Exception exception) {
			// The content view is replaced only as the try block's last step, so a failure during
			// setup leaves the previous screen showing with its orientation restored.
			exception.printStackTrace();
			NativeActivity.instance.setRequestedOrientation(savedOrientation);
		}
    }
}
