/*
 * Hosts the photo picker as two fragment tabs, one for single images and one for image folders.
 * The first tab's label shows how many photos are in the global App.selectedMediaModelList. The
 * fragments report selections through onImageSelected, which refreshes that count. The next button
 * opens PhotoResultActivity once at least one photo is selected. Tab backgrounds are recoloured on
 * every tab change, so the current tab is grey and the others white.
 */
package com.brivinor.photoprint.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brivinor.photoprint.R;
import com.brivinor.photoprint.base.App;
import com.brivinor.photoprint.po.MediaModel;
import com.brivinor.photoprint.ui.fragment.BucketImageFragment;
import com.brivinor.photoprint.ui.fragment.ImageFragment;
import com.brivinor.photoprint.util.T;

@ContentView(R.layout.choose_photos_activity)
public class ChoosePhotosActivity extends FragmentActivity implements
		ImageFragment.OnImageSelectedListener {
	public static final String MEDIALIST = "MediaList";
	@ViewInject(android.R.id.tabhost)
	private FragmentTabHost mTabHost;
	@ViewInject(R.id.myTitleText)
	TextView myTitleText;
	@ViewInject(R.id.ok_ib)
	TextView ok_ib;
	@ViewInject(R.id.title_bar)
	View title_bar;
	TextView tab0text;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		App.initBar(this, title_bar,
				getResources().getString(R.string.ChoosePhotosActivity),
				getResources().getString(R.string.next1), true, true);
		myTitleText.setText(getResources().getString(
				R.string.ChoosePhotosActivity));
		// setup must run before any tab is added; realTabcontent is the container the tab
		// fragments are placed in.
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realTabcontent);
		initMtabHost();
		// tab0text is assigned only inside initMtabHost, so this line must come after that call.
		tab0text.setText(getResources().getString(R.string.images_tab) + "  "
				+ App.selectedMediaModelList.size());
	}

	private void initMtabHost() {
		TabHost.TabSpec tabSpec = null;
		tabSpec = mTabHost.newTabSpec("tab1").setIndicator(
				getTabItemView(getResources().getString(R.string.image)));
		mTabHost.addTab(tabSpec, ImageFragment.class, null);
		tabSpec = mTabHost.newTabSpec("tab2").setIndicator(
				getTabItemView(getResources().getString(R.string.imageflie)));
		mTabHost.addTab(tabSpec, BucketImageFragment.class, null);
		// The first tab's label view is kept so the selection count can be written into it later.
		tab0text = (TextView) mTabHost.getTabWidget().getChildAt(0)
				.findViewById(R.id.textview);
		updateTab(mTabHost);
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				updateTab(mTabHost);
			}
		});
	}

	private View getTabItemView(String text) {
		View view = getLayoutInflater().inflate(R.layout.choose_photos_tab,
				null);
		TextView textView = (TextView) view.findViewById(R.id.textview);
		textView.setText(text);
		return view;
	}

	private void updateTab(FragmentTabHost tabHost) {
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			View view = tabHost.getTabWidget().getChildAt(i);
			if (tabHost.getCurrentTab() == i) {
				view.setBackgroundColor(this.getResources().getColor(R.color.grey));
			} else {
				view.setBackgroundColor(this.getResources().getColor(R.color.white));
			}
		}
	}

	/**
	 * Requires a non-empty selection. The "tab1" lookup works because FragmentTabHost tags each
	 * fragment with its tab spec's tag.
	 */
	@OnClick(R.id.bt_preview_cart)
	private void selectOK(View view) {
		if (App.selectedMediaModelList == null
				|| App.selectedMediaModelList.size() == 0) {
			T.showShort(this, "请选择照片");
		} else {
			ImageFragment imageFragment = (ImageFragment) getSupportFragmentManager()
					.findFragmentByTag("tab1");
			if (imageFragment != null) {

				Intent intent = new Intent(this, PhotoResultActivity.class);
				intent.putExtra("needRefresh", true);
				startActivity(intent);

			} else {
				Toast.makeText(this,
						getString(R.string.plaese_select_file),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * A count of zero shows the bare label; otherwise the label shows the size of the global
	 * selection, not the count argument.
	 */
	@Override
	public void onImageSelected(int count, MediaModel galleryModel) {
		if (count != 0) {
			tab0text.setText(getResources().getString(R.string.images_tab)
					+ "  " + App.selectedMediaModelList.size());
		} else {
			tab0text.setText(getResources().getString(R.string.images_tab));
		}
	}

	/**
	 * Only request code 1000 with RESULT_OK is handled: it reloads the images fragment and
	 * rewrites the count on the first tab. Other results are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1000:
				ImageFragment imageFragment = (ImageFragment) getSupportFragmentManager()
						.findFragmentByTag("tab1");
				imageFragment.initPhoneImages();
				TextView tab0text = (TextView) mTabHost.getTabWidget()
						.getChildAt(0).findViewById(R.id.textview);
				tab0text.setText(getResources().getString(R.string.images_tab)
						+ "  " + App.selectedMediaModelList.size());

				break;
			}
		}
	}
}
