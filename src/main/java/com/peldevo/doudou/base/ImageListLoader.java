/*
 * Loads images for list views on a fixed pool of at most four threads and delivers each bitmap
 * through an ImageLoaderCallback. The loadListImage methods and loadListImageWithProgress check
 * the memory cache first. On a miss they tag the view with the URL and queue a task under the
 * view's hash code, so a newer request for the same view replaces the one still waiting. They then
 * call doTask unless loading is locked. Each ImageLoaderTask tries the cache, then downloads into
 * the cache file when allowed and connected.
 */
package com.peldevo.doudou.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import com.peldevo.doudou.http.HttpClient;
import com.peldevo.doudou.util.CommonUtils;
import com.peldevo.doudou.util.ImageUtils;
import com.peldevo.widgets.XGGIFView;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

public class ImageListLoader {
	private static ImageListLoader instance = new ImageListLoader();
	private ThreadPoolExecutor networkImageLoadExecutor;
	private ImageCache imageCache;
	/**
	 * Pending tasks, keyed by the decimal string of the view's hashCode; every read and write
	 * synchronizes on the map itself.
	 */
	private HashMap<String, ImageLoaderTask> taskMap;
	private int cpuNums;
	/**
	 * When false, new requests stay in taskMap until unlock; restore sets it true but does not
	 * submit the waiting tasks.
	 */
	private boolean allowLoadImage = true;

	public ImageListLoader() {
		if (imageCache == null) {
			imageCache = ImageCache.getInstance();
		}
		if (networkImageLoadExecutor == null) {
			// The pool size is the processor count capped at four, so eight cores give four
			// threads and two cores give two.
			cpuNums = Runtime.getRuntime().availableProcessors();
			if (cpuNums >= 4) {
				cpuNums = 4;
			}
			networkImageLoadExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(cpuNums);
		}
		if (taskMap == null) {
			taskMap = new HashMap<String, ImageLoaderTask>();
		}
	}

	public static ImageListLoader getInstance() {
		return instance;
	}

	/** 开启图片加载功能 */
	public void restore() {
		allowLoadImage = true;
	}

	/** 禁止加载线程，点前加载线程完成后也不再执行 */
	public void lock() {
		// Only stops new requests from calling doTask; tasks already handed to the pool still run
		// to completion.
		allowLoadImage = false;
	}

	/**
	 * 解除lock，放开新添加的加载任务执行
	 */
	public void unlock() {
		allowLoadImage = true;
		// The doTask call submits everything queued while locked, which restore does not do.
		doTask();
	}

	/**
	 * 加载图片
	 */
	public void loadListImage(ImageView imageView, String imageUrl,
			int reqWidth, int reqHeight) {
		loadListImage(imageView, imageUrl, new ImageViewLoaderHandler(
				imageView, imageUrl), false, reqWidth, reqHeight, 0);
	}

	/**
	 * 加载图片
	 */
	public void loadListImage(ImageView imageView, String imageUrl,
			int reqWidth, int reqHeight, int defaultResId) {
		loadListImage(imageView, imageUrl, new ImageViewLoaderHandler(
				imageView, imageUrl), false, reqWidth, reqHeight, defaultResId);
	}
	
	public void loadListImageWithProgress(XGGIFView imageView, String imageUrl,
			ImageLoaderHandler callback, boolean cacheOnly, int reqWidth, int reqHeight,
			int defaultResId) {
		if (imageUrl == null || imageUrl.equals(""))
			return;
		Handler progressHandler = imageView.initProgressHandler(imageUrl);
		Bitmap bitmap = ImageCache.getInstance().getBitmapFromMemory(imageUrl);
		if (bitmap != null) {
			// On a memory hit the callback runs on the caller's thread and no task is queued.
			callback.sendLoadedMessage(bitmap);
		} else {
			if (defaultResId != 0) {
				imageView.setImageResource(defaultResId);
			}
			synchronized (taskMap) {
				imageView.setTag(imageUrl);
				taskMap.put(Integer.toString(imageView.hashCode()),
						new ImageLoaderTask(imageUrl, imageView, callback,
								cacheOnly, reqWidth, reqHeight, progressHandler));
			}
			if (allowLoadImage) {
				doTask();
			}
		}
	}
	
	public void loadListImage(ImageView imageView, String imageUrl,
			ImageLoaderHandler callback, boolean cacheOnly, int reqWidth,
			int reqHeight, int defaultResId) {
		if (imageUrl == null || imageUrl.equals(""))
			return;
		if (callback == null) {
			// A null callback is replaced by a handler bound to this view and URL.
			callback = new ImageViewLoaderHandler(imageView, imageUrl) {
			};
		}
		Bitmap bitmap = ImageCache.getInstance().getBitmapFromMemory(imageUrl);
		if (bitmap != null) {
			callback.sendLoadedMessage(bitmap);
		} else {
			if (defaultResId != 0) {
				imageView.setImageResource(defaultResId);
			}
			synchronized (taskMap) {
				imageView.setTag(imageUrl);
				taskMap.put(
						Integer.toString(imageView.hashCode()),
						new ImageLoaderTask(imageUrl, imageView, callback,
								cacheOnly, reqWidth, reqHeight));
			}
			if (allowLoadImage) {
				doTask();
			}
		}
	}

	private void doTask() {
		synchronized (taskMap) {
			Collection<ImageLoaderTask> imageLoaderTasks = taskMap.values();
			for (ImageLoaderTask imageLoaderTask : imageLoaderTasks) {
				if (imageLoaderTask != null) {
					try {
						// Each pending task is submitted once; if the pool rejects it, a fresh
						// pool of the same size takes it and the remaining tasks.
						networkImageLoadExecutor.execute(imageLoaderTask);
					} catch (RejectedExecutionException e) {
						// 任务被拒绝时重新new一个ThreadPoolExecutor，剩下的Task交给它执行
						networkImageLoadExecutor = (ThreadPoolExecutor) Executors
								.newFixedThreadPool(cpuNums);
						// The rejected task goes to the new pool too.
						networkImageLoadExecutor.execute(imageLoaderTask);
					}
				}
			}
			// Emptying the map after submission keeps a later doTask from resubmitting the same
			// tasks.
			taskMap.clear();
		}
	}

	public void clearLoadImagesTask() {
		if (networkImageLoadExecutor != null) {
			// shutdownNow interrupts running loads and drops the pool's queue; the new pool keeps
			// later doTask calls working, and taskMap is left as it is.
			networkImageLoadExecutor.shutdownNow();
			networkImageLoadExecutor = (ThreadPoolExecutor) Executors
					.newFixedThreadPool(cpuNums);
		}
	}

	public class ImageLoaderTask implements Runnable {

		public String imgUrl;
		public ImageView imageView;
		public ImageLoaderCallback callback;
		/**
		 * The value -1 means no size was requested; a sampled decode happens only when both
		 * dimensions are set.
		 */
		public int imageWidth = -1;
		public int imageHeight = -1;
		private Context appContext;
		private boolean cacheOnly;
		private ImageCache imageCache;
		private Handler progressHandler;

		public ImageLoaderTask(String imgUrl, ImageView imageView,
				ImageLoaderCallback callback, boolean cacheOnly, int reqWidth,
				int reqHeight) {
			this.imgUrl = imgUrl;
			this.imageView = imageView;
			this.callback = callback;
			this.cacheOnly = cacheOnly;
			this.imageWidth = reqWidth;
			this.imageHeight = reqHeight;

			appContext = App.getInstance().getApplicationContext();
			imageCache = ImageCache.getInstance();
		}

		public ImageLoaderTask(String imgUrl, ImageView imageView,
				ImageLoaderCallback callback, boolean cacheOnly, int reqWidth,
				int reqHeight, Handler progressHandler) {
			this.imgUrl = imgUrl;
			this.imageView = imageView;
			this.callback = callback;
			this.cacheOnly = cacheOnly;
			this.imageWidth = reqWidth;
			this.imageHeight = reqHeight;

			appContext = App.getInstance().getApplicationContext();
			imageCache = ImageCache.getInstance();
			
			this.progressHandler = progressHandler;
		}

		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			Bitmap bitmap = null;
			// With both sizes set the cache is asked for a sampled bitmap; otherwise only the disk
			// copy is read.
			if (imageWidth != -1 && imageHeight != -1) {
				bitmap = imageCache.getBitmapFromCache(imgUrl, imageWidth,imageHeight);
			} else {
				bitmap = imageCache.getBitmapFromDisk(imgUrl);
			}
			if (bitmap == null) {
				// cacheOnly tasks never touch the network, and nothing is fetched while offline.
				if (!cacheOnly && CommonUtils.isNetworkConnected()) {
					if (progressHandler != null) 
						bitmap = downloadBitmapFromNetWithProgress(imgUrl, progressHandler);
					else
						bitmap = downloadBitmapFromNet(imgUrl);
				}
			}

			if (bitmap != null && callback != null){
				callback.sendLoadedMessage(bitmap);
			}
			// After one run the references to the callback and the cache are dropped, so the
			// finished task no longer holds the view's handler.
			callback = null;
			imageCache = null;
		}

		/**
		 * 下载网络图片
		 */
		public Bitmap downloadBitmapFromNet(String imgUrl) {
			Bitmap bitmap = null;
			boolean isSuccess = false;
			// The download writes straight into the file the cache uses for this URL, so later
			// disk lookups find it.
			File aimfile = imageCache.getFileForKey(imgUrl);
			
			// 移动网络下追加 &t=1 参数
			if (CommonUtils.isMobileNetworkConnected())
				isSuccess = HttpClient.download(imgUrl + "&t=1", aimfile);
			else
				isSuccess = HttpClient.download(imgUrl, aimfile);

			if (isSuccess) {
				if (imageWidth != -1 && imageHeight != -1) {
					// The bitmap is decoded back from the saved file, scaled toward the requested
					// size when one was given.
					bitmap = ImageUtils.decodeSampledBitmapFromFile(aimfile.getPath(), imageWidth, imageHeight);
				} else {
					bitmap = ImageUtils.readImageFromFile(aimfile);
				}
			}
			return bitmap;
		}
		
		/**
		 * This works like downloadBitmapFromNet, but the handler is passed to HttpClient so the
		 * view can show download progress.
		 */
		public Bitmap downloadBitmapFromNetWithProgress(String imgUrl, Handler progressHandler) {
			Bitmap bitmap = null;
			boolean isSuccess = false;
			File aimfile = imageCache.getFileForKey(imgUrl);
			
			// 移动网络下追加 &t=1 参数
			if (CommonUtils.isMobileNetworkConnected())
				isSuccess = HttpClient.downloadWithProgress(imgUrl + "&t=1", aimfile, progressHandler);
			else
				isSuccess = HttpClient.downloadWithProgress(imgUrl, aimfile, progressHandler);

			if (isSuccess) {
				if (imageWidth != -1 && imageHeight != -1) {
					bitmap = ImageUtils.decodeSampledBitmapFromFile(aimfile.getPath(), imageWidth, imageHeight);
				} else {
					bitmap = ImageUtils.readImageFromFile(aimfile);
				}
			}
			return bitmap;
		}

	}

}
