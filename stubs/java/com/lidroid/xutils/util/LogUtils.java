// Stand-in for xUtils 2 (com.lidroid.xutils): LogUtils, logs through android.util.Log tagged with the caller's class
package com.lidroid.xutils.util;

import android.text.TextUtils;
import android.util.Log;

public class LogUtils {
	public static String customTagPrefix = "";
	public static boolean allowI = true;

	public static void v(String msg) {
		Log.v(tag(), msg);
	}

	public static void e(String msg, Throwable tr) {
		Log.e(tag(), msg, tr);
	}

	private static String tag() {
		String cls = new Throwable().getStackTrace()[2].getClassName();
		String tag = cls.substring(cls.lastIndexOf('.') + 1);
		return TextUtils.isEmpty(customTagPrefix) ? tag : customTagPrefix + ":" + tag;
	}
}
