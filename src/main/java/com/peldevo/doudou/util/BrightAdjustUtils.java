/*
 * Applies the app's brightness choice to an Activity window: either a saved level, or the system
 * setting when system_bright is on.
 */
package com.peldevo.doudou.util;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

public class BrightAdjustUtils {
	public static void setScreenBright(Context context) {
		if (!BrightAdjustUtils.getSystemBright(context)) {
			BrightAdjustUtils.setScreenBrightValue(context, BrightAdjustUtils.getPreferenceBright(context));
		} else {
			// -1 is WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, which hands brightness
			// back to the system.
			BrightAdjustUtils.setScreenBrightValue(context, -1);
		}
	}
	
	public static void setScreenBrightValue(Context context, float brightness) {
		// The context has to be an Activity; any other Context fails this cast.
		WindowManager.LayoutParams layoutParams = ((Activity) context).getWindow().getAttributes();
		layoutParams.screenBrightness = brightness;
		((Activity) context).getWindow().setAttributes(layoutParams);
	}
	
	public static float getPreferenceBright(Context context) {
		float bright = PreferenceUtils.getFloatPreference("bright_level", 0.2f, context);
		// The default is 0.2, and a stored 0.05 becomes 0.1, so the window can't be set nearly
		// black.
		if (bright < 0.1f) bright = 0.1f;
		return bright;
	}
	
	public static boolean getSystemBright(Context context) {
		return PreferenceUtils.getBoolPreference("system_bright", context);
	}
	
	public static void setSystemBright(Context context, boolean status) {
		PreferenceUtils.saveBoolPreference("system_bright", status, context);
	}
}
