/*
 * Shows a still preview bitmap and, on request, fetches a GIF from originalUrl through the
 * GIFImageLoader singleton, decodes it into a GifDrawable and plays it in place of the preview.
 * resume() either restarts a drawable that is already decoded or starts a download with per-URL
 * progress and finish handlers. onDownloadGifFinish accepts bytes only while the view is not
 * stopped and the URL still matches. pause(), stopGIF() and clearGIF() set the stop flag, and
 * onClickGif() and autoPlay() choose between pausing and resuming.
 */
package com.peldevo.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.teltenex.android.R;
import com.peldevo.doudou.imageloader.GIFImageLoader;
import com.peldevo.doudou.imageloader.GifLoadFinishHandler;
import com.peldevo.doudou.imageloader.ProgressHandler;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class XGGIFView extends GifImageView {
	private String originalUrl;
	/**
	 * True after pause, stopGIF or clearGIF and false after resume; while true, finished downloads
	 * are dropped.
	 */
	private boolean isStop;
	/**
	 * Only its emptiness is read here: a null or empty value makes isGif() false.
	 */
	public String previewUrl;
	private Bitmap previewBitmap;
	private ProgressBar progressBar;
	private ProgressHandler progressHandler;
	private GifLoadFinishHandler loaderFinishHandler;
	private int position;
	private GifDrawable gifFromBytes;
	private Context mContext;
	public ImageView gifLoading;
	public ImageView gifLogo;
	private boolean hasDownloaded;// 是否下载完成
	private boolean isDownloading = false;// 判断是否正在下载

	/**
	 * The other two constructors chain here with null attrs and style 0; isStop starts false, so
	 * autoPlay() does nothing until something has stopped the view.
	 */
	public XGGIFView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		isStop = false;
	}

	public XGGIFView(Context context) {
		this(context, null);
		mContext = context;
	}

	public XGGIFView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		mContext = context;
	}

	/**
	 * 是否是GIF
	 */
	public boolean isGif() {
		return previewUrl == null || previewUrl.equals("") ? false : true;
	}

	/**
	 * 设置图片数据
	 */
	public void setGifImage(byte[] gifData) {
		// The old drawable is recycled and dropped before decoding, so only one decoded GIF is
		// held; if decoding throws, the field is left null and nothing new is shown.
		try {
			if (getGifDrawable() != null) {
				getGifDrawable().recycle();
				setGifDrawable(null);
				System.gc();
			}
			setGifDrawable(new GifDrawable(gifData));
			setImageDrawable(getGifDrawable());
			getGifDrawable().start();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			System.gc();
		}
	}

	/**
	 * 销毁所有数据
	 */
	public void destroy() {
		clearGIF();
		System.gc();
	}

	/**
	 * 清除所有下载任务
	 */
	public void clearGIF() {
		// Setting the stop flag first makes onDownloadGifFinish ignore a download that still
		// completes after the cancel below.
		setStop(true);
		isDownloading = false;
		// The preview bitmap is only let go, not recycled: the view may still show it and the
		// image cache may hand it out again.
		previewBitmap = null;
		if (getProgressBar() != null) {
			getProgressBar().setVisibility(View.GONE);
		}
		if (getGifDrawable() != null) {
			getGifDrawable().stop();
			getGifDrawable().recycle();
			setGifDrawable(null);
			System.gc();
		}
		if (getOriginalUrl() != null) {
			GIFImageLoader.getInstance().cancelTask(getOriginalUrl());
		}
	}

	/**
	 * 停止GIF
	 */
	public void stopGIF() {
		setStop(true);
		if (getOriginalUrl() != null) {
			pause();
		}
	}

	/**
	 * 是否已经下载数据
	 */
	private boolean isLoadedData() {
		// Both are needed: setOriginalUrl() clears the flag and drops the drawable, while
		// clearGIF() drops only the drawable.
		return hasDownloaded
				&& !(getGifDrawable() == null);
	}

	/**
	 * 显示预览logo
	 */
	public void showPreviewLogo(Boolean bShow) {
		if (gifLogo != null) {
			if (bShow)
				gifLogo.setVisibility(View.VISIBLE);
			else
				gifLogo.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 停止GIF
	 */
	public void pause() {
		setStop(true);
		// Loaded data is only stopped and kept for resume. An unfinished download is cancelled;
		// the preview stays for this and later pauses.
		if (isLoadedData()) {
			getGifDrawable().stop();
		} else {
			showLoading(false);
			// clearGIF() nulls the preview field, so it is held here and put back afterwards.
			Bitmap preview = getPreviewBitmap();
			clearGIF();
			setPreviewBitmap(preview);
		}
		showPreviewLogo(true);
		if (getPreviewBitmap() != null) {
			setImageBitmap(getPreviewBitmap());
		}
	}

	/**
	 * 播放GIF
	 */
	public void resume() {
		// Decoded data is shown and restarted at once; otherwise a download is started, and the
		// loading spinner stays up until onDownloadGifFinish.
		setStop(false);
		if (isLoadedData()) {
			if (getProgressBar() != null) {
				getProgressBar().setVisibility(View.GONE);
			}
			setImageDrawable(getGifDrawable());
			getGifDrawable().start();
			showPreviewLogo(false);
			getGifDrawable().start();
		} else {
			isDownloading = true;
			showLoading(true);
			GIFImageLoader.getInstance().start(getOriginalUrl(),
					initProgressHandler(getOriginalUrl()),
					initLoadFinishHandler(getOriginalUrl()));
		}
	}

	/**
	 * 图片下载完成的操作
	 */
	public void onDownloadGifFinish(byte[] gifData, String gifUrl) {
		// Null data means a failed download: hasDownloaded stays false, so the next resume()
		// retries. Bytes for an older URL, or bytes that arrive after a pause, are discarded.
		isDownloading = false;
		if (gifData == null) {
			hasDownloaded = false;
			showLoading(false);// 关闭loading
			if (getProgressBar() != null) {
				getProgressBar().setVisibility(GONE);
			}
		} else {
			if (!isStop() && getOriginalUrl() != null)
				if (gifUrl.equals(getOriginalUrl())) {
					hasDownloaded = true;
					showLoading(false);// 关闭loading
					setGifImage(gifData);
				}
		}
	}

	/**
	 * 自动播放GIF
	 */
	public void autoPlay() {
		// Acts only on a stopped view whose GIF is not already playing; for example, after pause()
		// on a loaded GIF it restarts the kept drawable without downloading.
		if (isGif() && isStop()) {
			if (getGifDrawable() == null || !getGifDrawable().isPlaying()) {
				resume();
			}
		}
	}

	/**
	 * 点击GIF
	 */
	public void onClickGif() {
		if (isGif()) {
			// A download in flight counts as playing, so a tap during loading cancels it through
			// pause().
			if (isDownloading || (isLoadedData() && getGifDrawable().isPlaying()))
				pause();
			else
				resume();
		}
	}

	public void sendMessage(Message msg) {
		getProgressHandler().sendMessage(msg);
	}

	/**
	 * A handler whose stored URL is null or differs from imageUrl has its view reference cleared
	 * and is replaced, so each handler is tied to one URL.
	 */
	public ProgressHandler initProgressHandler(String imageUrl) {
		if (progressHandler != null) {
			if (progressHandler.getGifUrl() == null || !progressHandler.getGifUrl().equals(imageUrl)) {
				progressHandler.setGifView(null);
				progressHandler = null;
			}
		}
		if (progressHandler == null) {
			progressHandler = new ProgressHandler();
			progressHandler.setGifView(this);
			progressHandler.setGifUrl(imageUrl);
		}
		return progressHandler;
	}

	public GifLoadFinishHandler initLoadFinishHandler(String imageUrl) {
		if (loaderFinishHandler != null) {
			if (loaderFinishHandler.getGifUrl() == null || !loaderFinishHandler.getGifUrl().equals(imageUrl)) {
				loaderFinishHandler.setGifView(null);
				loaderFinishHandler = null;
			}
		}
		if (loaderFinishHandler == null) {
			// Built with getOriginalUrl() rather than imageUrl; resume() passes that same value,
			// so the two agree there.
			loaderFinishHandler = new GifLoadFinishHandler(this, getOriginalUrl());
		}
		return loaderFinishHandler;
	}

	public void showLoading(boolean bShow) {
		if (gifLogo != null) {
			// The logo is hidden in both cases; pause() brings it back through
			// showPreviewLogo(true).
			gifLogo.setVisibility(View.INVISIBLE);
		}
		if (gifLoading != null) {
			if (bShow) {
				gifLoading.setVisibility(View.VISIBLE);
				Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.gif_loading);
				LinearInterpolator lin = new LinearInterpolator();
				operatingAnim.setInterpolator(lin);
				gifLoading.startAnimation(operatingAnim);
			} else {
				gifLoading.clearAnimation();
				gifLoading.setVisibility(View.INVISIBLE);
			}
		}
	}

	public String getOriginalUrl() {
		return originalUrl;
	}

	public void setOriginalUrl(String originalUrl) {
		// Clears the download flag and drops the old drawable, so the next resume() fetches the
		// new URL; an old download still running is not cancelled here, but its result fails the
		// URL check in onDownloadGifFinish.
		hasDownloaded = false;
		if (getGifDrawable() != null) {
			getGifDrawable().stop();
			getGifDrawable().recycle();
			setGifDrawable(null);
		}
		this.originalUrl = originalUrl;
	}

	public Bitmap getPreviewBitmap() {
		return previewBitmap;
	}

	public void setPreviewBitmap(Bitmap previewBitmap) {
		if (this.previewBitmap != previewBitmap) {
			this.previewBitmap = previewBitmap;
		}
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public void setProgressBar(ProgressBar progress) {
		this.progressBar = progress;
	}

	public Handler getProgressHandler() {
		return progressHandler;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public GifDrawable getGifDrawable() {
		return gifFromBytes;
	}

	public void setGifDrawable(GifDrawable gifFromBytes) {
		this.gifFromBytes = gifFromBytes;
	}

	public boolean isStop() {
		return isStop;
	}

	public void setStop(boolean isStop) {
		this.isStop = isStop;
	}
}
