/*
 * Gives FragmentActivity screens the same loading-dialog pair, delegating to BaseActivity's static
 * helpers with this activity as host.
 */
package com.brivinor.photoprint.base;

import android.app.ProgressDialog;

import android.support.v4.app.FragmentActivity;

/**
 * FragmentActivity 基类：加载框
 */
public class BaseFragmentActivity extends FragmentActivity {
	private ProgressDialog mProgressDialog;

	public void showProgress() {
		// Stores whatever BaseActivity returns, so hideProgress closes that same dialog.
		mProgressDialog = BaseActivity.showProgress(this, mProgressDialog);
	}

	public void hideProgress() {
		BaseActivity.hideProgress(mProgressDialog);
	}
}
