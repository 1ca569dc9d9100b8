package com.brasatix.device.camera;

import com.brasatix.biz.form.MultiMediaMessage;

/**
 * Callbacks for an image deleted from a set or whose notes changed.
 */
public abstract interface ImageListener {

    public abstract void onImageDeleted(MultiMediaMessage imageFile);

    public abstract void onImageChanged(MultiMediaMessage imageFile);
}
