/*
 * Carries downloaded GIF bytes from the worker thread to the thread of this Handler's Looper and
 * passes them to the XGGIFView with the URL.
 */
package com.peldevo.doudou.imageloader;

import android.os.Handler;
import android.os.Message;

import com.peldevo.widgets.XGGIFView;

public class GifLoadFinishHandler extends Handler {
	public static final int HANDLER_MESSAGE_ID = 33;
	private String gifUrl;
	private XGGIFView gifView;
	
	public GifLoadFinishHandler(XGGIFView gifView,String gifUrl){
		this.setGifView(gifView);
		this.setGifUrl(gifUrl);
	}

	/**
	 * Called on the download thread; the message targets this handler, so handleMessage runs on
	 * its own Looper thread. Nothing is sent when no view is set.
	 */
	public void sendLoadedMessage(byte[] bmp) {
		if (this.gifView != null) {
			Message message = Message.obtain(this, HANDLER_MESSAGE_ID, bmp);
			sendMessage(message);
		}

	}

	@Override
	final public void handleMessage(Message msg) {
		// Null bytes from a failed download are dropped, so the view hears only of successes.
		if (msg.what == HANDLER_MESSAGE_ID && msg.obj != null) {
			handleImageLoaded((byte[]) msg.obj);
		}
	}

	public void handleImageLoaded(byte[] bmp) {
		if(gifView!=null){
			gifView.onDownloadGifFinish(bmp,getGifUrl());
		}
		
	}

	public String getGifUrl() {
		return gifUrl;
	}

	public void setGifUrl(String gifUrl) {
		this.gifUrl = gifUrl;
	}

	public XGGIFView getGifView() {
		return gifView;
	}

	public void setGifView(XGGIFView gifView) {
		this.gifView = gifView;
	}

}
