/*
 * Runs a full-screen editor for drawing over a stored image. Each constructor picks one of three
 * return paths (notes, mileage trip, or form batch) and then calls createView, which inflates a
 * portrait or landscape layout, locks the orientation, binds the tools and hands setup to
 * setupDrawing. setupDrawing decodes the image at a reduced sample size and places it under a
 * drawing panel, and after the first layout pass it resizes both to the image's displayed bounds.
 * Apply merges image and strokes with combineImages, overwrites the media file as JPEG and calls
 * finishEditing, which Cancel also reaches. Views and tool state are static, so the static
 * paintClicked and every listener act on whichever session last ran createView.
 */
package com.brasatix.device.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.streetsmart.feature.R;
import com.brasatix.biz.form.FormController;
import com.brasatix.biz.form.MultiMediaMessage;
import com.brasatix.biz.mileage.Trip;
import com.brasatix.biz.mileage.TripController;
import com.brasatix.collections.SortableList;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.camera.ImageListener;
import com.brasatix.device.persistence.RecordCondition;
import com.brasatix.device.system.service.ServiceManager;

import java.io.File;
import java.io.FileOutputStream;

/**
 * One instance per editing pass; the constructor does all the work, and the static fields below
 * are overwritten by each new session's createView.
 */
public class DrawSession {
   public static Drawable eraserDisabledIcon;
   public static Drawable redoDisabledIcon;
   public static Drawable undoDisabledIcon;
   public static Drawable clearDisabledIcon;
   public static Drawable eraserIcon;
   public static Drawable redoIcon;
   public static Drawable undoIcon;
   public static Drawable clearIcon;
   /**
    * These minimum heights are applied by sizeLayouts; they are only read in this class.
    */
   static int titleMinHeight;
   static int drawViewMinHeight;
   static int colorPanelMinHeight;
   static int seekBarMinHeight;
   static int toolsMinHeight;
   private static DrawingView drawingView;
   private static SeekBar brushSeekBar;
   /**
    * Last size set by setBrushSize, kept so paintClicked can reapply it after a colour change.
    */
   private static int brushSize;
   private static ImageButton selectedColorButton;
   /**
    * Set by createView to the activity's requested orientation before it is locked; finishEditing
    * restores -1 (unspecified) rather than this value.
    */
   private static int previousOrientation = -1;
   static LinearLayout rootLayout;
   static LinearLayout seekBarParent;
   static RelativeLayout titleLayout;
   static RelativeLayout drawViewLayout;
   static RelativeLayout drawContainer;
   public static TextView applyText;
   public static TextView pxText;
   public static Button drawButton;
   public static Button eraserButton;
   public static Button colorChooserButton;
   public static Button redoButton;
   public static Button undoButton;
   public static Button clearButton;
   /**
    * Orange set in setupDrawing and used to mark the active tool and a pressed Apply or Cancel
    * label.
    */
   static int highlightColor;
   /**
    * Brush size at start, applied by setupDrawing through setBrushSize, so the label reads "  3 px
    * ".
    */
   static int defaultBrushSize = 3;
   /**
    * The draw button's background as it was before it was first highlighted; restoring it marks a
    * tool as not selected.
    */
   static Drawable defaultButtonBackground;
   public static View colorPanel;
   private TextView cancelText;
   public LayoutInflater inflater;
   ImageView imageView;
   LinearLayout toolsLayout;
   /**
    * Together with fromMileage, this flag decides which return path finishEditing takes;
    * fromMileage is checked first.
    */
   private boolean fromNotes = false;
   private boolean fromMileage = false;
   private MultiMediaMessage message;
   private Context context;
   View sourceView;
   CameraField imageTask;
   View returnView;
   private TripController tripController;
   View mileageView;
   private String formKey;
   private SortableList<MultiMediaMessage> mediaList;
   ImageListener imageListener;
   /**
    * Index passed back to BatchNavigator so the form path returns to the same item.
    */
   int position;

   /**
    * Notes path: finishEditing reopens the notes through imageTask and restores returnView as the
    * shared view.
    */
   public DrawSession(MultiMediaMessage message, Context context, View sourceView, CameraField imageTask, View returnView) {
      this.message = message;
      this.context = context;
      this.sourceView = sourceView;
      this.fromMileage = false;
      this.fromNotes = true;
      this.imageTask = imageTask;
      this.returnView = returnView;
      this.createView(context);
   }

   /**
    * Mileage path: fromNotes stays false, but finishEditing checks fromMileage first, so the trip
    * screen is rebuilt instead.
    */
   public DrawSession(MultiMediaMessage message, TripController tripController, Context context, View mileageView) {
      this.message = message;
      this.fromMileage = true;
      this.tripController = tripController;
      this.context = context;
      this.mileageView = mileageView;
      this.createView(context);
   }

   /**
    * Form or batch path: finishEditing reopens BatchNavigator for formKey at position with the
    * same media list and listener. The layout argument is not stored.
    */
   public DrawSession(MultiMediaMessage message, String formKey, SortableList<MultiMediaMessage> mediaList, Context context, ImageListener imageListener, RelativeLayout layout, View returnView, int position) {
      this.message = message;
      this.formKey = formKey;
      this.context = context;
      this.mediaList = mediaList;
      this.imageListener = imageListener;
      this.returnView = returnView;
      this.fromMileage = false;
      this.position = position;
      this.fromNotes = false;
      this.createView(context);
   }

   /**
    * The first decode only reads the image size. The second decode loads pixels at a power-of-two
    * sample size taken from the ratio of image size to the display size of
    * NativeActivity.instance.
    */
   public static Bitmap decodeScaledBitmap(String path, int scale) {
      BitmapFactory.Options options;
      (options = new BitmapFactory.Options()).inJustDecodeBounds = true;
      BitmapFactory.decodeFile(path, options);
      Display display = ((WindowManager)NativeActivity.instance.getSystemService("window")).getDefaultDisplay();
      int width = display.getWidth();
      int height = display.getHeight();
      int ratio;
      // With scale 0 or less the ratio comes from one screen side. Example: a 4000x3000 image on a
      // 1080x1920 screen gives a height gap of 1080 and a width gap of 2920, so ratio = 4000/1080
      // = 3 by integer division.
      if(scale <= 0) {
         // scale against the screen side the image is closer to
         if(Boolean.valueOf(Math.abs(options.outHeight - height) < Math.abs(options.outWidth - width))) {
            ratio = options.outWidth / width;
         } else {
            ratio = options.outHeight / height;
         }
      } else {
         // With a positive scale only the height counts. Example: scale 2, image height 3000,
         // screen height 1920 gives 6000/1920 = 3.
         ratio = scale * options.outHeight / height;
      }

      // largest power of two not above the ratio
      options.inSampleSize = (int)Math.pow(2.0D, Math.floor(Math.log((double)ratio) / Math.log(2.0D)));
      System.out.println("options.inSampleSize " + options.inSampleSize);
      options.inJustDecodeBounds = false;
      return BitmapFactory.decodeFile(path, options);
   }

   /**
    * Below API 16 only setBackgroundDrawable exists, so the call is chosen by the running SDK
    * level.
    */
   public static void setBackgroundCompat(View view, Drawable drawable) {
      if(Build.VERSION.SDK_INT < 16) {
         view.setBackgroundDrawable(drawable);
      } else {
         view.setBackground(drawable);
      }
   }

   /**
    * Static so it can be called with just the pressed colour button. The button's tag string is
    * the colour handed to the drawing panel. The call leaves erase mode, marks the draw tool as
    * active, reapplies the stored brush size and hides the colour panel (8 is GONE).
    */
   public static void paintClicked(View view) {
      String color = view.getTag().toString();
      selectedColorButton = (ImageButton)view;
      drawingView.setErase(false);
      drawButton.setBackgroundColor(highlightColor);
      setBackgroundCompat(eraserButton, defaultButtonBackground);
      selectedColorButton.setFocusable(false);
      drawingView.setBrushSize(brushSize);
      drawingView.setColor(color);
      colorPanel.setVisibility(8);
   }

   /**
    * Returns a new bitmap with the background's width, height and config. Both bitmaps are drawn
    * at the top-left with identity matrices, so any part of the overlay beyond the background's
    * size is cut off.
    */
   public Bitmap combineImages(Bitmap background, Bitmap overlay) {
      Bitmap combined = Bitmap.createBitmap(background.getWidth(), background.getHeight(), background.getConfig());
      Canvas canvas = new Canvas(combined);
      Matrix matrix = new Matrix();
      canvas.drawBitmap(background, matrix, (Paint)null);
      matrix = new Matrix();
      canvas.drawBitmap(overlay, matrix, (Paint)null);
      return combined;
   }

   /**
    * Builds and shows the editor and returns its root layout; it replaces the activity's content
    * view.
    */
   public View createView(Context context) {
      previousOrientation = NativeActivity.instance.getRequestedOrientation();
      if(this.inflater == null) {
         this.inflater = LayoutInflater.from(context);
      }

      // Configuration orientation 1 is portrait. The matching layout is inflated and the activity
      // is pinned to it (1 portrait, 0 landscape), so a rotation cannot rebuild the screen
      // mid-edit.
      if(NativeActivity.instance.getResources().getConfiguration().orientation == 1) {
         rootLayout = (LinearLayout)this.inflater.inflate(R.layout.media_drwaing, (ViewGroup)null);
         NativeActivity.instance.setRequestedOrientation(1);
      } else {
         rootLayout = (LinearLayout)this.inflater.inflate(R.layout.media_drawing_hori, (ViewGroup)null);
         NativeActivity.instance.setRequestedOrientation(0);
      }

      // Mode 3 keeps the soft keyboard hidden while the editor is shown.
      NativeActivity.instance.getWindow().setSoftInputMode(3);
      drawingView = (DrawingView)rootLayout.findViewById(R.id.drawingpanel);
      applyText = (TextView)rootLayout.findViewById(R.id.apply_textView);
      this.cancelText = (TextView)rootLayout.findViewById(R.id.cancel_textView);
      colorChooserButton = (Button)rootLayout.findViewById(R.id.color_chooser_button);
      drawButton = (Button)rootLayout.findViewById(R.id.draw_button);
      redoButton = (Button)rootLayout.findViewById(R.id.redo_button);
      undoButton = (Button)rootLayout.findViewById(R.id.undo_button);
      eraserButton = (Button)rootLayout.findViewById(R.id.erazer_button);
      clearButton = (Button)rootLayout.findViewById(R.id.clear_button);
      brushSeekBar = (SeekBar)rootLayout.findViewById(R.id.color_seekBar);
      pxText = (TextView)rootLayout.findViewById(R.id.px_text);
      this.toolsLayout = (LinearLayout)rootLayout.findViewById(R.id.toolsbutton_layout);
      titleLayout = (RelativeLayout)rootLayout.findViewById(R.id.title_layout);
      drawViewLayout = (RelativeLayout)rootLayout.findViewById(R.id.drawview_layout);
      seekBarParent = (LinearLayout)rootLayout.findViewById(R.id.seekbarParent);
      LinearLayout paintColors = (LinearLayout)rootLayout.findViewById(R.id.paint_colors);
      drawContainer = (RelativeLayout)rootLayout.findViewById(R.id.drawview_Relativelayout);
      colorPanel = rootLayout.findViewById(R.id.color_layout_view);
      // The first child of the colour row counts as the selected colour until paintClicked changes
      // it.
      selectedColorButton = (ImageButton)paintColors.getChildAt(0);
      applyText.setTextColor(-1);
      // Icons must load before setupDrawing, which sets the disabled icons on the tool buttons.
      // setupDrawing also needs every view found above.
      this.loadIcons();
      this.setupDrawing();
      // The touch handler only recolours the label and returns false, so the click handler below
      // still runs.
      this.cancelText.setOnTouchListener(new View.OnTouchListener() {
         @Override
         public boolean onTouch(View view, MotionEvent event) {
            DrawSession.this.cancelText.setTextColor(DrawSession.highlightColor);
            return false;
         }
      });
      this.cancelText.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            DrawSession.this.finishEditing();
         }
      });
      colorChooserButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            DrawSession.this.showColorPanel();
         }
      });
      drawButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            DrawSession.drawButton.setBackgroundColor(DrawSession.highlightColor);
            DrawSession.setBackgroundCompat(DrawSession.eraserButton, DrawSession.defaultButtonBackground);
            // Resets the panel's started flag and leaves erase mode, then highlights the draw tool
            // and restores the eraser button's background.
            DrawSession.drawingView.drawingStarted = false;
            DrawSession.drawingView.setErase(false);
         }
      });
      eraserButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            DrawSession.colorPanel.setVisibility(8);
            DrawSession.this.setEraserMode();
         }
      });
      brushSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
         @Override
         public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // A progress of 0 is raised to 1. setBrushSize then moves the bar to 1, which fires
            // this handler once more with 1; that call does not change the progress again, so it
            // stops there.
            if(progress == 0) {
               progress = 1;
               DrawSession.this.setBrushSize(progress);
            } else {
               DrawSession.this.setBrushSize(progress);
            }
         }

         @Override
         public void onStartTrackingTouch(SeekBar bar) {
         }

         @Override
         public void onStopTrackingTouch(SeekBar bar) {
         }
      });
      clearButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            DrawSession.this.clearDrawing();
         }
      });
      undoButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            DrawSession.colorPanel.setVisibility(8);
            // When undo returns 0, the draw tool is highlighted again and the eraser is shown as
            // not selected.
            if(DrawSession.drawingView.undo() == 0) {
               DrawSession.drawButton.setBackgroundColor(DrawSession.highlightColor);
               DrawSession.setBackgroundCompat(DrawSession.eraserButton, DrawSession.defaultButtonBackground);
            }

         }
      });
      redoButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            DrawSession.colorPanel.setVisibility(8);
            DrawSession.drawingView.redo();
         }
      });
      // Any touch that reaches the root hides the colour panel; returning false lets the touch
      // continue to other handlers.
      rootLayout.setOnTouchListener(new View.OnTouchListener() {
         @Override
         public boolean onTouch(View view, MotionEvent event) {
            DrawSession.colorPanel.setVisibility(8);
            return false;
         }
      });
      applyText.setOnTouchListener(new View.OnTouchListener() {
         @Override
         public boolean onTouch(View view, MotionEvent event) {
            DrawSession.applyText.setTextColor(DrawSession.highlightColor);
            return false;
         }
      });
      applyText.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // The label is set back to white after saving, whether or not the save succeeded.
            DrawSession.this.saveDrawing();
            DrawSession.applyText.setTextColor(-1);
         }
      });
      NativeActivity.instance.setContentView(rootLayout);
      // The form and notes paths register this session as the back handler, which finishEditing
      // clears. The mileage path only gives the trip controller its return view.
      if(!this.fromMileage) {
         FormController.setBackHandler(this);
      } else {
         TripController.setReturnView(this.mileageView);
      }

      return rootLayout;
   }

   public void finishEditing() {
      // Mileage path: the editor dialog is popped, then a TripController is pushed, either for the
      // open trip or a new one.
      if(this.fromMileage) {
         DialogManager.getInstance().back();
         // reopen the trip that has no end time yet, if any
         SortableList openTrips = ServiceManager.getInstance().getPersistenceService().query(Trip.tripType, new RecordCondition("END_TIME", 1, RecordCondition.MISSING));
         if(openTrips.size() > 0) {
            // Only the first open trip is used when the query returns several.
            DialogManager.getInstance().push(new TripController(((Trip)openTrips.get(0)).getClientId(), AbstractViewController.ViewOrigin.ISFROM_ANNOTATION));
         } else {
            DialogManager.getInstance().push(new TripController());
         }
      } else {
         if(this.fromNotes) {
            this.imageTask.showNotes(this.context, this.message);
            CameraField.setSharedView(this.returnView);
         } else {
            BatchNavigator.setCurrent(this.returnView, this.position);
            BatchNavigator.open(this.formKey, this.context, this.mediaList, false, this.imageListener);
         }

         FormController.setBackHandler((DrawSession)null);
      }

      // Orientation is unlocked on every path, undoing the lock from createView.
      NativeActivity.instance.setRequestedOrientation(-1);
   }

   /**
    * The bar clamps the value to its range, so the drawing panel and brushSize get the clamped
    * progress while the label shows size as passed. Example: size 3 sets the panel to 3 and the
    * label to "  3 px ".
    */
   public void setBrushSize(int size) {
      brushSeekBar.setProgress(size);
      drawingView.setBrushSize(brushSeekBar.getProgress());
      brushSize = brushSeekBar.getProgress();
      // pad single digits so the label keeps its width
      String padding = size < 10 ? "" + "  " : "";
      pxText.setText(padding + size + " px ");
   }

   public void showColorPanel() {
      colorPanel.setVisibility(0);
   }

   /**
    * The screen metrics are only printed; the minimum heights come from the static fields, not
    * from the screen size.
    */
   public void sizeLayouts(Context context) {
      Display display = ((WindowManager)context.getSystemService("window")).getDefaultDisplay();
      DisplayMetrics metrics = new DisplayMetrics();
      display.getMetrics(metrics);
      int widthPixels = metrics.widthPixels;
      int heightPixels = metrics.heightPixels;
      System.out.println("Screen Width : " + widthPixels);
      System.out.println("Screen Height : " + heightPixels);
      titleLayout.setMinimumHeight(titleMinHeight);
      drawViewLayout.setMinimumHeight(drawViewMinHeight);
      colorPanel.setMinimumHeight(colorPanelMinHeight);
      this.toolsLayout.setMinimumHeight(toolsMinHeight);
      seekBarParent.setMinimumHeight(seekBarMinHeight);
   }

   /**
    * Apply is set INVISIBLE (4), not GONE, so the layout keeps its space. The panel leaves erase
    * mode and the draw tool is highlighted again.
    */
   public void clearDrawing() {
      colorPanel.setVisibility(8);
      drawButton.setBackgroundColor(highlightColor);
      setBackgroundCompat(eraserButton, defaultButtonBackground);
      drawingView.clearAll();
      applyText.setVisibility(4);
      drawingView.drawingStarted = false;
      drawingView.setErase(false);
   }

   /**
    * The order matters here. highlightColor and defaultButtonBackground must be read before
    * drawButton gets the highlight colour; otherwise the saved default would be the highlight and
    * deselecting a tool would no longer show.
    */
   public void setupDrawing() {
      highlightColor = Color.parseColor("#FFA500");
      defaultButtonBackground = drawButton.getBackground();
      drawButton.setBackgroundColor(highlightColor);
      applyText.setVisibility(4);
      this.setBrushSize(defaultBrushSize);
      this.sizeLayouts(this.context);
      this.imageView = new ImageView(this.context);
      this.imageView.setId(3);
      // Scale 0 lets decodeScaledBitmap pick the sample size from the screen size.
      Bitmap bitmap = decodeScaledBitmap(this.message.getMediaPath(), 0);
      this.imageView.setImageBitmap(bitmap);
      this.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
      RelativeLayout.LayoutParams params;
      (params = new RelativeLayout.LayoutParams(-1, -1)).addRule(13);
      params.addRule(3, titleLayout.getId());
      params.addRule(2, this.toolsLayout.getId());
      drawContainer.addView(this.imageView, params);
      // once laid out, shrink the image and the drawing panel to the displayed image bounds
      this.imageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
         @Override
         public boolean onPreDraw() {
            // The listener removes itself first, so the resize runs only once, on the first frame.
            DrawSession.this.imageView.getViewTreeObserver().removeOnPreDrawListener(this);
            RectF bounds = new RectF();
            bounds.right = (float)DrawSession.this.imageView.getDrawable().getIntrinsicWidth();
            bounds.bottom = (float)DrawSession.this.imageView.getDrawable().getIntrinsicHeight();
            // The image matrix maps the drawable's intrinsic size to the size shown with
            // FIT_CENTER. Example: a 2000x1500 drawable in a 1080x1400 view scales by min(0.54,
            // 0.933) = 0.54, giving 1080x810.
            DrawSession.this.imageView.getImageMatrix().mapRect(bounds);
            int width = (int)bounds.width();
            int height = (int)bounds.height();
            RelativeLayout.LayoutParams imageParams;
            (imageParams = new RelativeLayout.LayoutParams(width, height)).addRule(13);
            imageParams.addRule(3, DrawSession.titleLayout.getId());
            imageParams.addRule(2, DrawSession.this.toolsLayout.getId());
            DrawSession.this.imageView.setLayoutParams(imageParams);
            // The drawing panel gets the same size and rules as the image, so strokes line up with
            // the image and the two drawing caches saved later match in size.
            DrawSession.drawingView.setLayoutParams(imageParams);
            return true;
         }
      });
      this.imageView.invalidate();
      // The drawing panel was added before the image view, so it is brought to the front to
      // receive touches and draw above the image.
      drawContainer.bringChildToFront(drawingView);
      // The buttons show their icons on top in portrait and on the left in landscape. All four
      // start with the disabled icon and are disabled until drawing begins.
      if(NativeActivity.instance.getResources().getConfiguration().orientation == 1) {
         redoButton.setCompoundDrawablesWithIntrinsicBounds((Drawable)null, redoDisabledIcon, (Drawable)null, (Drawable)null);
         undoButton.setCompoundDrawablesWithIntrinsicBounds((Drawable)null, undoDisabledIcon, (Drawable)null, (Drawable)null);
         clearButton.setCompoundDrawablesWithIntrinsicBounds((Drawable)null, clearDisabledIcon, (Drawable)null, (Drawable)null);
         eraserButton.setCompoundDrawablesWithIntrinsicBounds((Drawable)null, eraserDisabledIcon, (Drawable)null, (Drawable)null);
      } else {
         redoButton.setCompoundDrawablesWithIntrinsicBounds(redoDisabledIcon, (Drawable)null, (Drawable)null, (Drawable)null);
         undoButton.setCompoundDrawablesWithIntrinsicBounds(undoDisabledIcon, (Drawable)null, (Drawable)null, (Drawable)null);
         clearButton.setCompoundDrawablesWithIntrinsicBounds(clearDisabledIcon, (Drawable)null, (Drawable)null, (Drawable)null);
         eraserButton.setCompoundDrawablesWithIntrinsicBounds(eraserDisabledIcon, (Drawable)null, (Drawable)null, (Drawable)null);
      }

      redoButton.setEnabled(false);
      undoButton.setEnabled(false);
      clearButton.setEnabled(false);
      eraserButton.setEnabled(false);
      colorPanel.setVisibility(8);
   }

   /**
    * Fills the static icon fields used by setupDrawing; each new session reloads them from this
    * session's context.
    */
   public void loadIcons() {
      Resources resources;
      eraserDisabledIcon = (resources = this.context.getResources()).getDrawable(R.drawable.icon_eraser_disable);
      redoDisabledIcon = resources.getDrawable(R.drawable.icon_redo_disable);
      undoDisabledIcon = resources.getDrawable(R.drawable.icon_undo_disable);
      clearDisabledIcon = resources.getDrawable(R.drawable.icon_clear_disable);
      eraserIcon = resources.getDrawable(R.drawable.icon_eraser);
      redoIcon = resources.getDrawable(R.drawable.icon_redo);
      undoIcon = resources.getDrawable(R.drawable.icon_undo);
      clearIcon = resources.getDrawable(R.drawable.icon_clear);
   }

   /**
    * Highlights the eraser, shows the draw tool as not selected, and switches the panel to erase
    * mode.
    */
   public void setEraserMode() {
      eraserButton.setBackgroundColor(highlightColor);
      setBackgroundCompat(drawButton, defaultButtonBackground);
      drawingView.setErase(true);
   }

   /**
    * Merges the image view's cache (the picture at its displayed size) with the strokes into one
    * bitmap. The result overwrites the original media file as JPEG at quality 80, so the saved
    * image has the displayed size, not the file's original size.
    */
   public void saveDrawing() {
      this.imageView.setDrawingCacheEnabled(true);
      Bitmap image = this.imageView.getDrawingCache();
      drawingView.setDrawingCacheEnabled(true);
      Bitmap combined = this.combineImages(image, drawingView.getDrawingCache());
      File file = new File(this.message.getMediaPath());

      try {
         combined.compress(Bitmap.CompressFormat.JPEG, 80, new FileOutputStream(file));
         // finishEditing runs only after compress returns. If writing fails, the error is printed
         // and the editor stays open.
         this.finishEditing();
      } catch (Exception e) {
         ThrowableExtension.printStackTrace(e);
      }
   }

}
