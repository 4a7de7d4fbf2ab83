/*
 * Thin wrappers that pass tag and message straight to android.util.Log.
 */
package com.brivinor.photoprint.util;

import android.util.Log;

/**
 * 日志
 */
public class L {
	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
