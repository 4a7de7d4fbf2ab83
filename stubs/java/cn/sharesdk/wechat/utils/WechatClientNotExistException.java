// Stand-in for ShareSDK 2 (cn.sharesdk.wechat.utils): the error a WeChat share reports when no WeChat client is installed
package cn.sharesdk.wechat.utils;

public class WechatClientNotExistException extends Throwable {
	public WechatClientNotExistException() {
		super("WeChat client not installed");
	}
}
