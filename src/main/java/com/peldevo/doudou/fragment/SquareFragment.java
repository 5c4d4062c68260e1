/*
 * Shows the app-wide list of sections as a two-column image grid with pull-down refresh. loadData
 * runs a LoadSquareSectionTask, and either result makes GridAdapter re-read App's section list and
 * ends the pull animation. Tapping a cell saves that section in App and opens the section screen.
 * onAttach must run before onCreateView, because the adapter and cell sizing use activity.
 */
package com.peldevo.doudou.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.teltenex.android.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.umeng.analytics.MobclickAgent;
import com.peldevo.doudou.base.App;
import com.peldevo.doudou.base.ImageListLoader;
import com.peldevo.doudou.imageloader.ListImageViewLoaderHandler;
import com.peldevo.doudou.model.Section;
import com.peldevo.doudou.task.LoadFinishListener;
import com.peldevo.doudou.task.LoadSquareSectionTask;
import com.peldevo.doudou.ui.MainTabActivity;
import com.peldevo.doudou.util.CompatUtils;
import com.peldevo.doudou.util.IntentUtils;
import com.peldevo.widgets.XGGIFView;

import java.util.ArrayList;
import java.util.HashMap;

public class SquareFragment extends Fragment implements AdapterView.OnItemClickListener {

	private Activity activity;
	private GridView gridview;
	private GridAdapter mAdapter;
	private LayoutInflater layoutInflater;
	private PullToRefreshGridView pullToRefreshView;

	LoadSquareSectionTask loadSquareSectionTask;
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SquareFragment");
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SquareFragment");
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.square_fragment, null);
		pullToRefreshView = (PullToRefreshGridView) view
				.findViewById(R.id.square_gridview);
		// Only pull-down refreshes; the pull-up handler is empty.
		pullToRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		pullToRefreshView.setOnRefreshListener(refreshlistener);

		gridview = pullToRefreshView.getRefreshableView();
		// A transparent selector so no highlight is drawn over tapped cells.
		gridview.setSelector(new ColorDrawable(0));
		gridview.setOnItemClickListener(this);
		// Starts with a null list; getCount reports 0 until update() reads App's sections.
		mAdapter = new GridAdapter(activity, null);
		gridview.setAdapter(mAdapter);
		// getView inflates cells with layoutInflater, so it is set before loadData and before any
		// cell is drawn.
		layoutInflater = LayoutInflater.from(activity);

		loadData();
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (MainTabActivity) activity;
	}

	public void refresh() {
		pullToRefreshView.refresh();
	}

	/**
	 * Reloads only when the grid is empty, for example after an earlier load that failed.
	 */
	public void checkRefresh() {
		if (mAdapter != null && mAdapter.getCount() == 0) {
			pullToRefreshView.refresh();
		}
	}

	public void loadData() {

		// A running load is cancelled so only the newest one updates the grid.
		if (loadSquareSectionTask != null) {
			loadSquareSectionTask.cancel(true);
			loadSquareSectionTask = null;
		}

		loadSquareSectionTask = new LoadSquareSectionTask(new LoadFinishListener() {

			@Override
			public void onSuccess() {
				mAdapter.update();
				pullToRefreshView.onRefreshComplete();
			}

			@Override
			public void onFail() {
				// Failure also re-reads App's list, so the grid shows whatever sections App holds
				// at that point.
				mAdapter.update();
				pullToRefreshView.onRefreshComplete();

			}
		});
		CompatUtils.executeAsyncTask(loadSquareSectionTask);
	}

	private PullToRefreshBase.OnRefreshListener2<GridView> refreshlistener = new PullToRefreshBase.OnRefreshListener2<GridView>() {

		@Override
		public void onPullDownToRefresh(
				PullToRefreshBase<GridView> refreshView) {
			HashMap<String,String> map = new HashMap<String, String>();
			map.put("type", "广场");
			// Logs a refresh event with a type label before loading.
			MobclickAgent.onEvent(activity, "refreshPage",map);
			loadData();
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
		}
	};

	public void intoSection(Section section) {
		// The section is stored in App before the screen opens, so that screen can read it from
		// there.
		App.getInstance().saveCurrentSection(section);
		IntentUtils.intoSection(activity);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The grid has no header, so the position is the index into sections.
		Section section = (Section) mAdapter.getItem(position);
		intoSection(section);
	}

	static class SquareViewHolder {
		XGGIFView articleImageView;
		TextView titleTextView;
		FrameLayout itemLayout;

	}

	class GridAdapter extends BaseAdapter {
		ArrayList<Section> sections;
		Context context;

		public GridAdapter(Context ctx, ArrayList<Section> sectionList) {
			this.context = ctx;
			sections = sectionList;
		}

		public void update() {
			App app = App.getInstance();
			sections = app.getSectionList();
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Section section = (Section) getItem(position);
			View view = convertView;
			SquareViewHolder viewHolder = null;
			// A recycled view is reused only if its tag is a SquareViewHolder; otherwise a new
			// cell is inflated.
			if (view != null && view.getTag() instanceof SquareViewHolder) {
				viewHolder = (SquareViewHolder) view.getTag();
			} else {
				viewHolder = new SquareViewHolder();
				view = layoutInflater.inflate(R.layout.square_item, null);
				viewHolder.itemLayout = (FrameLayout) view.findViewById(R.id.itemLayout);
				viewHolder.articleImageView = (XGGIFView) view
						.findViewById(R.id.ItemImage);
				WindowManager wm = (WindowManager) activity
						.getSystemService(Context.WINDOW_SERVICE);
				float magin = activity.getResources().getDimension(
						R.dimen.kaka_14_dip);
				// Two columns with three margins: at 480 px and a 14 px margin, (480 - 42) / 2 =
				// 219, and the height becomes (int)(219 * 0.75) = 164.
				int width = (int) (wm.getDefaultDisplay().getWidth() - (3 * magin)) / 2 ;
				ViewGroup.LayoutParams param = viewHolder.itemLayout
						.getLayoutParams();
				param.height = (int) (width*3f/4f);
				viewHolder.titleTextView = (TextView) view
						.findViewById(R.id.SectionTitle);
				view.setTag(viewHolder);
			}

			viewHolder.titleTextView.setText(section.getTagTitle());
			// Each bind makes a new handler and requests the cover again, so a recycled cell gets
			// the image of its new section.
			ListImageViewLoaderHandler loaderHandler = new ListImageViewLoaderHandler(
					viewHolder.articleImageView, section.getCover(), false,
					activity);
			ImageListLoader.getInstance().loadListImage(
					viewHolder.articleImageView, section.getCover(),
					loaderHandler, false, -1, -1, 0);

			return view;
		}

		@Override
		public int getCount() {
			// A null list counts as empty, which covers the time before the first update().
			return sections != null ? sections.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// The list calls this only for positions below getCount, so the list is non-null here.
			return sections.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

	}
}
