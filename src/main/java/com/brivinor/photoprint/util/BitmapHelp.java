/*
 * Creates a new, unconfigured xUtils BitmapUtils for the given context on every call.
 */
package com.brivinor.photoprint.util;

import android.content.Context;

import com.lidroid.xutils.BitmapUtils;

/**
 * 取得加载图片用的 BitmapUtils（调用方各自配置默认图等）
 */
public class BitmapHelp {
	public static BitmapUtils getBitmapUtils(Context appContext) {
		return new BitmapUtils(appContext);
	}
}
