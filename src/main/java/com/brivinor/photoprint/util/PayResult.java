/*
 * Scans the raw string with one pattern and stores each recognised key's value in its field; keys
 * that never appear stay null.
 */
package com.brivinor.photoprint.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 支付宝支付结果，如 resultStatus={9000};memo={...};result={...}
 */
public class PayResult {
	/**
	 * The lazy match plus lookahead ends a value at the first } followed by ; or the end, so
	 * memo={a};result={b} gives a and b.
	 */
	private static final Pattern ITEM = Pattern.compile("(resultStatus|memo|result)=\\{(.*?)\\}(?=;|$)");
	private String resultStatus;
	private String memo;
	private String result;

	public PayResult(String rawResult) {
		Matcher m = ITEM.matcher(rawResult);
		while (m.find()) {
			if (m.group(1).equals("resultStatus")) {
				resultStatus = m.group(2);
			} else if (m.group(1).equals("memo")) {
				memo = m.group(2);
			} else {
				result = m.group(2);
			}
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getMemo() {
		return memo;
	}

	public String getResult() {
		return result;
	}
}
