/*
 * Drives the status-bar notification for uploads by listening to the shared UploadManager. The
 * constructor registers a SuccessCallBack that turns manager events into notifications. Stop,
 * all-failed and resume events call showNotify with a message. All-success reworks the last built
 * notification with sound, vibration and lights and posts it under the same id. showNotify builds
 * a new notification on each call and stores it in notif, along with mNotifyMgr. onAllSuccess and
 * cancelNotify reuse both, so showNotify must run at least once before either of them.
 */
package com.brivinor.photoprint.ui.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.lidroid.xutils.view.annotation.ContentView;
import com.brivinor.photoprint.R;
import com.brivinor.photoprint.upload.UploadInfo;
import com.brivinor.photoprint.upload.UploadManager;
import com.brivinor.photoprint.upload.UploadService;

/**
 * 上传状态
 * 
 * 
 */

@ContentView(R.layout.abort_activity)
public class UploadNotification2 {
	/**
	 * Notification id and PendingIntent request code, so each post replaces the same notification.
	 */
	int notifyNum = 100;// 第几个notify消息

	NotificationManager mNotifyMgr;
	Notification notif;
	NotificationCompat.Builder mBuilder;
	private UploadManager downloadManager;
	Context mContext;

	public UploadNotification2(Context con) {
		mContext = con;
		downloadManager = UploadService.getUploadManager(mContext);
		UploadManager.SuccessCallBack mSuccessCallBack = new UploadManager.SuccessCallBack() {

			@Override
			public void onAllSuccess() {
				notif.tickerText = "图片上传完成";
				notif.contentView.setTextViewText(R.id.content_view_text1, "图片上传完成");
				notif.flags = Notification.FLAG_AUTO_CANCEL; // 设置为点击后自动消失
				notif.defaults |= Notification.DEFAULT_SOUND; // 设置为默认的声音
				notif.defaults |= Notification.DEFAULT_VIBRATE; // 设置为默认的振动
				notif.vibrate = new long[] { 0, 1000, 1000, 1000 }; // 设置自定义振动
				// Green LED, blinking with the on and off times set below.
				notif.ledARGB = 0xff00ff00;
				notif.ledOnMS = 1000; // 闪光时间，毫秒
				notif.ledOffMS = 1000; // 熄灭的时间
				notif.flags |= Notification.FLAG_SHOW_LIGHTS;
				mNotifyMgr.notify(notifyNum, notif);
			}

			@Override
			public void onSomeCancelled() {
				showNotify("图片上传停止");
			}

			@Override
			public void onSomeFailed(UploadInfo downloadInfo) {

			}

			@Override
			public void onAllFailed(UploadInfo downloadInfo) {
				showNotify("您有图片上传失败,请检查");
			}

			@Override
			public void onSomeResume(UploadInfo uploadInfo) {
				showNotify("图片正在上传");
			}
		};
		downloadManager.addSuccessCallBack(mSuccessCallBack);
	}

	/**
	 * Builds an ongoing notification the user cannot clear, showing the given text as both ticker
	 * and body; tapping it opens UploadListActivity. FLAG_CANCEL_CURRENT replaces any earlier
	 * PendingIntent with the same request code.
	 */
	public void showNotify(String text) {
		Intent intent = new Intent(mContext, UploadListActivity.class);
		// 参数1 context 参数2请求参数 参数3要打开的intent 参数4打开方式
		PendingIntent pIntent = PendingIntent.getActivity(mContext, notifyNum, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		mBuilder = new NotificationCompat.Builder(mContext)
				.setContent(new RemoteViews(mContext.getPackageName(), R.layout.upload_notify))
				.setSmallIcon(R.drawable.app_icon).setContentTitle(mContext.getResources().getString(R.string.app_name))
				.setTicker(text);
		mBuilder.setContentIntent(pIntent);
		mNotifyMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

		notif = mBuilder.getNotification();
		// Flags are replaced here rather than combined, so the auto-cancel set in onAllSuccess is
		// dropped the next time showNotify runs.
		notif.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		notif.tickerText = text;
		notif.contentView.setTextViewText(R.id.content_view_text1, text);
		mNotifyMgr.notify(notifyNum, notif);
	}

	/**
	 * Removes the notification posted under notifyNum, using the manager obtained in showNotify.
	 */
	public void cancelNotify() {
		mNotifyMgr.cancel(notifyNum);
	}

}
