/*
 * Shows the photos of a shopping cart, passed in through the intent, as a swipeable full-screen
 * pager whose title reads "(current/total)". Deleting removes the current photo from the cart's
 * own media list and rebuilds the pager on a nearby page. Removing the last photo opens
 * PhotoResultActivity instead. The title bar hides three seconds after each showView call, and a
 * single tap on a photo toggles it. The toggle works through the "fullScreen" default-preference
 * flag that hideTitle, showTitle and fullScreenChange share.
 */
package com.brivinor.photoprint.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.utils.UIHandler;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brivinor.photoprint.R;
import com.brivinor.photoprint.base.App;
import com.brivinor.photoprint.base.BaseActivity;
import com.brivinor.photoprint.po.MediaModel;
import com.brivinor.photoprint.po.ShoppingCart;
import com.brivinor.photoprint.ui.fragment.ImageFragment;
import com.brivinor.photoprint.util.BitmapHelp;
import com.brivinor.photoprint.util.L;
import com.brivinor.photoprint.util.MyAnimationUtil;
import com.brivinor.photoprint.util.T;
import com.brivinor.photoprint.view.HackyViewPager;
import com.uk.co.senab.photoview.PhotoView;
import com.uk.co.senab.photoview.PhotoViewAttacher;

import java.util.ArrayList;

@ContentView(R.layout.shoppingcar_photo_show)
public class ShoppingCarPhotoShowActivity extends BaseActivity{
	
	@ViewInject(R.id.title_bar)
	View title_bar;
	@ViewInject(R.id.leftContainer)
	View leftContainer;
	@ViewInject(R.id.con_rl)
	ViewGroup con_rl;
	@ViewInject(R.id.myTitleText)
	TextView myTitleText;
	
	String TAG = "PhotoShowActivity";
	@ViewInject(R.id.view_pager)
	private HackyViewPager mViewPager;
	
	/**
	 * Shared first layer of every fade-in transition, so a loaded bitmap blends in from this
	 * drawable instead of appearing at once.
	 */
	private static final ColorDrawable TRANSPARENT_DRAWABLE = new ColorDrawable(
			android.R.color.transparent);
	/**
	 * Set in onCreate before showView runs, because showView and the delayed hide callback reach
	 * the window through this static field.
	 */
	public static Activity act;
    /**
     * Static loader reconfigured by every SamplePagerAdapter constructor, so its settings come
     * from the most recent adapter.
     */
    public static BitmapUtils bitmapUtils;
    ShoppingCart mShoppingCar;
	/**
	 * Zero-based index of the page shown; the page listener and delNow keep it in step with the
	 * pager.
	 */
	int nowpage;
	SamplePagerAdapter mSamplePagerAdapter;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		// Both extras must be present: a missing extras bundle or cart makes the following lines
		// fail. The cart must be read before initBar, because getNowInAll reads its list size.
		nowpage = getIntent().getExtras().getInt("nowpage");
		mShoppingCar = getIntent().getExtras().getParcelable("mShoppingCar");
		App.initBar(this, title_bar, getResources().getString(R.string.PhotoShowActivity)+getNowInAll(), getString(R.string.next2), true, false);
		act = this;
		
		showView();
	}

	@OnClick(R.id.myTitleRight)
	public void next(View v) {
		gotoSeletModle();
	}
	
	/**
	 * Moves on only when the app-wide selection list has entries, not the cart list shown here;
	 * otherwise a short toast prompt appears and the screen stays.
	 */
	private void gotoSeletModle(){
		if(App.selectedMediaModelList != null && App.selectedMediaModelList.size() > 0){
			Intent intent = new Intent(this,ChooseModleActivity.class);
			startActivity(intent);
		}else
			T.showShort(getApplicationContext(), "请选择图片");
	}
	
	/**
	 * Asks for confirmation in a dialog. Confirming runs delNow and then dismisses. Cancelling, or
	 * touching outside the dialog, just closes it.
	 */
	@OnClick(R.id.rl_del)
	public void delPhoto(View v){
		View mView = getLayoutInflater().inflate(R.layout.cancel_choose_alert, null);
		final Dialog mDialog = new Dialog(this,R.style.transparentFrameWindowStyle);
		mDialog.setContentView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)); 
		mDialog.setCanceledOnTouchOutside(true);
		TextView cancel_bt = (TextView) mView.findViewById(R.id.re_choose_bt);
		TextView sure_bt = (TextView) mView.findViewById(R.id.sumbit_sure_bt);
		TextView tip_tv = (TextView) mView.findViewById(R.id.tip_tv);
		tip_tv.setText(getResources().getString(R.string.isCancelOne));
		cancel_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		sure_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delNow();
				mDialog.dismiss();
			}
		});
		mDialog.show();
	}

	private void delNow(){
		// Captured before removal so the model can still be passed to ImageFragment once it is
		// gone from the list.
		MediaModel galleryModel = mShoppingCar.getMedialist().get(nowpage);
		int newPageNum = 0;
		if(mShoppingCar.getMedialist().size() == 1){			
			mShoppingCar.getMedialist().remove(0);
			T.showShort(this,  "没有图片了，请重新选择图片");
			Intent intent = new Intent(this,PhotoResultActivity.class);
			intent.putExtra("needRefresh", true);
			startActivity(intent);
			finish();
		}else{
			if(mShoppingCar.getMedialist().size() > nowpage + 1){
				newPageNum = nowpage;
			}else if(mShoppingCar.getMedialist().size() == nowpage + 1 && nowpage > 0){
				newPageNum = nowpage - 1;
			}
			mShoppingCar.getMedialist().remove(nowpage);
			nowpage = newPageNum;
			// The adapter holds this same list, so showView builds a new adapter to make the pager
			// match the shortened list.
			showView();
		}
		ImageFragment.checkAndSetMediaModelStatu(galleryModel,false);
		ImageFragment.refresh();
	}
	
	/**
	 * Every call creates a fresh adapter and page listener, reapplies the full-screen window flags
	 * and schedules another title hide after 3000 ms.
	 */
	private void showView(){
			title_bar.setBackgroundResource(R.color.black10);
			leftContainer.setBackgroundResource(R.color.black10);
			myTitleText.setText(getResources().getString(R.string.PhotoShowActivity)+getNowInAll());
			mSamplePagerAdapter = new SamplePagerAdapter(this);
			// The cast needs the cart to hold an ArrayList. The adapter keeps this reference
			// instead of a copy.
			mSamplePagerAdapter.setsDrawablePaths((ArrayList<MediaModel>) mShoppingCar.getMedialist());
			mViewPager.setAdapter(mSamplePagerAdapter);
			mViewPager.setCurrentItem(nowpage);
			mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					// Keeps nowpage in step with swipes, so delete and the title act on the photo
					// being viewed.
					nowpage =position;
					myTitleText.setText(getResources().getString(R.string.PhotoShowActivity)+getNowInAll());
				}
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}
				@Override
				public void onPageScrollStateChanged(int arg0) {
				}
			});

			WindowManager.LayoutParams attrs = act.getWindow().getAttributes();
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			act.getWindow().setAttributes(attrs);
			act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			// hide the title bar three seconds after showing
			UIHandler.sendEmptyMessageDelayed(0, 3000, new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					hideTitle(act);
					return false;
				}
			});
	}
	
	/**
	 * Turns the zero-based page into a one-based label, e.g. nowpage 0 with 5 photos gives
	 * "(1/5)".
	 */
	public String getNowInAll(){
		return "("+(nowpage+1)+"/"+mShoppingCar.getMedialist().size()+")";
	}
	
	/**
	 * Cross-fades over 500 ms from the transparent layer to the loaded bitmap.
	 */
	private void fadeInDisplay(ImageView imageView, Bitmap bitmap) {
		final TransitionDrawable transitionDrawable = new TransitionDrawable(
				new Drawable[] {
						TRANSPARENT_DRAWABLE,
						new BitmapDrawable(imageView.getResources(), bitmap) });
		imageView.setImageDrawable(transitionDrawable);
		transitionDrawable.startTransition(500);
	}
	
	/**
	 * Replaces the loader's default display so that each completed load fades in; onLoading is
	 * empty, so no progress is shown.
	 */
	public class CustomBitmapLoadCallBack extends
			DefaultBitmapLoadCallBack<ImageView> {
		private final PhotoView photoView;

		public CustomBitmapLoadCallBack(PhotoView photoView) {
			this.photoView = photoView;
		}

		@Override
		public void onLoadCompleted(ImageView container, String uri,
				Bitmap bitmap, BitmapDisplayConfig config,
				BitmapLoadFrom from) {
			fadeInDisplay(container, bitmap);
		}

		@Override
		public void onLoading(ImageView container, String uri,
				BitmapDisplayConfig config, long total, long current) {
		}
	}

	/**
	 * Builds one zoomable PhotoView per page from the cart's media list. setsDrawablePaths must be
	 * called before the adapter is attached, since getCount reads that list.
	 */
	class SamplePagerAdapter extends PagerAdapter {

		Context mContext;

		public SamplePagerAdapter(Context context) {
			mContext = context;
			bitmapUtils = BitmapHelp.getBitmapUtils(mContext.getApplicationContext());
			bitmapUtils.configDefaultLoadingImage(R.drawable.loading_default);
			bitmapUtils.configDefaultLoadFailedImage(R.drawable.loading_default);
			// RGB_565 uses two bytes per pixel, and the maximum size is the screen size scaled
			// down by 3, which keeps full-screen photos cheaper in memory.
			bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
			bitmapUtils.configDefaultAutoRotation(true);
			bitmapUtils.configDefaultBitmapMaxSize(BitmapCommonUtils
					.getScreenSize(mContext).scaleDown(3));
		}

		private ArrayList<MediaModel> sDrawablePaths;

		@Override
		public int getCount() {
			return sDrawablePaths.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			// Each page gets a new view that loads the model's upload URL; a single tap toggles
			// the title bar.
			PhotoView photoView = new PhotoView(container.getContext());
			bitmapUtils.display(photoView, sDrawablePaths.get(position).getUploadUrl(),
					new CustomBitmapLoadCallBack(photoView));
			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			photoView
					.setOnSingleTouchListener(new PhotoViewAttacher.OnSingleTouchListener() {
						@Override
						public void onSingleTouch() {
							fullScreenChange(ShoppingCarPhotoShowActivity.this);
						}
					});

			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The object is the view returned by instantiateItem, so it can be removed directly.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity works because instantiateItem returns the page view itself as its key.
			return view == object;
		}

		public ArrayList<MediaModel> getsDrawablePaths() {
			return sDrawablePaths;
		}

		public void setsDrawablePaths(ArrayList<MediaModel> sDrawablePaths) {
			this.sDrawablePaths = sDrawablePaths;
		}
	}

	/**
	 * Stores false first, so fullScreenChange takes its hiding branch and then leaves the flag
	 * true.
	 */
	public void hideTitle(Activity act) {
		SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(act);
		mPreferences.edit().putBoolean("fullScreen", false)
				.commit();
		fullScreenChange(act);
	}

	/**
	 * Stores true first, so fullScreenChange takes its showing branch and then leaves the flag
	 * false.
	 */
	public void showTitle(Activity act) {
		SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(act);
		mPreferences.edit().putBoolean("fullScreen", true)
				.commit();
		fullScreenChange(act);
	}

	/**
	 * Acts on the stored flag and then flips it. True means the title is hidden: it is made
	 * visible, animated in and the flag becomes false. False sets the full-screen window flags,
	 * hides and animates the title out, and stores true. Repeated taps therefore alternate.
	 */
	public void fullScreenChange(Activity act) {
		SharedPreferences mPreferences = PreferenceManager
				.getDefaultSharedPreferences(act);
		boolean fullScreen = mPreferences.getBoolean(
				"fullScreen", false);
		WindowManager.LayoutParams attrs = act.getWindow().getAttributes();
		L.v(TAG, "fullScreen的值:" + fullScreen);
		if (fullScreen) {
			if (title_bar.getVisibility() != View.VISIBLE)
				title_bar.setVisibility(View.VISIBLE);
			mPreferences.edit().putBoolean("fullScreen", false)
					.commit();
			MyAnimationUtil am = new MyAnimationUtil();
			am.showView(act, title_bar,2);
		} else {
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			act.getWindow().setAttributes(attrs);
			act.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			if (title_bar.getVisibility() == View.VISIBLE)
				title_bar.setVisibility(View.GONE);
			MyAnimationUtil am = new MyAnimationUtil();
			am.hideView(act, title_bar,2);
			mPreferences.edit().putBoolean("fullScreen", true)
					.commit();
		}
	}

}
