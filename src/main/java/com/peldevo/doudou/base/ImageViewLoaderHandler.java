/*
 * Adds to the caching handler by putting the loaded bitmap into one ImageView, using the view's
 * tag to tell whether the view has since been given another url.
 */
package com.peldevo.doudou.base;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class ImageViewLoaderHandler extends ImageLoaderHandler {
	private ImageView imageView;
	private String imageUrl;

	public ImageViewLoaderHandler(ImageView imageView, String url) {
		super(url);
		this.imageView = imageView;
		this.imageUrl = url;
		// A later handler for the same view overwrites this tag, so this handler's bitmap is then
		// cached but not shown.
		imageView.setTag(url);
	}

	/**
	 * The bitmap is set only if the view still waits for this url.
	 */
	@Override
	public boolean handleImageLoaded(Bitmap bitmap) {
		boolean isSuccess = super.handleImageLoaded(bitmap);
		if (isSuccess && imageUrl.equals(imageView.getTag())) {
			imageView.setImageBitmap(bitmap);
		}
		return isSuccess;
	}
}
