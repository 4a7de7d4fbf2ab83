/*
 * Launch screen: on create it registers the network-change receiver, starts a version check, shows
 * a rotated image from AppUtil and starts two animations. Tapping the start image runs LoginTask,
 * which reads the saved login preferences, starts an asynchronous login if auto-login is on and
 * both credentials are present, then opens MainActivity and finishes. login and checkVersion each
 * post a form request through HttpUtils with the shared cookie store; their callbacks update App's
 * shared user, token and login flag, or hand the reply to UpdateManager. The receiver is
 * unregistered in onDestroy.
 */
package com.brivinor.photoprint.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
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
import com.brivinor.photoprint.po.User;
import com.brivinor.photoprint.service.MyRequestCallBack;
import com.brivinor.photoprint.service.MyRequestParams;
import com.brivinor.photoprint.service.receiver.ConnectionChangeReceiver;
import com.brivinor.photoprint.upload.UploadService;
import com.brivinor.photoprint.util.AppUtil;
import com.brivinor.photoprint.util.JsonUtils;
import com.brivinor.photoprint.util.L;
import com.brivinor.photoprint.util.T;

import java.util.Map;

/**
 * app入口
 */
@ContentView(R.layout.first_activity)
public class FirstActivity extends BaseActivity {
	public static String TAG="FirstActivity";

	Context mContext;
	@ViewInject(R.id.animation_top_left)    ImageView animationTopLeftView;
	@ViewInject(R.id.animation_top_right)   ImageView animationTopRightView;
	@ViewInject(R.id.webview)        WebView webview;
	@ViewInject(R.id.go_img)         ImageView go_img; //开启主页面的按钮
	@ViewInject(R.id.img_show)       ImageView img_show;	
	
	String img_path;  // 需要处理的图片存放位置
	/**
	 * gotoMain starts the login flow while this is true and shows a please-wait message otherwise.
	 */
	boolean imageHasInit=true; // 默认加载流程顺利，否则进行提示
	/**
	 * Assigned both in LoginTask.onPreExecute and in the login success path, each time to the
	 * "loginpref" file.
	 */
	SharedPreferences sp;

	/**
	 * Keys in the "loginpref" preferences read by LoginTask; the auto-login flag is stored as a
	 * string, not a boolean.
	 */
	public final String USERNAME_KEY = "username";
	public final String PASSWORD_KEY = "password";
	public final String AUTOLOGIN_KEY = "autologin";
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.mContext = this;
		// Paired with the unregisterReceiver call in onDestroy.
		ConnectionChangeReceiver.registerReceiver(this); //注册网络状态监听器监听网络状态的改变
		// Runs before view injection; it touches no views and its reply arrives asynchronously.
		checkVersion(mContext);

		ViewUtils.inject(this);
		
		// Any failure while reading, decoding or rotating the image is swallowed, leaving img_show
		// unchanged.
		try {
			img_path = AppUtil.getPhoto(FirstActivity.this);
			Bitmap bitmapOrg = AppUtil.getImage(img_path);
			int exif = AppUtil.getExifOrientation(img_path);
			img_show.setImageBitmap(AppUtil.rotate(bitmapOrg,exif==0?360:exif-12)); // 加载图片样式 ,logo图片
		} catch (Exception e) {
		}

		// The task does no background work; it only runs addAnimation from onPostExecute on the
		// main thread.
		new AddAnimationTask().execute();  // 将动画加入到view中
	}

	/**
	 * 将动画加入到view中
	 * */
	private void addAnimation() {
        // 加载第一个动画
        Animation anim = AnimationUtils.loadAnimation(mContext,  
        		R.anim.animation1);
        animationTopRightView.startAnimation(anim);
        
        //加载第二个动画
        Animation anim2 = AnimationUtils.loadAnimation(mContext,  
        		R.anim.animation2);
        animationTopLeftView.startAnimation(anim2);

	}
	
	/**
	 * 点击"立即开启"进入主页面
	 */
	@OnClick(R.id.go_img)
	public void gotoMain(View v){
		if (imageHasInit) {
			new LoginTask().execute();
		} else {
			T.showShort(mContext, "后台正在加载图片中，请稍后重试");
		}

	}
	
	/**
	 * 登录请求
	 */
	public void login(final Context con,final String account,String pwd) {
		
		// The call returns at once and the outcome is applied in the callback: on 200 it fills
		// App.user from the "user" map entry and stores the "token" entry.
		HttpUtils http = new HttpUtils();
		http.configCookieStore(App.preferencesCookieStore);
		
		MyRequestParams params = new MyRequestParams();
		params.addBodyParameter("account",account);  //账户名
		params.addBodyParameter("pwd",pwd);  //保存的已是MD5加密后的密码
		
		http.send(HttpRequest.HttpMethod.POST, Constants.LOGIN, params,new MyRequestCallBack(this,new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				L.v(TAG,"responseInfo:"+responseInfo.result);
		        Result resultBean = JsonUtils.readValue(responseInfo.result, Result.class);
				switch (Integer.valueOf(resultBean.getCode())) {
				case 200:
					Map<?, ?> map = resultBean.getResult();
					User user = JsonUtils.getObjectMapper().convertValue(map.get("user"), User.class);
					// Fields are copied onto the existing App.user object rather than replacing
					// it, so code holding that same reference sees the new values.
					App.user.setId(user.getId());
					App.user.setTel(user.getTel());
					App.user.setAccount(user.getAccount());
					App.user.setName(user.getName());
					App.token = (String) map.get("token");  //获取token  
					// A database failure is only printed; the session is still marked logged in
					// below.
					try {
						App.dbUtils.saveOrUpdate(App.user);
					} catch (DbException e) {
						e.printStackTrace();
					}
					App.isLogin = true;
					
					sp = con.getSharedPreferences("loginpref", Context.MODE_PRIVATE);
					// Push setup and resuming uploads happen only after a successful login.
					initPush(con);  // 初始化推送
					UploadService.showNotifyAndResumeAll(getApplicationContext());
					
				
					break;
				// The user is told the credentials were rejected; the saved preference values are
				// left as they are.
				case 401:
					T.showShort(con, "账号不存在或密码错误");
					break;
				default:
					break;
				}
				
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				Log.v(TAG,msg);
			}
		}, false));
	}
	
	/**
	 * 检查新版本
	 */
	public static void checkVersion(final Context context) {
		// Static so it needs only a Context; it posts the package name under the "pageName" key
		// and passes the raw reply to dealWithCheckVersion.
		HttpUtils http = new HttpUtils();
		http.configCookieStore(App.preferencesCookieStore);
		MyRequestParams params = new MyRequestParams();
		//pageName: 应用包名
		String MY_PKG_NAME = context.getPackageName();
		params.addBodyParameter("pageName", MY_PKG_NAME);
		http.send(HttpRequest.HttpMethod.POST, Constants.CHECK_VERION, params,new MyRequestCallBack(context,new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				LogUtils.v("responseInfo:"+responseInfo.result);
				dealWithCheckVersion(context, responseInfo.result);
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				LogUtils.v(msg);
				}
            }, false));

	}
    
	/**
	 * 处理检查更新请求返回的json值
	 * @param context
	 * @param resultJson  请求返回的json值
	 */
	private static void dealWithCheckVersion(final Context context,String resultJson) {
		// A null reply is ignored; any parse, lookup or cast error below lands in the catch-all
		// and is only printed.
		if (resultJson != null) {
			try {
				Result resultBean = JsonUtils.readValue(resultJson,Result.class);
				switch (Integer.valueOf(resultBean.getCode())) {
				case 200:
					Map<?, ?> map = resultBean.getResult();
					// A prompt appears only when the server's versionCode is strictly greater than
					// the installed one: server 12 against installed 11 prompts, 11 against 11
					// does nothing.
					ServerAPKInfo info = JsonUtils.getObjectMapper().convertValue(map.get("apk"), ServerAPKInfo.class);
					// 获取当前apk版本号
					PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
					// apk版本更新
					if (info.getVersionCode() > pi.versionCode) {
						// 创建UpdateManager管理,设置以下信息：a.升级信息，b.apk下载地址，c.判断是否强制更新
						UpdateManager mgr = new UpdateManager(context);
						// 设置更新信息
						mgr.setUpdateMsg(info.getVersionDesc());
						// 设置apk下载地址
						mgr.setApkUrl(info.getUrl());
						// The forced path needs the flag to be exactly "1" and casts context to
						// Activity, so a non-Activity context throws ClassCastException, which the
						// catch below prints.
						if(info.getForcedUpdate()!=null && info.getForcedUpdate().equals("1")){
							mgr.checkUpdateInfo2((Activity)context);
						}else {
							mgr.checkUpdateInfo();
						}
					}
					break;
				case 401:
					T.showShort(context.getApplicationContext(),"检查应用版本时发生错误");
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 添加动画
	 */
	private class AddAnimationTask extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the main thread, where starting view animations is allowed.
			addAnimation();
			super.onPostExecute(result);
		}
	}
	
	/**
	 * 自动登录后进入主界面
	 */
	private class LoginTask extends AsyncTask<String, Integer, String> {
		String account;
		String pwd;
		String isAutoLogin;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Preferences are read here on the main thread before doInBackground; missing keys
			// default to empty strings, which leave auto-login off.
			showProgress();  //显示等待等待的动画
			// 获取sp
			sp = getSharedPreferences("loginpref",
					FirstActivity.MODE_PRIVATE);
			account = sp.getString(USERNAME_KEY, "");
			pwd = sp.getString(PASSWORD_KEY, "");
			isAutoLogin = sp.getString(AUTOLOGIN_KEY,"");
		}
		
		@Override
		protected String doInBackground(String... params) {
			// 判断是否需要自动登录
			if (isAutoLogin.equalsIgnoreCase("TRUE")) {
				// 判断账户和密码是否为空
				if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(pwd)) {
					// Auto-login needs the flag to equal "true" in any letter case and both values
					// non-empty. login only queues the request, so doInBackground returns, and
					// MainActivity opens, without waiting for the reply.
					login(mContext, account, pwd);
				} 
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			hideProgress();  //停止等待等待的动画
			//跳转到主界面
			Intent intent = new Intent(FirstActivity.this, MainActivity.class);
			startActivity(intent);
			// Finishing removes the launch screen, so Back from MainActivity doesn't return here.
			finish();
			super.onPostExecute(result);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ConnectionChangeReceiver.unregisterReceiver(this);  //注销监听器
	}
	
}
