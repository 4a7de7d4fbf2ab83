// Stand-in for xUtils 2 (com.lidroid.xutils): HttpUtils, sends requests on a shared thread pool
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.lidroid.xutils.util.PreferencesCookieStore;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HttpUtils {
	private static final ThreadPoolExecutor EXECUTOR = newPool(3, "xUtils-http");

	private final ThreadPoolExecutor pool;
	private PreferencesCookieStore cookieStore;

	public HttpUtils() {
		this(EXECUTOR);
	}

	/** A client that sends on the given pool instead of the shared one. */
	protected HttpUtils(ThreadPoolExecutor pool) {
		this.pool = pool;
	}

	/** A pool of daemon threads that end when idle. */
	protected static ThreadPoolExecutor newPool(int size, final String name) {
		ThreadPoolExecutor pool = new ThreadPoolExecutor(size, size, 10, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
					public Thread newThread(Runnable r) {
						Thread t = new Thread(r, name);
						t.setDaemon(true);
						return t;
					}
				});
		pool.allowCoreThreadTimeOut(true);
		return pool;
	}

	public HttpUtils configCookieStore(PreferencesCookieStore cookieStore) {
		this.cookieStore = cookieStore;
		return this;
	}

	/** Sets the size of this client's pool (the shared one: 3 at first). */
	public HttpUtils configRequestThreadPoolSize(int size) {
		synchronized (pool) {
			if (size > pool.getMaximumPoolSize()) {
				pool.setMaximumPoolSize(size);
				pool.setCorePoolSize(size);
			} else {
				pool.setCorePoolSize(size);
				pool.setMaximumPoolSize(size);
			}
		}
		return this;
	}

	public <T> HttpHandler<T> send(HttpMethod method, String url, RequestCallBack<T> callBack) {
		return send(method, url, null, callBack);
	}

	public <T> HttpHandler<T> send(HttpMethod method, String url, RequestParams params, RequestCallBack<T> callBack) {
		HttpHandler<T> handler = new HttpHandler<T>(method, url, params, callBack, cookieStore);
		pool.execute(handler);
		return handler;
	}
}
