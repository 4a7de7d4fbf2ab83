/*
 * Shows a fixed FAQ page: it inflates faq_fragment, lets xUtils fill the @ViewInject fields from
 * that view, sets the title, and loads a bundled HTML asset into the WebView.
 */
package com.brivinor.photoprint.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brivinor.photoprint.R;
import com.brivinor.photoprint.base.BaseFragment;
import com.brivinor.photoprint.ui.activity.MainActivity;

public class FAQInfoFragment extends BaseFragment {

	protected static final String TAG = FAQInfoFragment.class.getSimpleName();
	@ViewInject(R.id.web_view)
	WebView webview;
	@ViewInject(R.id.title_bar)
	View title_bar;
	@ViewInject(R.id.myTitleText)
	TextView titleText;
	View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.faq_fragment, container, false);
		// The annotated fields stay null until this call, so it must come before titleText or
		// webview is used.
		ViewUtils.inject(this,view);
		titleText.setText("常见问题");
		webview.loadUrl("file:///android_asset/faq_detail.html");

		// loadUrl returns before the page finishes loading, so the host's progress indicator is
		// hidden while the page may still be rendering.
		MainActivity.act.hideProgress();
		return view;
	}
}
