/*
 * Gives fragments a loading dialog by delegating to BaseActivity's static helpers and keeping the
 * dialog they return in a field.
 */
package com.brivinor.photoprint.base;

import android.app.ProgressDialog;
import android.support.v4.app.Fragment;

/**
 * Fragment 基类：加载框
 */
public class BaseFragment extends Fragment {
	private ProgressDialog mProgressDialog;

	public void showProgress() {
		// Passes in the current dialog and stores the returned one, so the next hideProgress acts
		// on the latest.
		mProgressDialog = BaseActivity.showProgress(getActivity(), mProgressDialog);
	}

	public void hideProgress() {
		BaseActivity.hideProgress(mProgressDialog);
	}
}
