/*
 * Shows a toast with a short or long duration; each method makes the toast and shows it at once.
 */
package com.brivinor.photoprint.util;

import android.content.Context;
import android.widget.Toast;

/**
 * 提示
 */
public class T {
	public static void showShort(Context context, CharSequence msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void showLong(Context context, CharSequence msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}
}
