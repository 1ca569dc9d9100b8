/*
 * Each call chain builds a new loader that holds its options. into records the file as the view's
 * latest request, clears the view, and queues decoding on one shared background thread. The bitmap
 * is posted to the main thread and shown only if the view's latest request is still the same File
 * object, compared by reference. requested is a weak map, so views that are gone are not kept
 * alive, and every access locks it because both threads use it.
 */
package com.brasatix.device.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads a picture file into an ImageView off the main thread, in the manner of Picasso:
 * with(context).load(file).fit().centerCrop().into(view). The file is decoded down-sampled to the
 * view's size (fit; 256 px while the view has no size yet) and shown cropped to fill the view
 * (centerCrop). A view that was given another file meanwhile (recycled list rows) keeps the newer one.
 */
public class ImageLoader {
	private static final ExecutorService decoder = Executors.newSingleThreadExecutor();
	private static final Map<ImageView, File> requested = new WeakHashMap<ImageView, File>();
	private static final Handler main = new Handler(Looper.getMainLooper());
	private static final int DEFAULT_SIZE = 256;

	private final Context context;
	private File file;
	private boolean fit;
	private boolean centerCrop;

	private ImageLoader(Context context) {
		this.context = context;
	}

	public static ImageLoader with(Context context) {
		return new ImageLoader(context);
	}

	public ImageLoader load(File file) {
		this.file = file;
		return this;
	}

	public ImageLoader fit() {
		fit = true;
		return this;
	}

	public ImageLoader centerCrop() {
		centerCrop = true;
		return this;
	}

	public void into(final ImageView view) {
		final File source = file;
		synchronized (requested) {
			requested.put(view, source);
		}
		view.setImageDrawable(null);
		if (centerCrop) {
			view.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		// The sizes are read now, on the calling thread. A view not yet laid out reports 0 and
		// gets 256, as does any call without fit.
		final int width = fit && view.getWidth() > 0 ? view.getWidth() : DEFAULT_SIZE;
		final int height = fit && view.getHeight() > 0 ? view.getHeight() : DEFAULT_SIZE;
		decoder.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = decode(source, width, height);
				main.post(new Runnable() {
					public void run() {
						synchronized (requested) {
							if (requested.get(view) != source) {
								return;
							}
							requested.remove(view);
						}
						// A null bitmap, from a missing or undecodable file, leaves the view
						// cleared.
						if (bitmap != null) {
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	static Bitmap decode(File source, int width, int height) {
		if (source == null || !source.exists()) {
			return null;
		}
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(source.getAbsolutePath(), bounds);
		int sample = 1;
		// Doubles the sample while halving still leaves both sides at least the target. Example: a
		// 4000x3000 file for 500x500 goes to 2, then 4. At 8 the height would be 375, so it stops
		// at 4, giving about 1000x750.
		while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(source.getAbsolutePath(), options);
	}
}
