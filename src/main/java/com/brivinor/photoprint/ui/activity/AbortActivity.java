/*
 * Shows the app's "about" screen. It displays the installed version and links to the welcome and
 * user agreement screens. On request it asks the server for the latest APK and compares that
 * version with the installed one. onCreate must fill pi before a version check runs, because the
 * comparison reads pi.versionCode.
 */
package com.brivinor.photoprint.ui.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brivinor.photoprint.R;
import com.brivinor.photoprint.base.App;
import com.brivinor.photoprint.base.BaseActivity;
import com.brivinor.photoprint.base.Constants;
import com.brivinor.photoprint.entity.Result;
import com.brivinor.photoprint.entity.UpdateManager;
import com.brivinor.photoprint.po.ServerAPKInfo;
import com.brivinor.photoprint.service.MyRequestParams;
import com.brivinor.photoprint.util.JsonUtils;
import com.brivinor.photoprint.util.T;

import java.util.Map;

@ContentView(R.layout.abort_activity)
public class AbortActivity extends BaseActivity {
	protected static final String TAG = "AbortActivity";
	/**
	 * Installed package info, set in onCreate and read for both the version label and the update
	 * comparison.
	 */
	PackageInfo pi;

	@ViewInject(R.id.title_bar)
	View title_bar;
    
	@ViewInject(R.id.version_tv)
	TextView version_tv;
	// 跳转到欢迎界面
	@OnClick(R.id.llayout_wel_come)
	public void gotoWelComeActivity(View v) {
		Intent intent = new Intent(this, WelComeActivity.class);
		startActivity(intent);
	}

	// 用户使用协议
	@OnClick(R.id.llayout_userStip)
	public void goToUserAgressment(View v) {
		Intent intent = new Intent(this, UserAgreementActivity.class);
		startActivity(intent);
	}

	// 版本更新
	@OnClick(R.id.rl_version)
	public void checkVersion(View v) {
		checkVersion();
	}
    public void checkVersion(){
        HttpUtils http=new HttpUtils();
    	http.configCookieStore(App.preferencesCookieStore);
        MyRequestParams params=new MyRequestParams();
    	String MY_PKG_NAME = getPackageName();
        params.addBodyParameter("pageName", MY_PKG_NAME);
    	// Posts the package name as "pageName" using the app-wide cookie store. The response body
    	// goes to dealWithCheckVersion, and a failure is only logged.
    	http.send(HttpRequest.HttpMethod.POST,Constants.CHECK_VERION,params,new RequestCallBack<String>(){
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				LogUtils.v("responseInfo:"+responseInfo.result);
				dealWithCheckVersion(responseInfo.result);
			}
	
			@Override
			public void onFailure(HttpException error, String msg) {
				LogUtils.v(msg);
			}
		});
    }
    private void dealWithCheckVersion(String jsonString) {
		if(null!=jsonString){
			Result resultBean=JsonUtils.readValue(jsonString, Result.class);
			// The code arrives as a string and is parsed to an int. Codes other than 200 and 401
			// give no feedback to the user.
			switch (Integer.valueOf(resultBean.getCode())) {
			case 200:
				Map<?, ?> map=resultBean.getResult();
				// The "apk" entry of the result map is converted into ServerAPKInfo by the shared
				// ObjectMapper.
				ServerAPKInfo info=JsonUtils.getObjectMapper().convertValue(map.get("apk"), ServerAPKInfo.class);
				// For example, a server versionCode of 12 against an installed 11 starts the
				// update flow, while 11 against 11 shows the "already latest version" toast.
				if(info.getVersionCode()>pi.versionCode){
					UpdateManager mgr = new UpdateManager(AbortActivity.this);
					mgr.setUpdateMsg(info.getVersionDesc());
					mgr.setApkUrl(info.getUrl());
					mgr.checkUpdateInfo();
				}else{
					T.showShort(App.mContext,"恭喜您，已经是最新版本啦！");
				}
				break;
			case 401:
				T.showShort(App.mContext, "检查应用版本时发生错误");
				break;
			}
		}
	}
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);// 注入view和事件
		App.initBar(AbortActivity.this, title_bar, getResources().getString(
				R.string.AbortActivity), getResources().getString(R.string.ok), true,
				false);
		
		try {
			// Looks up this app's own package with no flags, which is enough for versionName and
			// versionCode.
			pi=getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// For example, a versionName of "1.2" is shown as "V1.2".
		version_tv.setText("V"+pi.versionName);
	}
}
