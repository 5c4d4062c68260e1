/*
 * Hosts a four-page ViewPager of tab fragments with a bottom tab bar and a title bar whose left
 * and right buttons change meaning with the page. A swipe (onPageSelected) and a tab tap (onClick)
 * both lead into changeTabStatus, which moves the pager and repaints the title, buttons and tab
 * highlights. Results from the detail, settings and image-picker screens arrive in
 * onActivityResult. A sign-in change from settings is posted through UIHandler as MSG_LOGIN and
 * reaches onLogin through handleMessage. The fragment fields are created in initViews and then
 * replaced by the instances instantiateItem hands back. showBottomBar and hideBottomBar share two
 * animation fields that record which slide is running.
 */
package com.peldevo.doudou.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.UIHandler;

import com.teltenex.android.R;
import com.peldevo.doudou.base.App;
import com.peldevo.doudou.base.BaseActivity;
import com.peldevo.doudou.base.FileCache;
import com.peldevo.doudou.fragment.HotsFragment;
import com.peldevo.doudou.fragment.MessageFragment;
import com.peldevo.doudou.fragment.MyFragment;
import com.peldevo.doudou.fragment.SquareFragment;
import com.peldevo.doudou.upgrade.AppUpgrade;
import com.peldevo.doudou.util.Constants;
import com.peldevo.doudou.util.IntentUtils;

import java.io.File;

public class MainTabActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, Handler.Callback {

	/**
	 * Used both as the adapter's page count and as the offscreen limit; getItem maps every
	 * position from 3 up to myFragment, and changeTabStatus only styles positions 0 to 3, so more
	 * pages need new cases in both.
	 */
	private static final int MAX_PAGE_COUNT = 4;

	/**
	 * Sent through UIHandler after settings returns SETTINGPAGE_NEEDREFRESH, and handled in
	 * handleMessage, as is App.MSG_NEW_MESSAGE_DOWNLOADED.
	 */
	private static final int MSG_LOGIN = 0;
	
	private ImageButton mBtnLeft;
	private ImageButton mBtnRight;
	private TextView mTitleView;
	
	private FrameLayout mHotLayout;
	private ImageView mHotView;
	
	private FrameLayout mSquareLayout;
	private ImageView mSquareView;

	private FrameLayout mMessageLayout;
	private ImageView mMessageView;

	
	private FrameLayout mMineLayout;
	private ImageView mMineView;
	
	private MyPagerAdapter mAdapter;
	private ViewPager pager;

	private LinearLayout bottomBar;
	/**
	 * Non-null only while the matching slide runs; each end listener clears both fields, and the
	 * guards in showBottomBar and hideBottomBar read them to decide whether to start, skip or
	 * cancel a slide.
	 */
	private TranslateAnimation show_Translate;
	private TranslateAnimation hide_Translate;
	
	private HotsFragment hotsFragment;
	private SquareFragment squareFragment;
	private MessageFragment messageFragment;
	private MyFragment myFragment;
	
	/**
	 * Badge on the message tab; in this class its visibility is changed only through
	 * setHasNewMessage.
	 */
	private ImageView newMessageFlag;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_main_tab);
		ShareSDK.initSDK(this);
		initViews();
        // initViews runs first, so the fragment fields and newMessageFlag are already set when App
        // receives a reference to this activity.
        App.getInstance().setMainActivity(this);
        AppUpgrade.checkUpgrade(this);
	}
	
	
	
	public void refreshMessage(){
		messageFragment.refreshData();
	}
	
	/**
	 * Dispatches on requestCode; a result code other than the expected refresh code or RESULT_OK
	 * leaves everything unchanged.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// DETAILPAGE_NEEDREFRESH means local hot data changed and must be reloaded.
		if (requestCode == Constants.DETAILPAGE_REQUEST_CODE) {
			if (resultCode == Constants.DETAILPAGE_NEEDREFRESH) {
				hotsFragment.reloadLocalData();
			}
		} else if (requestCode == Constants.SETTINGPAGE_REQUEST_CODE) {
			if (resultCode == Constants.SETTINGPAGE_NEEDREFRESH) {// 登录
				// Posting the message defers onLogin to handleMessage instead of running it inside
				// onActivityResult.
				UIHandler.sendEmptyMessage(MSG_LOGIN, this);
			}
		} else if (requestCode == Constants.SELECT_PICTURE || requestCode == Constants.SELECT_CAMER) {
			if (resultCode == RESULT_OK) {
				String out_file_path = null;
				Uri uri;
				// When the result has no Intent or no URI, as after the camera capture that
				// showPicker points at the upload cache file, that same cache path is used;
				// otherwise the returned URI, such as a gallery pick, is passed on.
				if (data == null || data.getData() == null) {
					out_file_path = FileCache.getUploadImageFile();
					uri = Uri.fromFile(new File(out_file_path));
				} else {
					uri = data.getData();
				}
				IntentUtils.intoUploadActivity(this, uri, null);
			}
		}
	}

	public void showBottomBar(boolean bAnimation) {
		// Skips the call while a show animation is running or the bar is already visible, so
		// repeated calls do not restart the slide. A running hide is stopped, and its end no
		// longer hides the bar.
		if (show_Translate != null || (hide_Translate == null && bottomBar.getVisibility() == View.VISIBLE)) {
			return;
		}
		if (hide_Translate != null) {
			hide_Translate.setAnimationListener(null);
			bottomBar.clearAnimation();
			hide_Translate = null;
		}
		if (bAnimation) {
			// Slides from one bar height below its resting place up to it (Y goes from 1 to 0,
			// relative to the bar itself) while X stays at 0; for example a 50 px bar starts 50 px
			// lower and arrives after 250 ms at constant speed.
			show_Translate = new TranslateAnimation(
					Animation.RELATIVE_TO_PARENT,
					0,
					Animation.RELATIVE_TO_PARENT, 0,
					Animation.RELATIVE_TO_SELF, 1,
					Animation.RELATIVE_TO_SELF, 0);
			show_Translate.setDuration(250);
			show_Translate.setInterpolator(new LinearInterpolator());
			bottomBar.startAnimation(show_Translate);
			show_Translate.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					bottomBar.setVisibility(View.VISIBLE);
					// Clearing both fields lets the next show or hide call pass the guards.
					show_Translate = null;
					hide_Translate = null;
				}
			});
		} else {
			// Without animation the bar appears at once and show_Translate stays null, so a later
			// hideBottomBar can start right away.
			bottomBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Slides the bar down by its own height over 250 ms and sets it INVISIBLE at the end. A
	 * running show is not cancelled here: show_Translate keeps its value until this hide's end
	 * clears both fields, so showBottomBar calls in between return early.
	 */
	public void hideBottomBar() {
		if (hide_Translate != null || bottomBar.getVisibility() == View.INVISIBLE) {
			return;
		}
		// Y goes from 0 to 1 bar heights, the reverse of the show slide.
		hide_Translate = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT,
				0,
				Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 1);
		hide_Translate.setDuration(250);
		hide_Translate.setInterpolator(new LinearInterpolator());
		bottomBar.startAnimation(hide_Translate);
		hide_Translate.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				bottomBar.setVisibility(View.INVISIBLE);
				show_Translate = null;
				hide_Translate = null;
			}
		});
	}
	
	/**
	 * 初始化View
	 */
	private void initViews() {
		// Creating the fragments up front lets the title-bar buttons and changeTabStatus call them
		// before the pager builds any page; instantiateItem later replaces them with the instances
		// the pager shows.
		hotsFragment = new HotsFragment();
		squareFragment = new SquareFragment();
		messageFragment = new MessageFragment();
		myFragment = new MyFragment();
		
		bottomBar = (LinearLayout) findViewById(R.id.bottom_bar);
		pager = (ViewPager) findViewById(R.id.pager);
		mAdapter = new MyPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(mAdapter);
		// A limit of 4 covers the other 3 pages, so every tab fragment stays alive and the held
		// fragment fields (set again in instantiateItem) keep pointing at attached instances.
		pager.setOffscreenPageLimit(MAX_PAGE_COUNT);
		pager.setOnPageChangeListener(this);//要关联的监听器
		
		mTitleView = (TextView) findViewById(R.id.title);
		mHotView = (ImageView) findViewById(R.id.hots);
		mSquareView = (ImageView) findViewById(R.id.square);
		mMessageView = (ImageView) findViewById(R.id.message);
		mMineView = (ImageView) findViewById(R.id.mine);
		newMessageFlag = (ImageView) findViewById(R.id.huangdian);
		
		// Gives the hot tab its selected icon and title directly, as changeTabStatus(0) would,
		// without setting the button images or the tab layout backgrounds.
		mHotView.setBackgroundResource(R.drawable.remen_remen_btn_p);
		mTitleView.setText(R.string.hot_tab_text);
		
		mHotLayout = (FrameLayout) findViewById(R.id.hots_layout);
		mSquareLayout = (FrameLayout) findViewById(R.id.square_layout);
		mMessageLayout = (FrameLayout) findViewById(R.id.message_layout);
		mMineLayout = (FrameLayout) findViewById(R.id.mine_layout);
		mHotLayout.setOnClickListener(this);
		mSquareLayout.setOnClickListener(this);
		mMessageLayout.setOnClickListener(this);
		mMineLayout.setOnClickListener(this);
		
		
		mBtnLeft = (ImageButton) findViewById(R.id.refresh);
        mBtnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Page 0 reloads hot data and page 1 refreshes the square; pages 2 and 3 do
                // nothing, and changeTabStatus hides this button on them.
                switch (pager.getCurrentItem()) {
                    case 0:
                    	hotsFragment.refreshData();
                        break;
                    case 1:
                    	squareFragment.refresh();
                        break;
                    default:
                        break;
                }
            }
        });
		
		mBtnRight = (ImageButton) findViewById(R.id.add);
        mBtnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the mine page (3) this opens settings, matching the setting icon
                // changeTabStatus puts on this button there; every other page opens the image
                // picker, though page 2 hides the button.
                switch (pager.getCurrentItem()) {
                	case 3:
                		showSetting();
                		 break;
                	default:
                		showPicker();
                		 break;
                }
            }
        });
        
        // The badge starts hidden; in this class only App.MSG_NEW_MESSAGE_DOWNLOADED in
        // handleMessage turns it on.
        setHasNewMessage(false);

	}
	
	/**
	 * Reloads user data and messages after a sign-in change from settings.
	 */
	public void onLogin() {
		myFragment.initUserData();
		refreshMessage();
		// Shown on the mine tab, the title follows the sign-in as changeTabStatus(3) sets it.
		if (pager.getCurrentItem() == 3) {
			mTitleView.setText(App.getInstance().getAccount() == null ? R.string.mine_tab_text2 : R.string.mine_tab_text1);
		}
    }
	
	/**
	 * Returns false for every code, and unknown codes are ignored; MSG_LOGIN and
	 * App.MSG_NEW_MESSAGE_DOWNLOADED must differ, or the switch fails to compile with duplicate
	 * case labels.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
        case MSG_LOGIN:
        	onLogin();
            break;
        case App.MSG_NEW_MESSAGE_DOWNLOADED:
        	setHasNewMessage(true);
        	break;
        default:
            break;
    }
		return false;
	}
	
	private void showPicker() {
        CharSequence[] items = { "相册", "相机" };
        new AlertDialog.Builder(MainTabActivity.this).setTitle("选择图片来源").setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Item 0 is the gallery (SELECT_PICTURE). Any other item is the camera
                // (SELECT_CAMER), which saves to the upload cache file read back in onActivityResult.
                if (which == 0) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, "选择图片"), Constants.SELECT_PICTURE);
                } else {
                    // onActivityResult reads FileCache.getUploadImageFile again when the camera
                    // returns no URI, so both calls must name the same file.
                    String out_file_path = FileCache.getUploadImageFile();
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(out_file_path)));
                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                    startActivityForResult(intent, Constants.SELECT_CAMER);
                }
            }
        }).create().show();
    }
	
	/**
	 * Started for a result so that a logout in SettingActivity can return SETTINGPAGE_NEEDREFRESH
	 * to onActivityResult.
	 */
	private void showSetting() {
		Intent intent = new Intent();
        intent.setClass(this, SettingActivity.class);
        this.startActivityForResult(intent, Constants.SETTINGPAGE_REQUEST_CODE);
        overridePendingTransition(R.anim.push_left_in_highspeed, R.anim.stay);
	}
	
	
	/**
	 * FragmentPagerAdapter looks up each page's fragment in the fragment manager by a
	 * position-based tag and calls getItem only when none exists, which is why instantiateItem,
	 * not getItem, decides which instances the fields end up holding.
	 */
	public class MyPagerAdapter extends FragmentPagerAdapter {

		public MyPagerAdapter(FragmentManager fgManager) {
			super(fgManager);
		}

		@Override
		public Fragment getItem(int position) {
			return position == 0 ? hotsFragment : position == 1 ? squareFragment : position == 2 ? messageFragment:myFragment;
		}

		/**
		 * After a recreation the pager shows the fragments the fragment manager restored, not
		 * getItem's: the fields follow the fragment the pager shows.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			switch (position) {
				case 0:
					hotsFragment = (HotsFragment) fragment;
					break;
				case 1:
					squareFragment = (SquareFragment) fragment;
					break;
				case 2:
					messageFragment = (MessageFragment) fragment;
					break;
				default:
					myFragment = (MyFragment) fragment;
					break;
			}
			return fragment;
		}
		
		@Override
		public int getCount() {
			return MAX_PAGE_COUNT;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object v) {
			((ViewPager) container).removeView((View) v);
		}
	}
	
	/**
	 * INVISIBLE rather than GONE keeps the badge's space in the tab layout.
	 */
	public void setHasNewMessage(boolean hasNewMessage){
		if(hasNewMessage){
			newMessageFlag.setVisibility(View.VISIBLE);
		}else{
			newMessageFlag.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onPageScrollStateChanged(int state) { // 当滑动状态改变时调用
		// Any scroll state change, from the start of a drag to settling and idle, shows the bar at
		// once, so a bar hidden by hideBottomBar comes back when pages are swiped.
		showBottomBar(false);
	}
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { // 当滑动页面的时候调用
	
	}
	@Override
	public void onPageSelected(int position) { // 当新的页面被选中时调用
		// A tab tap runs changeTabStatus twice: once from onClick, then again from here after
		// setCurrentItem changes the page; the second setCurrentItem targets the page already
		// shown, so onPageSelected is not fired again.
		changeTabStatus(position);
	}
	
	@Override
	public void onClick(View v) {
		// Maps each tab layout to its page index; a view with any other id changes nothing.
		int id = v.getId();
		if(id == R.id.hots_layout){
			changeTabStatus(0);
		}else if(id == R.id.square_layout){
			changeTabStatus(1);
		}else if(id == R.id.message_layout){
			changeTabStatus(2);
		}else if(id == R.id.mine_layout){
			changeTabStatus(3);
		}
	}
	
	/**
	 * Moves the pager, then sets the title, the title-bar buttons' visibility and images, and the
	 * tab look: the chosen tab gets main_tab_press_color and its _p icon, the other three
	 * main_tab_color and their _n icons. Positions outside 0 to 3 only move the pager.
	 */
	public void changeTabStatus(int position){
		pager.setCurrentItem(position);
		switch (position) {
			case 0:
				mBtnLeft.setVisibility(View.VISIBLE);
				mBtnRight.setVisibility(View.VISIBLE);
				mBtnLeft.setImageResource(R.drawable.nav_leftbutton_selector);
				mBtnRight.setImageResource(R.drawable.nav_rightbutton_selector);
				mTitleView.setText(R.string.hot_tab_text);
				
				mHotLayout.setBackgroundResource(R.color.main_tab_press_color);
				mSquareLayout.setBackgroundResource(R.color.main_tab_color);
				mMessageLayout.setBackgroundResource(R.color.main_tab_color);
				mMineLayout.setBackgroundResource(R.color.main_tab_color);
				
				mHotView.setBackgroundResource(R.drawable.remen_remen_btn_p);
				mSquareView.setBackgroundResource(R.drawable.remen_guangchang_btn_n);
				mMessageView.setBackgroundResource(R.drawable.remen_xiaoxi_btn_n);
				mMineView.setBackgroundResource(R.drawable.remen_wode_btn_n);
				break;
			case 1:
				mBtnLeft.setVisibility(View.VISIBLE);
				mBtnRight.setVisibility(View.VISIBLE);
				mBtnLeft.setImageResource(R.drawable.nav_leftbutton_selector);
				mBtnRight.setImageResource(R.drawable.nav_rightbutton_selector);
				mTitleView.setText(R.string.square_tab_text);
				
				mSquareLayout.setBackgroundResource(R.color.main_tab_press_color);
				mHotLayout.setBackgroundResource(R.color.main_tab_color);
				mMessageLayout.setBackgroundResource(R.color.main_tab_color);
				mMineLayout.setBackgroundResource(R.color.main_tab_color);
				
				mHotView.setBackgroundResource(R.drawable.remen_remen_btn_n);
				mSquareView.setBackgroundResource(R.drawable.remen_guangchang_btn_p);
				mMessageView.setBackgroundResource(R.drawable.remen_xiaoxi_btn_n);
				mMineView.setBackgroundResource(R.drawable.remen_wode_btn_n);
				squareFragment.checkRefresh();
				break;
			case 2:
				mBtnLeft.setVisibility(View.INVISIBLE);
				mBtnRight.setVisibility(View.INVISIBLE);
				mTitleView.setText(R.string.message_tab_text);
				
				mMessageLayout.setBackgroundResource(R.color.main_tab_press_color);
				mSquareLayout.setBackgroundResource(R.color.main_tab_color);
				mHotLayout.setBackgroundResource(R.color.main_tab_color);
				mMineLayout.setBackgroundResource(R.color.main_tab_color);
				
				mHotView.setBackgroundResource(R.drawable.remen_remen_btn_n);
				mSquareView.setBackgroundResource(R.drawable.remen_guangchang_btn_n);
				mMessageView.setBackgroundResource(R.drawable.remen_xiaoxi_btn_p);
				mMineView.setBackgroundResource(R.drawable.remen_wode_btn_n);
				// Opening the message tab marks all messages read in App and hides the badge, so
				// the badge reflects only messages arriving after this visit.
				App.getInstance().setMessageAllReaded();
				setHasNewMessage(false);
				break;
				
			case 3:
				mBtnLeft.setVisibility(View.INVISIBLE);
				mBtnRight.setVisibility(View.VISIBLE);
				mBtnRight.setImageResource(R.drawable.nav_settingbutton_selector);
				// Signed out, only the title changes; signed in, the mine fragment also reloads
				// its data.
				if (App.getInstance().getAccount() == null) {
					mTitleView.setText(R.string.mine_tab_text2);
				} else {
					mTitleView.setText(R.string.mine_tab_text1);
					
					myFragment.refreshData();
				}
				
				mMineLayout.setBackgroundResource(R.color.main_tab_press_color);
				mSquareLayout.setBackgroundResource(R.color.main_tab_color);
				mMessageLayout.setBackgroundResource(R.color.main_tab_color);
				mHotLayout.setBackgroundResource(R.color.main_tab_color);
				
				
				mHotView.setBackgroundResource(R.drawable.remen_remen_btn_n);
				mSquareView.setBackgroundResource(R.drawable.remen_guangchang_btn_n);
				mMessageView.setBackgroundResource(R.drawable.remen_xiaoxi_btn_n);
				mMineView.setBackgroundResource(R.drawable.remen_wode_btn_p);
				break;

			default:
				break;
		}
	}
	
}
