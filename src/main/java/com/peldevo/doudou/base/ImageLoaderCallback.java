/*
 * Contract for delivering a loaded bitmap and handling its arrival.
 */
package com.peldevo.doudou.base;

import android.graphics.Bitmap;

public interface ImageLoaderCallback {

	public void sendLoadedMessage(Bitmap bitmap);
	
	public boolean handleImageLoaded(Bitmap bitmap);
}
