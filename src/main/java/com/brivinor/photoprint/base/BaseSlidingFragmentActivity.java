package com.brivinor.photoprint.base;

import android.app.ProgressDialog;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

/**
 * 带侧滑菜单的 FragmentActivity 基类：加载框
 */
public class BaseSlidingFragmentActivity extends SlidingFragmentActivity {
	private ProgressDialog mProgressDialog;

	public void showProgress() {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage("加载中...");
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
		mProgressDialog.show();
	}

	public void hideProgress() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
}
