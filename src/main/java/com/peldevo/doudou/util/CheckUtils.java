/*
 * Null-or-empty tests for lists and strings, each with a negated form.
 */
package com.peldevo.doudou.util;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * @ClassName: CheckUtils 
 * @Description: checks something such as if a string is empty or not 
 */
public class CheckUtils {

	public static boolean isEmptyList(ArrayList arg) {
		return (arg == null || arg.size() <= 0);
	}
	
	public static boolean isNoEmptyList(ArrayList arg) {
	    return !isEmptyList(arg);
    }
	
	public static boolean isEmptyStr(String str) {
		if (TextUtils.isEmpty(str)) {
			return true;
		} else {
			final String nText = str.trim();
			// After trimming, the words "null" and "NULL" count as empty too: "  null " is empty,
			// while "Null" is not.
			if (" ".equals(nText) || "".equals(nText) || "NULL".equals(nText) || "null".equals(nText)) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean isNoEmptyStr(String str) {
	    return !isEmptyStr(str);
    }
}
