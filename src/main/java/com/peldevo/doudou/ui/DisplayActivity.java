/*
 * Shows one item's original image full screen and lets the user save it to the gallery. onCreate
 * picks the GIF view or the draggable still view from the item's image type, and a tap on the
 * content layout closes the screen. Saving runs in ImageSaveTask, which holds the activity only
 * weakly, disables the save button and shows a cancellable progress dialog. In the background it
 * downloads the image or reuses the cached file, copies it under a timestamp name into the image
 * directory and adds it to the gallery. onPostExecute then dismisses the dialog, reports the
 * result and re-enables the button.
 */
package com.peldevo.doudou.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltenex.android.R;
import com.umeng.analytics.MobclickAgent;
import com.peldevo.doudou.base.BaseActivity;
import com.peldevo.doudou.base.FileCache;
import com.peldevo.doudou.base.ImageCache;
import com.peldevo.doudou.base.ImageListLoader;
import com.peldevo.doudou.http.HttpClient;
import com.peldevo.doudou.model.Item;
import com.peldevo.doudou.util.CommonUtils;
import com.peldevo.doudou.util.CompatUtils;
import com.peldevo.doudou.util.IntentUtils;
import com.peldevo.doudou.util.StreamUtils;
import com.peldevo.widgets.DragImageView;
import com.peldevo.widgets.XGGIFView;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * 显示原始图类
 */

public class DisplayActivity extends BaseActivity implements GestureDetector.OnGestureListener {
	private RelativeLayout contentView;
	private GestureDetector mGestureDetector;
	private  XGGIFView gifView;
	private DragImageView normalImageView;
	private ImageButton saveBtnView;
	private Item mItem;
	/**
	 * Set once in onCreate from the item; the save task copies it to choose the file extension.
	 */
	private boolean isGif = false;
	
	/**
	 * Page start here and page end in onPause bracket the time this screen is visible for the
	 * analytics page report.
	 */
	public void onResume() {
	    super.onResume();
	    MobclickAgent.onPageStart("ImageDisplayActivity"); // 统计页面
	}

	public void onPause() {
	    MobclickAgent.onPageEnd("ImageDisplayActivity");
	    super.onPause();
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);			
		setContentView(R.layout.display);
		setupTopBannerTitle("图片查看");
		initBackButton();	
		// The launching intent must carry a Serializable Item under "item"; without extras this
		// line throws.
		mItem = (Item)getIntent().getExtras().getSerializable("item");
		isGif = mItem.getImage().isGIF();
		gifView = (XGGIFView)findViewById(R.id.gif_image);
		normalImageView = (DragImageView)findViewById(R.id.normal_image);
		// The GIF view is given its loading indicator from this activity's layout.
		gifView.gifLoading = (ImageView)findViewById(R.id.gif_loading);
		contentView = (RelativeLayout)findViewById(R.id.content_layout);
		contentView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		saveBtnView = (ImageButton)findViewById(R.id.savebutton);
		saveBtnView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saveImage();
			}
		});
		// Only one of the two image views is visible; the other is made INVISIBLE, so it keeps its
		// place in the layout.
		if (isGif) {
			gifView.setVisibility(View.VISIBLE);
			normalImageView.setVisibility(View.INVISIBLE);
			ViewGroup.LayoutParams params = gifView.getLayoutParams();
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);  			
			// The GIF view is as wide as the default display, and its height is whatever
			// getFitHeight returns for that width.
			params.width = wm.getDefaultDisplay().getWidth();
			params.height = mItem.getImage().getFitHeight(params.width);			
			gifView.setOriginalUrl(mItem.getImage().getOriginalUrl());
			gifView.resume();	
		}else {
			normalImageView.setVisibility(View.VISIBLE);
			gifView.setVisibility(View.INVISIBLE);
			// The still image is fetched from the original URL through the shared list loader.
			ImageListLoader.getInstance().loadListImage(normalImageView, mItem.getImage().getOriginalUrl(), null, false, -1, -1, 0);
		}
	}
	
	/**
	 * Refuses to save while neither view has a drawable yet; otherwise the original URL becomes
	 * params[0] of doInBackground.
	 */
	public void saveImage() {
		if (gifView.getGifDrawable() == null && normalImageView.getDrawable() == null) {
			IntentUtils.displayMsg("图片尚未加载完，请稍后再保存", this);
		} else {
			CompatUtils.executeAsyncTask(new ImageSaveTask(this), mItem.getImage().getOriginalUrl());
		}
	}
	
	/**
	 * Static and holding only a weak reference, so a running save does not keep a closed activity
	 * alive; the activity is looked up again in each phase.
	 */
	static class ImageSaveTask extends AsyncTask<String, Integer, String> {
		Dialog progressDialog;
		private WeakReference<DisplayActivity> displayActivityWeakReference;
		/**
		 * Copied on the UI thread in onPreExecute so the background step needn't read the
		 * activity's fields.
		 */
		private boolean isGif = false;
		public ImageSaveTask(DisplayActivity displayActivity){
			displayActivityWeakReference = new WeakReference<DisplayActivity>(displayActivity);			
		}

		@Override
		protected void onPreExecute() {
			DisplayActivity displayActivity = displayActivityWeakReference.get();
			isGif = displayActivity.isGif;
			if (displayActivity != null) {
				// The button stays unclickable until onPostExecute or a cancel, which stops
				// overlapping saves.
				displayActivity.saveBtnView.setClickable(false);
				progressDialog = displayActivity.showCustomProgressDialog("保存中...", new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog also cancels the save task, so
						// onPostExecute never runs: the button is given back here.
						ImageSaveTask.this.cancel(true);
						displayActivity.saveBtnView.setClickable(true);
					}
				});
			}
		}

		@Override
		protected String doInBackground(String... params) {
			// The name is the current time in milliseconds plus ".gif" or ".jpg", such as
			// 1234567890123.jpg.
			String filename = String.valueOf(System.currentTimeMillis());
			if (isGif) {
				filename = filename + ".gif";
			}else {
				filename = filename + ".jpg";
			}
			String path = FileCache.getImageDirectory();
			File file = new File(path, filename);
			String originalImageUrl = params[0];	
			boolean downloaded = false;
			// Download is tried only when connected; when offline or the download fails, whatever
			// the image cache already holds for the URL is used.
			if (CommonUtils.isNetworkConnected()) {
				downloaded = HttpClient.downloadImage(originalImageUrl);
			}
			File file_tmp;
			if (!downloaded) {
				file_tmp = ImageCache.getInstance().getFileForKey(params[0]);
			} else {
				file_tmp = ImageCache.getInstance().getFileForKey(originalImageUrl);
			}
			// An empty or absent cache file is not copied, so the target file is never created and
			// the save reports failure.
			if (file_tmp.exists() && file_tmp.length() > 0) {
				StreamUtils.copyFileToAimFile(file_tmp, file);
			}
		    if (file.exists()) {
		    	// Adding to the gallery needs a context; if the activity is gone the file stays on
		    	// disk but is not registered.
		    	DisplayActivity displayActivity = displayActivityWeakReference.get();
		    	if (displayActivity != null) {
		    		IntentUtils.galleryAddPic(displayActivity, Uri.fromFile(file));
		    	}	    	
		    }else {
		    	path = null;
		    }
			// Returns the directory path, not the file path; null tells onPostExecute the save
			// failed.
			return path;
		}

		@Override
		protected void onPostExecute(String result) {
			DisplayActivity displayActivity = displayActivityWeakReference.get();
			// If the activity is gone, no message is shown and nothing else is touched.
			if(displayActivity != null) {
				displayActivity.dismissDialog(progressDialog);
				if (result == null) {
					IntentUtils.displayMsg("保存图片失败，请重试！", displayActivity);
				} else {
					IntentUtils.displayMsg("图片已经保存到您的相册中", displayActivity);
				}
				displayActivity.saveBtnView.setClickable(true);
				
			}
		}
		
		
	}
	
	/**
	 * Builds a frameless, untitled dialog from custom_progress_dialog with the given text and
	 * cancel listener; an exception from show() is swallowed and the dialog is still returned.
	 */
	public synchronized Dialog showCustomProgressDialog(String desText, DialogInterface.OnCancelListener onCancelListener) {
		Dialog customProgressDialog = new Dialog(this, R.style.no_frame_dialog);
		customProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = LayoutInflater.from(this); 
		View dialogView = inflater.inflate(R.layout.custom_progress_dialog, null);
		customProgressDialog.setContentView(dialogView);
		TextView dialogMessageView = (TextView)dialogView.findViewById(R.id.progress_message);
		dialogMessageView.setText(desText);
		customProgressDialog.setOnCancelListener(onCancelListener);
		try {
			customProgressDialog.show();
		} catch (Exception e) {
		}
		return customProgressDialog;
	}
	
	/**
	 * Accepts null and swallows any exception from dismiss(), so callers need no checks.
	 */
	public synchronized void dismissDialog(Dialog dialog) {
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	/**
	 * A single tap closes the screen just like a click on the content layout; the other gesture
	 * callbacks return false and consume nothing.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		onBackPressed();
		return false;
	}

}
