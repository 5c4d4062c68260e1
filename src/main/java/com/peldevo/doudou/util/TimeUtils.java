/*
 * Turns Unix-second timestamps into display text. The text is either a fixed date and time or a
 * relative age that falls back to that date.
 */
package com.peldevo.doudou.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Times are Unix seconds.
 */
public class TimeUtils {
	private static final int MINUTE = 60;
	private static final int HOUR = 60 * MINUTE;
	private static final int DAY = 24 * HOUR;

	public static String getFormatTime(int time) {
		// Multiplying by 1000L widens to long before the product is formed, so times past about
		// 2,147,483 seconds don't overflow int; the default time zone applies.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(time * 1000L));
	}

	/**
	 * How long ago, e.g. "刚刚", "5分钟前", "3小时前", "2天前"; a week or more gives the date.
	 */
	public static String getTimeDisplay(int time) {
		// A time in the future gives a negative difference and so reads as 刚刚. For example, passed
		// 7199 gives 7199 / 3600 = 1, "1小时前".
		long passed = System.currentTimeMillis() / 1000 - time;
		if (passed < MINUTE) {
			return "刚刚";
		} else if (passed < HOUR) {
			return passed / MINUTE + "分钟前";
		} else if (passed < DAY) {
			return passed / HOUR + "小时前";
		} else if (passed < 7 * DAY) {
			return passed / DAY + "天前";
		}
		return getFormatTime(time);
	}
}
