/*
 * Shows the hot section's items in a list that can be pulled down to refresh and pulled up to load
 * more. onCreateView wires the list views and calls initData, which binds an ItemListAdapter over
 * the section from App and asks the list to refresh. Both pull gestures go through
 * loadSectionData, with MODE_REFRESH or MODE_MORE. The adapter's scroll-to-end callback asks the
 * list to load more. Each new request cancels the load task still held, and its callbacks update
 * the adapter and close the refresh indicator.
 */
package com.peldevo.doudou.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.teltenex.android.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshHotListView;
import com.umeng.analytics.MobclickAgent;
import com.peldevo.doudou.adapter.ItemListAdapter;
import com.peldevo.doudou.base.App;
import com.peldevo.doudou.model.Item;
import com.peldevo.doudou.model.Section;
import com.peldevo.doudou.task.LoadFinishListener;
import com.peldevo.doudou.task.LoadSectionDataTask;
import com.peldevo.doudou.task.ScrollToEndListener;
import com.peldevo.doudou.ui.MainTabActivity;
import com.peldevo.doudou.util.CompatUtils;
import com.peldevo.doudou.util.Constants;
import com.peldevo.doudou.util.IntentUtils;
import com.peldevo.widgets.XGHotListView;

import java.util.HashMap;

public class HotsFragment extends Fragment implements AdapterView.OnItemClickListener,
		ScrollToEndListener {

	/**
	 * Set in onAttach, which Android calls before onCreateView, so it is non-null when initData
	 * hands it to the adapter and the list.
	 */
	MainTabActivity activity;

	/**
	 * Arguments key under which newInstance stores the index; nothing in this class reads it back.
	 */
	public static final String FRAGMENT_FLAG = "index";
	private PullToRefreshHotListView refreshListView;
	private XGHotListView listView;
	private ItemListAdapter listAdapter;

	/**
	 * Last started load; loadSectionData cancels it before starting a new one.
	 */
	LoadSectionDataTask loadSectionDataAsyncTask;

	/**
	 * The same Section instance is given to the adapter and to every load task built in
	 * loadSectionData.
	 */
	private Section currentSection;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.hots_fragment, null);

		refreshListView = (PullToRefreshHotListView) view
				.findViewById(R.id.listView);
		// BOTH enables the pull-down and pull-up gestures, which reach the two callbacks of
		// refreshlistener.
		refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		refreshListView.setOnRefreshListener(refreshlistener);

		listView = refreshListView.getRefreshableView();
		listView.setFadingEdgeLength(0);
		// A cache color hint of 0 makes it transparent.
		listView.setCacheColorHint(0);
		listView.setOnItemClickListener(this);
		listView.setAutoHideBottomMenu(true);
		listView.setMainActivity(activity);

		initData();

		return view;
	}

	public void refreshData() {

		if (refreshListView != null) {

			refreshListView.refresh();
		}
	}

	public void onScrollEndloadMore() {

		refreshListView.loadMore();
	}

	public void reloadLocalData() {

		listAdapter.notifyDataSetChanged();
	}

	public static Fragment newInstance(int index) {

		final Bundle args = new Bundle();
		args.putInt(FRAGMENT_FLAG, index);

		final Fragment f = Fragment.instantiate(App.getInstance(),
				HotsFragment.class.getName(), args);
		f.setHasOptionsMenu(false);
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (MainTabActivity) activity;

		// On a later attach the adapter and list may already exist holding the previous activity,
		// so they are pointed at the new one; on the first attach both are null and initData wires
		// them instead.
		if (listAdapter != null) {

			listAdapter.setMainActivity(this.activity);
		}

		if (listView != null) {

			listView.setMainActivity((MainTabActivity) activity);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause, so the analytics page span matches the time the
		// fragment is resumed.
		MobclickAgent.onPageStart("HotsFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("HotsFragment");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		startLoadData();
	}

	public void startLoadData() {
	}

	/**
	 * Pull-down logs a refreshPage analytics event with a type tag, then reloads; pull-up asks for
	 * more. Both use the same load path.
	 */
	private PullToRefreshBase.OnRefreshListener2<XGHotListView> refreshlistener = new PullToRefreshBase.OnRefreshListener2<XGHotListView>() {
		public void onPullDownToRefresh(
				PullToRefreshBase<XGHotListView> refreshView) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("type", "热门");
			MobclickAgent.onEvent(activity, "refreshPage", map);
			loadSectionData(Constants.MODE_REFRESH);
		}

		@Override
		public void onPullUpToRefresh(final PullToRefreshBase<XGHotListView> refreshView) {
			loadSectionData(Constants.MODE_MORE);
		}
	};

	/**
	 * Needs activity, listView and refreshListView already set, so it runs only from onCreateView.
	 * The adapter is also the scroll listener and reports reaching the end back to onScrollToEnd.
	 */
	private void initData() {

		currentSection = App.getInstance().getHotSection();
		listAdapter = new ItemListAdapter(activity, currentSection);
		listAdapter.setMainActivity(activity);
		listAdapter.setScrollToEndListener(this);

		listView.setAdapter(listAdapter);
		listView.setOnScrollListener(listAdapter);

		refreshListView.refresh();
	}

	/**
	 * Only one task is kept: a pull-up during a refresh cancels the refresh with cancel(true).
	 * Success and failure both call onRefreshComplete so the indicator always closes, but only
	 * success calls listAdapter.update().
	 */
	public void loadSectionData(final int mode) {

		if (loadSectionDataAsyncTask != null) {

			loadSectionDataAsyncTask.cancel(true);
			loadSectionDataAsyncTask = null;
		}

		loadSectionDataAsyncTask = new LoadSectionDataTask(currentSection,
				mode, new LoadFinishListener() {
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
		CompatUtils.executeAsyncTask(loadSectionDataAsyncTask);

	}

	protected void updateItemDisplay(int mode, int result) {

	}

	private void goToPostion(Intent i) {

	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
		// Stops the adapter's GIFs before leaving for the detail page.
		listAdapter.cancelAllGif();

		// The list position counts header views; with one header, tapping position 3 reads adapter
		// item 2.
		int i = position - listView.getHeaderViewsCount();

		Item item = (Item) listAdapter.getItem(i);

		IntentUtils.intoDetailPage(activity, item);
	}

	@Override
	public void onScrollToEnd() {
		onScrollEndloadMore();
	}

	public void updateFragment() {

	}

}
