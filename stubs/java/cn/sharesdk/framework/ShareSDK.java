// Stand-in for ShareSDK 2 (cn.sharesdk.framework): the platforms by name; no client app exists here, a test may sign a user in
package cn.sharesdk.framework;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public class ShareSDK {
	private static final Map<String, Platform> platforms = new HashMap<String, Platform>();
	static {
		for (Platform p : new Platform[] { new QQ(), new SinaWeibo(), new Wechat(), new WechatMoments() }) {
			platforms.put(p.getName(), p);
		}
	}

	public static void initSDK(Context context) {
	}

	public static void stopSDK(Context context) {
	}

	public static void removeCookieOnAuthorize(boolean remove) {
	}

	public static Platform getPlatform(String name) {
		return platforms.get(name);
	}

	/** 测试用：让该平台的客户端有一个已登录用户（id 为 null 则没有），此后 showUser 授权成功 */
	public static void setSignedInUser(String platformName, String id, String name, String gender, String icon) {
		platforms.get(platformName).signedIn.set(id, name, gender, icon);
		platforms.get(platformName).removeAccount();
	}
}
