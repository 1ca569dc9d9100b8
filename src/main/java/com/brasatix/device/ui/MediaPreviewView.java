/*
 * Builds a full-screen preview of a list of media items and swaps it in as the activity's content:
 * a header, a title bar, the image between the title and a bottom panel, and a notes field above a
 * row of buttons. The constructor saves and unlocks the screen orientation. Every way out (the
 * back key in the root or the notes field, OK, or deleting the last item) puts back the saved
 * orientation and the view that was showing before. The item shown is chosen by currentIndex,
 * which the delete path moves and the back paths reset to 0. Notes edited in the dialog go into
 * the list at the same index and are reported to the image listener.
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
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.streetsmart.feature.R;
import com.brasatix.biz.form.MultiMediaMessage;
import com.brasatix.collections.SortableList;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.camera.ImageListener;
import com.brasatix.device.resources.Colors;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.util.AnalyticsUtil;

/**
 * State used here, such as items, currentIndex, currentView and savedOrientation, is inherited
 * rather than declared here; all the work happens in the constructor.
 */
@SuppressWarnings("serial")
public class MediaPreviewView extends BatchNavigator 
{
	
	public MediaPreviewView(final String label, final android.content.Context context, final SortableList<MultiMediaMessage> mediaItems, boolean isReadonly, final ImageListener listener)
	{
		try
		{
			// The orientation in effect is saved before unlocking it, so closing the preview puts it back.
			savedOrientation = NativeActivity.instance.getRequestedOrientation();
			NativeActivity.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			items = mediaItems;
			// The listener goes into a static field of BatchNavigator, so each new preview
			// replaces the one set by the last.
			BatchNavigator.listener = listener;
			// Looked up only while currentView is null; every exit below returns to this view.
			if(currentView==null) 
			{
				currentView = NativeActivity.instance.findViewById(5000);
			}
			
			//RELATIVE LAYOUT - OUTER
			final RelativeLayout root = new RelativeLayout(context)
			{
				@Override
				public boolean onKeyDown(int keyCode, KeyEvent event) 
				{
			    	// Back resets the index to the first item and goes back to the main view and
			    	// orientation without calling commitText.
			    	if(keyCode == KeyEvent.KEYCODE_BACK)
			    	{
			    		currentIndex = 0;
						NativeActivity.instance.setContentView(currentView);
						NativeActivity.instance.setRequestedOrientation(savedOrientation);
						return true;
			    	}	
					return super.onKeyDown(keyCode, event);
				}
			};
			
			root.setLayoutParams (new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
			// Focusable in touch mode so the root can hold focus and receive the back key its
			// onKeyDown handles.
			root.setFocusableInTouchMode(true);
		
			//HEADER
			final HeaderView header = new HeaderView(context, label, false);  	
			header.setFocusable(false);					
			// The ids 10 to 15 and 20 are what the RelativeLayout rules refer to: the title goes
			// below 10, and the image goes below 11 and above 20, so they must stay distinct
			// within root.
			header.setId(10);
		  	RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			root.addView(header,headerParams);
			
			//TITLE
			TextView title = new TextView(context);
			title.setBackgroundResource(android.R.drawable.title_bar);
	    	title.setId(11);
			title.setGravity(Gravity.CENTER);
			title.setFocusable(false);
			title.setTextColor(Colors.getInstance().getColor("media.preview.header.text"));
			ViewStyler.getInstance().applyStyle(title, "media.preview.header.text");
			title.setShadowLayer(4, 0, 0, Colors.getInstance().getColor("default.shadow"));
			title.setMaxLines(1);				
			RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			titleParams.addRule(RelativeLayout.BELOW, header.getId());
			root.addView(title,titleParams);
			
			//MEDIA NOTES
			LinearLayout.LayoutParams notesParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,1);
			LinearLayout bottomPanel = new LinearLayout(context);
			bottomPanel.setId(20);
			bottomPanel.setLayoutParams(notesParams);	
			bottomPanel.setOrientation(LinearLayout.VERTICAL);
			final EditText notes = new EditText(context)
			{
				@Override
				public boolean onKeyDown(int keyCode, KeyEvent event) 
				{
			    	if(keyCode == KeyEvent.KEYCODE_BACK)
			    	{
			    		// Only the first event of a held back key exits, so key repeats don't run
			    		// the exit again; the root's handler has no such check.
			    		if(event.getRepeatCount() == 0)
			    		{
			    			currentIndex = 0;
							NativeActivity.instance.setContentView(currentView);
							NativeActivity.instance.setRequestedOrientation(savedOrientation);
							return true;
			    		}	
			    	}	
					return super.onKeyDown(keyCode, event);
				}
			};
			// Notes here and in the edit dialog are capped at 1000 characters.
			notes.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1000) });
			notes.setMinLines(2);
			notes.setId(15);
			notes.setMaxLines(3);
			
			// Prefilled only when the current item has non-empty notes; otherwise the hint shows.
			if(mediaItems.get(currentIndex) != null && mediaItems.get(currentIndex).getMediaNotes()!= null 
					&& mediaItems.get(currentIndex).getMediaNotes().length() > 0)
				notes.setText(mediaItems.get(currentIndex).getMediaNotes()); 
			
			notes.setHint(Localizer.getInstance().getString("media.notes.help.text"));
			bottomPanel.addView(notes);
			
			//BUTTONS
			LinearLayout buttons = new LinearLayout(context);
			buttons.setFocusable(false);					
			buttons.setId(13);
			LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			buttons.setLayoutParams(buttonsParams);		
			buttons.setBackgroundResource(android.R.drawable.bottom_bar);
			buttons.setOrientation(LinearLayout.HORIZONTAL);
			buttons.setGravity(Gravity.CENTER_VERTICAL);
			
			final Button okButton  = createNavButton(context,Localizer.getInstance().getString("media.preview.ok"), currentView);
			okButton.setId(14);
			okButton.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// Of the exits, only this one runs commitText; the back key and delete paths
					// leave without it.
					commitText(root);
					okButton.requestFocus();
					NativeActivity.instance.setRequestedOrientation(savedOrientation);
					NativeActivity.instance.setContentView(currentView);
				}
			});
		
			Button editButton  = createNavButton(context,Localizer.getInstance().getString("media.preview.edit.notes"), currentView);
			editButton.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					final EditText dialogNotes = new EditText(context);
					dialogNotes.setMinLines(2);
					dialogNotes.setMaxLines(3);
					dialogNotes.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1000) });
					dialogNotes.setText(mediaItems.get(currentIndex).getMediaNotes());
					
					DialogInterface.OnClickListener saveListener = new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton) 
						{
							// The item is updated in place and reported to the listener, then
							// removed and added back at currentIndex.
							MultiMediaMessage modified = mediaItems.get(currentIndex);
							modified.setMediaNotes(dialogNotes.getText().toString());
							if(listener != null)
							{
								listener.onImageChanged(modified);	
							}
							
							mediaItems.remove(currentIndex);
							mediaItems.add(currentIndex,modified);
							
							dialog.dismiss();
							okButton.requestFocus();
						}
			    	};
			    	
			    	DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton) 
						{
							dialog.dismiss();
							okButton.requestFocus();
						}
			    	};	
			    	
			    	MessageDialog dialog = new MessageDialog("media.preview.edit.notes",null,"confirm.ok","confirm.cancel",saveListener,cancelListener);
			    	dialog.setCustomView(dialogNotes);
					DialogManager.getInstance().showDialog(dialog);
				}
			});
			editButton.setVisibility(View.GONE);		
			
			//DRAW BUTTON
			Button drawButton  = createNavButton(context,Localizer.getInstance().getString("media.preview.draw"), currentView);  
			drawButton.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.icon_draw), null, null, null);
			drawButton.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// Notes are committed before a DrawSession is handed the current item, the
					// list, root, the return view and the index.
					commitText(root);			
					AnalyticsUtil.logEvent("Draw.Image.Tap");
					new DrawSession(mediaItems.get(currentIndex),label,mediaItems,context,listener,root,currentView,currentIndex);
				    okButton.requestFocus();
				}
			});
			
			Button deleteButton  = createNavButton(context,Localizer.getInstance().getString("media.preview.delete"), currentView);  
			deleteButton.setOnClickListener(new View.OnClickListener () 
			{
				@Override
				public void onClick(View v) 
				{
					InputMethodManager imm = (InputMethodManager)NativeActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
				    // The soft keyboard is hidden first, since the content may switch back to the
				    // main view below.
				    imm.hideSoftInputFromWindow(v.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
						    	
					if(listener != null)
					{
						// The listener is told of a delete before the media
						// is discarded and removed from the list.
						listener.onImageDeleted(mediaItems.get(currentIndex));
					}
					
					// onItemChanged sees the item before it leaves the list.
					onItemChanged(mediaItems.get(currentIndex));
					mediaItems.remove(currentIndex);
					
					if(mediaItems.size() == 0)
					{
						NativeActivity.instance.setRequestedOrientation(savedOrientation);
						NativeActivity.instance.setContentView(currentView);
					}
					else
					{
						// After a removal the index steps back one when it can: deleting index 2
						// of 4 items shows index 1; deleting index 0 of 3 keeps index 0, which now
						// holds the former second item.
						if(currentIndex - 1 >= 0)
							currentIndex--;
						else if(mediaItems.size() <= currentIndex)
							return;
						
						showItem(root, currentIndex);				
					}		
				}
	    	});
				
			// Read-only mode hides only the draw button; delete stays available.
			if(isReadonly)
			{
				drawButton.setVisibility(View.GONE);
			}
			else
			{
				drawButton.setVisibility(View.VISIBLE);
			}
	    	
			buttons.addView(okButton);
			buttons.addView(editButton);		
			buttons.addView(drawButton);
			buttons.addView(deleteButton);
			
			bottomPanel.addView(buttons);
			bottomPanel.requestFocusFromTouch();
			RelativeLayout.LayoutParams bottomPanelParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
  			bottomPanelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			root.addView(bottomPanel, bottomPanelParams);
			
			//IMAGE
			final ImageView image = new ImageView(context);
			image.setFocusable(false);					
			image.setId(12);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            // The image fills the space between the title bar and the bottom panel, which is
            // pinned to the parent's bottom.
            imageParams.addRule(RelativeLayout.BELOW, title.getId());
            imageParams.addRule(RelativeLayout.ABOVE, bottomPanel.getId());
			root.addView(image, imageParams);
			
			//DISPLAY THE MEDIA
			showItem(root, currentIndex);
		    
			//ADD SWIPE LISTENER
		    final GestureDetector detector = new GestureDetector(new SwipeListener(root));
		    root.setOnTouchListener(new View.OnTouchListener() 
			{
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
					return detector.onTouchEvent(event);
				}
		    });
		    
			// The preview replaces the activity content only after every view is built, so a
			// failure above leaves the main view in place.
			NativeActivity.instance.setContentView(root);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// On any exception the stack trace is printed and the saved orientation restored,
			// which undoes the unlock done at the start.
			NativeActivity.instance.setRequestedOrientation(savedOrientation);
		}
	}
}
