/*
 * Shows the uploads held by the shared UploadManager as a list, one row per UploadInfo, and lets
 * the user stop, resume or retry each upload or resume them all. onCreate checks the login flag,
 * builds the title bar, registers a SuccessCallBack with the manager and attaches
 * DownloadListAdapter. The adapter's getView ties each upload's request callback to a
 * DownloadRequestCallBack that holds a weak reference to the row's view holder, so upload events
 * refresh that row. The ok_ib button is enabled while UploadService reports uploads still needing
 * work, and this is rechecked after callbacks. onDestroy unregisters the listener and has the
 * manager back up its list.
 */
package com.brivinor.photoprint.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brivinor.photoprint.R;
import com.brivinor.photoprint.base.App;
import com.brivinor.photoprint.service.MyRequestCallBack;
import com.brivinor.photoprint.upload.UploadInfo;
import com.brivinor.photoprint.upload.UploadManager;
import com.brivinor.photoprint.upload.UploadService;
import com.brivinor.photoprint.util.L;
import com.brivinor.photoprint.util.T;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 上传列表
 * 
 */

@ContentView(R.layout.download_list)
public class UploadListActivity extends Activity {

	/**
	 * Shared manager from UploadService; the adapter, row holders and callbacks all read and drive
	 * uploads through it.
	 */
	private UploadManager downloadManager;

	@ViewInject(R.id.title_bar)
	View title_bar;

	private DownloadListAdapter downloadListAdapter;
	/**
	 * Registered with the manager in onCreate and removed in onDestroy, which stops the manager
	 * calling into this screen once it is destroyed.
	 */
	UploadManager.SuccessCallBack mSuccessCallBack;
	/**
	 * Same object as this activity; the callbacks use it to inflate dialogs and to finish the
	 * screen.
	 */
	UploadListActivity act;
	private Context mAppContext;

	@ViewInject(R.id.download_list)
	private ListView downloadList;

	@ViewInject(R.id.ok_ib)
	TextView ok_ib;

	/**
	 * Keys into the loginpref preferences that login() reads.
	 */
	public final String USERNAME_KEY = "username";
	public final String PASSWORD_KEY = "password";
	public final String AUTOLOGIN_KEY = "autologin";

	SharedPreferences sp;

	/**
	 * Opens LoginActivity after setting App.NO_LONGIN_ACTION to "default"; this screen is not
	 * finished here.
	 */
	private void gotoLogin() {
		Intent intent = new Intent(UploadListActivity.this, LoginActivity.class);
		App.NO_LONGIN_ACTION = "default";
		UploadListActivity.this.startActivity(intent);
	}

	/**
	 * Resume-all button. Without a login it clears the stored user info and sends the user to log
	 * in. Otherwise the manager resumes every upload with a fresh DownloadRequestCallBack and the
	 * list is redrawn; a DbException is only printed.
	 */
	@OnClick(R.id.reset_bt)
	public void reSumeAll(View v) {
		if (!App.isLogin) {
			T.showShort(mAppContext, "登录失效，请重新登录");
			MyRequestCallBack.clearUserInfo(UploadListActivity.this);
			gotoLogin();
		} else {
			try {
				downloadManager.resumeAll(new DownloadRequestCallBack());
				downloadListAdapter.notifyDataSetChanged();
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Tries an automatic login from saved preferences. It calls LoginActivity.login on a new
	 * instance only when autologin equals "true" in any case and both account and password are
	 * non-empty. Otherwise it shows a message, opens LoginActivity and finishes this screen.
	 * Missing keys read as empty strings and so take the second branch.
	 */
	private void login() {
		sp = UploadListActivity.this.getSharedPreferences("loginpref", UploadListActivity.this.MODE_PRIVATE);
		String account = sp.getString(USERNAME_KEY, "");
		String pwd = sp.getString(PASSWORD_KEY, "");
		String autoLogin = sp.getString(AUTOLOGIN_KEY, "");
		if (autoLogin.equalsIgnoreCase("TRUE") && !TextUtils.isEmpty(account) && !TextUtils.isEmpty(pwd)) {
			LoginActivity la = new LoginActivity();
			la.login(this, account, pwd);
		} else {
			T.showShort(this, "您还未登录，请重新登录");
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			UploadListActivity.this.finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			// The login check runs before the layout is set up; login() may call finish(), which
			// does not stop the rest of this method from running.
			if (!App.isLogin) {
				login();
				
			}
			super.onCreate(savedInstanceState);
			setContentView(R.layout.download_list);
			
					
			act = UploadListActivity.this;
			// Fills the @ViewInject fields title_bar, downloadList and ok_ib; they stay null until
			// this call, so it must precede any use of them.
			ViewUtils.inject(UploadListActivity.this);
			App.initBar(UploadListActivity.this, title_bar,
					getResources().getString(R.string.UploadManagerActivity),
					getResources().getString(R.string.reupload), true, true);
			// The resubmit button is only usable while UploadService reports uploads that still
			// need sending.
			if (UploadService.hasSomeNeedUpDate(UploadListActivity.this)) {
				ok_ib.setEnabled(true);
			} else {
				ok_ib.setEnabled(false);
			}

			mAppContext = getApplicationContext();
			// Must be set before the adapter is built, because the adapter constructor reads the
			// manager's list.
			downloadManager = UploadService.getUploadManager(mAppContext);
			// Manager events come back here. All-success shows a confirmation dialog whose button
			// hides the upload notification and closes the screen. Cancel, failure and resume
			// events re-evaluate the ok_ib button, and resume also redraws the list.
			mSuccessCallBack = new UploadManager.SuccessCallBack() {

				@Override
				public void onAllSuccess() {
					try {
						downloadListAdapter.notifyDataSetChanged();
						// The dialog is built on act, an activity context, because a Dialog needs
						// an activity window; any exception while building or showing it is only
						// printed.
						View dialog_view = UploadListActivity.this.act.getLayoutInflater().inflate(R.layout.ok_alert,
								null);
						final Dialog mDialog = new Dialog(UploadListActivity.this.act,
								R.style.transparentFrameWindowStyle);
						mDialog.setContentView(dialog_view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
								ViewGroup.LayoutParams.FILL_PARENT));
						mDialog.setCanceledOnTouchOutside(true);
						TextView sumbit_sure_bt = (TextView) dialog_view.findViewById(R.id.sumbit_sure_bt);
						TextView tip_tv = (TextView) dialog_view.findViewById(R.id.tip_tv);
						tip_tv.setText("所有图片上传成功");
						sumbit_sure_bt.setOnClickListener(new android.view.View.OnClickListener() {
							@Override
							public void onClick(View v) {
								UploadService.hideNotify();
								mDialog.dismiss();
								UploadListActivity.this.act.finish();
							}
						});
						mDialog.show();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				@Override
				public void onSomeCancelled() {
					if (UploadService.hasSomeNeedUpDate(mAppContext)) {
						ok_ib.setEnabled(true);
					} else {
						ok_ib.setEnabled(false);
					}
				}

				@Override
				public void onSomeFailed(UploadInfo downloadInfo) {
					if (UploadService.hasSomeNeedUpDate(mAppContext)) {
						ok_ib.setEnabled(true);
					} else {
						ok_ib.setEnabled(false);
					}
				}

				@Override
				public void onAllFailed(UploadInfo downloadInfo) {
				}

				@Override
				public void onSomeResume(UploadInfo uploadInfo) {
					if (UploadService.hasSomeNeedUpDate(mAppContext)) {
						ok_ib.setEnabled(true);
					} else {
						ok_ib.setEnabled(false);
					}
					downloadListAdapter.notifyDataSetChanged();

				}
			};
			downloadManager.addSuccessCallBack(mSuccessCallBack);

			downloadListAdapter = new DownloadListAdapter(mAppContext);
			downloadList.setAdapter(downloadListAdapter);
			// With an empty queue the same all-uploaded dialog appears at once, so the only action
			// offered is to close the screen.
			if (downloadManager.getUploadInfoListCount() == 0) {
				View dialog_view = act.getLayoutInflater().inflate(R.layout.ok_alert, null);
				final Dialog mDialog = new Dialog(act, R.style.transparentFrameWindowStyle);
				mDialog.setContentView(dialog_view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));
				mDialog.setCanceledOnTouchOutside(true);
				TextView sumbit_sure_bt = (TextView) dialog_view.findViewById(R.id.sumbit_sure_bt);
				TextView tip_tv = (TextView) dialog_view.findViewById(R.id.tip_tv);
				tip_tv.setText("所有图片上传成功");
				sumbit_sure_bt.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UploadService.hideNotify();
						mDialog.dismiss();
						UploadListActivity.this.act.finish();
					}
				});
				mDialog.show();
			}
		} catch (Exception e) {
			// Any exception during setup is logged, the upload service is stopped and the screen
			// closes, rather than leaving a partly built list.
			L.v("UploadListActivity", "onCreate:" + e);
			UploadService.stopThis(getApplicationContext());
			finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Unregisters the listener first and then backs up the manager's upload list. The backup runs
	 * only when the adapter exists, meaning onCreate got that far. A DbException is logged, and
	 * super.onDestroy still runs.
	 */
	@Override
	public void onDestroy() {
		try {
			if (downloadManager != null)
				downloadManager.removeSuccessCallBack(mSuccessCallBack);
			if (downloadListAdapter != null && downloadManager != null)
				downloadManager.backupUploadInfoList();
		} catch (DbException e) {
			LogUtils.e(e.getMessage(), e);
		}
		super.onDestroy();
	}

	/**
	 * Holds one row's views and the UploadInfo that row currently shows; when getView recycles a
	 * row view, update() points the holder at another upload.
	 */
	public class DownloadItemViewHolder {
		@ViewInject(R.id.download_label)
		TextView label;
		@ViewInject(R.id.download_state)
		TextView stateLabel;
		@ViewInject(R.id.download_pb)
		ProgressBar progressBar;
		@ViewInject(R.id.download_stop_btn)
		Button stopBtn;

		private UploadInfo downloadInfo;

		public DownloadItemViewHolder(UploadInfo downloadInfo) {
			this.downloadInfo = downloadInfo;
		}

		/**
		 * The row's single button acts according to state. WAITING, STARTED and LOADING stop the
		 * upload; FAILURE and CANCELLED resume it with a new DownloadRequestCallBack; SUCCESS does
		 * nothing. Without a login it opens LoginActivity with an empty NO_LONGIN_ACTION instead.
		 * Each change redraws the whole list.
		 */
		@OnClick(R.id.download_stop_btn)
		public void stop(View view) {
			if (!App.isLogin) {
				T.showShort(mAppContext, "登录失效，请重新登录");
				Intent intent = new Intent(mAppContext, LoginActivity.class);
				App.NO_LONGIN_ACTION = "";
				startActivity(intent);
			} else {
				HttpHandler.State state = downloadInfo.getState();
				switch (state) {
				case WAITING:
				case STARTED:
				case LOADING:
					try {
						downloadManager.stopDownload(downloadInfo);
					} catch (DbException e) {
						LogUtils.e(e.getMessage(), e);
					}
					downloadListAdapter.notifyDataSetChanged();
					break;
				case FAILURE:
					try {
						downloadManager.resumeDownload(downloadInfo, new DownloadRequestCallBack());
					} catch (DbException e) {
						LogUtils.e(e.getMessage(), e);
					}
					downloadListAdapter.notifyDataSetChanged();
					break;
				case CANCELLED:
					try {
						downloadManager.resumeDownload(downloadInfo, new DownloadRequestCallBack());
					} catch (DbException e) {
						LogUtils.e(e.getMessage(), e);
					}
					downloadListAdapter.notifyDataSetChanged();
					break;
				case SUCCESS:
					break;
				default:
					break;
				}
			}
		}

		public void update(UploadInfo downloadInfo) {
			this.downloadInfo = downloadInfo;
			refresh();
		}

		/**
		 * Percent progress: a progress of 2500 with a length of 10000 gives 2500*100/10000 = 25. A
		 * length of zero or less shows 0 instead of dividing by zero.
		 */
		public void refresh() {

			label.setText("订单号:\n" + downloadInfo.getParam2());
			
			if (downloadInfo.getFileLength() > 0) {
				progressBar.setProgress((int) (downloadInfo.getProgress() * 100 / downloadInfo.getFileLength()));
			} else {
				progressBar.setProgress(0);
			}

			// Reset to visible with the stop label before the switch, because a recycled row may
			// have been hidden by an earlier SUCCESS state.
			stopBtn.setVisibility(View.VISIBLE);
			stopBtn.setText(mAppContext.getString(R.string.stop));

			HttpHandler.State state = downloadInfo.getState();
			switch (state) {
			case WAITING:
				stopBtn.setText(mAppContext.getString(R.string.stop));
				stateLabel.setText("等待中");
				break;
			case STARTED:
				stopBtn.setText(mAppContext.getString(R.string.stop));
				stateLabel.setText("开始上传");
				break;
			case LOADING:
				stopBtn.setText(mAppContext.getString(R.string.stop));
				stateLabel.setText("上传中");
				break;
			// A paused upload shows the resume label, which matches stop() resuming CANCELLED
			// uploads.
			case CANCELLED:
				stopBtn.setText(mAppContext.getString(R.string.resume));
				stateLabel.setText("暂停上传");
				break;
			case SUCCESS:
				progressBar.setProgress(100);
				stopBtn.setVisibility(View.INVISIBLE);
				stateLabel.setText("上传成功");
				break;
			// A failed upload shows the retry label; stop() handles this state by resuming the
			// upload.
			case FAILURE:
				stateLabel.setText("上传失败,请重新上传");
				stopBtn.setText(mAppContext.getString(R.string.retry));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Per-row request callback: each upload event refreshes the row whose holder is in userTag,
	 * then rechecks whether ok_ib should be enabled.
	 */
	private class DownloadRequestCallBack extends RequestCallBack<String> {

		/**
		 * getView sets userTag to a WeakReference to the holder, so a holder that has been
		 * collected is skipped and not kept alive. A missing tag skips both the row refresh and
		 * the button update.
		 */
		private void refreshListItem() {
			if (userTag == null) {
				return;
			}
			WeakReference<DownloadItemViewHolder> tag = (WeakReference<DownloadItemViewHolder>) userTag;
			DownloadItemViewHolder holder = tag.get();
			if (holder != null) {
				holder.refresh();
			}
			// The button state is rechecked on every event, so it follows uploads as they finish
			// or fail.
			if (UploadService.hasSomeNeedUpDate(mAppContext)) {
				ok_ib.setEnabled(true);
			} else {
				ok_ib.setEnabled(false);
			}
		}

		@Override
		public void onStart() {
			refreshListItem();
		}

		@Override
		public void onLoading(long total, long current, boolean isUploading) {
			refreshListItem();
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			// The server's response text is only logged; the row state itself comes from the
			// UploadInfo during refresh.
			LogUtils.v(responseInfo.result.toString());
			refreshListItem();
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			LogUtils.v(msg.toString());
			refreshListItem();
		}

		@Override
		public void onCancelled() {
			refreshListItem();
		}
	}

	/**
	 * Adapter over the manager's upload list, one row per UploadInfo.
	 */
	private class DownloadListAdapter extends BaseAdapter {

		private final Context mContext;
		private final LayoutInflater mInflater;
		private List<UploadInfo> uploadInfoList;

		private DownloadListAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
			// The list reference is taken once here, while getCount and getItem ask the manager
			// each time they are called.
			uploadInfoList = downloadManager.getUploadInfoList();
		}

		@Override
		public int getCount() {
			return downloadManager == null ? 0 : downloadManager.getUploadInfoListCount();
		}

		@Override
		public Object getItem(int i) {
			return downloadManager.getUploadInfo(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		/**
		 * Reuses the row view when one is given. A new view only gets a holder when the upload at
		 * position i is non-null.
		 */
		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			DownloadItemViewHolder holder = null;
			UploadInfo downloadInfo = uploadInfoList.get(i);
			if (view == null) {
				view = mInflater.inflate(R.layout.download_item, null);
				if (downloadInfo != null) {
					holder = new DownloadItemViewHolder(downloadInfo);
					ViewUtils.inject(holder, view);
					view.setTag(holder);
					holder.refresh();
				}
			} else {
				holder = (DownloadItemViewHolder) view.getTag();
				holder.update(downloadInfo);
			}

			// When the upload has a handler whose callback is the manager's ManagerCallBack, a
			// DownloadRequestCallBack is attached once as its base callback. The callback is then
			// pointed at this row's holder, so its events refresh this row. Each getView call
			// overwrites the tag, so events go to whichever row last displayed the upload.
			HttpHandler<File> handler = downloadInfo.getHandler();
			if (handler != null) {
				RequestCallBack<?> callBack = handler.getRequestCallBack();
				if (callBack instanceof UploadManager.ManagerCallBack) {
					UploadManager.ManagerCallBack managerCallBack = (UploadManager.ManagerCallBack) callBack;
					if (managerCallBack.getBaseCallBack() == null) {
						managerCallBack.setBaseCallBack(new DownloadRequestCallBack());
					}
				}
				callBack.setUserTag(new WeakReference<DownloadItemViewHolder>(holder));
			}

			return view;
		}
	}
}
