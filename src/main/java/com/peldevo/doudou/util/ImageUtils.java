/*
 * Image helpers: loading urls into ImageViews through ImageListLoader, decoding files with
 * downsampling, and cutting a bitmap to rounded corners.
 */
package com.peldevo.doudou.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.widget.ImageView;

import com.peldevo.doudou.base.ImageListLoader;
import com.peldevo.doudou.imageloader.RoundedCornerImageLoaderHandler;

import java.io.File;

public class ImageUtils {

	/**
	 * Loads a round avatar. Without a url the view shows the default image, if one is given.
	 */
	public static void setRoundImageViewBitmap(String url, ImageView imageView, int defaultResId, int radius) {
		if (TextUtils.isEmpty(url)) {
			if (defaultResId != 0) {
				imageView.setImageResource(defaultResId);
			}
			return;
		}
		// The rounded-corner handler receives the loaded bitmap, and radius is passed in both size
		// arguments of loadListImage.
		ImageListLoader.getInstance().loadListImage(imageView, url,
				new RoundedCornerImageLoaderHandler(imageView, url, radius), false, radius, radius, defaultResId);
	}

	public static void setImageViewBitmap(String url, ImageView imageView, int width, int height, int defaultResId) {
		ImageListLoader.getInstance().loadListImage(imageView, url, width, height, defaultResId);
	}

	/**
	 * Decodes at the largest power-of-two reduction that still covers width x height.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass only fills outWidth and outHeight, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		// A zero or negative size skips scaling, so the file decodes at full size.
		if (width > 0 && height > 0) {
			// Doubles while halving once more still covers both sizes: a 1000x800 image for
			// 300x200 moves to 2 (500x400 fits), then 4 gives 250 wide, below 300, so sampleSize
			// stays 2.
			while (options.outWidth / (sampleSize * 2) >= width
					&& options.outHeight / (sampleSize * 2) >= height) {
				sampleSize *= 2;
			}
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	public static Bitmap readImageFromFile(File file) {
		return BitmapFactory.decodeFile(file.getPath());
	}

	/**
	 * Corners are rounded with the given radius; a radius of half the size or more gives a circle.
	 */
	public static Bitmap getRoundCornerBitmap(Bitmap bitmap, int radius) {
		// ARGB_8888 keeps the alpha channel the transparent corners need.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The rounded rectangle is drawn first as the mask.
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		// SRC_IN keeps the bitmap's pixels only where the mask was drawn, leaving the corners
		// transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
