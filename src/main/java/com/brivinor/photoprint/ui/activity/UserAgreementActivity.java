/*
 * Shows the user agreement: after base setup and view injection it builds the title bar, then
 * loads a bundled HTML page into the WebView.
 */
package com.brivinor.photoprint.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brivinor.photoprint.R;
import com.brivinor.photoprint.base.App;
import com.brivinor.photoprint.base.BaseActivity;

/**
 * 用户协议
 * 
 * 
 */

@ContentView(R.layout.user_agreement_activity)
public class UserAgreementActivity extends BaseActivity {

	@ViewInject(R.id.title_bar)
	View title_bar;

	@ViewInject(R.id.web_view)
	WebView webview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		App.initBar(this, title_bar, getResources().getString(R.string.user_agreement),
				getResources().getString(R.string.ok), true, false);
		webview.loadUrl("file:///android_asset/user_agreement.html");
	}
}
