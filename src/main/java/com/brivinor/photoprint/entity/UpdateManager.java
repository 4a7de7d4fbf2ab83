/*
 * Shows an update prompt, then downloads the new APK to the app's external downloads folder on a
 * worker thread while a horizontal progress dialog shows percent, and finally asks the system to
 * install it. Callers set updateMsg and apkUrl before calling either prompt method. The worker
 * reaches the UI only by posting to a main-looper Handler, and the volatile cancelled flag carries
 * the dialog's cancel back to the read loop. In forced mode the progress dialog can't be cancelled
 * and a failed download brings the prompt back.
 */
package com.brivinor.photoprint.entity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.brivinor.photoprint.util.L;
import com.brivinor.photoprint.util.T;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 版本更新：提示框，下载 apk 并请系统安装
 */
public class UpdateManager {
	private static final String TAG = "UpdateManager";
	private Context mContext;
	private String updateMsg;
	private String apkUrl;
	private boolean forced;
	/**
	 * Written on the main thread by the cancel listener and read by the download thread, hence
	 * volatile.
	 */
	private volatile boolean cancelled;
	private ProgressDialog mProgressDialog;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	public void setUpdateMsg(String updateMsg) {
		this.updateMsg = updateMsg;
	}

	public void setApkUrl(String apkUrl) {
		this.apkUrl = apkUrl;
	}

	/**
	 * 可以以后再说的更新提示
	 */
	public void checkUpdateInfo() {
		new AlertDialog.Builder(mContext).setTitle("软件版本更新").setMessage(updateMsg)
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						downloadApk();
					}
				}).setNegativeButton("以后再说", null).show();
	}

	/**
	 * 强制更新：不能取消
	 */
	public void checkUpdateInfo2(Activity activity) {
		// Stores the activity because the failure path casts mContext back to Activity to show the
		// prompt again.
		mContext = activity;
		forced = true;
		new AlertDialog.Builder(activity).setTitle("软件版本更新").setMessage(updateMsg).setCancelable(false)
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						downloadApk();
					}
				}).show();
	}

	private void downloadApk() {
		// Reset so a retry after an earlier cancel downloads again.
		cancelled = false;
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setTitle("正在下载新版本");
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setMax(100);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setCancelable(!forced);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelled = true;
			}
		});
		mProgressDialog.show();
		// Fixed file name, so each download overwrites the previous file.
		final File apkFile = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");
		new Thread() {
			@Override
			public void run() {
				try {
					download(apkFile);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mProgressDialog.dismiss();
							// A cancelled download ends the read loop normally, so this success
							// path also runs after a cancel; the flag keeps a partial file from
							// being installed.
							if (!cancelled) {
								installApk(apkFile);
							}
						}
					});
				} catch (IOException e) {
					L.v(TAG, "下载失败：" + e);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mProgressDialog.dismiss();
							T.showShort(mContext, "新版本下载失败");
							if (forced) {
								checkUpdateInfo2((Activity) mContext);
							}
						}
					});
				}
			}
		}.start();
	}

	private void download(File apkFile) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
		int length = conn.getContentLength();
		InputStream in = null;
		OutputStream out = null;
		try {
			in = conn.getInputStream();
			out = new FileOutputStream(apkFile);
			byte[] buf = new byte[8192];
			long done = 0;
			int lastPercent = 0;
			int n;
			// Stops at the next buffer once cancelled; both streams are still closed in finally.
			while (!cancelled && (n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
				done += n;
				// With a length of 400000 bytes, after 8192 bytes this gives 819200 / 400000 = 2
				// percent; an unknown length of -1 keeps it at 0.
				final int percent = length > 0 ? (int) (done * 100 / length) : 0;
				// Posts only when the whole-number percent changes, so one UI update per percent
				// step rather than one per 8 KB buffer.
				if (percent != lastPercent) {
					lastPercent = percent;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mProgressDialog.setProgress(percent);
						}
					});
				}
			}
		} finally {
			if (out != null)
				out.close();
			if (in != null)
				in.close();
			conn.disconnect();
		}
	}

	private void installApk(File apkFile) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
