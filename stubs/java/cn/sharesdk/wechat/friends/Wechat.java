// Stand-in for ShareSDK 2 (cn.sharesdk.wechat.friends): the Wechat platform and its share parameters
package cn.sharesdk.wechat.friends;

import android.graphics.Bitmap;

import cn.sharesdk.framework.Platform;

public class Wechat extends Platform {
	public static final String NAME = "Wechat";

	public Wechat() {
		super(NAME);
	}

	public static class ShareParams extends Platform.ShareParams {
		public String title;
		public String text;
		public int shareType;
		public String url;
		public Bitmap imageData;
	}
}
