/*
 * Form field whose icon opens a full-screen signature pad in place of the activity's content, then
 * saves the drawing as a PNG and records it. SignatureCanvas draws finger strokes into an
 * off-screen bitmap. The Save button writes that bitmap to a file, wraps it with size, type, notes
 * and time in a MultiMediaMessage stored in batchItems, and rebuilds the field view.
 * showSignatureView and showMainView swap the activity content back and forth, and showMainView
 * restores the view captured when the field was created. Whether batchItems is empty decides
 * whether Save starts disabled.
 */
package com.brasatix.device.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.StateListDrawable;
import android.os.Environment;
import android.os.StatFs;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;

import com.streetsmart.feature.R;
import com.brasatix.biz.form.FormField;
import com.brasatix.biz.form.MultiMediaMessage;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.resources.ViewStyler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Form field whose button opens a full-screen signature pad. Each saved signature becomes a
 * MultiMediaMessage stored in batchItems.
 */
public class SignatureField extends BaseField
{

    /**
     * Drawing surface. Finished strokes are burned into bitmap through canvas, while the stroke in
     * progress lives in path and is painted over the bitmap on each onDraw.
     */
    class SignatureCanvas extends View
    {
        private Bitmap bitmap;
        private Canvas canvas;
        /**
         * Set by any handled touch. While true, onSizeChanged keeps the current bitmap instead of
         * starting a blank one.
         */
        public boolean hasStrokes = false;
        private Path path;
        private Paint bitmapPaint;
        private Paint strokePaint;
        private float lastX;
        private float lastY;
        /**
         * Byte length of the last file written by saveToFile. It is read when the media record is
         * built.
         */
        public long fileSize;
        
        public SignatureCanvas(Context c)
        {
            super(c);
            path = new Path();
            bitmapPaint = new Paint(Paint.DITHER_FLAG);
            strokePaint = new Paint();
            strokePaint.setAntiAlias(true);
            strokePaint.setDither(true);
            strokePaint.setColor(Color.BLACK);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setStrokeWidth(Screen.BUTTON_ID_3);
        }      

        /**
         * Replaces any previous bitmap with a blank white one of the given size, so all earlier
         * strokes are dropped. clear relies on this.
         */
        private void initBitmap(int width, int height)
        {
            bitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            canvas.save();

        }

        @Override
        protected void onConfigurationChanged(Configuration newConfig)
        {
            super.onConfigurationChanged(newConfig);
            // A configuration change rebuilds the whole pad with a new canvas and notes field.
            // Only the trimmed notes text is carried over through savedText; the drawn strokes are
            // not.
            savedText = notesField.getText().toString().trim();
            showSignatureView(NativeActivity.instance);
            notesField.setText(savedText);
        }        
        
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh)
        {
            // A fresh bitmap is made on first layout, or while nothing has been drawn; once
            // strokes exist, a resize keeps the old bitmap. The positive-size check keeps a zero
            // width or height away from Bitmap.createBitmap, which rejects it.
            if (canvas == null || !hasStrokes)
            {
                if (w > 0 && h > 0)
                {
                    initBitmap(w, h);
                }
            }
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            // Committed strokes are drawn first, then the live path on top.
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
            canvas.drawPath(path, strokePaint);
        }

        private void startStroke(float x, float y)
        {
            // Each stroke starts a new path, because earlier strokes are already in the bitmap.
            path.reset();
            path.moveTo(x, y);
            lastX = x;
            lastY = y;
        }
        
        private boolean hasEnoughSpace(long size)
        {
            // Returns true when free external bytes (block size times available blocks) are below
            // size. saveToFile negates the result, so external storage is chosen when at least
            // size bytes are free.
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            long blockSize = stat.getBlockSize();
            long blocks = stat.getAvailableBlocks();
            long providedsize = blockSize * blocks;
            return (providedsize < size);
        }
        
        private void extendStroke(float x, float y)
        {
            float dx = Math.abs(x - lastX);
            float dy = Math.abs(y - lastY);
            // Moves under 4 pixels on both axes are ignored and lastX/lastY stay put, so small
            // moves add up until one axis reaches 4. Each accepted point adds a quadratic curve
            // controlled by the previous point and ending at the midpoint. For example, going from
            // (10,10) to (20,14) ends the curve at (15,12).
            if (dx >= 4 || dy >= 4)
            {
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                lastX = x;
                lastY = y;
                // With no saved signature yet, the first accepted movement enables Save.
                if(isFieldEmpty()) {
                    saveButton.setEnabled(true);
                }
            }
            log.info("AndroidSignatureField", " " + NativeActivity.instance.getResources().getConfiguration().orientation);
            // Runs on every move event, accepted or not. If the recorded orientation equals the
            // portrait configuration value and the device now shows landscape, sensor landscape is
            // requested. Otherwise, if the recorded value equals the landscape activity constant,
            // user portrait is requested.
            if(NativeActivity.screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
            	if(NativeActivity.instance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            		NativeActivity.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            		log.info("AndroidSignatureField", " SCREEN_ORIENTATION_LANDSCAPE ");
            	}
            } else {
            	if(NativeActivity.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            		NativeActivity.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
            		log.info("AndroidSignatureField", " SCREEN_ORIENTATION_PORTRAIT");
            	}
            }
        }

        private void finishStroke()
        {
            // Ends the path at the last accepted point, burns it into the bitmap and empties it,
            // so onDraw then shows only the bitmap.
            path.lineTo(lastX, lastY);
            canvas.drawPath(path, strokePaint);
            path.reset();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            float x = event.getX();
            float y = event.getY();
            // Down, move and up each update the path, trigger a redraw and mark the canvas as
            // drawn. Any other action is consumed without a redraw.
            switch (event.getAction())
            {
            case MotionEvent.ACTION_DOWN:
                startStroke(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                extendStroke(x, y);
                break;
            case MotionEvent.ACTION_UP:
                finishStroke();
                break;
            default:
                return true;
            }
            invalidate();
            // This is set even by a bare tap with no movement.
            hasStrokes = true;
            return true;
        }

        public String getImageFormat()
        {
            return "png";
        }

        public void clear()
        {
            // Re-creates the bitmap at the view's current size. The caller resets hasStrokes and
            // invalidates the view.
            initBitmap(this.getWidth(), this.getHeight());
        }

        public String saveToFile() throws IOException
        {
            File file;
            // The required space is estimated from the uncompressed bitmap as row bytes times
            // height. For example, a 400 x 300 ARGB_8888 bitmap gives 1600 x 300 = 480000 bytes.
            // Without a mounted, writable external root holding that much, the file goes to the
            // app's private files directory. Either way, it is named after the current time in
            // milliseconds.
            if (Environment.getExternalStorageState()
                    .equals(Environment.MEDIA_MOUNTED)
                    && Environment.getExternalStorageDirectory().canWrite() && !hasEnoughSpace(bitmap.getRowBytes() * bitmap.getHeight()))
            {
                file = new File(
                        Environment.getExternalStorageDirectory(), System.currentTimeMillis() + ".png");
            }
            else
            {
                file = new File(
                        NativeActivity.instance.getFilesDir(), System.currentTimeMillis() + ".png");
            }

            FileOutputStream fout = null;
            try
            {
                // Errors from creating or writing the file propagate to the caller, whose catch
                // shows an error dialog. Only a failure to close is logged and swallowed.
                file.createNewFile();
                fout = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
                fout.flush();
                // The length is read after the PNG has been written and flushed.
                fileSize = file.length();
                return file.getAbsolutePath();
            }
            finally
            {
                if (fout != null)
                {
                    try
                    {
                        fout.close();
                    }
                    catch (Exception e)
                    {
                        log.debug("AndroidSignatureField",
                                "Error in closing the stream..", e);
                    }
                }
            }
        }
    }

    /**
     * Holds the notes text across the rebuild in onConfigurationChanged. showMainView clears it
     * whenever the pad closes.
     */
    private String savedText = "";
    /**
     * Recreated by each showSignatureView. isFieldEmpty decides whether it starts disabled, and
     * extendStroke and Clear change its enabled state afterwards.
     */
    private Button saveButton;
    private EditText notesField;
    /**
     * Captured once, when the field is constructed, from the activity's current content.
     * showMainView puts it back.
     */
    private View originalView = NativeActivity.instance
            .findViewById(5000);

    private Button createButton(Context c, String buttonText,
            View.OnClickListener listener)
    {
        // The first Back press (repeat count 0) closes the pad without saving and consumes the
        // key. The notes field and the pad layout do the same, so Back works whichever of these
        // has focus.
        Button button = new Button(c)
        {
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getRepeatCount() == 0)
                {
                    showMainView();
                    return true;
                }
                else
                {
                    return super.onKeyDown(keyCode, event);
                }
            }
        };
        // Weight 1 makes Save, Clear and Discard share the bar's width equally.
        button.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT, 1));
        button.setText(buttonText);
        ViewStyler.getInstance().applyStyle(button, "form.button.text");
        if (listener != null)
        {
            button.setOnClickListener(listener);
        }
        return button;
    }

    private void showSignatureView(final Context c)
    {
        log.info("AndroidSignatureField", "  displaySignatureView ");
        try
        {
        	// Orientation is unlocked on entry; extendStroke may request a fixed one once drawing
        	// starts.
        	NativeActivity.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            final SignatureCanvas signatureCanvas = new SignatureCanvas(c);
            RelativeLayout mainView = new RelativeLayout(c)
            {
                @Override
                public boolean onKeyDown(int keyCode, KeyEvent event)
                {
                    if (keyCode == KeyEvent.KEYCODE_BACK)
                    {
                        showMainView();
                        return true;
                    }
                    else
                    {
                        return super.onKeyDown(keyCode, event);
                    }
                }
            };

            mainView.setLayoutParams(new RelativeLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
            mainView.setFocusable(true);
            mainView.setFocusableInTouchMode(true);
            HeaderView header = new HeaderView(c, getDescription(), false);
            // Ids 1 and 2 must be set on the header and lowerPart before the canvas rules below
            // use them to place the canvas between the two.
            header.setId(1);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            mainView.addView(header, params);

            LinearLayout lowerPart = new LinearLayout(c);
            lowerPart.setId(2);
            lowerPart.setLayoutParams(new LinearLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            lowerPart.setOrientation(LinearLayout.VERTICAL);

            notesField = new EditText(c)
            {
                @Override
                public boolean onKeyDown(int keyCode, KeyEvent event)
                {
                    if (keyCode == KeyEvent.KEYCODE_BACK
                            && event.getRepeatCount() == 0)
                    {
                        showMainView();
                        return true;
                    }
                    else
                    {
                        return super.onKeyDown(keyCode, event);
                    }
                }
            };

            // Notes are capped at 1000 characters and shown in 2 to 3 lines.
            notesField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1000) });
            notesField.setMinLines(2);
            notesField.setMaxLines(3);
            String hintText = Localizer.getInstance().getString("media.notes.help.text");
            notesField.setHint(hintText);
            lowerPart.addView(notesField);

            LinearLayout buttons = new LinearLayout(c);
            buttons.setBackgroundResource(android.R.drawable.bottom_bar);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            buttons.setGravity(Gravity.CENTER_VERTICAL);

            saveButton = createButton(c,
                    Localizer.getInstance().getString("userSetting.save.button"),
                    new View.OnClickListener()
                    {
                        public void onClick(View view)
                        {
                            InputMethodManager imm = (InputMethodManager) NativeActivity.instance
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);

                            try
                            {
                                // saveToFile runs first. If it throws, no record is added and the
                                // catch returns to the form and shows an error.
                                MultiMediaMessage media = new MultiMediaMessage(
                                        signatureCanvas.saveToFile(), new Date());
                                media.setMediaHeight(signatureCanvas.getHeight());
                                media.setMediaWidth(signatureCanvas.getWidth());
                                media.setMimeType(signatureCanvas.getImageFormat());
                                media.setFieldId(SignatureField.this.getCount());
                                media.setMediaSize(signatureCanvas.fileSize);
                                media.setMediaNotes(notesField.getText().toString());
                                // Recorded under the message's time value, which makes the field
                                // non-empty for isFieldEmpty.
                                batchItems.put(media.getMultimediaTime(), media);

                                // Rebuilds the field's own view, then restores the form.
                                buildView(c, true, true);
                                showMainView();
                            }
                            catch (Exception e)
                            {
                            	// The form is restored before the dialog is shown, so the error
                            	// appears over the form rather than the pad.
                            	showMainView();
                                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which)
                                    {
                                        dialog.dismiss();
                                    }
                                };
                                MessageDialog messageDialog = new MessageDialog(
                                		"error.title",
                                		Localizer.getInstance().getString("sig.store.error"),
                                		"confirm.ok", okListener);
                                DialogManager screenManager = DialogManager.getInstance();
                                screenManager.showDialog(messageDialog);
                            }
                        }
                    });
            // A field without a saved signature starts with Save off until the first accepted
            // stroke movement.
            if (isFieldEmpty())
            {
                saveButton.setEnabled(false);
            }
            Button clearButton = createButton(c,
                    Localizer.getInstance().getString("forms.signature.clear"),
                    new View.OnClickListener()
                    {
                        public void onClick(View view)
                        {
                        	NativeActivity.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                            InputMethodManager imm = (InputMethodManager) NativeActivity.instance
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);
                            // hasStrokes is reset so that a later size change may rebuild the
                            // bitmap again.
                            signatureCanvas.hasStrokes = false;
                            signatureCanvas.clear();
                            signatureCanvas.invalidate();
                            // Focus moves to Save, away from the notes field whose keyboard was
                            // just hidden.
                            saveButton.requestFocus();

                            if (isFieldEmpty())
                            {
                                saveButton.setEnabled(false);
                            }
                        }
                    });
            // Leaves without saving. The bitmap and the typed notes go away with the pad.
            Button discardButton = createButton(c,
                    Localizer.getInstance().getString("camera.discard.image"),
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            InputMethodManager imm = (InputMethodManager) NativeActivity.instance
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);
                            showMainView();
                        }
                    });
            buttons.addView(saveButton);
            buttons.addView(clearButton);
            buttons.addView(discardButton);

            lowerPart.addView(buttons);

            RelativeLayout.LayoutParams lowerParams = new RelativeLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            lowerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lowerParams.setMargins(0, 3, 0, 0);
            mainView.addView(lowerPart, lowerParams);

            params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
                    LayoutParams.WRAP_CONTENT);
            // The canvas fills the space between the header and the lower part, with 3 pixel side
            // margins and 2 pixel top and bottom margins.
            params.addRule(RelativeLayout.BELOW, header.getId());
            params.addRule(RelativeLayout.ABOVE, lowerPart.getId());
            params.setMargins(3, 2, 3, 2);

            mainView.addView(signatureCanvas, params);
            // The pad replaces the whole activity content. Every exit, including Back, Save, a
            // save error and Discard, goes through showMainView.
            NativeActivity.instance.setContentView(mainView);
            notesField.requestFocus();
        }
        catch (Exception e)
        {
            // A failure while building is only logged; no message reaches the user.
            log.error("AndroidSignatureField",
                    "Error in building the sig view....");
        }
    }

    private void showMainView()
    {
        // Restores the view captured at construction, unlocks orientation and forgets saved notes.
        NativeActivity.instance.setContentView(originalView);
        NativeActivity.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        savedText = "";
    }

	public SignatureField(Context c, FormField fld) {
		super(fld.getInt("ID"), fld.getString("NAME"));
		 // Builds the field's initial form view.
		 buildView(c, false, true);
	}

	@Override
	protected StateListDrawable createIcon(Context c) {
		// States are checked in the order added, so focused wins over pressed, and the normal
		// image comes last.
		StateListDrawable background = new StateListDrawable();
		background.addState(new int[] { android.R.attr.state_focused },
				c.getResources().getDrawable(R.drawable.signature_capture_focused));
		background.addState(new int[] { android.R.attr.state_pressed },
				c.getResources().getDrawable(R.drawable.signature_capture_selected));
		background.addState(new int[] { 0 },
				c.getResources().getDrawable(R.drawable.signature_capture_normal));
		return background;
	}
	

	@Override
	protected View.OnClickListener getClickListener() {
		View.OnClickListener openImageViewListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only touch-screen devices open the pad; on other devices the click does nothing.
				if (NativeActivity.instance.isTouchScreenDevice()) {
					InputMethodManager imm = (InputMethodManager) NativeActivity.instance
	                        .getSystemService(Context.INPUT_METHOD_SERVICE);
	                imm.hideSoftInputFromWindow(view.getWindowToken(),
	                        InputMethodManager.HIDE_NOT_ALWAYS);
	                iconView.requestFocus();
					showSignatureView(NativeActivity.instance);
				}
			}
		};
		return openImageViewListener;
	}

	@Override
	protected String getLabelText() {
		return Localizer.getInstance().getString("media.sig.desc.text");
	}

	/**
	 * True while the field holds no saved signature.
	 */
	protected boolean isFieldEmpty() {
		return batchItems.size() == 0;
	}

	
}
