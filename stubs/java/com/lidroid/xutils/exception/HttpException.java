// Stand-in for xUtils 2 (com.lidroid.xutils): the error an HTTP request reports to RequestCallBack.onFailure
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
	private int exceptionCode;

	public HttpException() {
	}

	/** code: the HTTP status, or 0 when the request failed before a response */
	public HttpException(int exceptionCode, String msg) {
		super(msg);
		this.exceptionCode = exceptionCode;
	}

	public int getExceptionCode() {
		return exceptionCode;
	}
}
