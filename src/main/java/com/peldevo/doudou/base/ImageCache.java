/*
 * Process-wide singleton that keeps decoded bitmaps in an LRU memory cache keyed by url, and maps
 * urls to files in an images folder under the app cache directory. getBitmapFromCache tries memory
 * first, then decodes the disk file scaled to the asked size; that disk result is not put into
 * memory, which only addBitmapToMemory does.
 */
package com.peldevo.doudou.base;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.peldevo.doudou.util.ImageUtils;

import java.io.File;

/**
 * Bitmaps in memory, image files on disk; disk files are named by CacheHelper.getFileNameFromUrl.
 */
public class ImageCache {
	private static ImageCache instance;
	private LruCache<String, Bitmap> memoryCache;

	private ImageCache() {
		// One eighth of the heap limit in bytes: a 64 MB heap gives an 8 MB cache.
		int maxSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		memoryCache = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
	}

	public static synchronized ImageCache getInstance() {
		if (instance == null) {
			instance = new ImageCache();
		}
		return instance;
	}

	/**
	 * Made again when the system has cleared the app's cache.
	 */
	public File getCacheDir() {
		File cacheDir = new File(App.getInstance().getCacheDir(), "images");
		cacheDir.mkdirs();
		return cacheDir;
	}

	public File getFileForKey(String url) {
		return new File(getCacheDir(), CacheHelper.getFileNameFromUrl(url));
	}

	public File getTmpFileForKey(String url) {
		// The same name plus .tmp, so a partly written file never matches getFileForKey.
		return new File(getCacheDir(), CacheHelper.getFileNameFromUrl(url) + ".tmp");
	}

	public Bitmap getBitmapFromMemory(String url) {
		// LruCache throws on a null key, hence the guard.
		return url == null ? null : memoryCache.get(url);
	}

	public void addBitmapToMemory(String url, Bitmap bitmap) {
		if (url != null && bitmap != null) {
			memoryCache.put(url, bitmap);
		}
	}

	public Bitmap getBitmapFromDisk(String url) {
		File file = getFileForKey(url);
		return file.exists() ? ImageUtils.readImageFromFile(file) : null;
	}

	public Bitmap getBitmapFromCache(String url, int width, int height) {
		Bitmap bitmap = getBitmapFromMemory(url);
		if (bitmap == null) {
			File file = getFileForKey(url);
			if (file.exists()) {
				bitmap = ImageUtils.decodeSampledBitmapFromFile(file.getPath(), width, height);
			}
		}
		return bitmap;
	}

	public void clearMemory() {
		memoryCache.evictAll();
	}
}
