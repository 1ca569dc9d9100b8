package com.brasatix.device.camera;

import com.brasatix.biz.form.MultiMediaMessage;

/**
 * Callbacks for an image added to or removed from a set.
 */
public abstract interface ImageListener {

    public abstract void onImageAdded(MultiMediaMessage imageFile);

    public abstract void onImageRemoved(MultiMediaMessage imageFile);
}
