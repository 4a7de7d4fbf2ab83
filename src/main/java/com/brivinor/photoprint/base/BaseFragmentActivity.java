package com.brivinor.photoprint.base;

import android.app.ProgressDialog;

import android.support.v4.app.FragmentActivity;

/**
 * FragmentActivity 基类：加载框
 */
public class BaseFragmentActivity extends FragmentActivity {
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
