/*
 * Settings screen fragment that lets the user log out or clear cached data. onCreateView inflates
 * the layout, gets the main activity and shows the size of its cache directory; onActivityCreated
 * then routes taps on the logout and cache rows to onClick. Each row opens a confirmation dialog.
 * Logout posts the session token to the server, and on a 200 code it resets login state, stored
 * credentials, the cache and push. Clearing the cache deletes the internal cache and two WebView
 * databases, then messages the handler to refresh the size label.
 */
package com.brivinor.photoprint.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brivinor.photoprint.R;
import com.brivinor.photoprint.base.App;
import com.brivinor.photoprint.base.BaseFragment;
import com.brivinor.photoprint.base.Constants;
import com.brivinor.photoprint.entity.Result;
import com.brivinor.photoprint.service.MyRequestCallBack;
import com.brivinor.photoprint.service.MyRequestParams;
import com.brivinor.photoprint.ui.activity.MainActivity;
import com.brivinor.photoprint.util.DataCleanManager;
import com.brivinor.photoprint.util.JsonUtils;
import com.brivinor.photoprint.util.L;

import java.io.File;

public class SettingFragment extends BaseFragment implements View.OnClickListener{
	protected static final String TAG = "SettingFragment";
	private TextView titleText;
	private TextView logout;
	private TextView cache;

	private View view;
	private MainActivity main;
	private static final int CLEAR_FINISH = 1;

	public final String USERNAME_KEY = "username";
	public final String PASSWORD_KEY = "password";
	public final String AUTOLOGIN_KEY = "autologin";
	
	private File cacheFile;
	
	/**
	 * On CLEAR_FINISH the handler re-reads the size of cacheFile and writes it to the cache label;
	 * other message codes are ignored. If reading the size fails, the error is only printed and
	 * the old text stays.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case CLEAR_FINISH:
				try {
					cache.setText(DataCleanManager.getCacheSize(cacheFile));
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			default:
				break;
			}
		};
	};

	SharedPreferences sp;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.setting_fragment, container, false);
		titleText = (TextView) view.findViewById(R.id.myTitleText);
		titleText.setText("设置");
		
		logout = (TextView) view.findViewById(R.id.logout);
		// main comes from a static accessor, not from getActivity(). It must be non-null here
		// because it supplies cacheFile just below, and later the shared preferences and database
		// deletion.
		main = (MainActivity)MainActivity.getMainActivity();
		
		cache = (TextView) view.findViewById(R.id.cache);
		cacheFile = main.getCacheDir(); 
		try {
			cache.setText(DataCleanManager.getCacheSize(cacheFile));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The listeners are attached here, after onCreateView has already assigned logout and
		// cache.
		logout.setOnClickListener(this);
		cache.setOnClickListener(this);
	}

	private void doLogout() {
		HttpUtils http = new HttpUtils();
		http.configCookieStore(App.preferencesCookieStore);
		MyRequestParams params = new MyRequestParams();
		// The session token from App goes in the POST body, and the cookie store configured above
		// supplies any stored cookies.
		params.addBodyParameter("token", App.token);
		http.send(HttpRequest.HttpMethod.POST, Constants.LOGOUT, params,
				new MyRequestCallBack(getActivity(),
						new RequestCallBack<String>() {

							@Override
							public void onSuccess(
									ResponseInfo<String> responseInfo) {
								L.v(TAG, "responseInfo:"
										+ responseInfo.result);
								Result resultBean = JsonUtils.readValue(
										responseInfo.result, Result.class);
								// The code string is parsed as an integer, so a non-numeric code
								// throws NumberFormatException. Only 200 triggers cleanup; any
								// other value is ignored without feedback.
								switch (Integer.valueOf(resultBean.getCode())) {
								case 200:
									L.v(TAG, "退出成功");
									App.isLogin = false;
									App.user.setId(-1);
									// The activity is finished before the rest of the cleanup. The
									// following steps use main and App.mContext rather than
									// getActivity(), so they still run after the activity is gone.
									if (getActivity() != null)
										getActivity().finish();
									clearAutoLoginInfo();
									DataCleanManager.cleanInternalCache(main);
									JPushInterface.stopPush(App.mContext);
									break;
								default:
									break;
								}
							}

							@Override
							public void onFailure(HttpException error,
									String msg) {
								Log.v(TAG, msg);
							}
						}));
	}

	/**
	 * Blanks the saved username and password and sets the autologin flag to the string "FALSE".
	 * commit writes synchronously, so the values are stored before this returns.
	 */
	private void clearAutoLoginInfo() {
		sp = main.getSharedPreferences("loginpref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(USERNAME_KEY, "");
		editor.putString(PASSWORD_KEY, "");
		editor.putString(AUTOLOGIN_KEY, "FALSE");
		editor.commit();
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.logout:
			
			Dialog exitDialog = new AlertDialog.Builder(getActivity(),R.style.dialog)
			.setTitle("确定要退出吗?")
			.setIcon(R.drawable.exit_icon)
			.setNegativeButton("取消",new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// When no one is logged in there is no session to end, so the activity is
					// simply finished without a network call.
					if (App.isLogin) {
						doLogout();
					} else {
						getActivity().finish();
					}
				}
			})
			.create();
			exitDialog.show();
			
			
			
			
			break;
			
		case R.id.cache:
			Dialog clearCacheDialog = new AlertDialog.Builder(getActivity(),R.style.dialog)
			.setTitle("确定要清除缓存吗?")
			.setNegativeButton("取消",new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					DataCleanManager.cleanInternalCache(main);
					//清理Webview缓存数据库 
					boolean result = main.deleteDatabase("WebView.db"); 
					Log.e(TAG, "WebView.db删除结果--->" + result); 
					result = main.deleteDatabase("WebViewCache.db"); 
					Log.e(TAG, "WebViewCache.db删除结果--->" + result);
					// The label is updated through the handler instead of directly, which queues
					// the refresh on the handler's thread after both database deletions have run.
					Message msg = new Message();
					msg.what = CLEAR_FINISH;
					handler.sendMessage(msg);
				}
			})
			.create();
			clearCacheDialog.show();
			
			break;

		default:
			break;
		}

	}
}
