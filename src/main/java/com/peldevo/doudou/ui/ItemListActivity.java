/*
 * Lists the items of the section held by App, loading pages with LoadSectionDataTask. Pull-down
 * reloads, while pull-up or the adapter's scroll-to-end callback fetches more through loadMore.
 * onCreate runs initViews, which wires the views and then calls initData; with no current section
 * the screen finishes at once. Tapping a row opens its detail page, and the add button offers
 * gallery or camera, whose result is handed to the upload screen together with the current
 * section.
 */
package com.peldevo.doudou.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.teltenex.android.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;
import com.peldevo.doudou.adapter.ItemListAdapter;
import com.peldevo.doudou.base.App;
import com.peldevo.doudou.base.BaseActivity;
import com.peldevo.doudou.base.FileCache;
import com.peldevo.doudou.model.Item;
import com.peldevo.doudou.model.Section;
import com.peldevo.doudou.task.LoadFinishListener;
import com.peldevo.doudou.task.LoadSectionDataTask;
import com.peldevo.doudou.task.ScrollToEndListener;
import com.peldevo.doudou.util.CompatUtils;
import com.peldevo.doudou.util.Constants;
import com.peldevo.doudou.util.IntentUtils;

import java.io.File;
import java.util.HashMap;

import lib.peldevo.widget.slidingmenu.SlidingMenu;

public class ItemListActivity extends BaseActivity implements AdapterView.OnItemClickListener,ScrollToEndListener{
	protected SlidingMenu sm;
	private ListView listView;
	private PullToRefreshListView refreshListView;
	private ItemListAdapter listAdapter;
	private Section currentSection;
	/**
	 * Holds the load task in flight; it is cancelled whenever a new load starts.
	 */
	LoadSectionDataTask loadSectionDataAsyncTask;
	
	public void onResume() {
	    super.onResume();
	    MobclickAgent.onPageStart("ItemListActivity"); // 统计页面
	}

	public void onPause() {
	    MobclickAgent.onPageEnd("ItemListActivity");
	    super.onPause();
	}	
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_activity);
		initViews();
	}
	
	private void initViews() {
		Section section = App.getInstance().getCurrentSection();
		// The title is set only when a section with a title exists; a missing section is handled
		// later in initData by finishing.
		if (section != null && section.getTagTitle() != null) {
			setupTopBannerTitle(section.getTagTitle());
		}	
		initBackButton();
		sm = getSlidingMenuForFling();
		refreshListView = (PullToRefreshListView)findViewById(R.id.listView);
		// BOTH enables pull-down and pull-up, which refreshlistener maps to MODE_REFRESH and
		// MODE_MORE.
		refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		refreshListView.setOnRefreshListener(refreshlistener);
		// The inner ListView may hold header views, which is why onItemClick subtracts the header
		// count.
		listView = refreshListView.getRefreshableView();
		
		listView.setFadingEdgeLength(0);
		listView.setCacheColorHint(0);
		listView.setOnItemClickListener(this);
		refreshListView.getLoadingLayoutProxy();

		final ImageButton mBtnRight = (ImageButton)findViewById(R.id.add);
		mBtnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPicker();
			}
		});
	    // Runs last because it needs listView and refreshListView already set up.
	    initData();
	}	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// DETAILPAGE_NEEDREFRESH is checked before the request codes, so a child returning it only
		// redraws the list and never starts an upload.
		if (resultCode == Constants.DETAILPAGE_NEEDREFRESH) {
			listAdapter.notifyDataSetChanged();
		} else {
			// Only results from the two picker request codes with RESULT_OK lead to an upload.
			if ((requestCode == Constants.SELECT_PICTURE || requestCode == Constants.SELECT_CAMER)
					&& resultCode == Activity.RESULT_OK) {
				Uri uri = null;
				// A gallery pick returns the image Uri in data; a capture with EXTRA_OUTPUT often
				// returns none, so the file the camera was told to write is used.
				if (data != null && data.getData() != null) {
					uri = data.getData();
				} else {
					String out_file_path = FileCache.getUploadImageFile();
					uri = Uri.fromFile(new File(out_file_path));
				}
				IntentUtils.intoUploadActivity(this, uri, currentSection);
			}	
		}
	}

	private void showPicker() {
        CharSequence[] items ={"相册","相机"};
     
        new AlertDialog.Builder(ItemListActivity.this)  
	        .setTitle("选择图片来源")  
	        .setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Index 0 is the first entry, the album; any other choice opens the
						// camera.
						if(which == 0) {
							Intent i = new Intent(Intent.ACTION_GET_CONTENT);
							i.addCategory(Intent.CATEGORY_OPENABLE);
							i.setType("image/*");						
							startActivityForResult(Intent.createChooser(i, "选择图片"), Constants.SELECT_PICTURE);						
						} else {
							// The camera writes to getUploadImageFile, the same path
							// onActivityResult reads back when no Uri is returned.
							String out_file_path = FileCache.getUploadImageFile();
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 	
							intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(out_file_path)));
							intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
						    startActivityForResult(intent, Constants.SELECT_CAMER);
							
						}
						
					} 
	            })  
	        .create() //创建对话框  
	        .show(); //显示对话框  
	}
	
	private void initData() {
		currentSection = App.getInstance().getCurrentSection();
		// Without a section the screen closes before an adapter exists, so listAdapter stays null.
		if (currentSection == null) {
			finish();
			return;
		}
		listAdapter =  new ItemListAdapter(ItemListActivity.this, currentSection);
		listAdapter.setScrollToEndListener(this);
		listView.setAdapter(listAdapter);
		// The adapter also serves as scroll listener and calls onScrollToEnd when the list reaches
		// its end.
		listView.setOnScrollListener(listAdapter);
		refreshListView.refresh();
		
		// Sends a "clickTag" analytics event whose "type" is the section's title.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("type", currentSection.getTagTitle());
		MobclickAgent.onEvent(this, "clickTag", map);
	}
	
	/**
	 * MODE_REFRESH comes from pull-down and MODE_MORE from pull-up. Any load still running is
	 * cancelled so only the newest task reports back.
	 */
	public void loadSectionData(int mode) {
		if (loadSectionDataAsyncTask != null) {		
			loadSectionDataAsyncTask.cancel(true);
			loadSectionDataAsyncTask = null;
		}	
		// On success the adapter updates and the pull indicator stops; on failure only the
		// indicator stops and the shown list is kept.
		loadSectionDataAsyncTask = new LoadSectionDataTask(currentSection, mode, new LoadFinishListener() {
			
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
	
	/**
	 * Public entry that starts the same refresh as a pull-down.
	 */
	public void refreshData() {
		refreshListView.refresh();
	}
	
	private PullToRefreshBase.OnRefreshListener2<ListView> refreshlistener = new PullToRefreshBase.OnRefreshListener2<ListView>() {

		@Override
		public void onPullDownToRefresh(
				PullToRefreshBase<ListView> refreshView) {
			loadSectionData(Constants.MODE_REFRESH);
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			loadSectionData(Constants.MODE_MORE);					
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Running GIFs in the list are stopped before the detail page opens.
		listAdapter.cancelAllGif();
		// position counts header rows, so with one header a tap at position 3 opens adapter item
		// 2.
		int i = position - listView.getHeaderViewsCount();
		Item item = (Item)listAdapter.getItem(i);
		IntentUtils.intoDetailPage(this, item);
	}
	
	@Override
	public void onScrollToEnd() {
		// Reaching the end of the list uses the same load-more path as a pull-up.
		refreshListView.loadMore();
	}

}
