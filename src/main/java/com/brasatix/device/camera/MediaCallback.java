/*
 * Receives media that a provider captured or listed.
 */
package com.brasatix.device.camera;

import com.brasatix.biz.form.MultiMediaMessage;
import com.brasatix.collections.SortableList;

public interface MediaCallback {
	/**
	 * Called with null when no image file exists or scaling failed.
	 */
	public void onMediaCaptured(MultiMediaMessage message);
	public void onMediaListed(SortableList media);
}
