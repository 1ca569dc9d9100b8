/*
 * Form field that starts camera capture and keeps each captured picture in batchItems, keyed by
 * its capture time. When a capture returns, onMediaCaptured stores the picture, wraps it in a
 * one-item list and passes it to onMediaListed. onMediaListed opens BatchNavigator with callbacks
 * that remove or replace entries in the same map and rebuild the field view. showNotes replaces
 * the activity's content with a full-screen notes editor for one picture. It remembers the screen
 * shown before in the static sharedView, so OK and Back can restore it and DrawSession receives
 * it.
 */
package com.brasatix.device.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.streetsmart.feature.R;
import com.brasatix.biz.form.FormField;
import com.brasatix.biz.form.MultiMediaMessage;
import com.brasatix.collections.SortableList;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.camera.ImageListener;
import com.brasatix.device.camera.MediaCallback;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.StringUtils;

import java.io.File;

/**
 * CameraField is a form field that captures pictures with the camera and lets the user add notes to them.
 */
public class CameraField extends BaseField implements MediaCallback
{
  /**
   * Static, so a single view is shared by every CameraField; showNotes looks it up in the activity
   * when it is null and treats it as the screen to return to.
   */
  static View sharedView = null;

  public CameraField(Context context, FormField field)
  {
    super(field.getInt("ID"), field.getString("NAME"));

    // Builds the field's views before any listener is attached; after a capture or a delete,
    // buildView is called again with true as its first argument.
    buildView(context, false, false);

    // Only devices without a touch screen get a click listener on the icon here; it starts the
    // camera directly.
    if (!NativeActivity.instance.isTouchScreenDevice())
      iconView.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          launchCamera();
        }
      });

  }

  /**
   * Overwrites the return view for all instances, because the field is static.
   */
  public static void setSharedView(View value)
  {
    sharedView = value;
  }

  @Override
  protected StateListDrawable createIcon(Context context)
  {
    // StateListDrawable uses the first entry that matches, and the {0} state set matches any
    // state, so the plain camera image must stay last or it would hide the focused and pressed
    // images.
    StateListDrawable states = new StateListDrawable();
    states.addState(new int[]{android.R.attr.state_focused}, context.getResources().getDrawable(R.drawable.camera_selected));
    states.addState(new int[]{android.R.attr.state_pressed}, context.getResources().getDrawable(R.drawable.camera_selected));
    states.addState(new int[]{0}, context.getResources().getDrawable(R.drawable.camera));

    return states;
  }

  public void showNotes(final Context context, final MultiMediaMessage media)
  {
    try
    {
      File f = new File(media.getMediaPath());

      // A missing picture file shows an error dialog whose only button dismisses it, and no notes
      // screen is built.
      if (!f.exists())
      {
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int id)
          {
            dialog.dismiss();
          }
        };

        MessageDialog config = new MessageDialog("camera.error.page_title", Localizer.getInstance().getString("camera.error.mass_storage"), "confirm.ok", clickListener);

        config.useErrorIcon();
        config.setCancelable(true);

        DialogManager.getInstance().showDialog(config);

        return;
      }

      // With no shared view set, the activity's view with id 5000 is used as the return screen.
      if (sharedView == null)
        sharedView = NativeActivity.instance.findViewById(5000);

      // Held in a final local so the anonymous key and click handlers below can restore the screen
      // shown before the notes view.
      final View previousView = sharedView;

      RelativeLayout mainLayout = new RelativeLayout(context);
      mainLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

      // Title view
      HeaderView header = new HeaderView(context, Localizer.getInstance().getString("camera.pic.notes.title"), false);
      // Ids 1, 2 and 3 tell apart the header, the notes block and the image inside this
      // RelativeLayout, so the image can be placed BELOW the header and ABOVE the notes.
      header.setId(1);
      RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      mainLayout.addView(header, headerParams);

      // Notes view
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);

      LinearLayout notesLayout = new LinearLayout(context);
      notesLayout.setId(2);
      notesLayout.setLayoutParams(params);
      notesLayout.setOrientation(LinearLayout.VERTICAL);

      final EditText notesInput = new EditText(context)
      {
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event)
        {
          // Only the first Back event (repeat count 0) restores previousView; repeats from a held
          // key fall through to the default handling.
          if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
          {
            NativeActivity.instance.setContentView(previousView);
            return true;
          }

          return super.onKeyDown(keyCode, event);
        }
      };
      // Notes are capped at 1000 characters, and the input shows two to three lines.
      notesInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
      notesInput.setMinLines(2);
      notesInput.setMaxLines(3);

      // Non-empty saved notes are loaded so that editing a picture again starts from its earlier
      // text; otherwise the hint shows.
      if (media != null && media.getMediaNotes() != null && media.getMediaNotes().length() > 0)
        notesInput.setText(media.getMediaNotes());

      notesInput.setHint(Localizer.getInstance().getString("media.notes.help.text"));

      notesLayout.addView(notesInput);

      notesInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
      {
        @Override
        public void onFocusChange(View view, boolean hasFocus)
        {
          // Saves on focus loss too, so text typed before switching to the draw view is kept in
          // batchItems.
          if (!hasFocus)
          {
            media.setMediaNotes(notesInput.getText().toString());
            // batchItems is keyed by capture time, so this replaces the earlier entry for the same
            // picture.
            batchItems.put(media.getMultimediaTime(), media);
          }
        }
      });

      // Bottom bar of the notes view
      LinearLayout bottomBar = new LinearLayout(context);
      bottomBar.setBackgroundResource(android.R.drawable.bottom_bar);
      bottomBar.setOrientation(LinearLayout.HORIZONTAL);
      bottomBar.setGravity(Gravity.CENTER_VERTICAL);

      Button okButton = new Button(context){
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event)
        {
          // Same Back handling as the notes input, so Back returns to the earlier screen whichever
          // control has focus.
          if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
          {
            NativeActivity.instance.setContentView(previousView);
            return true;
          }

          return super.onKeyDown(keyCode, event);
        }
      };
      // The same params, with weight 1.0, are reused for both buttons, so OK and Draw take equal
      // shares of the bottom bar.
      okButton.setLayoutParams(params);
      okButton.setText(Localizer.getInstance().getString("confirm.ok"));
      ViewStyler.getInstance().apply(okButton, "form.button.text");

      okButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          InputMethodManager inputManager = (InputMethodManager) NativeActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
          // The keyboard is hidden before the text is stored and the earlier screen restored, so
          // it does not stay open over that screen.
          inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

          media.setMediaNotes(notesInput.getText().toString());
          batchItems.put(media.getMultimediaTime(), media);

          NativeActivity.instance.setContentView(previousView);
        }
      });

      Button drawButton = new Button(context){
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event)
        {
          if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
          {
            NativeActivity.instance.setContentView(previousView);
            return true;
          }

          return super.onKeyDown(keyCode, event);
        }
      };
      drawButton.setLayoutParams(params);

      Drawable icon = context.getResources().getDrawable(R.drawable.icon_draw);

      drawButton.setText(Localizer.getInstance().getString("media.preview.draw"));
      drawButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
      ViewStyler.getInstance().apply(drawButton, "form.button.text");

      drawButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          InputMethodManager inputManager = (InputMethodManager) NativeActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
          inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

          // Passes the picture, this notes layout, this field and the shared view to DrawSession;
          // this handler does not store the notes text itself, the focus-loss listener on the
          // input does.
          new DrawSession(media, context, mainLayout, CameraField.this, sharedView);
        }
      });

      bottomBar.addView(okButton);
      bottomBar.addView(drawButton);

      notesLayout.addView(bottomBar);
      notesLayout.requestFocusFromTouch();

      RelativeLayout.LayoutParams notesParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      // The notes block is pinned to the bottom, so the image added later fills the space between
      // it and the header.
      notesParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

      mainLayout.addView(notesLayout, notesParams);

      // Image view
      try
      {
        ImageView image = new ImageView(context);
        image.setId(3);
        // The image is decoded in its own try so that a failure only drops the picture from the
        // screen.
        image.setImageBitmap(BatchNavigator.decodeScaled(media.getMediaPath(), 4));
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);

        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        imageParams.addRule(RelativeLayout.BELOW, header.getId());
        imageParams.addRule(RelativeLayout.ABOVE, notesLayout.getId());

        mainLayout.addView(image, imageParams);
      }
      catch (OutOfMemoryError e)
      {
        // OutOfMemoryError is an Error, not an Exception, so the outer catch would not see it;
        // catching it here lets the notes screen open without the image.
        log.error("AndroidImageField", "Error in loading and displaying the image..", e);
      }

      // The notes screen replaces the whole activity content until OK or Back sets previousView
      // again.
      NativeActivity.instance.setContentView(mainLayout);
    }
    catch (Exception e)
    {
      log.error("AndroidImageField", "Error in displaying the notes view.", e);
    }
  }

  @Override
  public void onMediaListed(SortableList mediaList)
  {
    // Opens the browser on the given list with the field description and false, and listens for
    // deletions and edits made there.
    BatchNavigator.open(getDescription(), NativeActivity.instance, mediaList, false, new ImageListener()
    {
      @Override
      public void onImageDeleted(MultiMediaMessage media)
      {
        if (media != null)
        {
          // A deleted picture leaves the field: it leaves the map and its file is
          // deleted unless the field is read-only and the picture was already saved.
          batchItems.remove(media.getMultimediaTime());

          if (!readOnly || !savedItems.containsKey(media.getMultimediaTime()))
            getCameraService().deleteMedia(media.getMediaPath());

          // After the map entry and file are handled, the picture is removed and the field view is
          // rebuilt and redrawn so it shows the smaller set.
          media.remove();

          buildView(layout.getContext(), true, false);
          layout.invalidate();
        }
      }

      @Override
      public void onImageChanged(MultiMediaMessage media)
      {
        // An edited picture replaces the entry with the same capture time.
        if (media != null)
          batchItems.put(media.getMultimediaTime(), media);
      }
    });
  }

  @Override
  public void onMediaCaptured(MultiMediaMessage media)
  {
    // Ignores a null result or one whose path is blank, so the map never holds a picture without a
    // file path.
    if (media != null && !StringUtils.isBlank(media.getMediaPath()))
    {
      // Tags the picture with this field's getCount() value, then stores it under its capture
      // time.
      media.setFieldId(getCount());
      batchItems.put(media.getMultimediaTime(), media);

      // Resets BatchNavigator's index before the one-item list is opened.
      BatchNavigator.resetIndex();

      SortableList mediaList = new SortableList();
      mediaList.add(media);

      // The new picture is shown at once through the same browser and delete and edit callbacks
      // used for listed media.
      onMediaListed(mediaList);

      buildView(layout.getContext(), true, false);
      // The field view is rebuilt after the browser is opened, so it already counts the new
      // picture.
      layout.requestFocus();
      layout.invalidate();
    }
  }

  // This method launches the camera screen.
  protected void launchCamera()
  {
    // The camera service is started if it is not running, then capture starts with this field as its
    // media callback.
    if (!getCameraService().isRunning())
      getCameraService().start();

    iconView.requestFocus();

    // The service is started first when it is not running, because capture is asked of the running
    // service.
    getCameraService().startCapture(this, true);
  }

  @Override
  protected View.OnClickListener getClickListener()
  {
    return new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        InputMethodManager inputManager = (InputMethodManager) NativeActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard so it does not stay over the camera screen, then starts capture.
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        launchCamera();
      }
    };
  }

  @Override
  protected String getLabelText()
  {
    return Localizer.getInstance().getString("media.cam.desc.text");
  }
}
