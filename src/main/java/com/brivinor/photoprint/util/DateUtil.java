/*
 * Formats epoch milliseconds as text with a new China-locale SimpleDateFormat on each call; the
 * other methods only pass fixed patterns to long2Str.
 */
package com.brivinor.photoprint.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具
 */
public class DateUtil {
	/** 当前时间，yyyy-MM-dd HH:mm:ss */
	public static String getCurDateStr() {
		return long2Str(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
	}

	public static String long2Str(long time, String pattern) {
		return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
	}

	/** 照片分组显示用的日期，如 2015年03月08日 */
	public static String formatTimeString2(long time) {
		return long2Str(time, "yyyy年MM月dd日");
	}
}
