/*
 * Records one photo upload as a row in t_upload_record. The row holds the target URL, the cart
 * item and order it belongs to, the original and compressed file paths, the length and progress
 * counters, and the request state. The live request handler is kept on the object only and is not
 * restored when the record is reloaded.
 */
package com.brivinor.photoprint.upload;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.http.HttpHandler;

/**
 * 一张照片的上传记录；state 经 UploadManager 注册的转换器存为整数
 */
@Table(name = "t_upload_record")
public class UploadInfo {
	@Id
	private long id;
	@Transient
	private HttpHandler handler;// 当前请求，不入库
	@Column(column = "state")
	private HttpHandler.State state;
	@Column(column = "userId")
	private String userId;
	@Column(column = "downloadUrl")
	private String downloadUrl;// 上传地址
	@Column(column = "param1")
	private String param1;// 购物车项 id（goodsId）
	@Column(column = "param2")
	private String param2;// 订单号
	@Column(column = "fileSavePath")
	private String fileSavePath;// 原图
	@Column(column = "fileSavePath2")
	private String fileSavePath2;// 压缩图
	@Column(column = "fileLength")
	private long fileLength;
	@Column(column = "progress")
	private long progress;
	/**
	 * Has only a setter; the value is written to the table with the rest.
	 */
	@Column(column = "autoRename")
	private boolean autoRename;

	public HttpHandler getHandler() {
		return handler;
	}

	public void setHandler(HttpHandler handler) {
		this.handler = handler;
	}

	public HttpHandler.State getState() {
		return state;
	}

	public void setState(HttpHandler.State state) {
		this.state = state;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getParam1() {
		return param1;
	}

	public void setParam1(String param1) {
		this.param1 = param1;
	}

	public String getParam2() {
		return param2;
	}

	public void setParam2(String param2) {
		this.param2 = param2;
	}

	public String getFileSavePath() {
		return fileSavePath;
	}

	public void setFileSavePath(String fileSavePath) {
		this.fileSavePath = fileSavePath;
	}

	public String getFileSavePath2() {
		return fileSavePath2;
	}

	public void setFileSavePath2(String fileSavePath2) {
		this.fileSavePath2 = fileSavePath2;
	}

	public long getFileLength() {
		return fileLength;
	}

	public void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}

	public long getProgress() {
		return progress;
	}

	public void setProgress(long progress) {
		this.progress = progress;
	}

	public void setAutoRename(boolean autoRename) {
		this.autoRename = autoRename;
	}
}
