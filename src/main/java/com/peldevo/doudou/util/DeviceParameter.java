/*
 * Reports facts about the device from App's context: an identifier, a screen-size class as a
 * DeviceTypes ordinal, and the display's pixel size.
 */
package com.peldevo.doudou.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.provider.Settings;

import com.peldevo.doudou.base.App;
import com.peldevo.doudou.base.DeviceTypes;

import java.util.UUID;

public class DeviceParameter {

	/**
	 * The system's Android id; a device without one gets an id made once and kept. Synchronized,
	 * so requests that ask at once on a first run can't each make and keep their own.
	 */
	public static synchronized String getDeviceId() {
		App app = App.getInstance();
		String id = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null) {
			// Kept in a preferences file of its own, apart from the default preferences
			// PreferenceUtils uses.
			SharedPreferences preferences = app.getSharedPreferences("device", Context.MODE_PRIVATE);
			id = preferences.getString("device_id", null);
			if (id == null) {
				id = UUID.randomUUID().toString();
				// commit writes synchronously, so the id is saved before the lock is released.
				preferences.edit().putString("device_id", id).commit();
			}
		}
		return id;
	}

	/**
	 * The DeviceTypes ordinal of the screen size.
	 */
	public static int getDeviceTypeInt() {
		// The mask leaves only the size bits of screenLayout.
		int size = App.getInstance().getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		// The >= also sends any size class above xlarge to XLARGE; small and undefined sizes fall
		// through to NORMAL.
		if (size >= Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			return DeviceTypes.XLARGE.ordinal();
		} else if (size == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			return DeviceTypes.LARGE.ordinal();
		}
		return DeviceTypes.NORMAL.ordinal();
	}

	public static int getScreenWidth() {
		// Pixels of the current configuration, so width and height swap when the screen rotates.
		return App.getInstance().getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight() {
		return App.getInstance().getResources().getDisplayMetrics().heightPixels;
	}
}
