package com.brivinor.photoprint.upload;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 上传照片用的 HttpUtils：自己的线程池，上传不占用其他请求的线程
 */
public class UploadHttpUtils {
	private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "photo-upload");
					t.setDaemon(true);
					return t;
				}
			});

	/** 同时上传的张数 */
	public UploadHttpUtils configRequestThreadPoolSize(int size) {
		synchronized (EXECUTOR) {
			if (size > EXECUTOR.getMaximumPoolSize()) {
				EXECUTOR.setMaximumPoolSize(size);
				EXECUTOR.setCorePoolSize(size);
			} else {
				EXECUTOR.setCorePoolSize(size);
				EXECUTOR.setMaximumPoolSize(size);
			}
		}
		return this;
	}

	public <T> HttpHandler<T> send(HttpMethod method, String url, RequestParams params, RequestCallBack<T> callBack) {
		HttpHandler<T> handler = new HttpHandler<T>(method, url, params, callBack, null);
		EXECUTOR.execute(handler);
		return handler;
	}
}
