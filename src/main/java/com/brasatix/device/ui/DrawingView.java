/*
 * Finger-drawing view that records each stroke as a Path with its own Paint and replays them all
 * in onDraw. Undo and redo move the last path-and-paint pair between the live lists and the redo
 * lists. Erasing uses paints in CLEAR mode, which make earlier strokes transparent where they
 * cross. Touch, undo, redo and clearAll also switch the undo, redo, eraser and clear buttons and
 * the apply text, which are statics on DrawSession, so those must exist before any of these run.
 */
package com.brasatix.device.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.streetsmart.feature.R;
import com.brasatix.device.NativeActivity;

import java.util.ArrayList;

public class DrawingView extends ImageView
{

	private float lastX;
	private float lastY;

	private float brushSize;
	private float defaultBrushSize;

	private Path path;
	private Paint paint;
	private Paint basePaint;

	/**
	 * Paints created while erasing. onDraw checks membership here to keep their strokes in CLEAR
	 * mode across undo and redo.
	 */
	private ArrayList<Paint> erasePaints = new ArrayList<Paint>();;

	public Canvas canvas;
	private Bitmap baseBitmap;
	public ArrayList<Bitmap> bitmapHistory = new ArrayList<Bitmap>();
	public ArrayList<Bitmap> redoBitmaps = new ArrayList<Bitmap>();
	private int color = Color.parseColor("#ff000000");
	public boolean erasing = false;
	/**
	 * Set once a stroke starts; DrawSession resets it when draw mode is picked or the canvas cleared.
	 */
	public boolean drawingStarted = false;

	/**
	 * paths and paints are parallel lists, where index i of each describes one stroke, so every
	 * add or remove must touch both.
	 */
	private ArrayList<Path> paths = new ArrayList<Path>();
	private ArrayList<Path> redoPaths = new ArrayList<Path>();

	private ArrayList<Paint> paints = new ArrayList<Paint>();
	private ArrayList<Paint> redoPaints = new ArrayList<Paint>();

	public DrawingView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView();
	}

	private void startStroke(float x, float y)
	{
		path.moveTo(x, y);
		lastX = x;
		lastY = y;
	}

	private void continueStroke(float x, float y)
	{
		// A curve segment is added only after the finger moves at least 5 pixels on either axis,
		// so smaller jitter is dropped. Each segment curves through the last point and ends at the
		// midpoint: from (0,0) to (10,4) it ends at (5,2).
		final float tolerance = 5;
		final float dx = Math.abs(x - lastX);
		final float dy = Math.abs(y - lastY);

		if (dx >= tolerance || dy >= tolerance)
		{
			path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
			lastX = x;
			lastY = y;
		}
	}

	private void initView()
	{
		// The starting width is taken as-is from an integer resource, while setBrushSize converts
		// later sizes from dp.
		brushSize = getResources().getInteger(R.integer.medium_size);
		defaultBrushSize = brushSize;
		if (android.os.Build.VERSION.SDK_INT >= 11)
		{
			setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
			System.out.println("LAYER_TYPE_SOFTWARE");
		}
		path = new Path();
		resetPaint();
		basePaint = new Paint(Paint.DITHER_FLAG);
	}

	private void finishStroke()
	{
		// Extends the stroke from the midpoint where the last curve ended to the last accepted
		// touch point.
		path.lineTo(lastX, lastY);
	}

	/**
	 * canvas is only set in onSizeChanged, so clearAll must not run before the view has had a
	 * non-zero size.
	 */
	public void clearAll()
	{
		/**
		 * Clear bitmaps, paths, paints and their redo lists.
		 */
		redoPaths.clear();
		paths.clear();
		paints.clear();
		redoPaints.clear();
		bitmapHistory.clear();
		redoBitmaps.clear();

		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
		setUndoButton_Enable(false);
		setRedoButton_Enable(false);
		setErazerButton_Enable(false);
		setClearButton_Enable(false);

		invalidate();

		/** 
		 * bitmapHistory is an array of past drawings;
		 * a blank copy of the base bitmap is kept as its first entry.
		 */
		Bitmap historyBitmap = Bitmap.createBitmap(baseBitmap);
		bitmapHistory.add(historyBitmap);
	}

	/**
	 * Returns the number of strokes still shown. When that reaches zero, the undo, clear and
	 * eraser buttons are disabled, the apply text is hidden and erase mode is switched off.
	 */
	public int undo()
	{
		setRedoButton_Enable(true);

		if (paths.size() > 0)
		{
			// The paint moves together with its path, and an erase paint stays in erasePaints, so
			// a redone erase stroke still clears.
			redoPaths.add(paths.remove(paths.size() - 1));
			redoPaints.add(paints.remove(paints.size() - 1));
			if (paths.size() == 0)
			{
				setUndoButton_Enable(false);
				DrawSession.applyText.setVisibility(View.INVISIBLE);
				setClearButton_Enable(false);
				setErazerButton_Enable(false);
				setErase(false);
			}
		}
		else
		{
			setUndoButton_Enable(false);
			setErase(false);
			DrawSession.applyText.setVisibility(View.INVISIBLE);
			setClearButton_Enable(false);
			setErazerButton_Enable(false);
		}

		invalidate();
		return paths.size();
	}

	public void redo()
	{
		// Undo, clear, eraser and the apply text are enabled before the redo lists are checked, so
		// they are enabled even when nothing is restored.
		setUndoButton_Enable(true);

		DrawSession.applyText.setVisibility(View.VISIBLE);
		setErazerButton_Enable(true);
		setClearButton_Enable(true);

		// restore the last undone stroke if there is one
		if (redoPaths.size() > 0)
		{
			paths.add(redoPaths.remove(redoPaths.size() - 1));
			paints.add(redoPaints.remove(redoPaints.size() - 1));
			if (redoPaths.size() == 0)
			{
				setRedoButton_Enable(false);
			}
		}
		else
		{
			setRedoButton_Enable(false);
		}

		invalidate();
	}

	/**
	 * A fresh Paint is made for each stroke because the paints list holds references. Changing a
	 * recorded Paint would restyle a stroke already drawn.
	 */
	public void resetPaint()
	{
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStrokeWidth(brushSize);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		if (erasing)
		{
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		}
		else
		{

			paint.setColor(color);
		}

	}

	// draw all recorded strokes
	@Override
	protected void onDraw(Canvas canvas)
	{
		for (int i = 0; i < paths.size(); i++)
		{
			Paint p = paints.get(i);

			// Erase paints are set back to CLEAR mode with no mask filter on every draw.
			if (erasePaints.contains(p))
			{
				p.setMaskFilter(null);
				p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			}
			canvas.drawPath(paths.get(i), p);
		}
	}

	// view assigned size
	@Override
	protected void onSizeChanged(int w, int h, int oldW, int oldH)
	{
		super.onSizeChanged(w, h, oldW, oldH);

		// A zero width or height is skipped, since Bitmap.createBitmap rejects zero dimensions.
		if (w > 0 && h > 0)
		{
			if (baseBitmap == null)
			{
				baseBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

				bitmapHistory.clear();
				redoBitmaps.clear();

				Bitmap historyBitmap = Bitmap.createBitmap(baseBitmap);
				bitmapHistory.add(historyBitmap);
			}
			// A new Canvas is bound to the same base bitmap on each size change, so the bitmap's
			// contents are kept.
			canvas = new Canvas();
			canvas.setBitmap(baseBitmap);
		}
	}

	// respond to user touch
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{

		float x = event.getX();
		float y = event.getY();

		switch (event.getAction())
		{

			case MotionEvent.ACTION_DOWN :
			{
				startStroke(x, y);
				drawingStarted = true;
				DrawSession.colorPanel.setVisibility(View.GONE);
				if (erasing)
				{
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
					paint.setColor(Color.TRANSPARENT);
					setDrawingCacheBackgroundColor(Color.TRANSPARENT);
					// The current path and paint go into the lists at touch-down, so the stroke is
					// drawn live while ACTION_MOVE keeps extending the same Path object.
					paths.add(path);
					paints.add(paint);
					erasePaints.add(paint);
				}
				else
				{

					paths.add(path);
					paints.add(paint);
				}
				break;
			}

			case MotionEvent.ACTION_MOVE :
				continueStroke(x, y);
				break;

			case MotionEvent.ACTION_UP :
			{
				finishStroke();

				//enabling the undo button
				setUndoButton_Enable(true);
				setClearButton_Enable(true);
				setErazerButton_Enable(true);
				DrawSession.applyText.setVisibility(View.VISIBLE);
				if (erasing)
				{
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				}
				// getting a new path
				path = new Path();
				path.reset();
				resetPaint();
				redoPaths = new ArrayList<Path>();
				redoPaints = new ArrayList<Paint>();

				redoBitmaps.clear();
				setRedoButton_Enable(false);
				break;
			}

			// Other actions are not consumed and cause no redraw.
			default :
				return false;
		}

		invalidate();

		return true;
	}

	public void setBrushSize(float newSize)
	{
		// Converts dp to pixels using the screen density: 10 dp at a density of 2.0 gives a
		// 20-pixel stroke. Only the current paint changes; recorded strokes keep their width.
		float pixelAmount = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, newSize, getResources().getDisplayMetrics());
		brushSize = pixelAmount;
		paint.setStrokeWidth(brushSize);
	}

	/**
	 * In portrait the icon sits above the label and in landscape to its left, with the disabled
	 * icon shown when the button is off. The eraser, redo and undo setters below follow the same
	 * pattern.
	 */
	public void setClearButton_Enable(boolean isEnabled)
	{
		DrawSession.clearButton.setEnabled(isEnabled);
		if (NativeActivity.instance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			DrawSession.clearButton.setCompoundDrawablesWithIntrinsicBounds(null, isEnabled ? DrawSession.clearIcon : DrawSession.clearDisabledIcon, null, null);
		else
			DrawSession.clearButton.setCompoundDrawablesWithIntrinsicBounds(isEnabled ? DrawSession.clearIcon : DrawSession.clearDisabledIcon, null, null, null);

	}

	public void setColor(String newColor)
	{
		// The color goes to the current paint, so it affects the next stroke while recorded
		// strokes keep their own paints.
		color = Color.parseColor(newColor);
		paint.setColor(color);
		invalidate();
	}

	public void setErase(boolean isErase)
	{
		erasing = isErase;
		if (erasing)
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		else
		{
			// Turning erase off restores the chosen color and clears the transfer mode on the
			// current paint only.
			paint.setColor(color);
			paint.setXfermode(null);
		}
	}

	public void setErazerButton_Enable(boolean isEnabled)
	{
		DrawSession.eraserButton.setEnabled(isEnabled);
		if (NativeActivity.instance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			DrawSession.eraserButton.setCompoundDrawablesWithIntrinsicBounds(null, isEnabled ? DrawSession.eraserIcon : DrawSession.eraserDisabledIcon, null, null);
		else
			DrawSession.eraserButton.setCompoundDrawablesWithIntrinsicBounds(isEnabled ? DrawSession.eraserIcon : DrawSession.eraserDisabledIcon, null, null, null);
	}

	public void setRedoButton_Enable(boolean isEnabled)
	{
		DrawSession.redoButton.setEnabled(isEnabled);
		if (NativeActivity.instance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			DrawSession.redoButton.setCompoundDrawablesWithIntrinsicBounds(null, isEnabled ? DrawSession.redoIcon : DrawSession.redoDisabledIcon, null, null);
		else
			DrawSession.redoButton.setCompoundDrawablesWithIntrinsicBounds(isEnabled ? DrawSession.redoIcon : DrawSession.redoDisabledIcon, null, null, null);
	}

	public void setUndoButton_Enable(boolean isEnabled)
	{
		DrawSession.undoButton.setEnabled(isEnabled);

		if (NativeActivity.instance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			DrawSession.undoButton.setCompoundDrawablesWithIntrinsicBounds(null, isEnabled ? DrawSession.undoIcon : DrawSession.undoDisabledIcon, null, null);
		else
			DrawSession.undoButton.setCompoundDrawablesWithIntrinsicBounds(isEnabled ? DrawSession.undoIcon : DrawSession.undoDisabledIcon, null, null, null);

	}

}
