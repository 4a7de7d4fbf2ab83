// Stand-in for the Alipay SDK (com.alipay.sdk.app): billing that answers unpaid (6001) unless a test asked for one paid answer (9000)
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	private static boolean nextPaid;

	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo) {
		synchronized (PayTask.class) {
			if (nextPaid) {
				nextPaid = false;
				return "resultStatus={9000};memo={};result={" + orderInfo + "}";
			}
		}
		return "resultStatus={6001};memo={用户取消};result={}";
	}

	public String getVersion() {
		return "15.0.0-standin";
	}

	/** 测试用：下一次 pay 回答支付成功 */
	public static synchronized void setNextResultPaid() {
		nextPaid = true;
	}
}
