/*
 * Shows the signed-in user's profile header over one pull-to-refresh list with four pages: action
 * messages, liked items, published items and comment messages. Header buttons set currentPage,
 * move the indicator and start a full reload. loadDataFromInternet picks a message or section task
 * for that page, and the task's listener binds or refreshes the adapter through updateItemDisplay.
 * With no account, a login panel offers Sina Weibo or QZone authorization; the ShareSDK callbacks
 * start a LoginTask and post codes through UIHandler to handleMessage, which drives the progress
 * dialog, toasts and the host's onLogin. onAttach must run before onCreateView, because view setup
 * reads activity.
 */
package com.peldevo.doudou.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationSet;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

import com.teltenex.android.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;
import com.peldevo.doudou.adapter.DoudouAdapter;
import com.peldevo.doudou.adapter.ItemListAdapter;
import com.peldevo.doudou.adapter.MessageListAdapter;
import com.peldevo.doudou.base.App;
import com.peldevo.doudou.model.Account;
import com.peldevo.doudou.model.Item;
import com.peldevo.doudou.model.Section;
import com.peldevo.doudou.task.LoadFinishListener;
import com.peldevo.doudou.task.LoadMessageTask;
import com.peldevo.doudou.task.LoadSectionDataTask;
import com.peldevo.doudou.task.LoginTask;
import com.peldevo.doudou.ui.MainTabActivity;
import com.peldevo.doudou.util.CompatUtils;
import com.peldevo.doudou.util.Constants;
import com.peldevo.doudou.util.ImageUtils;
import com.peldevo.doudou.util.IntentUtils;

import java.util.HashMap;

/**
 * The fragment itself is the listener for list item clicks, header page-button clicks, UIHandler
 * messages and platform authorization callbacks, so `this` is passed to each of these.
 */
@SuppressLint("NewApi")
public class MyFragment extends Fragment implements
		AdapterView.OnItemClickListener, View.OnClickListener, Handler.Callback, PlatformActionListener {

	/**
	 * Set in onAttach and cast to MainTabActivity; the views, dialogs, toasts and the onLogin call
	 * all use it.
	 */
	private MainTabActivity activity;
	private PullToRefreshListView refreshListView;
	private ListView listView;

	private ItemListAdapter likedListAdapter;
	private ItemListAdapter publishListAdapter;
	private MessageListAdapter actionAdapter;
	private MessageListAdapter commentAdapter;
	/**
	 * Stays null until the first updateItemDisplay; the load listeners test for null to force that
	 * first bind.
	 */
	private DoudouAdapter currentAdapter;

	private View emptyView;
	private TextView loadingText;
	private View headerView;
	private TextView userName;
	private ImageView userAvatar;
	private ImageView userGender;
	private ImageView pageIndicator;
	AnimationSet indicatorAnimationSet;
	/**
	 * Each load method keeps at most one task of its kind; starting a new load cancels the
	 * previous one.
	 */
	private LoadSectionDataTask loadSectionDataAsyncTask;
	private LoadMessageTask loadMessageTask;
	private RelativeLayout loginLayout;

	private ProgressDialog loginProgress;
	private LoginTask loginTask;

	private Toast toast = null; // Toast对象
	/**
	 * Chooses both the loader and the adapter, and is multiplied into the indicator's left margin
	 * in layoutIndicator.
	 */
	private int currentPage = Constants.MINE_ACTION;

	/**
	 * Codes that are posted through UIHandler and handled in handleMessage; MSG_USERID_FOUND is
	 * handled the same way as MSG_LOGIN.
	 */
	private static final int MSG_USERID_FOUND = 1;
	private static final int MSG_LOGIN = 2;
	private static final int MSG_AUTH_CANCEL = 3;
	private static final int MSG_AUTH_ERROR = 4;
	private static final int MSG_AUTH_COMPLETE = 5;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.mine_fragment, null);

		refreshListView = (PullToRefreshListView) view
				.findViewById(R.id.mine_listView);
		emptyView = view.findViewById(R.id.empty_view);
		loadingText = (TextView) view.findViewById(R.id.loadingText);
		loginLayout = (RelativeLayout) view.findViewById(R.id.loginLayout);
		// Only pull-up starts a refresh, and it loads with MODE_MORE.
		refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		refreshListView.setOnRefreshListener(refreshlistener);

		listView = refreshListView.getRefreshableView();
		// Build.VERSION.SDK is a string, so it is parsed before comparing; setOverScrollMode is
		// only called from Gingerbread up.
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.GINGERBREAD) {
			listView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
		}
		listView.setFadingEdgeLength(0);
		listView.setCacheColorHint(0);
		listView.setOnItemClickListener(this);

		initHeaderView();
		// The header is added as not selectable, but it still takes list position 0, which
		// onItemClick subtracts.
		listView.addHeaderView(headerView, null, false);

		ImageButton sinaButton = (ImageButton) view.findViewById(R.id.sinaButton);
		sinaButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				authorize(new SinaWeibo(activity));
			}
		});
		
		ImageButton qqButton = (ImageButton) view.findViewById(R.id.qqButton);
		qqButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				authorize(new QZone(activity));
			}
		});
		// Order matters: initListData needs listView, initUserData may call refreshData and needs
		// the adapters, and layoutIndicator needs pageIndicator from initHeaderView.
		initListData();
		initUserData();
		layoutIndicator();

		return view;
	}

	// 执行授权,获取用户信息
	private void authorize(Platform plat) {
		if (plat == null) {
			return;
		}

		// The listener is set before authorize, so that the cancel, error and complete callbacks
		// reach this fragment.
		plat.setPlatformActionListener(this);
		plat.authorize();
	}

	@Override
	public void onCancel(Platform platform, int action) {
		// The user-info and the authorizing action report cancel and error, as in onComplete.
		if (action == Platform.ACTION_USER_INFOR
				|| action == Platform.ACTION_AUTHORIZING) {
			// UI work is posted to UIHandler and done in handleMessage rather than inside the
			// callback.
			UIHandler.sendEmptyMessage(MSG_AUTH_CANCEL, this);
		}
	}

	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> res) {
		if (action == Platform.ACTION_USER_INFOR
				|| action == Platform.ACTION_AUTHORIZING) {

			login(platform);
		}
	}

	/**
	 * Posts MSG_LOGIN to show the progress dialog, then starts the server login with the
	 * platform's token; the task's listener later posts a complete or error code.
	 */
	private void login(Platform platform) {
		MobclickAgent.onEvent(activity, "login");
		Message msg = new Message();
		msg.what = MSG_LOGIN;
		UIHandler.sendMessage(msg, this);
		// A login already running is cancelled, so only the latest authorization reports a result.
		if (loginTask != null) {
			loginTask.cancel(true);
			loginTask = null;
		}

		// The platform name gives the sns type: "SinaWeibo" is 1 and any other platform, here
		// QZone, is 2.
		int snsType = 2;
		if (platform.getName().equals("SinaWeibo")) {
			snsType = 1;
		}
		loginTask = new LoginTask(platform.getDb().getToken(), platform.getDb()
				.getTokenSecret(), snsType, new LoadFinishListener() {
			

			@Override
			public void onSuccess() {
				UIHandler.sendEmptyMessage(MSG_AUTH_COMPLETE, MyFragment.this);
			}

			@Override
			public void onFail() {
				UIHandler.sendEmptyMessage(MSG_AUTH_ERROR, MyFragment.this);
			}
		});
		CompatUtils.executeAsyncTask(loginTask);
	}
	
	@Override
	public void onError(Platform platform, int action, Throwable throwable) {
		if (action == Platform.ACTION_USER_INFOR
				|| action == Platform.ACTION_AUTHORIZING) {
			UIHandler.sendEmptyMessage(MSG_AUTH_ERROR, this);
		}
	}

	/**
	 * One Toast is reused: a new message cancels the shown one and replaces its text and duration,
	 * so messages do not queue up.
	 */
	private void showToast(int resId, int duration) {
		if (toast != null) {
			toast.cancel();
			toast.setText(resId);
			toast.setDuration(duration);
		} else {
			toast = Toast.makeText(activity, resId, duration);
		}
		toast.show();
	}

	private void showLoading() {
		// The previous dialog is dismissed so two dialogs are never stacked.
		if (loginProgress != null) {
			loginProgress.dismiss();
		}
		// Opens an indeterminate dialog; it stays up until a cancel, error or complete message
		// dismisses it.
		loginProgress = ProgressDialog.show(activity, " ", " 正在登录，请稍候... ",
				true);
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_USERID_FOUND: {
			showLoading();
		}
			break;
		case MSG_LOGIN: {
			showLoading();
		}
			break;
		// Cancel and error both close the dialog and show a toast; the login panel is left as it
		// is, so the user can try again.
		case MSG_AUTH_CANCEL: {
			if (loginProgress != null) {
				loginProgress.dismiss();
			}
			showToast(R.string.auth_cancel, Toast.LENGTH_SHORT);
		}
			break;
		case MSG_AUTH_ERROR: {
			if (loginProgress != null) {
				loginProgress.dismiss();
			}
			showToast(R.string.auth_error, Toast.LENGTH_SHORT);
		}
			break;
		case MSG_AUTH_COMPLETE: {
			showToast(R.string.auth_complete, Toast.LENGTH_SHORT);
			if (loginProgress != null) {
				loginProgress.dismiss();
			}
			// The host is told about the login only after the dialog is dismissed.
			activity.onLogin();
		}
			break;
		}
		return false;
	}

	private void initHeaderView() {
		// The header is inflated once per fragment instance; a later onCreateView reuses the same
		// headerView and its child fields.
		if (headerView == null) {
			headerView = activity.getLayoutInflater().inflate(
					R.layout.mine_header, null);
			userName = (TextView) headerView.findViewById(R.id.tv_username);
			userAvatar = (ImageView) headerView
					.findViewById(R.id.user_avatar_icon);
			userGender = (ImageView) headerView.findViewById(R.id.gender_icon);
			pageIndicator = (ImageView) headerView
					.findViewById(R.id.page_indicator);
			Button pageButton = (Button) headerView
					.findViewById(R.id.pageButton0);
			// All four page buttons go to onClick, which tells them apart by view id.
			pageButton.setOnClickListener(this);
			Button pageButton1 = (Button) headerView
					.findViewById(R.id.pageButton1);
			pageButton1.setOnClickListener(this);
			Button pageButton2 = (Button) headerView
					.findViewById(R.id.pageButton2);
			pageButton2.setOnClickListener(this);
			Button pageButton3 = (Button) headerView
					.findViewById(R.id.pageButton3);
			pageButton3.setOnClickListener(this);

		}
	}

	private void initListData() {

		// The liked and published adapters wrap the app-wide sections; only the published one gets
		// delFinishListener, so a successful delete reloads the page.
		likedListAdapter = new ItemListAdapter(activity, App.getInstance()
				.getLikeSection());
		publishListAdapter = new ItemListAdapter(activity, App.getInstance()
				.getPubulishSection(), delFinishListener);
		actionAdapter = new MessageListAdapter(activity, Constants.MESSAGE_TYPE_ACTION);
		commentAdapter = new MessageListAdapter(activity, Constants.MESSAGE_TYPE_COMMENT);
		// The liked adapter is bound first even though currentPage starts at MINE_ACTION; the
		// first load's updateItemDisplay replaces it.
		listView.setAdapter(likedListAdapter);

	}

	/**
	 * This is used after a mode-1 load, or the first load of any mode. It swaps in the adapter for
	 * currentPage. Item pages also get the adapter as scroll listener, and message pages clear it.
	 */
	private void updateItemDisplay() {
		// Load callbacks can arrive before the view exists; nothing is bound then.
		if (listView == null)
			return;
		switch (currentPage) {
		case Constants.MINE_ACTION:
			listView.setAdapter(actionAdapter);
			listView.setOnScrollListener(null);
			currentAdapter = actionAdapter;
			actionAdapter.update();
			break;
		case Constants.MINE_LIKE:
			listView.setAdapter(likedListAdapter);
			listView.setOnScrollListener(likedListAdapter);
			currentAdapter = likedListAdapter;
			likedListAdapter.update();
			break;
		case Constants.MINE_PUBLISH:
			listView.setAdapter(publishListAdapter);
			listView.setOnScrollListener(publishListAdapter);
			currentAdapter = publishListAdapter;
			publishListAdapter.update();
			break;
		case Constants.MINE_COMMENT:
			listView.setAdapter(commentAdapter);
			listView.setOnScrollListener(null);
			currentAdapter = commentAdapter;
			commentAdapter.update();
			break;
		}

		// If the page is non-empty, the overlay is removed and the list re-enabled. If it is
		// empty, the overlay shows the empty text (put up again after a reload that found the
		// page emptied, e.g. by a delete); the list is left as it was.
		if (currentAdapter.getCount() > 0) {
			emptyView.setVisibility(View.GONE);
			listView.setEnabled(true);
		} else {
			loadingText.setText(R.string.mine_empty_text);
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sizes the indicator to a quarter of the screen width minus the margin on both sides, and
	 * places it under slot currentPage.
	 */
	private void layoutIndicator() {
		WindowManager wm = (WindowManager) activity
				.getSystemService(Context.WINDOW_SERVICE);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) pageIndicator
				.getLayoutParams();
		float magin = activity.getResources()
				.getDimension(R.dimen.kaka_8_dip);
		// getWidth() is an int, so /4 truncates: at 480 px with an 8 px margin, the width is 120 -
		// 16 = 104.
		int width = (int) (wm.getDefaultDisplay().getWidth() / 4 - 2 * magin);
		params.width = width;
		// Left offset is quarter * currentPage + margin; with the numbers above and currentPage 2,
		// that is 120 * 2 + 8 = 248.
		params.setMargins((int) (wm.getDefaultDisplay().getWidth() / 4
				* currentPage + magin), 0, 0, 0);
		pageIndicator.setLayoutParams(params);

	}

	public void refreshData() {
		loadDataFromInternet(Constants.MODE_REFRESH);
	}

	/**
	 * Given only to the published-items adapter; success reloads the current page in MODE_REFRESH,
	 * and failure does nothing.
	 */
	private LoadFinishListener delFinishListener = new LoadFinishListener() {

		@Override
		public void onSuccess() {
			MyFragment.this.refreshData();
		}

		@Override
		public void onFail() {

		}
	};

	/**
	 * MODE_REFRESH reloads the page and rebinds its adapter. MODE_MORE, from pull-up, only refreshes
	 * the current adapter, or binds one if no page has been bound yet.
	 */
	private void loadDataFromInternet(int mode) {
		// A currentPage outside the four pages starts no load.
		switch (currentPage) {
		case Constants.MINE_ACTION:
			loadMessageData(mode, Constants.MESSAGE_TYPE_ACTION);
			break;
		case Constants.MINE_LIKE:
			loadSectionData(mode, App.getInstance().getLikeSection());
			break;
		case Constants.MINE_PUBLISH:
			loadSectionData(mode, App.getInstance().getPubulishSection());
			break;
		case Constants.MINE_COMMENT:
			loadMessageData(mode, Constants.MESSAGE_TYPE_COMMENT);
			break;
		}
	}

	private PullToRefreshBase.OnRefreshListener2<ListView> refreshlistener = new PullToRefreshBase.OnRefreshListener2<ListView>() {

		@Override
		public void onPullDownToRefresh(
				PullToRefreshBase<ListView> refreshView) {
			loadDataFromInternet(Constants.MODE_REFRESH);
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

			// The list is set to PULL_FROM_END only, so this pull-up path is the one in use.
			loadDataFromInternet(Constants.MODE_MORE);
		}

	};

	public void loadSectionData(final int mode, Section section) {

		if (loadSectionDataAsyncTask != null) {
			loadSectionDataAsyncTask.cancel(true);
			loadSectionDataAsyncTask = null;
		}

		loadSectionDataAsyncTask = new LoadSectionDataTask(section, mode,
				new LoadFinishListener() {
					@Override
					public void onFail() {
						if (refreshListView != null) {
							refreshListView.onRefreshComplete();
						}
					}

					@Override
					public void onSuccess() {
						// A full reload, or a first result of any kind, binds the adapter,
						// because the page may have changed since the click.
						if (mode == Constants.MODE_REFRESH || currentAdapter == null) {
							updateItemDisplay();
						} else {
							// update() keeps the bound adapter and list position, so loaded rows
							// are added without scrolling back.
							currentAdapter.update();
						}
						if (refreshListView != null) {
							// Both outcomes end the pull animation; the view may be null if the
							// load finishes before the view is made.
							refreshListView.onRefreshComplete();
						}
					}
				});
		CompatUtils.executeAsyncTask(loadSectionDataAsyncTask);
	}

	/**
	 * Works like loadSectionData for the action and comment message pages, with its own task
	 * field.
	 */
	public void loadMessageData(final int mode, int messageType) {

		if (loadMessageTask != null) {
			loadMessageTask.cancel(true);
			loadMessageTask = null;
		}

		loadMessageTask = new LoadMessageTask(messageType, mode,
				new LoadFinishListener() {
					@Override
					public void onFail() {
						if (refreshListView != null) {
							refreshListView.onRefreshComplete();
						}
					}

					@Override
					public void onSuccess() {
						if (mode == Constants.MODE_REFRESH || currentAdapter == null) {
							updateItemDisplay();
						} else {
							currentAdapter.update();
						}
						if (refreshListView != null) {
							refreshListView.onRefreshComplete();
						}
					}
				});
		CompatUtils.executeAsyncTask(loadMessageTask);
	}

	private Account getAccount() {
		return App.getInstance().getAccount();
	}

	/**
	 * When logged in, fills the name, gender icon and round avatar, hides the login panel and
	 * loads the current page; otherwise only shows the login panel.
	 */
	public void initUserData() {
		if (getAccount() != null) {
			userName.setText(getAccount().getUsername());
			if (getAccount().isFemale()) {
				userGender.setImageResource(R.drawable.wode_btn_nv);
			} else {
				userGender.setImageResource(R.drawable.wode_btn_nan);
			}
			float avatarWidth = activity.getResources().getDimension(
					R.dimen.kaka_66_dip);
			// The avatar is drawn round at the 66dip dimension, converted to whole pixels.
			ImageUtils.setRoundImageViewBitmap(getAccount().getAvatar(),
					userAvatar, 0, (int) avatarWidth);
			loginLayout.setVisibility(View.GONE);
			refreshData();
		} else {
			loginLayout.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (MainTabActivity) activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Converts a list position to an adapter index past the header: position 1 becomes index 0
		// when there is one header.
		int i = position - listView.getHeaderViewsCount();
		Item item = null;
		switch (currentPage) {

		case Constants.MINE_ACTION:
		case Constants.MINE_COMMENT:
			// Message pages open the item the message refers to; item pages open the item itself.
			com.peldevo.doudou.model.Message message = (com.peldevo.doudou.model.Message) currentAdapter
					.getItem(i);
			if (message.getItem() != null) {
				item = message.getItem();
			}
			break;
		case Constants.MINE_LIKE:
		case Constants.MINE_PUBLISH:
			item = (Item) currentAdapter.getItem(i);
			break;
		}
		IntentUtils.intoDetailPage(activity, item);

	}

	@Override
	public void onClick(View v) {
		// An unknown id leaves currentPage as it was, and that page is still reloaded.
		switch (v.getId()) {
		case R.id.pageButton0:
			currentPage = Constants.MINE_ACTION;
			break;
		case R.id.pageButton1:
			currentPage = Constants.MINE_LIKE;
			break;
		case R.id.pageButton2:
			currentPage = Constants.MINE_PUBLISH;
			break;
		case R.id.pageButton3:
			currentPage = Constants.MINE_COMMENT;
			break;
		}
		// The list is disabled and covered by the loading overlay until updateItemDisplay finds
		// rows and enables it again.
		listView.setEnabled(false);
		listView.setSelection(0);
		loadingText.setText(R.string.mine_loading_text);
		emptyView.setVisibility(View.VISIBLE);
		layoutIndicator();
		loadDataFromInternet(Constants.MODE_REFRESH);
	}

	@Override
	public void onResume() {
		super.onResume();
		// onPageStart here and onPageEnd in onPause bracket the time this page is shown, under the
		// same page name.
		MobclickAgent.onPageStart("MineFragment"); //统计页面
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MineFragment"); 
	}
}
