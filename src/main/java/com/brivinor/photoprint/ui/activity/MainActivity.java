/*
 * Main screen that hosts a sliding left menu and one swappable content fragment, and shows a
 * top-anchored notice when the server reports an active event. onCreate injects views, registers
 * the connectivity receiver, builds the menu with ChoosePhotosFragment as default content, then
 * posts to HAS_ACTIVITY. switchContent and initSlidingMenu both store the wanted fragment in
 * mContent and tag, then start ShowViewTask, which reads those fields when it finishes. A back
 * press only leaves the app if it comes within 2000 ms of the previous one: it then shows the
 * failed-upload alert, or brings up the home screen.
 */
package com.brivinor.photoprint.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brivinor.photoprint.R;
import com.brivinor.photoprint.base.App;
import com.brivinor.photoprint.base.BaseSlidingFragmentActivity;
import com.brivinor.photoprint.base.Constants;
import com.brivinor.photoprint.entity.Result;
import com.brivinor.photoprint.service.MyRequestCallBack;
import com.brivinor.photoprint.service.receiver.ConnectionChangeReceiver;
import com.brivinor.photoprint.ui.fragment.ChoosePhotosFragment;
import com.brivinor.photoprint.ui.fragment.MenuLeftFragment;
import com.brivinor.photoprint.upload.UploadService;
import com.brivinor.photoprint.util.JsonUtils;
import com.brivinor.photoprint.util.L;

@ContentView(R.layout.main_activity)
public class MainActivity extends BaseSlidingFragmentActivity {

	/**
	 * Fragment meant for fragment_container; it is written before ShowViewTask starts and read in
	 * its onPostExecute.
	 */
	private Fragment mContent;
	/**
	 * Time in ms of the last back press that showed the exit toast; starting at 0 makes the first
	 * press always count as a first press.
	 */
	private long firstTime = 0;
	Dialog mActivityDialog ;
	/**
	 * Set to the latest created instance in onCreate and returned by getMainActivity.
	 */
	public static MainActivity act = null;
	public static  boolean refresh_flag = true;
	
	/**
	 * Fragment tag that goes with mContent into the replace transaction; the two are always
	 * updated together.
	 */
	String tag;
	@ViewInject(R.id.title_bar)
	View title_bar;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before ViewUtils.inject, which sets the layout from @ContentView, because window
		// features must be requested before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		act = this;

		LogUtils.customTagPrefix = "xUtilsSample";
		LogUtils.allowI = true;

		ViewUtils.inject(this);
		// Paired with unregisterReceiver in onDestroy.
		ConnectionChangeReceiver.registerReceiver(this);
		initSlidingMenu(savedInstanceState);
		
		/**
		 * 判断是否有活动提示
		 */
		hasActivity();
	}

	private void hasActivity() {
		HttpUtils http = new HttpUtils();
		// POST with no parameters; the inner callback is handed to MyRequestCallBack rather than
		// to HttpUtils directly.
		http.send(HttpRequest.HttpMethod.POST,Constants.HAS_ACTIVITY ,  
				  new MyRequestCallBack(MainActivity.this,new RequestCallBack<String>(){
				    @Override
				    public void onFailure(HttpException error, String msg) {
				    	
				    }

				    @Override
				    public void onSuccess(ResponseInfo<String> responseInfo) {
				    	
				    	Result resultBean = JsonUtils.readValue(responseInfo.result, Result.class);
						// The code arrives as a string and is parsed to int; only 200 is handled,
						// so any other code does nothing.
						int code = Integer.valueOf(resultBean.getCode());
						switch (code) {
						case 200://成功
							String status = (String) resultBean.getResult().get("status");
							// Status "1" opens the notice dialog; any other value is only logged
							// under the current fragment tag.
							if(status.equals("1")){
								showActivityDialog();
							}else{
								L.v(tag, status);
							}
							break;
					
						}
				    }
				}));
	}

	TextView i_know_tv;
	private void showActivityDialog() {
		View dialog_view = getLayoutInflater().inflate(R.layout.activity_alert, null);
		mActivityDialog   = new Dialog(MainActivity.this,R.style.transparentFrameWindowStyle);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params.topMargin = -380;
	    Window dialogWindow = mActivityDialog.getWindow();   
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();   
		// TOP gravity makes lp.y an offset from the top edge, so the dialog sits 100 px below it.
		dialogWindow.setGravity(Gravity.TOP);   
		lp.y = 100;   
		dialogWindow.setAttributes(lp);  
		
		mActivityDialog.setContentView(dialog_view,params);
		mActivityDialog.setCanceledOnTouchOutside(true);
		mActivityDialog.show();
		// Looked up after show, once the content view has been attached to the dialog.
		i_know_tv = (TextView) mActivityDialog.findViewById(R.id.i_know_tv);
		i_know_tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mActivityDialog.hide();
				mActivityDialog.dismiss();
			}
		});
	}

	/**
	 * 初始化滑动菜单
	 * @param savedInstanceState
	 */
	private void initSlidingMenu(Bundle savedInstanceState) {
		// On recreation, the fragment saved under key "mContent" is reused; when that yields
		// nothing, ChoosePhotosFragment is the default.
		if (savedInstanceState != null)
			mContent = getSupportFragmentManager().getFragment(
					savedInstanceState, "mContent");
		if (mContent == null)
			mContent = new ChoosePhotosFragment();
		
		// 设置左边菜单栏
		setBehindContentView(R.layout.left_menu_frame);

		// The menu list goes into the behind view that setBehindContentView just installed.
		Fragment mFrag = new MenuLeftFragment();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.id_left_menu_frame, mFrag).commit();

		// customize the SlidingMenu
		SlidingMenu sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setFadeDegree(0.35f);
		// Margin mode opens the menu only by dragging from the screen edge, leaving swipes inside
		// the content to the fragment.
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);

		// Matches the default content, so the first ShowViewTask adds it under this tag.
		tag = "ChoosePhotosFragment";
		new ShowViewTask().execute();
	}
	
	/**
	 * 显示左边菜单
	 * @param view
	 */
	public void showLeftMenu(View view) {
		getSlidingMenu().showMenu();
		// Refreshes the menu list through MenuLeftFragment's static accessors every time it opens.
		MenuLeftFragment.getAdapter().notifyDataSetChanged();
		MenuLeftFragment.getListView().invalidate();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * 这里使用了线程异步处理和异步处理的回调
	 * @param fragment
	 * @param fragmentTag
	 */
	public void switchContent(Fragment fragment, String fragmentTag) {
		getSlidingMenu().showContent();
		// Swaps only when the new fragment has a different class; picking the current type just
		// closes the menu.
		if (mContent!= null && mContent.getClass() != fragment.getClass()) {
			mContent = fragment;
			tag = fragmentTag;
			new ShowViewTask().execute();
		}

	}

	/**
	 * onPreExecute calls showProgress on the UI thread, doInBackground waits 500 ms off the main
	 * thread, then onPostExecute commits the swap back on the UI thread.
	 */
	private class ShowViewTask extends AsyncTask<String, Integer, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}
		

		@Override
		protected String doInBackground(String... params) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
				// commitAllowingStateLoss lets the replace go through even if the activity saved
				// its state during the delay, at the cost of that change not being kept on
				// restore.
				getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_container,
						mContent,tag).commitAllowingStateLoss();
			
			super.onPostExecute(result);
		}
		

	}
	
	public static Activity getMainActivity() {
		return act;
	}
	@Override
	protected void onDestroy() {
		// Stops the upload service together with the receiver when the screen goes away.
		UploadService.stopThis(getApplicationContext());
		ConnectionChangeReceiver.unregisterReceiver(this);
		L.v("MainActivity", "onDestroy");
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        long secondTime = System.currentTimeMillis();
	        // Example: firstTime 0, press at 10000 gives 10000 > 2000, so toast and firstTime
	        // becomes 10000; a press at 11500 gives 1500 and falls through to the exit branches.
	        if (secondTime - firstTime > 2000) {
	            Toast.makeText(MainActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
	            firstTime = secondTime;

	        }else  if(App.hasAllFailedFlag){//有上传失败的
        		showAllFailedAlert();
        	} else{
	        	
	        	// Resolves the default home activity and launches it, sending the app to the
	        	// background instead of finishing this activity.
	        	final PackageManager pm = this.getPackageManager();
	    		ResolveInfo selector = pm.resolveActivity(new Intent(Intent.ACTION_MAIN)
	    		    .addCategory(Intent.CATEGORY_HOME), 0);
	    		final ActivityInfo ai = selector.activityInfo;
	    		final Intent intent = new Intent(Intent.ACTION_MAIN);
	    		intent.addCategory(Intent.CATEGORY_LAUNCHER);
	    		intent.setComponent(new ComponentName(ai.packageName, ai.name));
	    		startActivitySafely(intent);
	        }
	    }
		// BACK always returns true, consuming the key so the default finish never runs; other keys
		// go to super.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
		
	}
	

	private void startActivitySafely(Intent intent) {
		// NEW_TASK launches the home activity in its own task; a failed launch only shows a toast.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
		    startActivity(intent);
		} catch (ActivityNotFoundException | SecurityException e) {
		    Toast.makeText(this, "null", Toast.LENGTH_SHORT).show();
		}
	}
	
	 /**
     * 提示有照片上传失败
     */
    private void showAllFailedAlert() {
		// Reuses the cancel-choice layout, relabelling its two buttons and tip text for failed
		// uploads.
		View dialog_view=getLayoutInflater().inflate(R.layout.cancel_choose_alert, null);
		final Dialog mDialog = new Dialog(this,R.style.transparentFrameWindowStyle);
		mDialog.setContentView(dialog_view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		mDialog.setCanceledOnTouchOutside(true);
		TextView re_choose_bt = (TextView) dialog_view.findViewById(R.id.re_choose_bt);
		TextView sumbit_sure_bt = (TextView) dialog_view.findViewById(R.id.sumbit_sure_bt);
		re_choose_bt.setText("去上传");
		sumbit_sure_bt.setText("下次再说");
		TextView tip_tv = (TextView) dialog_view.findViewById(R.id.tip_tv);
		tip_tv.setText("您有照片上传失败了，为了避免延时发货，请您尽快上传!");
		re_choose_bt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the upload list so failed photos can be retried.
				Intent intent = new Intent(MainActivity.this,UploadListActivity.class);
				startActivity(intent);
				mDialog.dismiss();
			}
		});
		sumbit_sure_bt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same home-screen launch as the back key, then the alert closes.
				final PackageManager pm = MainActivity.this.getPackageManager();
	    		ResolveInfo selector = pm.resolveActivity(new Intent(Intent.ACTION_MAIN)
	    		    .addCategory(Intent.CATEGORY_HOME), 0);
	    		final ActivityInfo ai = selector.activityInfo;
	    		final Intent intent = new Intent(Intent.ACTION_MAIN);
	    		intent.addCategory(Intent.CATEGORY_LAUNCHER);
	    		intent.setComponent(new ComponentName(ai.packageName, ai.name));
	    		startActivitySafely(intent);
	    		mDialog.dismiss();
			}
		});
		mDialog.show();
	}
}
