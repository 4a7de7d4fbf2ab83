/*
 * Describes the newest install package on the server: its version number, notes, download URL and
 * whether the update is forced.
 */
package com.brivinor.photoprint.po;

/**
 * 服务器上的最新安装包信息（Jackson 经 getter 填入字段）
 */
public class ServerAPKInfo {
	/**
	 * 0 when the reply has no version code.
	 */
	private int versionCode;
	private String versionDesc;
	private String url;// 安装包下载地址
	private String forcedUpdate;// "1" 为强制更新

	public int getVersionCode() {
		return versionCode;
	}

	public String getVersionDesc() {
		return versionDesc;
	}

	public String getUrl() {
		return url;
	}

	public String getForcedUpdate() {
		return forcedUpdate;
	}
}
