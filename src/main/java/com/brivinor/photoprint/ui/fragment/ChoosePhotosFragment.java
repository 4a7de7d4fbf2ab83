/*
 * Hosts a tabbed photo picker: a ViewPager filled by ChoosePhotosPagerAdapter, with a
 * PagerSlidingTabStrip bound to it and styled by setTabsValue. The selection lives in the shared
 * static App.selectedMediaModelList, not in this fragment. The title count and the ok_ib button
 * are refreshed from that list's size in onStart and on each onImageSelected callback. The button
 * is enabled and given a click handler only when the list is non-empty, and selectOK checks the
 * list again before opening PhotoResultActivity2. initView runs inside onCreateView, so the views
 * exist before onStart reads them.
 */
package com.brivinor.photoprint.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.brivinor.photoprint.R;
import com.brivinor.photoprint.adapter.ChoosePhotosPagerAdapter;
import com.brivinor.photoprint.base.App;
import com.brivinor.photoprint.base.BaseFragment;
import com.brivinor.photoprint.po.MediaModel;
import com.brivinor.photoprint.ui.activity.MainActivity;
import com.brivinor.photoprint.ui.activity.PhotoResultActivity2;
import com.brivinor.photoprint.util.AppUtil;
import com.brivinor.photoprint.util.T;

// 选择照片
public class ChoosePhotosFragment extends BaseFragment implements ImageFragment.OnImageSelectedListener {
	public static final String TAG = ChoosePhotosFragment.class.getSimpleName();
	public static int SIZE_CHOOSE_NOW = 4;
	private Activity act;
	View view;
	TextView myTitleText;
	TextView ok_ib;
	private ChoosePhotosPagerAdapter mChoosePhotosPagerAdapter;
	private ViewPager viewPager;
	private PagerSlidingTabStrip tabs;
	private DisplayMetrics dm;
	/**
	 * onStart branches on this value, and each branch rebuilds the title and button state from the
	 * shared selection list.
	 */
	int nowTab = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		act = getActivity();
		view = inflater.inflate(R.layout.choose_photos_fragment, container, false);
		// The progress shown here is hidden again at the end of initView, together with the host
		// activity's progress reached through the static MainActivity.act.
		showProgress();
		initView();
		setLisListener();
		return view;
	}

	private void setLisListener() {
	}

	private void initView() {

		myTitleText = (TextView) view.findViewById(R.id.myTitleText);
		// The count comes from the shared list, so photos selected before this fragment was
		// created are already counted.
		myTitleText.setText(getResources().getString(R.string.ChoosePhotos) + AppUtil.get3Num(App.selectedMediaModelList.size()));

		ok_ib = (TextView) view.findViewById(R.id.ok_ib);
		ok_ib.setVisibility(View.VISIBLE);
		// The button starts disabled with no listener; onStart enables it if the shared list
		// already holds items.
		ok_ib.setEnabled(false);
		// Initialize the ViewPager and set an adapter
		viewPager = (ViewPager) view.findViewById(R.id.pager);
		mChoosePhotosPagerAdapter = new ChoosePhotosPagerAdapter(getFragmentManager());
		viewPager.setAdapter(mChoosePhotosPagerAdapter);
		// The pager does not save or restore its own state, such as the current page, so a
		// recreated view starts on the first page.
		viewPager.setSaveEnabled(false);
		// Bind the tabs to the ViewPager
		tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
		// The adapter must be set first, because PagerSlidingTabStrip builds its tabs from the
		// pager's adapter when it is bound.
		tabs.setViewPager(viewPager);

		setTabsValue();
		hideProgress();
		MainActivity.act.hideProgress();
	}

	@Override
	public void onStart() {
		super.onStart();

		// onStart runs again each time the fragment becomes visible, for example after returning
		// from PhotoResultActivity2, so the count and button state are recomputed here.
		if (nowTab == 1) {
			myTitleText.setText(getResources().getString(R.string.ChoosePhotos) + AppUtil.get3Num(App.selectedMediaModelList.size()));
			if (App.selectedMediaModelList.size() > 0) {
				myTitleText.setText(getResources().getString(R.string.ChoosePhotos) + AppUtil.get3Num(App.selectedMediaModelList.size()));
				ok_ib.setEnabled(true);
				// setOnClickListener replaces any earlier listener, so repeated onStart calls do
				// not stack handlers.
				ok_ib.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						selectOK();
					}
				});
			} else {
				myTitleText.setText(getResources().getString(R.string.ChoosePhotos) + AppUtil.get3Num(App.selectedMediaModelList.size()));
				ok_ib.setEnabled(false);
			}
		} else {
			if (App.selectedMediaModelList.size() > 0) {
				myTitleText.setText(getResources().getString(R.string.ChoosePhotos) + AppUtil.get3Num(App.selectedMediaModelList.size()));
				ok_ib.setEnabled(true);
				ok_ib.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						selectOK();
					}
				});
			} else {
				myTitleText.setText(getResources().getString(R.string.ChoosePhotos) + AppUtil.get3Num(App.selectedMediaModelList.size()));
				ok_ib.setEnabled(false);
			}
		}

	}

	private class LoadingTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... arg0) {


			return null;
		}

		@Override
		protected void onPostExecute(String s) {
			// onPostExecute runs on the UI thread, so the pager and tabs can be rebuilt here
			// directly.
			mChoosePhotosPagerAdapter = new ChoosePhotosPagerAdapter(getFragmentManager());
			viewPager.setAdapter(mChoosePhotosPagerAdapter);
			viewPager.setSaveEnabled(false);
			tabs.setViewPager(viewPager);


			setTabsValue();
			hideProgress();
			MainActivity.act.hideProgress();
		}

	}

	private void setTabsValue() {
		// Get locales display metrics
		dm = getResources().getDisplayMetrics();
		tabs.setShouldExpand(true);
		tabs.setDividerColor(Color.TRANSPARENT);
		tabs.setUnderlineColor(Color.parseColor("#cfcece"));
		// applyDimension returns pixels and the cast truncates them; at density 2.0, 0.5dp gives 1
		// px and 3dp gives 6 px.
		tabs.setUnderlineHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, dm));
		tabs.setIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, dm));
		// SP is scaled by the user's font scale; 12sp at a scaled density of 2.0 gives 24 px.
		tabs.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, dm));
		tabs.setTextColor(getResources().getColor(R.color.tabunclick));
		tabs.setIndicatorColor(getResources().getColor(R.color.total_price));
		tabs.setSelectedTextColor(getResources().getColor(R.color.total_price));
		tabs.setTabBackground(0);
	}

	private void selectOK() {
		// This guards against the list being cleared or nulled after the button was enabled.
		if (App.selectedMediaModelList == null || App.selectedMediaModelList.size() == 0) {
			T.showShort(getActivity(), "请选择照片");
			return;
		}
		// The Intent carries no extras; the chosen photos stay in App.selectedMediaModelList.
		Intent intent = new Intent(getActivity(), PhotoResultActivity2.class);
		startActivity(intent);
	}

	@Override
	public void onImageSelected(int sizeNow, MediaModel mediaModel) {


		myTitleText.setText(getResources().getString(R.string.ChoosePhotos) + AppUtil.get3Num(App.selectedMediaModelList.size()));
		if (App.selectedMediaModelList.size() > 0) {
			ok_ib.setEnabled(true);
			ok_ib.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					selectOK();
				}
			});
		} else {
			ok_ib.setEnabled(false);
		}
	}

}
