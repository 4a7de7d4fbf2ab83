// Stand-in for ShareSDK 2 (cn.sharesdk.sina.weibo): the SinaWeibo platform
package cn.sharesdk.sina.weibo;

import cn.sharesdk.framework.Platform;

public class SinaWeibo extends Platform {
	public static final String NAME = "SinaWeibo";

	public SinaWeibo() {
		super(NAME);
	}
}
