/*
 * Answers network-state and app-version questions from system services reached through App's
 * context.
 */
package com.peldevo.doudou.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.peldevo.doudou.base.App;

public class CommonUtils {

	public static boolean isNetworkConnected() {
		// A null active network means nothing is connected, so all three checks return false then.
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected() {
		NetworkInfo info = getActiveNetworkInfo();
		// Only wifi or only mobile: other connection types make both these false while
		// isNetworkConnected is true.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isMobileNetworkConnected() {
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/**
	 * The versionCode of the installed app, 0 when it can't be read.
	 */
	public static int getCurrentVersionCode() {
		App app = App.getInstance();
		try {
			return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	private static NetworkInfo getActiveNetworkInfo() {
		ConnectivityManager manager = (ConnectivityManager) App.getInstance()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getSystemService may give null, which is treated as having no network.
		return manager == null ? null : manager.getActiveNetworkInfo();
	}
}
