/*
 * Listens for connectivity broadcasts and keeps App.NET_INFO in step with the network: 0 when
 * offline, 1 on Wi-Fi, 2 on mobile data. When a user is logged in, the upload manager from
 * UploadService pauses and saves pending uploads on loss of network or a switch to mobile data,
 * and resumes them on Wi-Fi. On mobile data a dialog also lets the user choose to upload anyway.
 * The static register and unregister methods share one receiver instance, so the object that is
 * unregistered is the one that was registered.
 */
package com.brivinor.photoprint.service.receiver;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;
import com.brivinor.photoprint.R;
import com.brivinor.photoprint.base.App;
import com.brivinor.photoprint.upload.UploadService;
import com.brivinor.photoprint.util.T;

public class ConnectionChangeReceiver extends BroadcastReceiver {

	/**
	 * One shared instance, created lazily by registerReceiver.
	 */
	static ConnectionChangeReceiver myReceiver;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobNetInfo = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiNetInfo = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// Offline means mobile info is absent or not connected and Wi-Fi is not connected.
			// Mobile info can be null on devices without a mobile radio, hence that null test.
			if ((mobNetInfo == null || !mobNetInfo.isConnected()) && !wifiNetInfo.isConnected()) {
				// unconnect network
				App.NET_INFO = 0;
				// An id of -1 means no user is logged in, so the upload queue is left untouched.
				if (App.user.getId() != -1
						&& UploadService.getUploadManager(context) != null) {
					try {
						// Transfers are stopped first and the pending upload list is then saved so
						// it can be resumed later. A DbException from either call is logged and
						// dropped.
						UploadService.getUploadManager(context)
								.stopAllDownload();
						UploadService.getUploadManager(context)
								.backupUploadInfoList();
					} catch (DbException e) {
						LogUtils.e(e.getMessage(), e);
					}
				}
			} else if (wifiNetInfo.isConnectedOrConnecting()) {
				// wifi net
				App.NET_INFO = 1;
				if (App.user.getId() != -1) {
					try {
						// On Wi-Fi every queued upload is resumed; resumeAll receives null as its
						// argument.
						UploadService.getUploadManager(context).resumeAll(null);
					} catch (DbException e) {
						e.printStackTrace();
					}
				}
			} else if (mobNetInfo != null && mobNetInfo.isConnectedOrConnecting()) {
				// mobile net
				App.NET_INFO = 2;
				if (App.user.getId() != -1) {
					// The dialog is only shown here. Uploads are still stopped and backed up right
					// away, and the dialog's confirm button is the way back in.
					showAlertForUpload(context);
					if (UploadService.getUploadManager(context) != null) {
						try {
							UploadService.getUploadManager(context)
									.stopAllDownload();
							UploadService.getUploadManager(context)
									.backupUploadInfoList();
						} catch (DbException e) {
							LogUtils.e(e.getMessage(), e);
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure, such as a missing permission to read network state, ends in a short
			// toast asking the user to check network permissions.
			T.showShort(context, "请检查网络权限");
		}
	}

	/**
	 * Builds a full-screen dialog from the cancel_choose_alert layout. Its first button just
	 * closes the dialog, and its second one confirms uploading on mobile data.
	 */
	private void showAlertForUpload(final Context con) {
		View dialog_view = LayoutInflater.from(con).inflate(
				R.layout.cancel_choose_alert, null);
		final Dialog mDialog = new Dialog(con,
				R.style.transparentFrameWindowStyle);
		mDialog.setContentView(dialog_view, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		mDialog.setCanceledOnTouchOutside(true);
		TextView re_choose_bt = (TextView) dialog_view
				.findViewById(R.id.re_choose_bt);
		TextView sumbit_sure_bt = (TextView) dialog_view
				.findViewById(R.id.sumbit_sure_bt);
		TextView tip_tv = (TextView) dialog_view
				.findViewById(R.id.tip_tv);
		tip_tv.setText("当前网络为非WiFi,可能会使用部分流量，是否上传?");
		/** 重新选择的监听 **/
		re_choose_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		/*** 确定的点击监听 ****/
		sumbit_sure_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirming sets the network state to 1, the Wi-Fi value, so uploads are treated
				// as allowed, and then resumes them.
				App.NET_INFO = 1;
				try {
					UploadService.getUploadManager(con).resumeAll(null);
				} catch (DbException e) {
					e.printStackTrace();
				}
				mDialog.dismiss();
			}
		});
		mDialog.show();
	}

	public static void registerReceiver(final Context con) {
		IntentFilter filter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		if (myReceiver == null) {
			myReceiver = new ConnectionChangeReceiver();
		}
		// Each call registers the same instance with the given context.
		con.registerReceiver(myReceiver, filter);
	}

	public static void unregisterReceiver(final Context con) {
		if (myReceiver != null) {
			con.unregisterReceiver(myReceiver);
		}
	}
}
