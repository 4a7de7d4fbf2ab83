// Stand-in for ShareSDK 2 (cn.sharesdk.wechat.moments): the WechatMoments platform
package cn.sharesdk.wechat.moments;

import cn.sharesdk.framework.Platform;

public class WechatMoments extends Platform {
	public static final String NAME = "WechatMoments";

	public WechatMoments() {
		super(NAME);
	}
}
