/*
 * Runs GIF downloads on a fixed thread pool and keeps a list of live GIFLoaderTasks, so a second
 * request for a URL joins the task already under way instead of starting another. start first
 * creates any missing shared state through initialize, then either attaches the new handlers to a
 * matching task or submits a new one. Each task removes itself through onFinishTask when its run
 * ends. Access to the list goes through methods synchronized on the loader, so submits, lookups
 * and removals from worker threads do not interleave.
 */
package com.peldevo.doudou.imageloader;

import android.os.Handler;

import com.peldevo.doudou.base.App;
import com.peldevo.doudou.base.ImageCache;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

public class GIFImageLoader {
	/**
	 * Static and shared by every instance; initialize fills it once.
	 */
	private static App appContext = null;
	private static GIFImageLoader instance = null;
	private ImageCache imageCache;
	private ThreadPoolExecutor imageLoadExecutor; // 多线程执行下载

	/**
	 * Entries are added on submit, removed by onFinishTask and dropped all at once by
	 * clearLoadImagesTask.
	 */
	private ArrayList<GIFLoaderTask> tasks;

	public GIFImageLoader() {
	}

	/**
	 * Each field is created only when null, so start can call this every time, and a pool nulled
	 * by clearLoadImagesTask is rebuilt on the next request.
	 */
	public synchronized void initialize() {
		if (appContext == null) {
			appContext = App.getInstance();
		}

		if (imageCache == null) {
			imageCache = ImageCache.getInstance();
		}

		if (imageLoadExecutor == null) {

			// One worker per core, e.g. 4 cores let 4 downloads run while the rest wait in the
			// pool's queue.
			int cpuNums = Runtime.getRuntime().availableProcessors();
			imageLoadExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(cpuNums);

		}

		if (this.tasks == null) {
			this.tasks = new ArrayList<GIFLoaderTask>();
		}
	}

	public static GIFImageLoader getInstance() {
		if (instance == null) {
			instance = new GIFImageLoader();
		}

		return instance;
	}

	public void start(String imgUrl, Handler progressHandler, GifLoadFinishHandler callback) {

		if (imgUrl != null) {
			// Needed before findTask, since the list and pool are null on first use and after a
			// clear.
			initialize();
			try {

				if (!findTask(imgUrl, progressHandler, callback)) {
					addTask(imgUrl, progressHandler, callback);
				}

			} catch (RejectedExecutionException e) {
				// execute throws this when the pool is shut down; the request is then dropped
				// without a callback.
				e.printStackTrace();
			}
		}
	}

	/**
	 * 添加一个下载队列
	 * 
	 * @param imgUrl
	 *            图片路径
	 * @param progressHandler
	 *            进度条
	 * @param callback
	 *            回调函数
	 */
	public synchronized void addTask(String imgUrl, Handler progressHandler, GifLoadFinishHandler callback) {
		GIFLoaderTask task = new GIFLoaderTask(imgUrl, progressHandler, callback);
		// Submitting before recording means a rejected task never enters the list.
		imageLoadExecutor.execute(task);

		tasks.add(task);
	}

	/**
	 * 查找并且嵌入handler
	 */
	public synchronized boolean findTask(String imgUrl, Handler progressHandler, GifLoadFinishHandler callback) {
		boolean haveTask = false;
		for (GIFLoaderTask loaderTask : tasks) {
			// Any task not cancelled matches, also one still waiting in the pool (isRun false), so
			// one URL is never downloaded twice at once.
			if (loaderTask.imgUrl.equals(imgUrl) && !loaderTask.isCancel) {
				haveTask = true;
				loaderTask.addHandler(progressHandler, callback);
				break;
			}
		}
		return haveTask;
	}

	/**
	 * Only a task whose run has begun (isRun true) is cancelled; the download loop sees the flag
	 * after its next chunk.
	 */
	public synchronized void cancelTask(String imgUrl) {
		try {
			if (tasks != null) {
				for (GIFLoaderTask loaderTask : tasks) {
					if (loaderTask.imgUrl.equals(imgUrl) && loaderTask.isRun) {
						loaderTask.cancel();
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Called from the worker thread at the end of run; the lock keeps removal from racing a
	 * findTask scan.
	 */
	public synchronized void onFinishTask(GIFLoaderTask task) {
		if (tasks.contains(task)) {
			tasks.remove(task);
		}
	}

	public synchronized void clearLoadImagesTask() {
		if (imageLoadExecutor != null) {

			// shutdownNow interrupts running workers and discards queued tasks; nulling the field
			// lets initialize build a fresh pool.
			imageLoadExecutor.shutdownNow();
			imageLoadExecutor = null;

			tasks.clear();

		}
	}

	/**
	 * Besides stopping downloads, this also empties the memory cache.
	 */
	public synchronized void stopLoadAllImages() {
		clearLoadImagesTask();

		if (imageCache != null) {
			imageCache.clearMemory();
			tasks.clear();
		}
	}
}
