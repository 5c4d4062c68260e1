/*
 * Shows the user's messages of type MESSAGE_TYPE_MESSAGE in a list that can be pulled down to
 * refresh and pulled up to load more. initData builds a MessageListAdapter and asks the list to
 * refresh. Both gestures call loadMessageData with MODE_REFRESH or MODE_MORE. That method cancels
 * the last started task and runs a LoadMessageTask. The task updates the adapter on success and
 * closes the refresh indicator either way. A tap opens the detail page of the message's item, when
 * it has one, and is logged as an analytics event.
 */
package com.peldevo.doudou.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.teltenex.android.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;
import com.peldevo.doudou.adapter.MessageListAdapter;
import com.peldevo.doudou.model.Message;
import com.peldevo.doudou.task.LoadFinishListener;
import com.peldevo.doudou.task.LoadMessageTask;
import com.peldevo.doudou.ui.MainTabActivity;
import com.peldevo.doudou.util.CompatUtils;
import com.peldevo.doudou.util.Constants;
import com.peldevo.doudou.util.IntentUtils;

public class MessageFragment extends Fragment implements AdapterView.OnItemClickListener {
	MainTabActivity activity;
	private PullToRefreshListView refreshListView;
	private ListView listView;
	private MessageListAdapter listAdapter;
	
	/**
	 * Last started message load; loadMessageData cancels it before starting another.
	 */
	LoadMessageTask loadMessageTask;


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Runs before onCreateView, so initData gets a non-null activity for the adapter.
		this.activity = (MainTabActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.message_fragment, null);
		
		refreshListView = (PullToRefreshListView) view
				.findViewById(R.id.listView);
		refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		refreshListView.setOnRefreshListener(refreshlistener);
		
		listView = refreshListView.getRefreshableView();
		listView.setFadingEdgeLength(0);
		listView.setCacheColorHint(0);
		listView.setOnItemClickListener(this);
		
		refreshListView.getLoadingLayoutProxy();
		
		initData();
		
		return view;
	}
	/**
	 * refreshListView is set in onCreateView, so this may only be called after the view exists.
	 */
	public void refreshData() {
		refreshListView.refresh();
	}
	
	private PullToRefreshBase.OnRefreshListener2<ListView> refreshlistener = new PullToRefreshBase.OnRefreshListener2<ListView>() {
		public void onPullDownToRefresh(
				PullToRefreshBase<ListView> refreshView) {
			loadMessageData(Constants.MODE_REFRESH);
		}

		@Override
		public void onPullUpToRefresh(final PullToRefreshBase<ListView> refreshView) {
			loadMessageData(Constants.MODE_MORE);
		}
	};

	private void initData() {

		// The adapter and every LoadMessageTask use the same message type constant.
		listAdapter = new MessageListAdapter(activity, Constants.MESSAGE_TYPE_MESSAGE);
		listView.setAdapter(listAdapter);

		refreshListView.refresh();
	}
	
	/**
	 * cancel(true) on the previous task means a pull-up during a refresh abandons the refresh.
	 * Both callbacks call onRefreshComplete so the indicator closes on failure too.
	 */
	public void loadMessageData(final int mode) {

		if (loadMessageTask != null) {

			loadMessageTask.cancel(true);
			loadMessageTask = null;
		}

		loadMessageTask = new LoadMessageTask(Constants.MESSAGE_TYPE_MESSAGE, mode, new LoadFinishListener() {
					@Override
					public void onSuccess() {

						listAdapter.update();
						refreshListView.onRefreshComplete();
					}

					@Override
					public void onFail() {

						refreshListView.onRefreshComplete();
					}
				});
		CompatUtils.executeAsyncTask(loadMessageTask);

	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Subtracts header views from the list position; with one header, position 1 is adapter
		// item 0.
		int i = position - listView.getHeaderViewsCount();

		Message message = (Message) listAdapter.getItem(i);
		// A message without an item opens nothing, but the click is still logged below.
		if (message.getItem() != null) {
			IntentUtils.intoDetailPage(activity, message.getItem());
		}
		MobclickAgent.onEvent(activity, "clickMessage");
	}
	
	/**
	 * The page start here and the page end in onPause bracket the time this fragment is resumed.
	 */
	@Override
	public void onResume() {
		super.onResume();
		//友盟统计
		MobclickAgent.onPageStart("MessageFragment");
	}
	@Override
	public void onPause() {
		super.onPause();
		//友盟统计
		MobclickAgent.onPageEnd("MessageFragment");
	}

}
