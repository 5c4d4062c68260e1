/*
 * Static helpers for JSON, URL and digest text. Each helper catches its own failures and returns a
 * fallback string instead of throwing.
 */
package com.peldevo.doudou.util;

import java.net.URLEncoder;
import java.security.MessageDigest;

import org.json.JSONObject;

public class StringUtils {

	/**
	 * Null when the key is absent or its value is null.
	 */
	public static String getJsonString(JSONObject json, String key) {
		// A null json, a missing key and a JSON null all give null, so a caller can tell absence
		// apart from an empty string.
		if (json == null || !json.has(key) || json.isNull(key)) {
			return null;
		}
		return json.optString(key);
	}

	public static String encodeURL(String text) {
		if (text == null) {
			return "";
		}
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (Exception e) {
			return text;
		}
	}

	public static String getMD5Str(String text) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] digest = md5.digest(String.valueOf(text).getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff keeps negative bytes positive, so each byte gives exactly two hex
				// digits (e.g. -1 gives ff), and 16 bytes give 32 characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			// If MD5 or UTF-8 is unavailable, the decimal hashCode of the text is returned
			// instead, which is not a 32-character hex string.
			return String.valueOf(String.valueOf(text).hashCode());
		}
	}
}
