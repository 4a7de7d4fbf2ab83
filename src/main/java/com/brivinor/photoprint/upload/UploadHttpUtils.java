/*
 * Gives photo uploads an HttpUtils whose requests run on one static pool, shared by all its
 * instances.
 */
package com.brivinor.photoprint.upload;

import com.lidroid.xutils.HttpUtils;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * 上传照片用的 HttpUtils：自己的线程池，上传不占用其他请求的线程
 */
public class UploadHttpUtils extends HttpUtils {
	private static final ThreadPoolExecutor UPLOAD_POOL = newPool(1, "photo-upload");

	public UploadHttpUtils() {
		super(UPLOAD_POOL);
	}
}
