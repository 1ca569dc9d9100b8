/*
 * Shows the device's MediaStore images in a thumbnail grid that replaces the activity's content.
 * It lets the user pick up to five images, or one when the callback is a TripController. Each pick
 * is copied into a destination folder, the copy is shrunk and re-encoded, and the results go to a
 * MediaCallback. The constructor builds the screen at once through createView, which sizes
 * thumbnails from the display, loads image ids through GalleryAdapter and wires the buttons. Taps
 * in getView keep selectedIds, a list of grid positions, and fill each item's file path;
 * saveSelectedImages later reads both, runs processImage on each copy and then restores rootView
 * or reports the batch.
 */
package com.brasatix.device.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.streetsmart.feature.R;
import com.brasatix.biz.form.FormController;
import com.brasatix.biz.form.MultiMediaMessage;
import com.brasatix.biz.mileage.TripController;
import com.brasatix.collections.SortableList;
import com.brasatix.device.Application;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.image.ImageLoader;
import com.brasatix.device.resources.Colors;
import com.brasatix.device.resources.Localizer;
import com.brasatix.device.resources.ViewStyler;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.ui.BatchNavigator;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.UserSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class GalleryImageView {

    /**
     * Static, so each new instance overwrites it; computeThumbnailSize and the thumbnail loader in
     * getView read it.
     */
    private static Context context;

    private static final Logger2 log = Logger2.getLogger("Peripheral");

    /**
     * Divisor for screens below the large size class; computeThumbnailSize divides the screen
     * width by it, giving three thumbnails across.
     */
    private static int defaultColumnDivisor = 3;

    /**
     * Applied to the large screen size class in computeThumbnailSize.
     */
    private static int normalScreenDivisor = 4;

    /**
     * Applied to the extra-large screen size class in computeThumbnailSize.
     */
    private static int largeScreenDivisor = 5;

    /**
     * Side length in pixels of each square thumbnail, set by computeThumbnailSize before the
     * adapter first lays out cells.
     */
    private int thumbnailSize;

    /**
     * Built once when the class loads, with the limit 5 written between two localized halves; it
     * must match the cap of 5 checked in the thumbnail click handler.
     */
    private static final String maxImagesMessage = Localizer.getInstance().getString("forms.imagepicker.max.image1") + " 5 "
            + Localizer.getInstance().getString("forms.imagepicker.max.image2");

    /**
     * Ends as the id of the last row read by loadImages, which is the highest id because the query
     * sorts ascending by _id.
     */
    private long lastImageId;

    /**
     * Grid positions of the tapped thumbnails, stored as strings; they index imageItems, not
     * MediaStore ids.
     */
    List<String> selectedIds = new ArrayList<String>();

    public GridView imageGrid;

    public Button selectButton;

    public Button cancelButton;

    /**
     * Processed copies collected by saveSelectedImages and passed to onMediaListed in multi-select
     * mode.
     */
    SortableList<MultiMediaMessage> selectedImages = new SortableList<MultiMediaMessage>();

    boolean singleSelect = false;

    public GalleryAdapter adapter;

    /**
     * Shared with the adapter, which fills it in loadImages; its order defines the grid positions.
     */
    public ArrayList<ImageItem> imageItems = new ArrayList<ImageItem>();

    private RelativeLayout layout;

    /**
     * Screen shown before the gallery; it is restored on cancel or after a single-select save.
     */
    private View rootView;

    private LayoutInflater inflater;

    /**
     * Receives each processed image and, in multi-select mode, the whole list.
     */
    MediaCallback callback;

    /**
     * Folder that receives the copies; processImage only rewrites those copies, not the files
     * listed by the media store.
     */
    File destinationDir;

    /**
     * Because the view is built here, the gallery replaces the activity content as soon as the
     * object is created.
     */
    public GalleryImageView(Context context, View rootView, File dir, MediaCallback imageCallback) {
        this.destinationDir = dir;
        this.rootView = rootView;
        this.context = context;
        this.callback = imageCallback;
        createView(context);
    }

    /**
     * Maps the three EXIF rotation tags to degrees; any other value, including mirrored
     * orientations, leaves the bitmap as is. When it rotates, a new bitmap is returned and the
     * input is not recycled here.
     */
    private Bitmap rotateBitmap(Bitmap original, int mediaOrientation) {
        log.debug("GalleryImageView", "Image Orientation 33: " + mediaOrientation);

        int rotation = 0;

        switch (mediaOrientation) {
        case ExifInterface.ORIENTATION_ROTATE_90:
            rotation = 90;
            break;
        case ExifInterface.ORIENTATION_ROTATE_180:
            rotation = 180;
            break;
        case ExifInterface.ORIENTATION_ROTATE_270:
            rotation = 270;
            break;
        default:
        }

        // No need to modify the rotation or data if the rotation is equal to 0
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(rotation);
            original = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, false);
        }

        return original;
    }

    /**
     * Shrinks and re-encodes imageFile in place as an 80-quality JPEG, applying its EXIF rotation,
     * then records the final width, height, byte size and packet count on media. A missing file
     * returns media unchanged. A NullPointerException during decoding shows a low-memory toast and
     * returns null, which saveSelectedImages treats as a skip.
     */
    private MultiMediaMessage processImage(MultiMediaMessage media, File imageFile) {
        if (imageFile == null || !imageFile.exists()) {
            return media;
        }

        int mediaOrientation = 0;
        try {
            // A missing tag yields ORIENTATION_NORMAL, which rotateBitmap treats as no rotation; a
            // read failure falls back to 0.
            mediaOrientation = new ExifInterface(imageFile.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (final IOException e) {
            e.printStackTrace();
            mediaOrientation = 0;
        }
        log.debug("GalleryImageView", "Image Orientation : " + mediaOrientation);

        try {
            // The setting is in kilobytes: with the default 1024, files under 1,048,576 bytes take
            // the simple half-resolution path.
            if (imageFile.length() < UserSettings.getLong("device.max.media.size", 1024) * 1024L) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inSampleSize 2 halves each side, so a 2000x1500 image decodes as 1000x750.
                options.inSampleSize = 2;
                Bitmap bm = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
                Bitmap newBM;
                // 0 means undefined; any positive tag goes to rotateBitmap, which ignores tags
                // that are not rotations.
                if (mediaOrientation > 0) {
                    newBM = rotateBitmap(bm, mediaOrientation);
                } else {
                    newBM = bm;
                }
                try {
                    newBM.compress(Bitmap.CompressFormat.JPEG, 80, new FileOutputStream(imageFile));
                    log.debug("GalleryImageView", "New image file size is : " + imageFile.length());
                } catch (final Exception e1) {
                    log.error("GalleryImageView", "Error while scaling the image.", e1);
                }

                // Read the bounds of the saved image so the stored size reflects any rotation.
                options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
                media.setMediaWidth(options.outWidth);
                media.setMediaHeight(options.outHeight);
                media.setMediaSize(imageFile.length());

                // Set the size and packet count before returning.
                media.setPacketCount(countChunks(media.getMediaPath(), media.getChunkSize()));
                return media;
            }
            Bitmap bm = null;
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A bounds-only decode reads the size without allocating pixels, so the target
                // size can be chosen before the full decode.
                options.inJustDecodeBounds = true;
                options.inSampleSize = 1;
                FileInputStream fis = new FileInputStream(imageFile.getAbsolutePath());
                BitmapFactory.decodeStream(fis, null, options);
                fis.close();
                log.debug("GalleryImageView", "Image Size is : " + imageFile.length() + "  Image width : " + options.outWidth + "   Height: "
                        + options.outHeight);
                int newWidth = 0, newHeight = 0;
                int[] size;
                // The longer side is passed first so the landscape 4:3 tiers also apply to
                // portrait images; for a 3000-wide, 4000-tall image, getScaledSize(4000, 3000)
                // gives 2592x1944, stored as height 2592 and width 1944.
                if (options.outHeight > options.outWidth) {
                    size = getScaledSize(options.outHeight, options.outWidth);
                    newHeight = size[0];
                    newWidth = size[1];
                } else {
                    size = getScaledSize(options.outWidth, options.outHeight);
                    newWidth = size[0];
                    newHeight = size[1];
                }
                log.debug("GalleryImageView", "New width height is : " + "width: " + newWidth + "   height: " + newHeight);
                // Decodes at full resolution before scaling, where an OutOfMemoryError is most
                // likely; the catch below then retries at half resolution.
                bm = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath()), newWidth, newHeight, false);
                log.debug("GalleryImageView", "New scaled image : " + "width: " + bm.getWidth() + "   height: " + bm.getHeight());
                if (mediaOrientation > 0) {
                    bm = rotateBitmap(bm, mediaOrientation);
                }
                try {
                    bm.compress(Bitmap.CompressFormat.JPEG, 80, new FileOutputStream(imageFile));
                    log.debug("GalleryImageView", "New image file size is : " + imageFile.length());
                } catch (final Exception e1) {
                    log.error("GalleryImageView", "Error while scaling the image.", e1);
                }
            } catch (final OutOfMemoryError e) {
                // Do a fix scaling.
                log.debug("GalleryImageView", ">>>>>>>>>>>>>>>>>> Out of memory error <<<<<<<<<<<<<<<<<<<<");
                // bm is still null if the failure came from the full decode; a bitmap left from a
                // later step is freed before the retry.
                if (bm != null) {
                    bm.recycle();
                }
                // The fallback halves each side, as the small-file path does, with no tier
                // scaling.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 2;
                bm = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
                if (mediaOrientation > 0) {
                    bm = rotateBitmap(bm, mediaOrientation);
                }
                try {
                    // Save the new image to the same name
                    bm.compress(Bitmap.CompressFormat.JPEG, 80, new FileOutputStream(imageFile));
                    log.debug("GalleryImageView", "New image file size is : " + imageFile.length());
                } catch (final Exception e1) {
                    log.error("GalleryImageView", "Error while scaling the image.", e1);
                } catch (final OutOfMemoryError e2) {
                    log.error("GalleryImageView", "Even the fix scaling didn't work. Got OutOfMemory. Use the Original image..");
                }
            } catch (final IOException e) {
                e.printStackTrace();
            } finally {
                // The finally block runs after whichever branch ran, so media gets dimensions,
                // size and packet count read from the file as it now is on disk.
                if (bm != null) {
                    bm.recycle();
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
                media.setMediaSize(imageFile.length());
                media.setMediaWidth(options.outWidth);
                media.setMediaHeight(options.outHeight);
                final int packetCount = countChunks(media.getMediaPath(), media.getChunkSize());
                media.setPacketCount(packetCount);
            }
        } catch (final NullPointerException npe) {
            log.error("GalleryImageView", "Got NullPointeExceptoin while scaling down the image...", npe);
            final Toast toast = Toast.makeText(NativeActivity.instance, Localizer.getInstance().getString("camera.pic.lowmemory"), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return null;
        }
        return media;
    }

    /**
     * Can be called from a thread without a Looper: one is prepared for the calling thread, and
     * the toast itself is posted through the wake provider. The toast is skipped if the
     * application is no longer started when the Runnable runs.
     */
    private void showToast(final String message) {
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        ServiceManager.getInstance().getWakeProvider().post(new Runnable() {

            @Override
            public void run() {
                if (!Application.isStarted()) {
                    return;
                }

                final Toast toast = Toast.makeText(NativeActivity.instance, message, Toast.LENGTH_SHORT);
                // Places the toast below center by a sixth of the display height, e.g. 320 pixels
                // on a display 1920 pixels tall.
                final int yOffset = ((WindowManager) NativeActivity.instance.getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay().getHeight() / 6;
                toast.setGravity(Gravity.CENTER, 0, yOffset);
                toast.show();
            }
        });
    }

    /**
     * Picks the largest 4:3 tier that both sides exceed strictly and fits the image inside it,
     * keeping the aspect ratio. Below 512x384 it returns the original size.
     */
    private int[] getScaledSize(int outWidth, int outHeight) {
        // Callers pass the longer side first, so each tier check compares long side with long
        // side.
        int[] size = new int[2];

        // Approximately 5 MegaPixel
        if (outWidth > 2592 && outHeight > 1944) {
            size[0] = 2592;
            size[1] = 1944;
            return fitInside(size, outWidth, outHeight);
        }

        // Approximately 3 MegaPixel
        if (outWidth > 2048 && outHeight > 1536) {
            size[0] = 2048;
            size[1] = 1536;
            return fitInside(size, outWidth, outHeight);
        }

        // Approximately 2 MegaPixel
        if (outWidth > 1600 && outHeight > 1200) {
            size[0] = 1600;
            size[1] = 1200;
            return fitInside(size, outWidth, outHeight);
        }

        // Approximately 1 MegaPixel
        if (outWidth > 1024 && outHeight > 768) {
            size[0] = 1024;
            size[1] = 768;
            return fitInside(size, outWidth, outHeight);
        }

        // Approximately .25 MegaPixel
        if (outWidth > 512 && outHeight > 384) {
            size[0] = 512;
            size[1] = 384;
            return fitInside(size, outWidth, outHeight);
        }

        // Example: 500x400 fails the 512x384 tier because 500 is not above 512, so it stays
        // 500x400.
        size[0] = outWidth;
        size[1] = outHeight;
        return size;
    }

    /**
     * Shrinks one side of box so that box takes the width:height ratio, writing into box and
     * returning it; width and height must be positive because they are divisors. Products use long
     * to avoid int overflow, and each side stays at least 1. Example: box 2592x1944 with 4000x2000
     * gives 2000*2592/4000 = 1296, so 2592x1296; with 3000x2800 the else branch gives
     * 3000*1944/2800 = 2082, so 2082x1944.
     */
    static int[] fitInside(int[] box, int width, int height) {
        if ((long) width * box[1] > (long) height * box[0]) {
            box[1] = (int) Math.max(1L, (long) height * box[0] / width);
        } else {
            box[0] = (int) Math.max(1L, (long) width * box[1] / height);
        }
        return box;
    }

    /**
     * Returns the file length divided by chunkSize, rounded up, or 0 for a missing or empty file;
     * chunkSize must be positive. Example: 2500 bytes with 1024-byte chunks is 2 full chunks plus
     * a remainder, so 3.
     */
    public int countChunks(String fileName, int chunkSize) {
        File file = new File(fileName);
        if (!file.exists()) {
            return 0;
        }
        int chunks = 0;
        chunks = (int) (file.length() / chunkSize);
        if (file.length() % chunkSize > 0) {
            chunks++;
        }

        if (chunks == 0 && file.length() % chunkSize > 0) {
            chunks = 1;
        }

        return chunks;
    }

    /**
     * Order matters here: the thumbnail size must be known before the adapter and the column width
     * use it, and loadImages fills imageItems before the empty check reads it.
     */
    public View createView(Context context) {

        if (inflater == null) {
            inflater = LayoutInflater.from(context);
        }

        computeThumbnailSize();

        layout = (RelativeLayout) inflater.inflate(R.layout.gallery_image_layout, null);

        adapter = new GalleryAdapter();
        ArrayList<ImageItem> itemList = adapter.loadImages();
        TextView emptyView = (TextView) layout.findViewById(R.id.gallery_empty_label);
        imageGrid = (GridView) layout.findViewById(R.id.PhoneImageGrid);
        selectButton = (Button) layout.findViewById(R.id.selectBtn);
        cancelButton = (Button) layout.findViewById(R.id.cancelBtn);
        imageGrid.setAdapter(adapter);
        // Columns are 90 percent of the thumbnail side in int arithmetic, e.g. 360 * 90 / 100 =
        // 324.
        imageGrid.setColumnWidth(Math.round(thumbnailSize * 90 / 100));
        imageGrid.requestLayout();
        // Replaces the whole activity content; rootView is what cancel and save put back.
        NativeActivity.instance.setContentView(layout);

        // Registers this instance with FormController as its cancel handler.
        FormController.setCancelHandler(this);

        selectButton.setOnClickListener(onSelectClickListener);
        cancelButton.setOnClickListener(onCancelClickListener);
        if (itemList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(Localizer.getInstance().getString("images.gallery.nostoredimages"));
            emptyView.setTextColor(Colors.getInstance().getColor("listcontroller.noitem.text"));
            ViewStyler.getInstance().applyStyle(emptyView, "listcontroller.noitem.text");
            selectButton.setEnabled(false);

        } else {
            ((TextView) layout.findViewById(R.id.gallery_empty_label)).setVisibility(View.GONE);
            // Fresh lists, so a rebuilt view starts with nothing selected.
            selectedIds = new ArrayList<>();
            selectedImages = new SortableList<>();
            selectButton.setEnabled(false);

            // If creator of this gallery object is TripContoller no multiselection of images should be allowed
            if (callback.getClass().getName().contains(TripController.class.getName())) {
                singleSelect = true;
                TripController.refreshPending = true;
            } else {
                singleSelect = false;
            }
        }

        return layout;
    }

    /**
     * Kept in each grid cell's tag so recycled cells skip findViewById.
     */
    class ViewHolder {

        ImageView thumbimage;
    }

    /**
     * id is the MediaStore _id as text; path is the file path, filled only when the cell is shown
     * or tapped.
     */
    class ImageItem {

        String id;

        String path;
    }

    View.OnClickListener onSelectClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            saveSelectedImages();
        }
    };

    public void showRootView(){
        NativeActivity.instance.setContentView(rootView);
    }

    View.OnClickListener onCancelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            // Returns to the previous screen without copying anything.
            NativeActivity.instance.setContentView(rootView);
        }
    };

    /**
     * Marks a selected thumbnail; unhighlight reverses it.
     */
    public void highlight(View view) {
        view.setBackgroundResource(R.drawable.gallery_image_background);
    }

    /**
     * For each selected position, copies the image into destinationDir under a millisecond
     * timestamp name, keeps the source's modification time and processes the copy. It relies on
     * each item's path having been set by getView or a tap, since selectedIds holds only
     * positions. Afterwards, multi-select reports the list and moves the batch navigator to page
     * 0, while single-select just restores rootView.
     */
    public void saveSelectedImages() {
        for (int i = 0; i < selectedIds.size(); i++) {
            try {
                long time = System.currentTimeMillis();
                File toFile = new File(destinationDir, time + ".jpg");
                String fileLocation = imageItems.get(Integer.valueOf(selectedIds.get(i))).path;
                FileInputStream fis = new FileInputStream(fileLocation);
                FileChannel src = fis.getChannel();
                FileOutputStream fos = new FileOutputStream(toFile);
                FileChannel dest = fos.getChannel();
                if (dest != null && src != null) {
                    // transferFrom copies the whole source channel, starting at position 0, in one
                    // call.
                    dest.transferFrom(src, 0, src.size());
                }

                if (src != null) {
                    src.close();
                }

                if (dest != null) {
                    dest.close();
                }

                File fromFile = new File(fileLocation);
                if (fromFile.exists()) {
                    toFile.setLastModified(fromFile.lastModified());
                }

                // Convert the source file to reduced file also.
                MultiMediaMessage media = new MultiMediaMessage(toFile.getAbsolutePath(), new Date(fromFile.lastModified()
                        + (new SecureRandom().nextInt(900) + 100)));
                // A null result means the image could not be processed, so it is skipped.
                media = processImage(media, toFile);
                if (media == null) {
                    continue;
                }
                media.setMimeType("jpg");
                selectedImages.add(media);
                // Each image is reported on its own as soon as it is processed, before the list
                // callback below.
                callback.onMediaCaptured(media);
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        if (!singleSelect) {
            BatchNavigator.setCurrent(rootView, 0);
            // selectedImages holds every image added since createView, in the order they were
            // processed.
            callback.onMediaListed(selectedImages);
        } else {
            NativeActivity.instance.setContentView(rootView);
        }
    }

    public class GalleryAdapter extends BaseAdapter {

        /**
         * Obtained from the activity, separate from the outer class's inflater.
         */
        private LayoutInflater inflater = (LayoutInflater) NativeActivity.instance.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        /**
         * In single-select mode, the cell currently highlighted, so the next tap can clear it.
         */
        View selectedView;

        /**
         * Queries only the _id column, sorted ascending, then reverses so the highest id is at
         * position 0; paths are fetched later per cell. The shared list is cleared first, so
         * repeated calls do not duplicate items.
         */
        public ArrayList<ImageItem> loadImages() {
            imageItems.clear();
            Cursor cur = NativeActivity.instance.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID}, null, null, "_id");
            if (cur != null) {
                ImageItem imgItem;
                int idColumnIndex = cur.getColumnIndex(MediaStore.Images.Media._ID);
                int numImages = cur.getCount();
                for (int i = 0; i < numImages; i++) {
                    cur.moveToPosition(i);
                    int id = cur.getInt(idColumnIndex);
                    imgItem = new ImageItem();
                    imgItem.id = String.valueOf(id);
                    lastImageId = id;
                    imageItems.add(imgItem);
                }
                cur.close();
            }
            Collections.reverse(imageItems);
            notifyDataSetChanged();
            return imageItems;
        }

        @Override
        public int getCount() {
            return imageItems.size();
        }

        /**
         * Positions stand for items; callers index imageItems themselves.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.gallery_item, null);
                holder.thumbimage = (ImageView) convertView.findViewById(R.id.thumbImage);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The view id holds the position; the click handler uses it to find the item and its
            // entry in selectedIds.
            holder.thumbimage.setId(position);
            holder.thumbimage.setTag(position);
            holder.thumbimage.getLayoutParams().width = thumbnailSize;
            holder.thumbimage.getLayoutParams().height = thumbnailSize;
            holder.thumbimage.requestLayout();
            holder.thumbimage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // An unselected tap in single-select first clears the previous choice; under
                    // the cap of 5 it adds and highlights, and at 5 it only shows the limit toast.
                    // A selected tap removes the entry, so with 5 chosen, tapping one of them
                    // still works.
                    int id = arg0.getId();
                    ImageItem imgItem = imageItems.get(id);
                    if (!selectedIds.contains(String.valueOf(id))) {
                        if (singleSelect) {
                            if (selectedView != null) {
                                unhighlight(selectedView);
                            }
                            selectedView = arg0;
                            selectedIds.clear();

                        }
                        if (selectedIds.size() < 5) {
                            selectedIds.add(String.valueOf(id));
                            highlight(arg0);
                        } else {
                            showToast(maxImagesMessage);
                        }
                    } else {
                        // remove takes a String here, so it removes by value, not by index.
                        selectedIds.remove(String.valueOf(id));
                        unhighlight(arg0);
                    }
                    Cursor cur = null;

                    // Stores the path on the item so saveSelectedImages can copy it.
                    cur = NativeActivity.instance.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[]{MediaStore.Images.Media.DATA}, MediaStore.Images.Media._ID + " = " + imgItem.id, null, "_id");

                    if (cur != null && cur.getCount() > 0) {
                        cur.moveToPosition(0);
                        String filePath = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                        cur.close();
                        imgItem.path = filePath;
                    }

                    // Select is enabled only while at least one image is chosen.
                    if (selectedIds.size() > 0) {
                        selectButton.setEnabled(true);
                    } else {
                        selectButton.setEnabled(false);
                    }
                }
            });
            // A placeholder is set first so a recycled cell does not keep the previous picture
            // while the new one loads.
            holder.thumbimage.setImageResource(R.drawable.background_fill);
            ImageItem imgItem = imageItems.get(position);
            Cursor cur = null;

            cur = NativeActivity.instance.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA}, MediaStore.Images.Media._ID + " = " + imgItem.id, null, "_id");

            if (cur != null && cur.getCount() > 0) {
                cur.moveToPosition(0);
                String filePath = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                cur.close();
                imgItem.path = filePath;
            }
            // Replaces the position tag set above with the file path.
            holder.thumbimage.setTag(imgItem.path);
            try {
                // Any Throwable from the loader is caught and printed, so one bad file does not
                // stop the cell from being returned.
                ImageLoader.with(context).load(new File(imgItem.path)).fit().centerCrop().into(holder.thumbimage);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            holder.thumbimage.setBackgroundColor(Color.DKGRAY);
            // Redraws selection from selectedIds, since the cell may have last shown another item.
            if (selectedIds.contains(String.valueOf(holder.thumbimage.getId()))) {
                highlight(holder.thumbimage);
            } else {
                unhighlight(holder.thumbimage);
            }
            return convertView;
        }
    }

    /**
     * Clears padding and restores the dark gray background also set in getView.
     */
    public void unhighlight(View view) {
        view.setPadding(0, 0, 0, 0);
        view.setBackgroundColor(Color.DKGRAY);
    }

    /**
     * In landscape the height is used instead of the width, so the size follows the portrait
     * width. Example: 1080 pixels across on a normal screen gives 1080 / 3 = 360; 1600 on an
     * extra-large screen gives 1600 / 5 = 320. The division is integer, so it truncates before
     * Math.round.
     */
    public void computeThumbnailSize() {
        WindowManager mWindowManager;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display d = mWindowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        d.getMetrics(metrics);

        int imageSize;
        int screenwidth = metrics.widthPixels;
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenwidth = metrics.heightPixels;
        }
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch (screenSize) {
        case Configuration.SCREENLAYOUT_SIZE_LARGE:
            imageSize = normalScreenDivisor;
            break;
        case Configuration.SCREENLAYOUT_SIZE_XLARGE:
            imageSize = largeScreenDivisor;
            break;
        default:
            imageSize = defaultColumnDivisor;
        }

        thumbnailSize = Math.round(screenwidth / imageSize);

    }
}
