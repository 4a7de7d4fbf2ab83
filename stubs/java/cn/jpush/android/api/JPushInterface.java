// Stand-in for JPush (cn.jpush.android.api): no push service; keeps whether push runs and the alias in memory
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
	private static boolean stopped = true;
	private static String alias = "";

	public static void setDebugMode(boolean debug) {
	}

	public static void init(Context context) {
		stopped = false;
	}

	public static void stopPush(Context context) {
		stopped = true;
	}

	public static boolean isPushStopped(Context context) {
		return stopped;
	}

	public static void setAlias(Context context, String alias, TagAliasCallback callback) {
		JPushInterface.alias = alias;
		if (callback != null) {
			callback.gotResult(0, alias, null);
		}
	}

	/** 测试用：当前别名（"" 表示已清除） */
	public static String getAlias(Context context) {
		return alias;
	}
}
