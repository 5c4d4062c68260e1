/*
 * Reads and writes single values in the app's default SharedPreferences; the two constants are key
 * names for callers.
 */
package com.peldevo.doudou.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceUtils {
	public static final String APP_UPDATE_NOTIFY_TIME = "app_update_notify_time";
	public static final String NOT_SHOW_UPDATE_DIALOG = "not_show_update_dialog";

	/**
	 * A key stored with another type makes getLong throw ClassCastException instead of giving the
	 * default.
	 */
	public static long getLongPreference(String key, long defValue, Context context) {
		return getPreferences(context).getLong(key, defValue);
	}

	public static boolean getBoolPreference(String key, Context context) {
		// A missing key reads as false.
		return getPreferences(context).getBoolean(key, false);
	}

	public static float getFloatPreference(String key, float defValue, Context context) {
		return getPreferences(context).getFloat(key, defValue);
	}

	public static void saveBoolPreference(String key, boolean value, Context context) {
		// commit writes synchronously and blocks the caller until the value is saved.
		getPreferences(context).edit().putBoolean(key, value).commit();
	}

	public static void saveLongPreference(String key, long value, Context context) {
		getPreferences(context).edit().putLong(key, value).commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
