/*
 * A Handler on the main looper that also serves as the image loader callback: a loader thread
 * calls sendLoadedMessage, the bitmap travels as the message object, and handleMessage on the UI
 * thread passes it to handleImageLoaded. The base version only caches the bitmap in memory under
 * the url; subclasses override it to show the image.
 */
package com.peldevo.doudou.base;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Hands a bitmap loaded on any thread to the UI thread, where handleImageLoaded runs.
 */
public class ImageLoaderHandler extends Handler implements ImageLoaderCallback {
	private static final int HANDLER_MESSAGE_ID = 0;
	private String imageUrl;

	public ImageLoaderHandler(String url) {
		super(Looper.getMainLooper());
		this.imageUrl = url;
	}

	@Override
	public void sendLoadedMessage(Bitmap bitmap) {
		sendMessage(obtainMessage(HANDLER_MESSAGE_ID, bitmap));
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == HANDLER_MESSAGE_ID) {
			handleImageLoaded((Bitmap) msg.obj);
		}
	}

	/**
	 * Success means a bitmap arrived; it is kept in memory under the url.
	 */
	@Override
	public boolean handleImageLoaded(Bitmap bitmap) {
		if (bitmap == null) {
			return false;
		}
		ImageCache.getInstance().addBitmapToMemory(imageUrl, bitmap);
		return true;
	}
}
