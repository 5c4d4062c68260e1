/*
 * Runs an update check off the UI thread and shows the result on the thread that built it. run()
 * reads the snooze and suppress preferences, calls getUpdateInfo() and posts one message to
 * checkUpdateHandler. The handler turns a found update into a dialog through popupUpdateDialog.
 * That dialog's buttons either start downloadAPK or save a preference that governs the next
 * automatic check. An automatic check stays silent unless it finds an update, while a manual one
 * always reports.
 */
package com.peldevo.doudou.upgrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.teltenex.android.R;
import com.peldevo.doudou.base.App;
import com.peldevo.doudou.base.FileCache;
import com.peldevo.doudou.http.HttpClient;
import com.peldevo.doudou.util.CompatUtils;
import com.peldevo.doudou.util.PreferenceUtils;
import com.peldevo.doudou.util.StringUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckUpgradeThread extends Thread {

	private checkUpdateHandler mHandler;
	public static final int MSG_HAS_UPDATE = 0;
	public static final int MSG_NO_UPDATE = 1;
	public static final int MSG_ERROR = 2;
	private boolean isManual = false;

	static class checkUpdateHandler extends Handler {
		/**
		 * Held weakly so a pending message doesn't keep a closed Activity alive; if the Activity
		 * is gone, the result is dropped.
		 */
		WeakReference<Activity> mActivityRef;

		checkUpdateHandler(Activity activity) {
			mActivityRef = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			Activity activity = mActivityRef.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case MSG_HAS_UPDATE:
				// Four strings in the order getUpdateInfo builds them: version, description,
				// download URL, size.
				String[] appInfo = (String[]) msg.obj;
				popupUpdateDialog(activity, appInfo);
				break;
			case MSG_NO_UPDATE:
				Toast.makeText(activity, "目前已经是最新版！", Toast.LENGTH_SHORT).show();
				break;
			case MSG_ERROR:
				String m = (String) msg.obj;
				Toast.makeText(activity, m, Toast.LENGTH_SHORT).show();
				break;
				
			}
		}
	}

	public CheckUpgradeThread(Activity activity, boolean isManual) {
		// Handler() binds to the constructing thread's Looper, so this must run on the UI thread
		// for the dialog and toasts to show.
		mHandler = new checkUpdateHandler(activity);
		this.isManual = isManual;
	}

	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		
		long lastTime = PreferenceUtils.getLongPreference(PreferenceUtils.APP_UPDATE_NOTIFY_TIME, 0, App.getInstance());
        boolean notShowUpdateDialog = PreferenceUtils.getBoolPreference(PreferenceUtils.NOT_SHOW_UPDATE_DIALOG, App.getInstance());
        long current = System.currentTimeMillis();
		
		// 24L*60*60*1000 is 86,400,000 ms, one day. An automatic check runs only if it isn't
		// suppressed and was never snoozed or was snoozed over a day ago. A manual check skips
		// both tests.
		if ((notShowUpdateDialog == false && (lastTime == 0 || (current - lastTime) > 24L*60*60*1000)) || isManual) {
			String[] info = null;
			try {
				info = getUpdateInfo();
			} catch (Exception e) {
				// Automatic failures are silent; only a manual check shows the error text.
				if (isManual) {
					mHandler.sendMessage(Message.obtain(mHandler, MSG_ERROR, e.getMessage()));
				}
				return;
			}
			if (info != null) {
				mHandler.sendMessage(Message.obtain(mHandler, MSG_HAS_UPDATE, info));
			} else if (isManual) {
				mHandler.sendMessage(Message.obtain(mHandler, MSG_NO_UPDATE));
			}
		}
		mHandler = null;
	}

	/**
	 * 弹更新窗口
	 * 
	 * @param activity
	 * @param appInfo version, description, download url and size
	 */
	protected static void popupUpdateDialog(final Activity activity, String[] appInfo) {
		String appVersion = appInfo[0];
		String appDesc = appInfo[1];
		String downloadURL = appInfo[2];
		String appSize = appInfo[3];
		// Example: version "2.1" and size "3MB" give "版本号：2.1   文件大小：3MB", then a newline and the
		// description. A null version or size just leaves its part out.
		String msg = "";
		if (appVersion != null) {
			msg += "版本号：" + appVersion + "   ";
		}
		if (appSize != null) {
			msg += "文件大小：" + appSize;
		}
		msg += "\n" + appDesc;

		AlertDialog updateDialog = CompatUtils.getCompatDialogBuilder(activity)
			.setTitle(R.string.app_has_update)
			.setMessage(msg).setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					downloadAPK(downloadURL, appVersion);
				}
			}).setNeutralButton(R.string.donot_show, new DialogInterface.OnClickListener() {
				
				@Override
		        public void onClick(DialogInterface dialog, int which) {
		        	// Stops automatic checks for good; run() still lets manual checks through.
		        	PreferenceUtils.saveBoolPreference(PreferenceUtils.NOT_SHOW_UPDATE_DIALOG, true, activity);
		        }
			}).setNegativeButton(R.string.other_time, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					// Saves now as the snooze start, so the next automatic check waits a day.
					PreferenceUtils.saveLongPreference(PreferenceUtils.APP_UPDATE_NOTIFY_TIME, System.currentTimeMillis(), activity);
				}
			}).create();
		// Exceptions from show() are caught and ignored, and the user then sees no dialog.
		try {
			updateDialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * 下载更新后的应用
	 * 
	 * @param downloadURL
	 * @param appVersion
	 */
	protected static void downloadAPK(String downloadURL, String appVersion) {
		Context context = App.getInstance();
		String appFilePath = FileCache.getApkUpgradeDirectory();

		// The MD5 of the URL plus the version names the file, so the same URL and version reuse an
		// earlier download instead of fetching again.
		String downloadFileName = StringUtils.getMD5Str(downloadURL);
		String appFileName = downloadFileName + "_" + appVersion + ".apk";
		// The directory string is joined with no separator added, so it has to end with one.
		File appFile = new File(appFilePath + appFileName);
		if (appFile.exists()) {
			AppUpgrade.installApk(appFile, context);
		} else {
			new DownloadAPKThread(downloadURL, appFilePath, appFileName).start();
		}
	}

	/**
	 * 同步调用，请不要在UI线程中调用该方法
	 * 
	 * @return the latest app info.
	 */
	protected String[] getUpdateInfo()  throws Exception {
		String url = "https://api.app.example/i/views/version.json";
		Map<String, String> paramMap = new HashMap<String, String>();
		if (!isManual) {
			// Only automatic checks send updatetype=2; manual checks send no parameters.
			paramMap.put("updatetype", "2");
		}
		String result;
		String[] info = null;
		try {
			result = HttpClient.callAPI(url, paramMap);
			// A body that is exactly the quoted JSON string "ok" means no update and leaves info
			// null.
			if (!"\"ok\"".equals(result)) {
				JSONObject jo = new JSONObject(result);
				info = new String[4];
				info[0] = StringUtils.getJsonString(jo, "version");
				info[1] = StringUtils.getJsonString(jo, "description");
				info[2] = StringUtils.getJsonString(jo, "download_url");
				info[3] = StringUtils.getJsonString(jo, "package_size");
				// Without a download URL there is nothing to install, so the answer counts as no
				// update.
				if (info[2] == null) {
					info = null;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// An answer that can't be read is an error, not "no update": run() reports it to a
			// manual check.
			throw new Exception("网络异常，请重试");
		}
		return info;
	}
}
