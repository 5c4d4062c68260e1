/*
 * Starts update checks and hands finished downloads to the system installer. checkUpgrade runs the
 * automatic check at most once per process by setting a flag in the App store before starting
 * CheckUpgradeThread. manualUpgrade always starts one. installApk is the last step, reached once
 * the package file exists.
 */
package com.peldevo.doudou.upgrade;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.peldevo.doudou.base.App;
import com.peldevo.doudou.http.HttpClient;

import java.io.File;

public class AppUpgrade {
	
	/**
	 * check apk's version and update soft to the latest version
	 * 系统在运行过程中只检查一次升级
	 */
	public synchronized static void checkUpgrade(Activity context) {
		Boolean checked = (Boolean) App.getInstance().get(App.KEY_APP_UPGRADE_CHECKED);
		if (checked == null || !checked) {
			// The flag is set before the thread starts, and the method is synchronized, so two
			// quick calls can't both start a check.
			App.getInstance().put(App.KEY_APP_UPGRADE_CHECKED, true);
			new CheckUpgradeThread(context,false).start();
		}
	}

	/**
	 * manual check apk's version and update soft
	 */
	public synchronized static void manualUpgrade(Activity context) {
		Toast.makeText(context, "正在检测更新...", Toast.LENGTH_SHORT).show();
		new CheckUpgradeThread(context,true).start();
	}

	/**
	 * Install application from specified path
	 * 
	 * @param file
	 * @param context
	 */
	public static void installApk(File file, Context context) {
		// Only a package with this app's name and signature goes to the installer.
		if (!HttpClient.matchesInstalledPackage(file, context)) {
			file.delete();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
		// Needed because callers such as CheckUpgradeThread.downloadAPK pass the application
		// context, which has no task of its own.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
