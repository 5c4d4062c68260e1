/*
 * Slide-up share sheet with four platform buttons, shown over an activity with a dark mask.
 * showAtLocation shows the popup and slides its content up. dismiss slides the content down and
 * closes the popup when the animation ends, and the popup's dismiss listener then hides the mask.
 * Each button builds ShareParams from the current item, or from fixed promotional text when there
 * is no item, and hands them to the chosen ShareSDK platform with this object as listener. Sina
 * authorization may run first, and its completion calls shareByServer again.
 */
package com.peldevo.widgets;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Platform.ShareParams;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.teltenex.android.R;
import com.umeng.analytics.MobclickAgent;
import com.peldevo.doudou.model.Item;
import com.peldevo.doudou.task.LoadFinishListener;
import com.peldevo.doudou.task.ShareToWeiboTask;
import com.peldevo.doudou.util.CompatUtils;
import com.peldevo.doudou.util.Constants;

import java.util.HashMap;

/**
 * Sina with an item is shared through the server task, and every other target goes through
 * ShareSDK. Outcomes arrive as message SHARE_SUCCESS or SHARE_ERROR, and handleMessage turns them
 * into toasts.
 */
public class SharePopWindow implements OnClickListener,PlatformActionListener,Handler.Callback{
	private PopupWindow popWindow;
	private Activity mActivity;
	private Item mItem;
	private View darkMask;
	private View contentView;
	private View contentLayout;
	private ShareToWeiboTask shareToWeiboTask;
	/**
	 * Filled from the Sina platform's stored token in shareByServer, and cleared when
	 * authorization is needed.
	 */
	private String sinaTokenSecret=null; 
	/**
	 * The one toast currently shown; showToast cancels it before making a new one.
	 */
	private Toast toast;
	
	public SharePopWindow(int width, int height, Activity activity,Item item) {
		View inputView = activity.getLayoutInflater().inflate(R.layout.share_pop, null);
		popWindow = new PopupWindow(inputView, width, height);
		mActivity=activity;
		// The item may be null, which switches onClick to the fixed promotional share.
		setShareItem(item);
		init();
	}
	
	public void init(){
		contentView = popWindow.getContentView();
		View inputPopBg = contentView.findViewById(R.id.comment_pop_background);
		contentLayout=contentView.findViewById(R.id.content_layout);
		darkMask = contentView.findViewById(R.id.dark_mask);
		// Background taps use the animated dismiss rather than closing the popup at once.
		inputPopBg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(popWindow.isShowing()){
					dismiss();
				}
			}
		});
		popWindow.setFocusable(true);
		popWindow.setOutsideTouchable(true);
		popWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		popWindow.setBackgroundDrawable(new BitmapDrawable());
		popWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Runs only when the popup actually closes, which for dismiss() is after the slide-down
		// finishes.
		popWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				darkMask.setVisibility(View.INVISIBLE);
				
			}
		});
		Button cancelButton=(Button) contentView.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		Button shareButton=(Button) contentView.findViewById(R.id.sina_button);
		// All four platform buttons share onClick, which picks the platform from the view id.
		shareButton.setOnClickListener(this);
		Button shareButton1=(Button) contentView.findViewById(R.id.qq_button);
		shareButton1.setOnClickListener(this);
		Button shareButton2=(Button) contentView.findViewById(R.id.weixin_button);
		shareButton2.setOnClickListener(this);
		Button shareButton3=(Button) contentView.findViewById(R.id.timeline_button);
		shareButton3.setOnClickListener(this);
	}

	
	public void postComment(){
		
	
	}
	
	public void showAtLocation(View parent,int gravity, int x, int y) {
		darkMask.setVisibility(View.VISIBLE);
		popWindow.showAtLocation(parent, gravity, x, y);
		// Y moves from 1.0 to 0.0 of the parent's height, so the content starts one full parent
		// height below and slides up over 200 ms.
		TranslateAnimation myAnimation_Translate = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 
				0.0f, 
				Animation.RELATIVE_TO_PARENT,
				0.0f, 
				Animation.RELATIVE_TO_PARENT,
				1.0f, 
				Animation.RELATIVE_TO_PARENT, 
				0.0f);
	    myAnimation_Translate.setDuration(200);
	    myAnimation_Translate.setInterpolator(new LinearInterpolator());
	    contentLayout.startAnimation(myAnimation_Translate);
	}
	
	public void showAtLocation(Activity activity,int gravity, int x, int y) {
		// Anchors to the first child of the activity's content frame.
		showAtLocation(getRootView(activity), gravity, x, y);
	}
	
	public void dismiss(){
		TranslateAnimation myAnimation_Translate = new TranslateAnimation(
					Animation.RELATIVE_TO_PARENT, 
					0.0f, 
					Animation.RELATIVE_TO_PARENT,
					0.0f, 
					Animation.RELATIVE_TO_PARENT,
					0.0f, 
					Animation.RELATIVE_TO_PARENT, 
					1.0f);
		myAnimation_Translate.setDuration(200);
		myAnimation_Translate.setInterpolator(new LinearInterpolator());
		myAnimation_Translate.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The popup closes only after the 200 ms slide; calling popWindow.dismiss directly
				// would skip the animation.
				popWindow.dismiss();
			}
		});
		contentLayout.startAnimation(myAnimation_Translate);
	}
	
	private static View getRootView(Activity context)
	{
	    return ((ViewGroup)context.findViewById(android.R.id.content)).getChildAt(0);
	}

	
	public Item getShareItem() {
		return mItem;
	}


	public void setShareItem(Item mItem) {
		this.mItem = mItem;
	}


	@Override
	public void onClick(View v) {
		// The progress toast goes up first; showToast later replaces it with the result.
		showToast("正在分享...", Toast.LENGTH_LONG);
		Platform plat = null;
		switch(v.getId()){
		case R.id.sina_button:
			// The early return skips the analytics event and the ShareSDK call below, while the
			// sheet still slides away.
			if(mItem!=null){
				shareByServer();
				dismiss();
				return;
			}
			plat = ShareSDK.getPlatform(SinaWeibo.NAME);
			break;
		case R.id.weixin_button:
			plat = ShareSDK.getPlatform(Wechat.NAME);
			break;
		case R.id.timeline_button:
			plat =  ShareSDK.getPlatform(WechatMoments.NAME);
			break;
		case R.id.qq_button:
			plat =  ShareSDK.getPlatform(QZone.NAME);
			break;			
		}
		HashMap<String, String> map=new HashMap<String, String>();
		map.put("type", plat.getName());
		MobclickAgent.onEvent(mActivity, "share",map);
		
		
		ShareParams sp=new ShareParams();
		if(mItem!=null){
			// Moments gets the item title as its title and no text; other platforms get a fixed
			// app title with the item title as text.
			if(!plat.getName().equals(WechatMoments.NAME)){
				sp.setTitle("吃饭睡觉看豆豆");
				sp.setText(mItem.getTitle());
			}else{
				sp.setTitle(mItem.getTitle());
			}
			sp.setImageUrl(mItem.getImage().getOriginalUrl());
			if(!mItem.getShareUrl().contains("http://")){
				sp.setUrl("http://"+mItem.getShareUrl());
				sp.setTitleUrl("http://"+mItem.getShareUrl());
			}else{
				sp.setUrl(mItem.getShareUrl());
				sp.setTitleUrl(mItem.getShareUrl());
			}
			
		}else{
			sp.setTitle("吃饭睡觉看豆豆");
			// Without an item, Sina gets no image and has the install link written into its text
			// with the platform id as source. Other platforms get the link as url.
			if(!plat.getName().equals(SinaWeibo.NAME)){
				sp.setImageUrl("http://www.picshare.example/wp-content/uploads/2014/07/icon_1024.png");
			}
			sp.setText("我刚用iPhone下载了豆豆，这里有全宇宙最搞笑、最有趣的图片，快来加入吧。");
			if(v.getId()!=R.id.sina_button){
				sp.setUrl("http://api.picshare.example/i/index/jump.xml");
			}else{
				sp.setText("我刚用iPhone下载了豆豆，这里有全宇宙最搞笑、最有趣的图片，快来加入吧。 "+" 安装: http://api.picshare.example/i/index/jump.xml?source="+plat.getId());
			}
		}
		sp.setShareType(Platform.SHARE_WEBPAGE);
		plat.setPlatformActionListener(this);
		plat.share(sp);
		
		// The sheet slides away right after the share is requested; the outcome arrives later
		// through the listener callbacks.
		dismiss();
	}
	
	public void shareByServer(){
		// Cancels any earlier server share so only one task runs.
		if(shareToWeiboTask!=null){
			shareToWeiboTask.cancel(true);
			shareToWeiboTask=null;
		}
		final Platform plat=ShareSDK.getPlatform(SinaWeibo.NAME);
		if(plat.isValid()){
			// A valid platform has stored credentials, and its token is sent to the server with
			// the item id.
			sinaTokenSecret=plat.getDb().getToken();
			// An empty stored token is reported as failure (SHARE_ERROR) without starting the task.
			if(TextUtils.isEmpty(sinaTokenSecret)){
				UIHandler.sendEmptyMessage(Constants.SHARE_ERROR, SharePopWindow.this);
			}else{
				shareToWeiboTask=new ShareToWeiboTask(mItem.getItemId(),sinaTokenSecret, new LoadFinishListener() {
					@Override
					public void onSuccess() {
						// Both outcomes are posted as messages to handleMessage, which shows the
						// result toast.
						UIHandler.sendEmptyMessage(Constants.SHARE_SUCCESS, SharePopWindow.this);
					}
					@Override
					public void onFail() {
						UIHandler.sendEmptyMessage(Constants.SHARE_ERROR, SharePopWindow.this);
					}});
				CompatUtils.executeAsyncTask(shareToWeiboTask);
			}
		}else{
			// not yet authorized: authorize first, onComplete retries the share
			sinaTokenSecret=null;
			plat.setPlatformActionListener(this);
			plat.SSOSetting(true);
			plat.authorize();
		}
	}
	
	@Override
	public void onCancel(Platform platform, int action) {
		// A cancelled share or authorization is reported as failure.
		UIHandler.sendEmptyMessage(Constants.SHARE_ERROR, SharePopWindow.this);
		
	}
	@Override
	public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
		// A completed share maps to SHARE_SUCCESS. A completed authorization re-enters
		// shareByServer, where the platform is now valid. Other actions produce no message.
		if (action == Platform.ACTION_SHARE) {
			UIHandler.sendEmptyMessage(Constants.SHARE_SUCCESS, SharePopWindow.this);
		} else if (action == Platform.ACTION_AUTHORIZING) {
			shareByServer();
		}
	}
	@Override
	public void onError(Platform platform, int action, Throwable t) {
		// Any platform error, whether in sharing or authorizing, is reported as failure.
		UIHandler.sendEmptyMessage(Constants.SHARE_ERROR, SharePopWindow.this);
	}
	public void showToast(String string,int time){
		// Cancelling the old toast keeps only one message on screen; for example, the long
		// progress toast vanishes when the result arrives.
		if(toast!=null){
			toast.cancel();
			toast=null;
		}
		toast=Toast.makeText(mActivity, string, time);
		toast.show();
	}


	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case Constants.SHARE_SUCCESS:
			showToast("分享成功",Toast.LENGTH_SHORT);
			break;
		case Constants.SHARE_ERROR:
			showToast("分享失败",Toast.LENGTH_SHORT);
			break;
	    }
		// Returning false leaves the message unconsumed; what values other than the two share
		// codes show nothing.
		return false;
	}
	
}
