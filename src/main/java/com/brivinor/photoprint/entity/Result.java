/*
 * Wraps a server reply: a status code as text and the payload as a loose key-value map.
 */
package com.brivinor.photoprint.entity;

import java.util.Map;

/**
 * 服务器返回：{"code":"200","result":{...}}（Jackson 经 getter 填入字段）
 */
public class Result {
	/**
	 * Kept as text, e.g. "200", not as a number.
	 */
	private String code;
	private Map<String, Object> result;

	public String getCode() {
		return code;
	}

	public Map<String, Object> getResult() {
		return result;
	}
}
