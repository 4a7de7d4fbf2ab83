/*
 * Adds the shared loading-dialog pair to screens with a sliding side menu, delegating to
 * BaseActivity and keeping the dialog in a field.
 */
package com.brivinor.photoprint.base;

import android.app.ProgressDialog;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

/**
 * 带侧滑菜单的 FragmentActivity 基类：加载框
 */
public class BaseSlidingFragmentActivity extends SlidingFragmentActivity {
	private ProgressDialog mProgressDialog;

	public void showProgress() {
		// The returned dialog replaces the field, so the next hideProgress targets it.
		mProgressDialog = BaseActivity.showProgress(this, mProgressDialog);
	}

	public void hideProgress() {
		BaseActivity.hideProgress(mProgressDialog);
	}
}
