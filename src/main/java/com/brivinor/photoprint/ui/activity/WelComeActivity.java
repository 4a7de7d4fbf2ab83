/*
 * Welcome screen that injects its views and sets up the title bar with its title and an ok label,
 * and does nothing else.
 */
package com.brivinor.photoprint.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brivinor.photoprint.R;
import com.brivinor.photoprint.base.App;
import com.brivinor.photoprint.base.BaseActivity;

/**
 * 欢迎
 * 
 * 
 */

@ContentView(R.layout.welcome_activity)
public class WelComeActivity extends BaseActivity {

	protected static final String TAG = "AbortActivity";
	@ViewInject(R.id.title_bar)
	View title_bar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// title_bar stays null until this injection runs, so the injection has to come before
		// App.initBar.
		ViewUtils.inject(this);
		App.initBar(this, title_bar, getResources().getString(R.string.WelComeActivity),
				getResources().getString(R.string.ok), true, false);
	}
}
