// Stand-in for ShareSDK 2 (cn.sharesdk.framework.utils): sends messages to a Handler.Callback on the main looper
package cn.sharesdk.framework.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class UIHandler {
	private static Handler to(Handler.Callback callback) {
		return new Handler(Looper.getMainLooper(), callback);
	}

	public static boolean sendMessage(Message msg, Handler.Callback callback) {
		return to(callback).sendMessage(msg);
	}

	public static boolean sendMessageDelayed(Message msg, long delayMillis, Handler.Callback callback) {
		return to(callback).sendMessageDelayed(msg, delayMillis);
	}

	public static boolean sendMessageAtTime(Message msg, long uptimeMillis, Handler.Callback callback) {
		return to(callback).sendMessageAtTime(msg, uptimeMillis);
	}

	public static boolean sendEmptyMessage(int what, Handler.Callback callback) {
		return to(callback).sendEmptyMessage(what);
	}

	public static boolean sendEmptyMessageDelayed(int what, long delayMillis, Handler.Callback callback) {
		return to(callback).sendEmptyMessageDelayed(what, delayMillis);
	}
}
