/*
 * Maps a URL to a cache file name through StringUtils.getMD5Str.
 */
package com.peldevo.doudou.base;

import com.peldevo.doudou.util.StringUtils;

public class CacheHelper {
	public static String getFileNameFromUrl(String url) {
		return StringUtils.getMD5Str(url);
	}

}
