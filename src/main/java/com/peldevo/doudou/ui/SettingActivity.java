/*
 * Shows the settings list and turns the id of each tapped row from SettingAdapter into an action:
 * upgrade check, background cache clearing, share popup, feedback and about screens, logout, or
 * the store rating page. Cache clearing runs in ClearCacheTask and reports through one reused
 * Toast. clearTask stays non-null from the tap until onPostExecute, so a second tap meanwhile
 * starts nothing. Page start and end are reported to MobclickAgent in onResume and onPause.
 */
package com.peldevo.doudou.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.teltenex.android.R;
import com.umeng.analytics.MobclickAgent;
import com.peldevo.doudou.adapter.SettingAdapter;
import com.peldevo.doudou.base.App;
import com.peldevo.doudou.base.BaseActivity;
import com.peldevo.doudou.upgrade.AppUpgrade;
import com.peldevo.doudou.util.CompatUtils;
import com.peldevo.doudou.util.Constants;
import com.peldevo.doudou.util.FileUtils;
import com.peldevo.widgets.SharePopWindow;

/**
 * Settings list screen. Logging out from here sets SETTINGPAGE_NEEDREFRESH for MainTabActivity.
 */
public class SettingActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private ListView   listView;
	private SettingAdapter mAdapter;
	
	/**
	 * Reused by showToast so that a new message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private Toast      toast = null;
	/**
	 * Set when a clear starts and reset to null in onClearCacheFinish.
	 */
	private ClearCacheTask clearTask;
	
	@Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("SettingActivity"); //统计页面
    }
    
    @Override
    public void onPause() {
        MobclickAgent.onPageEnd("SettingActivity");
        super.onPause();
    }
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.setting_activity);
		setupTopBannerTitle("设置");
		initBackButton();
		sm = getSlidingMenuForFling();
		listView = (ListView) findViewById(R.id.listView);
		mAdapter = new SettingAdapter(this);
		listView.setAdapter(mAdapter);         
		mAdapter.notifyDataSetChanged();
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows are matched by the Integer id the adapter returns for the position, not by the
		// position itself.
		int settingID = (Integer)mAdapter.getItem(position);
		switch (settingID) {
		case SettingAdapter.SETTING_CHECKUPDATE:
			AppUpgrade.manualUpgrade(this);
			break;
		case SettingAdapter.SETTING_CLEAR_CACHE:
			if (clearTask == null) {
				MobclickAgent.onEvent(this, "clearCache");  //统计事件
				clearTask = new ClearCacheTask();
				CompatUtils.executeAsyncTask(clearTask);
			}
			break;
		case SettingAdapter.SETTING_SHARE_TO_FRIEND:
			MobclickAgent.onEvent(this, "inviteFriend");
			SharePopWindow popWindow = new SharePopWindow(
					ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT,
					SettingActivity.this,null
					);
			popWindow.showAtLocation(SettingActivity.this, Gravity.TOP, 0, 0);
			break;
		case SettingAdapter.SETTING_FEED_BACK:
			Intent intent1 = new Intent();
	        intent1.setClass(this, FeedbackActivity.class);
	        this.startActivity(intent1);
	        overridePendingTransition(R.anim.push_left_in_highspeed, R.anim.stay);
			break;
		case SettingAdapter.SETTING_ABOUT:
			Intent intent = new Intent();
	        intent.setClass(this, AboutActivity.class);
	        this.startActivity(intent);
	        overridePendingTransition(R.anim.push_left_in_highspeed, R.anim.stay);
			break;
		case SettingAdapter.SETTING_LOGIN:
			// Only a signed-in user gets the confirm dialog; when signed out, this row does
			// nothing here.
			if (App.getInstance().getAccount() != null) {
				new AlertDialog.Builder(this).setTitle("确认注销吗？")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MobclickAgent.onEvent(SettingActivity.this, "logout");  //统计事件
						App.getInstance().logOut();
						mAdapter.update();
						// Tells MainTabActivity to reload user data and messages when this screen
						// returns.
						setResult(Constants.SETTINGPAGE_NEEDREFRESH);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
			}
			break;
		case SettingAdapter.SETTING_SCORE:
			MobclickAgent.onEvent(this, "score");  //统计事件
			// Builds a market: URI from this app's own package name; FLAG_ACTIVITY_NEW_TASK opens
			// the store in a task of its own.
			Uri uri = Uri.parse("market://details?id="+getPackageName());
			Intent in = new Intent(Intent.ACTION_VIEW,uri);
			in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(in);
			break;
		default:
			break;
		}
	}
	
	/**
	 * doInBackground deletes the cache files on a worker thread, while onPreExecute and
	 * onPostExecute show the toasts and finish up on the UI thread.
	 */
	private class ClearCacheTask extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			showToast(R.string.clear_cache, Toast.LENGTH_SHORT);
		}
		@Override
		protected String doInBackground(String... params) {
			FileUtils.deleteAllCacheFile();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			onClearCacheFinish();
		}

	}

	/**
	 * Runs on the UI thread from onPostExecute; clearTask is reset last, so the clear row works
	 * again only after the list has been refreshed.
	 */
	private void onClearCacheFinish() {
		showToast(R.string.clear_complete, Toast.LENGTH_SHORT);
		mAdapter.notifyDataSetChanged();
		clearTask = null;
	}
	
	/**
	 * The first call creates the toast; later calls cancel the one showing and reuse the same
	 * object with the new text and duration.
	 */
	private void showToast(int id, int longOrShort) {
		if (toast != null) {
			toast.cancel();
			toast.setText(id);
			toast.setDuration(longOrShort);
		} else {
			toast = Toast.makeText(this, id, longOrShort);
		}
		toast.show();
	}
	
}
