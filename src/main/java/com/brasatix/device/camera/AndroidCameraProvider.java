package com.brasatix.device.camera;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.brasatix.biz.form.MultiMediaMessage;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.ui.MessageDialog;
import com.brasatix.device.ui.DialogManager;
import com.brasatix.device.util.DeviceUtils;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.StringUtils;
import com.brasatix.device.util.UserSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

/**
 * Captures photos through the system camera app and prepares the resulting JPEG for chunked
 * upload; imageFile is the single current capture target, replaced by each startCapture or
 * launchCamera call.
 */
public class AndroidCameraProvider extends AbstractMediaProvider {
	private static final Logger2 log = Logger2.getLogger("Peripheral");
	File imageFile;
	File imageDir = null;
	private MediaCallback callback;

	/**
	 * Maps only the 90, 180 and 270 EXIF orientations to a rotation; mirrored or other values
	 * leave the bitmap unrotated and return the same instance.
	 */
	private Bitmap rotateBitmap(Bitmap original, int orientation) {
		log.debug("AndroidCameraProvider", "Image Orientation 33: " + orientation);
		int angle = 0;
		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90 :
				angle = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180 :
				angle = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270 :
				angle = 270;
				break;
		}
		if (angle != 0) {
			Matrix matrix = new Matrix();
			matrix.setRotate(angle);
			// createBitmap with a rotation swaps width and height for 90 and 270, so a 2048x1536
			// bitmap becomes 1536x2048.
			return Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, false);
		} else {
			return original;
		}
	}

	/**
	 * Scales down the captured image, applies its EXIF orientation and stores the new image size in the message.
	 */
	private MultiMediaMessage resizeImage(MultiMediaMessage media) {
		if (imageFile == null || !imageFile.exists()) {
			return media;
		}
		int orientation = 0;
		try {
			// Read the EXIF info of the image.
			ExifInterface exif = null;
			try {
				exif = new ExifInterface(imageFile.getAbsolutePath());
				// A missing Orientation tag yields ORIENTATION_NORMAL, which maps to no rotation.
				orientation = exif.getAttributeInt("Orientation", ExifInterface.ORIENTATION_NORMAL);
			} catch (IOException e) {
				// On a read failure the value is UNDEFINED, which the later "greater than
				// UNDEFINED" checks treat as no rotation.
				orientation = ExifInterface.ORIENTATION_UNDEFINED;
				e.printStackTrace();
			}
			log.debug("AndroidCameraProvider", "Image Orientation : " + orientation);
			// If the image is smaller than the configured size, only halve it.
			long maxMediaSize = UserSettings.getLong("device.max.media.size", 1024L);
			// The setting is in kilobytes; with the default 1024 the threshold is 1048576 bytes,
			// and only files below it take the half-resolution path.
			if (imageFile.length() < (maxMediaSize * 1024)) {
				// Get the image, resize it in 50% and return it...
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Decodes at half width and half height, about a quarter of the pixels, so a
				// 1600x1200 source becomes 800x600.
				options.inSampleSize = 2;
				Bitmap original = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
				if (orientation > ExifInterface.ORIENTATION_UNDEFINED) {
					original = rotateBitmap(original, orientation);
				}
				try {
					original.compress(CompressFormat.JPEG, 80, new FileOutputStream(imageFile));
					log.debug("AndroidCameraProvider", "New image file size is : " + imageFile.length());
				} catch (Exception e) {
					log.error("AndroidCameraProvider", "Error while scaling the image.", e);
				}
				// Read the bounds of the saved image so the stored size reflects any rotation.
				options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
				// Set the image size information in the multimedia message.
				media.setMediaWidth(options.outWidth);
				media.setMediaHeight(options.outHeight);
				// Set the size and packet count before returning.
				media.setMediaSize(imageFile.length());
				media.setPacketCount(countChunks(media.getMediaPath(), media.getChunkSize()));
				return media;
			}
			// Get the image dimensions
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Bounds-only decode reads the dimensions without allocating pixel memory.
			options.inJustDecodeBounds = true;
			Bitmap origBitmap = null;
			try {
				options.inSampleSize = 1;
				FileInputStream fis = new FileInputStream(imageFile.getAbsolutePath());
				BitmapFactory.decodeStream(fis, null, options);
				fis.close();
				log.debug("AndroidCameraProvider", "Image Size is : " + imageFile.length() + "  " + "Image width : "
						+ options.outWidth + "   Height: " + options.outHeight);
				int[] newDim = null;
				// computeScaledSize expects the longer side first, so portrait images pass height
				// as the first argument and the result is swapped back.
				if (options.outHeight > options.outWidth) {
					newDim = computeScaledSize(options.outHeight, options.outWidth);
					options.outWidth = newDim[1];
					options.outHeight = newDim[0];
				} else {
					newDim = computeScaledSize(options.outWidth, options.outHeight);
					options.outWidth = newDim[0];
					options.outHeight = newDim[1];
				}
				log.debug("AndroidCameraProvider",
						"New width height is : width: " + options.outWidth + "   height: " + options.outHeight);
				// Decodes the full-resolution bitmap before scaling; this is the allocation most
				// likely to throw OutOfMemoryError.
				origBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath()),
						options.outWidth, options.outHeight, false);
				log.debug("AndroidCameraProvider", "New scaled image : width: " + origBitmap.getWidth() + "   height: "
						+ origBitmap.getHeight());
				if (orientation > ExifInterface.ORIENTATION_UNDEFINED) {
					origBitmap = rotateBitmap(origBitmap, orientation);
				}
				try {
					origBitmap.compress(CompressFormat.JPEG, 80, new FileOutputStream(imageFile));
					log.debug("AndroidCameraProvider", "New image file size is : " + imageFile.length());
				} catch (Exception e) {
					log.error("AndroidCameraProvider", "Error while scaling the image.", e);
				}
			} catch (OutOfMemoryError e) {
				// Fall back to half resolution if out of memory.
				log.debug("AndroidCameraProvider", ">>>>>>>>>>>>>>>>>> Out of memory error <<<<<<<<<<<<<<<<<<<<");
				if (origBitmap != null) {
					origBitmap.recycle();
				}
				options = new BitmapFactory.Options();
				options.inSampleSize = 2;
				origBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
				// rotate the image before storing it.
				if (orientation > ExifInterface.ORIENTATION_UNDEFINED) {
					origBitmap = rotateBitmap(origBitmap, orientation);
				}
				try {
					origBitmap.compress(CompressFormat.JPEG, 80, new FileOutputStream(imageFile));
					log.debug("AndroidCameraProvider", "New image file size is : " + imageFile.length());
				} catch (Exception e1) {
					log.error("AndroidCameraProvider", "Error while scaling the image.", e1);
				} catch (OutOfMemoryError e1) {
					log.error("AndroidCameraProvider",
							"Even the fix scaling didn't work. Got OutOfMemory. Use the Original image..");
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Destroy the old bitmap...
				if (origBitmap != null) {
					origBitmap.recycle();
				}
				// Read the image dimensions again..
				options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
				media.setMediaSize(imageFile.length());
				media.setMediaWidth(options.outWidth);
				media.setMediaHeight(options.outHeight);
				// set Packet count...
				int packetCount = countChunks(media.getMediaPath(), media.getChunkSize());
				media.setPacketCount(packetCount);
			}
		} catch (NullPointerException e) {
			log.error("AndroidCameraProvider", "Got NullPointeExceptoin while scaling down the image...", e);
			Toast toast = Toast.makeText(NativeActivity.instance,
					Localizer.getInstance().getString("camera.pic.lowmemory"), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return null;
		}
		return media;
	}

	/**
	 * message is a localization key; title is passed to MessageDialog unchanged.
	 */
	private void showError(final String title, final String message) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		MessageDialog config = new MessageDialog(title, Localizer.getInstance().getString(message), "confirm.ok",
				listener);
		config.useErrorIcon();
		DialogManager.getInstance().showDialog(config);
	}

	/**
	 * Computes the new size to which the image needs to be re-scaled.
	 * 
	 * @param actualWidth
	 *            current Image Width
	 * @param actualHeight
	 *            current Image Height
	 * @return Array containing the new Width and Height.
	 */
	private int[] computeScaledSize(int actualWidth, int actualHeight) {
		int[] newDim = new int[2];
		if (actualWidth > 2592 && actualHeight > 1944) {
			newDim[0] = 2592;
			newDim[1] = 1944;
			return GalleryImageView.fitInside(newDim, actualWidth, actualHeight);
		}
		if (actualWidth > 2048 && actualHeight > 1536) {
			newDim[0] = 2048;
			newDim[1] = 1536;
			return GalleryImageView.fitInside(newDim, actualWidth, actualHeight);
		}
		if (actualWidth > 1600 && actualHeight > 1200) {
			newDim[0] = 1600;
			newDim[1] = 1200;
			return GalleryImageView.fitInside(newDim, actualWidth, actualHeight);
		}
		if (actualWidth > 1024 && actualHeight > 768) {
			newDim[0] = 1024;
			newDim[1] = 768;
			return GalleryImageView.fitInside(newDim, actualWidth, actualHeight);
		}
		if (actualWidth > 512 && actualHeight > 384) {
			newDim[0] = 512;
			newDim[1] = 384;
			return GalleryImageView.fitInside(newDim, actualWidth, actualHeight);
		}
		newDim[0] = actualWidth;
		newDim[1] = actualHeight;
		return newDim;
	}

	/**
	 * Gets the number of chunks that the image file is to be broken into. The returned value is the ceil's value. This
	 * means, if there is some remainder left, then one more chunk is returned. For example if the file is of size 5KB,
	 * and the chunk size is of size 4KB, then it will return 2 rather than 1.
	 * 
	 */
	@Override
	public int countChunks(String filePath, int chunkSz) {
		File file = new File(filePath);
		if (file.exists()) {
			// The long result is cast to int, so the count is exact only while it fits in an int.
			int size = (int) (file.length() / chunkSz); // get
			// number of
			// chunks...
			int left = (int) (file.length() % chunkSz);
			if (left > 0) { // still some bytes left, so increment
				// chunk count.
				size = size + 1;
			}
			if (left > 0 && size == 0) {
				size = 1;
			}
			return size;
		}
		return 0;
	}

	/**
	 * This method is to start up the Camera Application provided by Android.
	 */
	public void launchCamera() {
		// Create the image directory if needed.
		if (imageDir == null) {
			String imgDir = Environment.getExternalStorageDirectory().toString() + "/Android/data/"
					+ NativeActivity.instance.getApplicationContext().getApplicationInfo().packageName + "/files/";
			File dir = new File(imgDir);
			if (!dir.exists()) {
				dir.mkdir();
			}
			imageDir = dir;
		}
		// The millisecond timestamp names the file, so two captures in the same millisecond would
		// share a name.
		imageFile = new File(imageDir, System.currentTimeMillis() + ".jpg");
		if (Build.VERSION.SDK_INT < 23) {
			try {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						android.net.Uri.fromFile(imageFile));
				NativeActivity.instance.startActivityForResult(intent, 102);
			} catch (Exception ex) {
				showError("camera.error.page_title", "camera.error.not.starting");
			}
		}
		// From API 23, we need camera run time permissions.
		else if (Build.VERSION.SDK_INT >= 23) {
			// When permission is not yet granted, this returns without launching, and the capture
			// has to be started again after the user grants it.
			boolean result = NativeActivity.instance.ensureCameraPermission();
			// check and add permission for Camera
			if (!result) {
				return;
			}
			launchCameraIntent();
		}
	}

	/**
	 * Chooses app-specific external storage when it is mounted and internal storage otherwise;
	 * imageDir is also where the gallery option browses.
	 */
	public void startCapture(MediaCallback callback, boolean showChoice) {
		if (!DeviceUtils.hasCamera()) {
			showError("camera.error.missingcamera.title", "camera.error.missingcamera.message");
			return;
		}
		this.callback = callback;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			imageFile = new File(NativeActivity.instance.getExternalFilesDir(null), System.currentTimeMillis() + ".jpg");
			imageDir = NativeActivity.instance.getExternalFilesDir(null);
		} else {
			imageFile = new File(NativeActivity.instance.getFilesDir(), System.currentTimeMillis() + ".jpg");
			imageDir = NativeActivity.instance.getFilesDir();
		}
		if (NativeActivity.instance.isTouchScreenDevice()) {
			openCamera(showChoice);
		} else {
			launchCamera();
		}
	}

	public void showPickerDialog(final File dir) {
		final CharSequence[] items = { Localizer.getInstance().getString("camera.title"),
				Localizer.getInstance().getString("gallary.title") };
		AlertDialog.Builder builder = new AlertDialog.Builder(NativeActivity.instance);
		builder.setTitle(Localizer.getInstance().getString("camera.choose.alert"));
		builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// Matches the choice by its localized label rather than by index, so both
					// labels must differ.
					if (items[item].equals(Localizer.getInstance().getString("camera.title"))) {
						dialog.dismiss();
						launchCameraIntent();
					} else if (items[item].equals(Localizer.getInstance().getString("gallary.title"))) {
						// The view id 5000 is passed to the gallery view as its waiting indicator.
						View waiting = NativeActivity.instance.findViewById(5000);
						new GalleryImageView(NativeActivity.instance, waiting, dir, callback);
						dialog.dismiss();
					}
				}
			});
		builder.show();
	}

	@Override
	public void deleteMedia(String path) {
		if (StringUtils.isBlank(path)) {
			return;
		}
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
	}

	public void openCamera(final boolean showChoice) {
		try {
			if (Build.VERSION.SDK_INT >= 23) {
				// check and add permission for Camera
				boolean result = NativeActivity.instance.ensureCameraPermission();
				if (!result) {
					return;
				}
			}
			if (showChoice) {
				showPickerDialog(imageDir);
			} else {
				launchCameraIntent();
			}
		} catch (Exception ex) {
			showError("camera.error.page_title", "camera.error.not.starting");
		}
	}

	@Override
	public byte[] readChunk(MultiMediaMessage mediaMessage, int chunkNum) throws IOException {
		File file = new File(mediaMessage.getMediaPath());
		if (!file.exists()) {
			return null;
		}
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		try {
			int len = mediaMessage.getChunkSize();
			// This is the last chunk so behave accordingly
			if ((raf.length() - (mediaMessage.getChunkSize() * chunkNum)) < mediaMessage.getChunkSize()) {
				log.debug("AndroidCameraProvider", "Diff  1 : " + raf.length());
				log.debug("AndroidCameraProvider", "Diff  2 : " + (mediaMessage.getChunkSize() * chunkNum));
				len = Math.abs((int) raf.length() - (mediaMessage.getChunkSize() * chunkNum));
			}
			byte[] chunkData = new byte[len];
			// The seek offset is an int product, so it is exact only while chunkSize * chunkNum
			// fits in an int.
			raf.seek(mediaMessage.getChunkSize() * chunkNum);
			raf.read(chunkData);
			return chunkData;
		} finally {
			raf.close();
		}
	}

	@Override
	public void release() {
	}

	public void launchCameraIntent() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri imageUri;
		if (android.os.Build.VERSION.SDK_INT >= 24) {
			imageUri = FileProvider.getUriForFile(NativeActivity.instance,
					"com.brasatix.fileProvider", imageFile);
		} else {
			imageUri = Uri.fromFile(imageFile);
		}
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		NativeActivity.instance.startActivityForResult(intent, 102);
	}

	/**
	 * Sets the path of the image file. If an image file already exists, the file at the given path is deleted
	 * instead.
	 */
	@Override
	public void setImagePath(String filePath) {
		log.error("AndroidCameraProvider", "Set the new Image path : " + filePath);
		if (StringUtils.isBlank(filePath)) {
			return;
		}
		if (imageFile != null && imageFile.exists()) {
			File file = new File(filePath);
			file.delete();
		} else {
			imageFile = new File(filePath);
		}
	}

	@Override
	public void finishCapture() {
		if (callback != null) {
			MultiMediaMessage media = null;
			// If image file was created, then return the same. Else return
			// null..
			if (imageFile != null && imageFile.exists()) {
				media = new MultiMediaMessage(imageFile.getAbsolutePath(), new Date());
				media.setMimeType("jpg");
				callback.onMediaCaptured(resizeImage(media));
			} else {
				callback.onMediaCaptured((MultiMediaMessage) null);
			}
		}
	}
}
