/*
 * Drives the progress bar of an XGGIFView from GIFLoaderTask's messages, holding the view weakly
 * so a pending message does not keep a discarded view alive. When the view has been collected,
 * each message is ignored. setGifView must run before the first message, since getGifView reads
 * the reference it creates.
 */
package com.peldevo.doudou.imageloader;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.peldevo.doudou.util.Constants;
import com.peldevo.widgets.XGGIFView;

import java.lang.ref.WeakReference;

/**
 * Shows, updates and hides the view's progress bar from the codes GIFLoaderTask sends:
 * DOWNLOAD_PREPARE start, DOWNLOAD_WORK percent, DOWNLOAD_OK done.
 */
public class ProgressHandler extends Handler {
	private String gifUrl;
	private WeakReference<XGGIFView> gifView;  

	@Override
	public void handleMessage(Message msg) {
		if(this.getGifView()!=null){
			switch (msg.what) {
				//下载开始消息
				case Constants.DOWNLOAD_PREPARE:
					if(this.getGifView().getProgressBar()!=null){
						this.getGifView().getProgressBar().setVisibility(View.VISIBLE);
					}
					break;
					//		下载进度消息
				case Constants.DOWNLOAD_WORK:
					if (this.getGifView().getProgressBar() != null) {
						// A percentage from 0 to 100, truncated for the bar, e.g. 25.7 becomes 25.
						float progress = (Float) msg.getData().get("progress");
						this.getGifView().getProgressBar().setProgress((int) progress);
					}
					break;
					//		下载结束消息
				case Constants.DOWNLOAD_OK:
					if (this.getGifView().getProgressBar() != null) {
						// GONE also frees the bar's layout space.
						this.getGifView().getProgressBar().setVisibility(View.GONE);
					}

					break;
				default:
					break;
			}
		}
		
		

	}

	public String getGifUrl() {
		return gifUrl;
	}

	public void setGifUrl(String gifUrl) {
		this.gifUrl = gifUrl;
	}

	public XGGIFView getGifView() {
		
		
		return gifView.get();
	}

	public void setGifView(XGGIFView gifView) {
		this.gifView = new WeakReference<XGGIFView>(gifView); 
	}
}
