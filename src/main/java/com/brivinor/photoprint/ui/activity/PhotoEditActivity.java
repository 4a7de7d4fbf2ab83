/*
 * Shows one selected photo in a crop view with a locked frame, above a one-row horizontal strip of
 * all the photos in App.selectedMediaModelList; tapping a thumbnail switches the shown photo. The
 * window is made full-screen when the view is built. Each load goes through ShowBigImageTask,
 * whose background step does nothing, so the bitmap is decoded in onPostExecute on the main
 * thread, between showProgress and hideProgress. fullScreenChange flips the title bar and keeps
 * the state under "fullScreen" in the default SharedPreferences.
 */
package com.brivinor.photoprint.ui.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.edmodo.cropper.CropImageView;
import com.edmodo.cropper.cropwindow.CropOverlayView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brivinor.photoprint.R;
import com.brivinor.photoprint.adapter.EditGridViewAdapter;
import com.brivinor.photoprint.base.App;
import com.brivinor.photoprint.base.BaseActivity;
import com.brivinor.photoprint.po.MediaModel;
import com.brivinor.photoprint.util.AppUtil;
import com.brivinor.photoprint.util.L;
import com.brivinor.photoprint.util.MyAnimationUtil;

@ContentView(R.layout.activity_photo_edit)
public class PhotoEditActivity extends BaseActivity {
	@ViewInject(R.id.con_rl)
	ViewGroup con_rl;
	/**
	 * Static reference to the newest instance; showView sets window flags through it, so it must
	 * be assigned before showView runs.
	 */
	public static Activity act;
	@ViewInject(R.id.title_bar)
	View title_bar;
	@ViewInject(R.id.leftContainer)
	View leftContainer;
	@ViewInject(R.id.CropImageView)
	CropImageView mCropImageView;
	@ViewInject(R.id.myTitleText)
	TextView myTitleText;
	@ViewInject(R.id.mScrollView)
	HorizontalScrollView mScrollView;
	@ViewInject(R.id.image_gv)
	GridView image_gv;
	MediaModel mMediaModel;
	/**
	 * Index into App.selectedMediaModelList of the photo being shown.
	 */
	int nowpage;
	EditGridViewAdapter mSamplePagerAdapter;
	String TAG = "PhotoEditActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		// getInt gives 0 if the key is absent, but getExtras() returning null makes this line
		// throw.
		nowpage = getIntent().getExtras().getInt("nowpage");
		mMediaModel = App.selectedMediaModelList.get(nowpage);
		App.initBar(this,
				title_bar,
				getResources().getString(R.string.PhotoShowActivity)
						+ getNowInAll(),
				getResources().getString(R.string.next2), true, false);
		act=this;
		showView();

	}
	/**
	 * Gives a 1-based position, e.g. nowpage 2 of 5 photos gives "(3/5)".
	 */
	public String getNowInAll() {
		return "(" + (nowpage + 1) + "/" + App.selectedMediaModelList.size()
				+ ")";
	}

	private void showView() {
		title_bar.setBackgroundResource(R.color.black10);
		leftContainer.setBackgroundResource(R.color.black10);
		myTitleText
				.setText(getResources().getString(R.string.PhotoShowActivity)
						+ getNowInAll());
		mSamplePagerAdapter = new EditGridViewAdapter(this);
		mSamplePagerAdapter.setsDrawablePaths(App.selectedMediaModelList);
		int size = App.selectedMediaModelList.size();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		float density = dm.density;
		// Gives 110 dp per photo; with one column per photo the grid is one wide row inside the
		// HorizontalScrollView, e.g. 4 photos at density 2 give 880 px, with 200 px columns.
		int allWidth = (int) (110 * size * density);

		int itemWidth = (int) (100 * density);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				allWidth, LinearLayout.LayoutParams.FILL_PARENT);
		image_gv.setLayoutParams(params);
		image_gv.setColumnWidth(itemWidth);
		image_gv.setHorizontalSpacing(10);
		image_gv.setStretchMode(GridView.NO_STRETCH);
		image_gv.setNumColumns(size);
		image_gv.setAdapter(mSamplePagerAdapter);

		image_gv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				nowpage=position;
				mMediaModel = App.selectedMediaModelList.get(nowpage);
				new ShowBigImageTask().execute();
				getDimension();
			}
		});

		WindowManager.LayoutParams attrs = act.getWindow().getAttributes();
		attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		act.getWindow().setAttributes(attrs);
		act.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

		new ShowBigImageTask().execute();
	}
	/**
	 * doInBackground does no work and returns null; the task only delays showBigImage to a later
	 * main-thread callback after the progress indicator appears.
	 */
	private class ShowBigImageTask extends AsyncTask<String, Integer, String> {

		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}

		protected String doInBackground(String... params) {

			return null;
		}

		protected void onPostExecute(String result) {
			showBigImage(true);
			super.onPostExecute(result);
		}
	}

	private void showBigImage(boolean fixedAspectRatio) {
		Bitmap bitmap;
		// A getSeeView result of 1 rotates the decoded image by 90 degrees before it is shown.
		if (AppUtil.getSeeView(mMediaModel)==1) {
			bitmap=AppUtil.rotate(AppUtil.getImage(mMediaModel.old_url), 90);
		}else {
			bitmap=AppUtil.getImage(mMediaModel.old_url);
		}
		mCropImageView.setFixedAspectRatio(fixedAspectRatio);
		CropOverlayView cov=(CropOverlayView)mCropImageView.findViewById(R.id.CropOverlayView);
		// Disabling the overlay stops the user from moving or resizing the crop frame.
		cov.setEnabled(false);
		// The frame defaults to 2:3 and becomes 3:4 when chooseSize is 4.
		int width=2;
		int height=3;
		if (mMediaModel.chooseSize==4) {
			width=3;
			height=4;
		}
		mCropImageView.setAspectRatio(width, height);
		mCropImageView.setGuidelines(0);
		mCropImageView.setImageBitmap(bitmap);
		hideProgress();
	}

	private static final int DEFAULT_ASPECT_RATIO_VALUES = 200;

	private static final int ROTATE_NINETY_DEGREES = 300;

	private int mAspectRatioX = DEFAULT_ASPECT_RATIO_VALUES;
	private int mAspectRatioY = ROTATE_NINETY_DEGREES;
	Bitmap croppedImage;
	/**
	 * Crops whatever the view currently holds and keeps the bitmap in croppedImage; the value from
	 * AppUtil.getDimension is logged and returned.
	 */
	private int getDimension() {
		croppedImage=mCropImageView.getCroppedImage();
		int mDimension=AppUtil.getDimension(croppedImage);
		L.v(TAG, mDimension+"");
		return mDimension;
	}
	/**
	 * Stores false so that fullScreenChange takes its hide branch, which then stores true.
	 */
	public void hideTitle(Activity act){
		SharedPreferences mPreferences = PreferenceManager
				.getDefaultSharedPreferences(act);
		mPreferences.edit().putBoolean("fullScreen", false)
				.commit();
		fullScreenChange(act);
	}
	
	/**
	 * Stores true so that fullScreenChange takes its show branch, which then stores false.
	 */
	public void showTitle(Activity act){
		SharedPreferences mPreferences = PreferenceManager
				.getDefaultSharedPreferences(act);
		mPreferences.edit().putBoolean("fullScreen", true)
				.commit();
		fullScreenChange(act);
	}
	/**
	 * Toggles on the stored flag: true shows and animates the title bar in, while false sets
	 * full-screen flags and hides it. Each branch then writes the opposite value, so two calls in
	 * a row return the screen to where it began.
	 */
	public void fullScreenChange(Activity act) {
		SharedPreferences mPreferences = PreferenceManager
				.getDefaultSharedPreferences(act);
		boolean fullScreen = mPreferences.getBoolean("fullScreen", false);
		WindowManager.LayoutParams attrs = act.getWindow().getAttributes();

		L.v(TAG, "fullScreen的值:" + fullScreen);
		if (fullScreen) {
			if (title_bar.getVisibility() != View.VISIBLE) {
				title_bar.setVisibility(View.VISIBLE);
			}

			mPreferences.edit().putBoolean("fullScreen", false)
					.commit();
			MyAnimationUtil am = new MyAnimationUtil();
			am.showView(act, title_bar, 2);

		} else {
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			act.getWindow().setAttributes(attrs);
			act.getWindow()
					.addFlags(
							WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			if (title_bar.getVisibility() == View.VISIBLE) {
				title_bar.setVisibility(View.GONE);
			}
			MyAnimationUtil am = new MyAnimationUtil();
			am.hideView(act, title_bar, 2);
			mPreferences.edit().putBoolean("fullScreen", true)
					.commit();

		}
	}
}
