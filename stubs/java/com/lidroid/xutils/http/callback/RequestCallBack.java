// Stand-in for xUtils 2 (com.lidroid.xutils): the callbacks of one request, all called on the main thread
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

public abstract class RequestCallBack<T> {
	protected Object userTag;
	private String requestUrl;

	public void onStart() {
	}

	/** Upload progress of the request body (isUploading is true). */
	public void onLoading(long total, long current, boolean isUploading) {
	}

	public abstract void onSuccess(ResponseInfo<T> responseInfo);

	/** For an IO error (code 0) and for a non-2xx status (code = status, msg = reason). */
	public abstract void onFailure(HttpException error, String msg);

	public void onCancelled() {
	}

	public Object getUserTag() {
		return userTag;
	}

	public void setUserTag(Object userTag) {
		this.userTag = userTag;
	}

	public final String getRequestUrl() {
		return requestUrl;
	}

	public final void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}
}
