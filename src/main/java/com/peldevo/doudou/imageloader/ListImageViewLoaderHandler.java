/*
 * Puts a loaded bitmap into an XGGIFView only when the view's tag still holds the requested URL,
 * so a reused view ignores older results, and shows or hides its GIF badge.
 */
package com.peldevo.doudou.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.peldevo.doudou.base.ImageLoaderHandler;
import com.peldevo.widgets.XGGIFView;

public class ListImageViewLoaderHandler extends ImageLoaderHandler {
	private XGGIFView imageView;
	private String imgUrl;

	private Context mContext;
	private boolean isGifPreview;

	public ListImageViewLoaderHandler(XGGIFView imageView, String imgUrl, boolean isGifPreview, Context context) {
		super(imgUrl);
		this.imageView = imageView;
		this.imgUrl = imgUrl;
		this.isGifPreview = isGifPreview;
		this.mContext = context;
		
		// A later handler for the same view overwrites this tag, which makes this handler's result
		// fail the URL check.
		imageView.setTag(imgUrl);
		
		imageView.setPreviewBitmap(null);
	}

	public boolean handleImageLoaded(Bitmap bmp) {

		// A false result from the base class means nothing is shown.
		boolean isSucess = super.handleImageLoaded(bmp);

		// 如果请求的URL和标志的一致，那么设置图片
		if (isSucess && imageView != null) {
			String forUrl = (String) imageView.getTag();

			if (this.imgUrl.equals(forUrl)) {
				imageView.setImageBitmap(bmp);
				isSucess = true;
				
				//如果是gif预览图，那么显示gif icon
				if(imageView.gifLogo!=null){
					// A GIF preview also becomes the view's preview bitmap and shows the badge;
					// any other image clears both.
					if(isGifPreview){
						imageView.setPreviewBitmap(bmp);
						imageView.gifLogo.setVisibility(View.VISIBLE);
					}else{
						imageView.setPreviewBitmap(null);
						imageView.gifLogo.setVisibility(View.INVISIBLE);
					}
				}
			}
		} else {
			isSucess = false;
		}
		// Dropping the view makes any further call return false without touching it.
		imageView = null;
		return isSucess;
	}
}
