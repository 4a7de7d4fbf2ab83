/*
 * Wraps another xUtils string callback and forwards request events to it, with app-wide handling
 * in front. On start and on failure it can first check connectivity through the shared App
 * connection manager, and shows a toast instead of forwarding when offline. A response whose
 * parsed Result code is 403 logs the user out and opens the login screen rather than reaching the
 * wrapped callback. The wrapped callback must be set before events arrive, because most overrides
 * use it without a null check.
 */
package com.brivinor.photoprint.service;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.brivinor.photoprint.base.App;
import com.brivinor.photoprint.base.BaseActivity;
import com.brivinor.photoprint.entity.Result;
import com.brivinor.photoprint.ui.activity.LoginActivity;
import com.brivinor.photoprint.ui.fragment.SelfInfoFragment;
import com.brivinor.photoprint.util.DataCleanManager;
import com.brivinor.photoprint.util.JsonUtils;
import com.brivinor.photoprint.util.L;
import com.brivinor.photoprint.util.T;

public class MyRequestCallBack extends RequestCallBack<String> {
	private RequestCallBack<String> baseCallBack;
	Context mContext;
	private final static String TAG = "MyRequestCallBack";

	/**
	 * When true, onStart and onFailure forward only while getNetState reports a network.
	 */
	boolean needCheckNet = true;
	public MyRequestCallBack(){
		needCheckNet = true;
	}
	public MyRequestCallBack(Context con, RequestCallBack<String> baseCallBack) {
		this.mContext = con;
		this.baseCallBack = baseCallBack;
		needCheckNet = true;
	}

	public MyRequestCallBack(Context con, RequestCallBack<String> baseCallBack,
			boolean needCheckNet) {
		this.mContext = con;
		this.baseCallBack = baseCallBack;
		this.needCheckNet = needCheckNet;
	}

	public RequestCallBack<String> getBaseCallBack() {
		return baseCallBack;
	}

	public void setBaseCallBack(RequestCallBack<String> baseCallBack) {
		this.baseCallBack = baseCallBack;
		// Replacing the wrapped callback also turns the network check back on, even if false was
		// passed before.
		needCheckNet = true;
	}

	@Override
	public void onStart() {
		super.onStart();
		L.v(TAG, getRequestUrl());
		// The URL is copied to the wrapped callback even when the offline check then holds back
		// its onStart.
		baseCallBack.setRequestUrl(getRequestUrl());
		if (needCheckNet) {
			boolean isLinked = MyRequestCallBack.getNetState(mContext);
			if (isLinked) {
				baseCallBack.onStart();
			} else {
				// The toast is guarded so that a failure showing it, for example with the null
				// context left by the no-argument constructor, falls back to logging.
				try {
					T.showShort(mContext, "请检查你的网络");
				} catch (Exception e) {
					L.v(TAG, "请检查你的网络");
				}
			}
		} else {
			baseCallBack.onStart();
		}
	}

	@Override
	public void onSuccess(ResponseInfo<String> responseInfo) {
		L.v(TAG, "responseInfo:" + responseInfo.result);
		Result resultBean = JsonUtils.readValue(responseInfo.result,Result.class);
		// An unparseable body reaches no callback. Otherwise the code is parsed as an int: "403"
		// logs out, and any other value, such as "200", passes the raw response on unchanged.
		if(resultBean!=null){
			switch (Integer.valueOf(resultBean.getCode())) {
			case 403:
				T.showShort(mContext, "登录失效，请重新登录");
				//先清除信息
				clearUserInfo(mContext);
				//直接进入登录
				gotoLogin();
				
				break;
			default:
				baseCallBack.onSuccess(responseInfo);
				break;
			}
		}
	}
	/**
	 * Clears the login flag and user id, then stored auto-login data, the internal cache and the
	 * push alias.
	 */
	public static void clearUserInfo(Context mContext) {
		App.isLogin = false;
		App.user.setId(-1);
		SelfInfoFragment.clearAutoLoginInfo(mContext);
		DataCleanManager.cleanInternalCache(mContext);
		BaseActivity.removeAlias();//将别名解除
	}
	private void gotoLogin(){
		Intent intent = new Intent(mContext, LoginActivity.class);
		App.NO_LONGIN_ACTION = "default";
		mContext.startActivity(intent);
	}
	@Override
	public void onFailure(HttpException exception, String msg) {
		L.v(TAG, "onFailure" + exception.getMessage());
		L.v(TAG, "onFailure" + msg);
		if (needCheckNet) {
			boolean isLinked = MyRequestCallBack.getNetState(mContext);
			if (isLinked) {
				baseCallBack.onFailure(exception, msg);
			} else {
				try {
					T.showShort(mContext, "请检查你的网络");
				} catch (Exception e) {
					L.v(TAG, "请检查你的网络");
				}
			}
		} else {
			baseCallBack.onFailure(exception, msg);
		}
	}

	@Override
	public Object getUserTag() {
		baseCallBack.getUserTag();
		return super.getUserTag();
	}

	@Override
	public void setUserTag(Object userTag) {
		super.setUserTag(userTag);
		baseCallBack.setUserTag(userTag);
	}

	@Override
	public void onCancelled() {
		super.onCancelled();
		baseCallBack.onCancelled();
	}

	@Override
	public void onLoading(long total, long current, boolean isUploading) {
		super.onLoading(total, current, isUploading);
		baseCallBack.onLoading(total, current, isUploading);
	}

	/**
	 * 判断网络状态，true表示有网络
	 */
	public static boolean getNetState(Context context) {
		boolean isNetConnected;
		// No active network, or one that is not available, counts as disconnected.
		NetworkInfo activeNetInfo = App.connManager.getActiveNetworkInfo();

		if (activeNetInfo != null && activeNetInfo.isAvailable()) {
			isNetConnected = true;
		} else {
			isNetConnected = false;
		}

		return isNetConnected;
	}

}
