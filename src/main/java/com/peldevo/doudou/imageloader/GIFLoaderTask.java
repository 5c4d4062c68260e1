/*
 * Fetches one URL's GIF bytes for the cache, reading the cached file when it already exists,
 * otherwise streaming over HTTP into a temporary file and renaming it to the final file. Handlers
 * and callbacks may be added while the task is queued or running. A single static lock shared by
 * all tasks guards both lists, both when they grow and while messages are sent. run marks the task
 * running, downloads, notifies every callback, then removes the task from GIFImageLoader's list.
 */
package com.peldevo.doudou.imageloader;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.peldevo.doudou.base.App;
import com.peldevo.doudou.base.ImageCache;
import com.peldevo.doudou.http.HttpClient;
import com.peldevo.doudou.util.Constants;
import com.peldevo.doudou.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Downloads one GIF URL into the cache. Progress goes to Handlers as what DOWNLOAD_PREPARE
 * (start), DOWNLOAD_WORK (percent) and DOWNLOAD_OK (done). The bytes, or null, go to every
 * registered callback.
 */
public class GIFLoaderTask implements Runnable {

	/**
	 * Set from another thread by cancel; the download loop checks it after each chunk it writes.
	 */
	public boolean isCancel = false;
	private ArrayList<Handler> progressHandlers = null;
	private ArrayList<GifLoadFinishHandler> callbacks;

	public String imgUrl = null;
	private Context appContext;
	/**
	 * True only while run executes; GIFImageLoader.cancelTask ignores tasks where it is false.
	 */
	public boolean isRun;

	/**
	 * One static lock for every task, so sending on one task briefly blocks addHandler on all
	 * others.
	 */
	private static Object lock = new Object();

	public GIFLoaderTask(String _imgUrl, Handler progressHandler, GifLoadFinishHandler callback) {
		imgUrl = _imgUrl;
		progressHandlers = new ArrayList<Handler>();
		callbacks = new ArrayList<GifLoadFinishHandler>();

		synchronized (lock) {
			if (progressHandler != null) {
				progressHandlers.add(progressHandler);
			}
			if (callback != null) {
				callbacks.add(callback);
			}
		}
		appContext = App.getInstance().getApplicationContext();
	}

	/**
	 * Called by GIFImageLoader.findTask while the task may already be sending; a handler added
	 * late misses messages sent before it joined.
	 */
	public void addHandler(Handler progressHandler, GifLoadFinishHandler callback) {
		synchronized (lock) {
			// Each new progress handler and each new callback is added.
			if (progressHandler != null) {
				if (!progressHandlers.contains(progressHandler)) {
					progressHandlers.add(progressHandler);
				}
			}
			if (callback != null) {
				if (!callbacks.contains(callback)) {
					callbacks.add(callback);
				}
			}
		}
	}

	/**
	 * Empty hook, called when the download loop stops because of a cancel.
	 */
	void onCancel() {
	}

	/**
	 * 取消正在下载的任务</br> 更改状态
	 */
	public void cancel() {

		isCancel = true;
		isRun = false;
	}

	public void run() {
		isRun = true;
		byte[] gif_before;

		// Keeps downloads below the UI thread.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		gif_before = downloadGifFromNet();
		// Callbacks run before the task leaves the loader's list, so until then a new request for
		// the URL still finds this task.
		downLoadFinish(gif_before);
		isRun = false;
		GIFImageLoader.getInstance().onFinishTask(this);

	}

	/**
	 * Every callback gets the same array, which is null after a failure, a non-200 reply or a
	 * cancel.
	 */
	private void downLoadFinish(byte[] gif_before) {
		synchronized (lock) {
			for (GifLoadFinishHandler callback : callbacks) {
				callback.sendLoadedMessage(gif_before);
			}
		}
	}

	private void sendMessage(int messageType, float progress) {
		synchronized (lock) {
			// The bundle's "progress" key is what ProgressHandler reads.
			Message m = new Message();
			Bundle bundle = new Bundle();
			bundle.putFloat("progress", progress);
			m.setData(bundle);
			m.what = messageType;

			for (Handler handler : progressHandlers) {
				handler.sendMessage(m);
			}
		}

	}

	/**
	 * 通过网络下载GIF,如果文件已经存在则从文件中读取
	 */
	public byte[] downloadGifFromNet() {
		// Stays null for any early return: non-200 status, an exception or a cancel.
		byte[] gif_before = null;

		InputStream is = null;
		HttpGet httpGet = null;

		FileOutputStream fos = null;
		File finalFile = ImageCache.getInstance().getFileForKey(imgUrl);

		if (finalFile.exists()) {
			// 如果文件已经存在，直接读取
			gif_before = FileUtils.readFile(finalFile);
		} else {
			// 下载文件。
			File tmplFile = ImageCache.getInstance().getTmpFileForKey(imgUrl);
			// 如果之前没有正确下载完毕，那么将文件删除。
			if (tmplFile.exists()) {
				FileUtils.delFile(tmplFile.getAbsolutePath());
			}

			try {
				httpGet = new HttpGet(imgUrl);
				BasicHttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, HttpClient.DEFAULT_IMAGE_CONNECT_TIMEOUT);
				HttpConnectionParams.setSoTimeout(httpParameters, HttpClient.DEFAULT_IMAGE_READ_TIMEOUT);

				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

				BasicHttpResponse httpResponse = (BasicHttpResponse) httpClient.execute(httpGet);
				HttpEntity entity = httpResponse.getEntity();

				int responseCode = httpResponse.getStatusLine().getStatusCode();
				// Any status other than 200 returns null before a temporary file is opened;
				// finally still closes and aborts.
				if (responseCode == 404) {
					return gif_before;
				} else if (responseCode != 200) {
					return gif_before;
				}
				is = entity.getContent();
				float progress = 0;
				long DownloadSize = 0;//已下载大小
				// Apache's getContentLength gives -1 when the length is unknown.
				long fileSize = entity.getContentLength();//文件大小
				sendMessage(Constants.DOWNLOAD_PREPARE, progress);

				fos = new FileOutputStream(tmplFile);

				byte[] buff = new byte[4096];
				while (true) {
					int len = is.read(buff);
					if (len == -1) {
						progress = 1;
						// Sent with progress 1, not 100; ProgressHandler only hides the bar for
						// this code.
						sendMessage(Constants.DOWNLOAD_OK, progress);
						fos.flush();
						break;
					}
					fos.write(buff, 0, len);
					DownloadSize += len;
					// Percent of Content-Length, e.g. 1024 of 4096 bytes gives 25.0. With no
					// Content-Length (-1) no percent is sent.
					if (fileSize > 0) {
						progress = (float) DownloadSize / (float) fileSize * 100;
						sendMessage(Constants.DOWNLOAD_WORK, progress);
					}

					// 判断是否结束下载
					if (this.isCancel) {
						fos.flush();
						onCancel();
						if (tmplFile.exists()) {
							FileUtils.delFile(tmplFile.getAbsolutePath());
						}
						// Returning here skips the rename below, so a cancelled download never
						// reaches the final file.
						return null;
					}
				}
			} catch (Exception e) {
				// A partial temporary file may stay on disk; the next attempt deletes it before
				// downloading.
				return null;
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}
					if (is != null) {
						is.close();
					}
					if (httpGet != null) {
						// Abort releases the connection even after a full read.
						httpGet.abort();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// 如果下载正常结束，将文件设定为已经下载。(如果没有被取消)
			if (tmplFile.exists() && tmplFile.length() > 0) {
				tmplFile.renameTo(finalFile);
			}

			if (finalFile.exists() && finalFile.length() > 0) {
				gif_before = FileUtils.readFile(finalFile);
			} else {
				gif_before = null;
			}
		}
		return gif_before;
	}
}
