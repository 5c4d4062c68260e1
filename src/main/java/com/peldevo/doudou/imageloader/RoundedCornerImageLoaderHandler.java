/*
 * Sets a loaded bitmap, with corners rounded by roundX, into an ImageView whose tag still holds
 * the requested URL.
 */
package com.peldevo.doudou.imageloader;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.peldevo.doudou.base.ImageLoaderHandler;
import com.peldevo.doudou.util.ImageUtils;

public class RoundedCornerImageLoaderHandler extends ImageLoaderHandler {
	public static final int HANDLER_MESSAGE_ID = 17;
	private ImageView imageView;
	private String imagePath;
	private int roundX;

	public RoundedCornerImageLoaderHandler(ImageView imageView, String forUrl, int roundX) {
		super(forUrl);
		this.imageView = imageView;
		this.imagePath = forUrl;
		this.roundX = roundX;
		
		// A null view is accepted; handleImageLoaded then returns false.
		if(imageView!=null){
			imageView.setTag(imagePath);
		}
		
	}

	public boolean handleImageLoaded(Bitmap bmp) {

		boolean isSucess = super.handleImageLoaded(bmp);

		// 如果请求的URL和标志的一致，那么设置图片
		if (isSucess && imageView != null) {
			String forUrl = (String) imageView.getTag();

			// On a URL mismatch the view is left alone, yet the base class result is still
			// returned.
			if (bmp != null&&imagePath.equals(forUrl)) {
				imageView.setImageBitmap(ImageUtils.getRoundCornerBitmap(bmp, roundX));
				isSucess = true;
			}
		} else {
			isSucess = false;
		}
		// Released after one use, so a repeated call returns false.
		imageView = null;
		return isSucess;
	}

}
