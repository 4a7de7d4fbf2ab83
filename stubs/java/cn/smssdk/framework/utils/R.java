// Stand-in for SMSSDK 1 (cn.smssdk.framework.utils): looks a string up by name among the app's resources
package cn.smssdk.framework.utils;

import android.content.Context;

public class R {
	public static int getStringRes(Context context, String name) {
		return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}
}
