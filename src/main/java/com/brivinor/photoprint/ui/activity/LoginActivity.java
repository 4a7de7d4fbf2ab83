/*
 * Signs the user in either with account and password or through QQ or Sina Weibo authorisation via
 * ShareSDK. A third-party sign-in runs authorize, then onComplete, then MSG_AUTH_COMPLETE in
 * handleMessage, then register. register always posts MSG_REGISTER, which calls login with the
 * platform user id and its MD5. Both paths end in login, which fills the global App.user and
 * App.token, stores the account in the "loginpref" preferences and starts push and uploads.
 * afterLogin then routes by App.NO_LONGIN_ACTION. The back arrow and the back key share one rule:
 * with no logged-in user, they return to MainActivity on the self-info fragment.
 */
package com.brivinor.photoprint.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;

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
import com.brivinor.photoprint.R;
import com.brivinor.photoprint.base.App;
import com.brivinor.photoprint.base.BaseActivity;
import com.brivinor.photoprint.base.Constants;
import com.brivinor.photoprint.entity.Result;
import com.brivinor.photoprint.po.User;
import com.brivinor.photoprint.service.MyRequestCallBack;
import com.brivinor.photoprint.service.MyRequestParams;
import com.brivinor.photoprint.ui.fragment.ChooseAddressFragment;
import com.brivinor.photoprint.ui.fragment.ChoosePhotosFragment;
import com.brivinor.photoprint.ui.fragment.MyOrderFragment;
import com.brivinor.photoprint.ui.fragment.SelfInfoFragment;
import com.brivinor.photoprint.ui.fragment.ShoppingCarFragment;
import com.brivinor.photoprint.upload.UploadService;
import com.brivinor.photoprint.util.GeneralUtil;
import com.brivinor.photoprint.util.JsonUtils;
import com.brivinor.photoprint.util.L;
import com.brivinor.photoprint.util.T;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * @Description 登录界面，支持账号密码登录以及QQ、新浪微博第三方登录
 * 
 */
@ContentView(R.layout.login_activity)
public class LoginActivity extends BaseActivity implements View.OnClickListener,
		PlatformActionListener, Handler.Callback, View.OnTouchListener {

	/**
	 * Filled in MSG_AUTH_COMPLETE and read again in MSG_REGISTER, so they carry the platform
	 * identity between the two messages.
	 */
	private String userId;
	private String nickName;
	@ViewInject(R.id.leftContainer)
	private LinearLayout back;
	@ViewInject(R.id.back_arrow)
	private View backArrow;
	@ViewInject(R.id.ok_ib)
	private TextView registerBtn;
	@ViewInject(R.id.myTitleText)
	private TextView titleText;
	@ViewInject(R.id.account)
	private EditText account;
	@ViewInject(R.id.password)
	private EditText password;
	@ViewInject(R.id.login_btn)
	private TextView loginBtn;
	@ViewInject(R.id.forget_password)
	private TextView forgetPwd;
	@ViewInject(R.id.weibo_icon)
	private ImageView weiboLogin;
	@ViewInject(R.id.qq_icon)
	private ImageView qqLogin;
	protected static final String TAG = "LoginActivity";
	private boolean isLoginByTel = true;
	private MainActivity main;

	/**
	 * Built with this activity as callback, so SDK results and the register reply are both handled
	 * in handleMessage on the thread that created it.
	 */
	private Handler handler;
	private static final int MSG_REGISTER = 5;
	private static final int MSG_AUTH_CANCEL = 2;
	private static final int MSG_AUTH_ERROR = 3;
	private static final int MSG_AUTH_COMPLETE = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 隐藏顶部标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ViewUtils.inject(this);
		LogUtils.customTagPrefix = "xUtilsSample";
		LogUtils.allowI = true;
		titleText.setText("登录");
		registerBtn.setText("注册");

		back.setOnClickListener(this);
		backArrow.setOnClickListener(this);
		registerBtn.setOnClickListener(this);
		qqLogin.setOnClickListener(this);
		weiboLogin.setOnClickListener(this);
		loginBtn.setOnTouchListener(this);
		forgetPwd.setOnClickListener(this);
		// 初始化ShareSDK，用于第三方授权登录
		ShareSDK.initSDK(this);
		// Must exist before authorize can run, since onComplete, onError and onCancel all post
		// through it.
		handler = new Handler(this);
		// The MainActivity instance comes from a static accessor and is used only to switch its
		// fragment before bringing it forward.
		main = (MainActivity) MainActivity.getMainActivity();

		account.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (TextUtils.isEmpty(account.getText().toString())) {
					loginBtn.setBackgroundResource(R.drawable.login_btn_normal_style);
				} else {
					loginBtn.setBackgroundResource(R.drawable.login_btn_have_content_style);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Prefills the account field with the last saved username, or with "" when none is stored.
		sp = getSharedPreferences("loginpref", Context.MODE_PRIVATE);
		String name = sp.getString(USERNAME_KEY, "");
		account.setText(name);
	}

	SharedPreferences sp;
	public final String USERNAME_KEY = "username";
	public final String PASSWORD_KEY = "password";
	public final String AUTOLOGIN_KEY = "autologin";
	/**
	 * No shown code sets this to false, so saveLoginPWD takes the remember branch.
	 */
	boolean iSRemPassWord = true;

	/**
	 * 设置点击事件
	 * 
	 * @param v
	 *            点击的控件
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		Platform plat;
		switch (v.getId()) {
		case R.id.back_arrow:
			// An id of -1 with isFromChooseModel false sends the user back to MainActivity showing
			// SelfInfoFragment. Otherwise only the flag is reset. The activity finishes in both
			// cases.
			if (App.user.getId() == -1 && App.isFromChooseModel == false) {
				Intent selfInfoIntent = new Intent(this, main.getClass());
				main.switchContent(new SelfInfoFragment(), "SelfInfoFragment");
				this.startActivity(selfInfoIntent);
			} else {
				App.isFromChooseModel = false;
			}
			finish();
			break;
		case R.id.ok_ib:
			intent = new Intent(this, RegisterActivity.class);
			// Records that registration began from the address flow, so later screens can return
			// there.
			if ("isFromChooseAddress".equals(App.NO_LONGIN_ACTION)) {
				App.isRegisteredFromOrder = true;
			}
			startActivity(intent);
			break;
		case R.id.forget_password:
			Intent forgetPwd = new Intent(LoginActivity.this,
					ForgetPwdActivity.class);
			startActivity(forgetPwd);

			break;
		case R.id.qq_icon:
			// Clears the typed credentials before third-party login. App.platformName, set next,
			// later decides the account type sent to register.
			account.setText("");
			password.setText("");
			plat = ShareSDK.getPlatform(QQ.NAME);
			App.platformName = QQ.NAME;
			App.isLoginByThird = true;
			authorize(plat);
			break;
		case R.id.weibo_icon:
			account.setText("");
			password.setText("");
			plat = ShareSDK.getPlatform(SinaWeibo.NAME);
			App.platformName = SinaWeibo.NAME;
			App.isLoginByThird = true;
			authorize(plat);
			break;
		}
	}

	/**
	 * 处理返回键，与导航上的返回按钮行为一致
	 * 
	 * @param keyCode
	 *            按键的标记
	 * @param event
	 *            按键的事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (App.user.getId() == -1 && App.isFromChooseModel == false) {
				Intent selfInfoIntent = new Intent(this, main.getClass());
				main.switchContent(new SelfInfoFragment(), "SelfInfoFragment");
				this.startActivity(selfInfoIntent);
			} else {
				App.isFromChooseModel = false;
			}
			finish();
		}

		// Returns true for the back key, so super is skipped and the default back handling does
		// not run a second time after finish.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> res) {
		// Only user-info results are forwarded. The platform name and the raw result go as a
		// two-element array that MSG_AUTH_COMPLETE unpacks by index.
		if (action == Platform.ACTION_USER_INFOR) {
			Message msg = new Message();
			msg.what = MSG_AUTH_COMPLETE;
			msg.obj = new Object[] { platform.getName(), res };
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		if (action == Platform.ACTION_USER_INFOR) {
			handler.sendEmptyMessage(MSG_AUTH_ERROR);
		}
		// The stack trace is printed for every action, even ones that post no message.
		t.printStackTrace();
	}

	@Override
	public void onCancel(Platform platform, int action) {
		if (action == Platform.ACTION_USER_INFOR) {
			handler.sendEmptyMessage(MSG_AUTH_CANCEL);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_AUTH_COMPLETE: {
			Toast.makeText(getApplicationContext(), R.string.auth_complete,
					Toast.LENGTH_SHORT).show();
			Object[] objs = (Object[]) msg.obj;
			String platform = (String) objs[0];
			HashMap<String, Object> res = (HashMap<String, Object>) objs[1];
			// Reads the id and nickname from the platform's stored profile, not from res.
			PlatformDb platDB = ShareSDK.getPlatform(platform).getDb();
			userId = platDB.getUserId();
			nickName = platDB.getUserName();
			platDB.getUserName();
			platDB.getUserGender();
			platDB.getUserIcon();
			// QQ registers with type 2 and any other platform with type 3. The user id is passed
			// as both account and raw password.
			if (QQ.NAME.equals(App.platformName)) {
				register(userId, nickName, userId, 2);
			} else {
				register(userId, nickName, userId, 3);
			}

		}

			break;
		case MSG_REGISTER:
			// Matches register: for an id "u", register sent pwd MD5("u") and login now sends
			// MD5("u"), so the same credentials are used.
			login(this, userId, GeneralUtil.getMD5Str(userId));
			break;
		case MSG_AUTH_CANCEL: {
			Toast.makeText(getApplicationContext(), R.string.auth_cancel,
					Toast.LENGTH_SHORT).show();
			// 取消授权
		}
			break;
		case MSG_AUTH_ERROR: {
			Toast.makeText(getApplicationContext(), R.string.auth_error,
					Toast.LENGTH_SHORT).show();
			// 失败
		}
			break;
		}
		// Returning false reports the message as not handled by this callback.
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ShareSDK.stopSDK(this);
	}

	/**
	 * 利用ShareSDK进行第三方登录
	 * 
	 * @param plat
	 */
	private void authorize(Platform plat) {
		// A null platform makes this a no-op, so no listener is set and no message follows.
		if (plat == null) {
			return;
		}

		// 判断指定平台是否已经完成授权
		if (plat.isValid()) {
			plat.removeAccount();
			ShareSDK.removeCookieOnAuthorize(true);
		}

		plat.setPlatformActionListener(this);
		// true不使用SSO授权，false使用SSO授权
		plat.SSOSetting(true);
		// 获取用户资料
		plat.showUser(null);
	}

	/**
	 * 登录方法
	 * 
	 * @param con
	 *            上下文
	 * @param account
	 *            用户名
	 * @param pwd
	 *            MD5加密后的密码
	 */
	public void login(final Context con, String account, final String pwd) {
		// pwd must already be hashed, since it is sent as given; both callers pass an MD5 string.
		// Sharing App.preferencesCookieStore keeps the session cookies for later requests.
		HttpUtils http = new HttpUtils();
		http.configCookieStore(App.preferencesCookieStore);
		MyRequestParams params = new MyRequestParams();
		params.addBodyParameter("account", account);
		params.addBodyParameter("pwd", pwd);

		http.send(HttpRequest.HttpMethod.POST, Constants.LOGIN, params,
				new MyRequestCallBack(this, new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// 响应中含有登录令牌，不写入日志
						L.v(TAG, "responseInfo received");
						Result resultBean = JsonUtils.readValue(
								responseInfo.result, Result.class);
						// Only 200 and 401 are acted on. Any other code ends the callback without
						// a message or navigation.
						switch (Integer.valueOf(resultBean.getCode())) {
						case 200:
							Map<?, ?> map = resultBean.getResult();
							User user = JsonUtils.getObjectMapper().convertValue(
									map.get("user"), User.class);

							// Copies the server user into the global App.user and saves it with
							// the token, so other screens see the login.
							App.user.setId(user.getId());
							App.user.setTel(user.getTel());
							App.user.setAccount(user.getAccount());
							App.user.setName(user.getName());
							App.token = (String) map.get("token");
							try {
								App.dbUtils.saveOrUpdate(App.user);
							} catch (DbException e) {
								e.printStackTrace();
							}
							App.isLogin = true;
							// The stored credentials are written only when either saved value is
							// empty, so a later login does not overwrite them. saveLoginPWD reads
							// the EditText fields, not this method's arguments.
							sp = con.getSharedPreferences("loginpref", Context.MODE_PRIVATE);
							String account = sp.getString(USERNAME_KEY, "");
							String pwd = sp.getString(PASSWORD_KEY, "");
							if (TextUtils.isEmpty(account)
									|| TextUtils.isEmpty(pwd)) {
								saveLoginPWD(con);
							}
							// Push setup, then navigation, then resuming pending uploads, all with
							// the context passed to login.
							initPush(con);
							afterLogin();

							UploadService.showNotifyAndResumeAll(con);
							break;
						case 401:
							T.showShort(LoginActivity.this,
									"账号不存在或密码错误");
							break;
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Log.v(TAG, msg);
					}
				}));

	}

	/**
	 * 第三方登陆的时候注册
	 * 
	 * @param account
	 * @param name
	 * @param pwd
	 * @param type
	 */
	private void register(String account, String name, String pwd, int type) {
		HttpUtils http = new HttpUtils();
		http.configCookieStore(App.preferencesCookieStore);
		MyRequestParams params = new MyRequestParams();
		params.addBodyParameter("account", account);
		params.addBodyParameter("pwd", GeneralUtil.getMD5Str(pwd));
		params.addBodyParameter("type", String.valueOf(type));
		params.addBodyParameter("name", String.valueOf(name));
		http.send(HttpRequest.HttpMethod.POST, Constants.REGISTER, params,
				new MyRequestCallBack(this, new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						L.v(TAG, "responseInfo:" + responseInfo.result);
						Result resultBean = JsonUtils.readValue(
								responseInfo.result, Result.class);
						// Every response code, including failures such as an already-existing
						// account, leads to MSG_REGISTER and so to a login attempt.
						switch (Integer.valueOf(resultBean.getCode())) {
						default:
							Message msg = new Message();
							msg.what = MSG_REGISTER;
							handler.sendMessage(msg);
							break;
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Log.v(TAG, msg);
					}
				}));
	}

	/**
	 * 保存用户名和密码
	 */
	private void saveLoginPWD(Context con) {
		SharedPreferences.Editor editor = sp.edit();
		if (iSRemPassWord) {
			// The password is stored as the MD5 of the field text, the same form login sends.
			editor.putString(USERNAME_KEY, String.valueOf(account.getText()
					.toString()));
			editor.putString(PASSWORD_KEY, GeneralUtil.getMD5Str(password.getText()
					.toString()));
			editor.putString(AUTOLOGIN_KEY, "TRUE");
			editor.commit();
		} else {
			editor.putString(USERNAME_KEY, "");
			editor.putString(PASSWORD_KEY, "");
			editor.putString(AUTOLOGIN_KEY, "FALSE");
			editor.commit();
		}
	}

	/**
	 * 登录成功后根据登录前的动作跳转到对应界面
	 */
	private void afterLogin() {
		// "default", "isToChooseModleActivity" and any unmatched value all hide the progress and
		// finish. Branches that bring MainActivity forward or open ChooseAddressActivity leave
		// this activity running. "isFromGotoPay" does nothing.
		switch (App.NO_LONGIN_ACTION) {
		case "default":
			hideProgress();
			this.finish();

			break;
		case "isToChooseModleActivity":
			hideProgress();
			this.finish();
			break;
		case "isFromChooseAddress":
			Intent chooseAddressIntent = new Intent(this,
					ChooseAddressActivity.class);
			chooseAddressIntent.putExtra("isFormOrder", true);
			startActivity(chooseAddressIntent);
			break;
		case "needRegisterFromChooseAddress":
			Intent backAddressIntent = new Intent(this,
					ChooseAddressActivity.class);
			backAddressIntent.putExtra("isFormOrder", true);
			startActivity(backAddressIntent);
			break;
		case "isToUploadActivity":

			Intent toUploadListIntent = new Intent(this,
					UploadListActivity.class);
			this.startActivity(toUploadListIntent);
			this.finish();

			break;
		case "isFromGotoPay":

			break;
		case "isToHome":
			Intent toHomeIntent = new Intent(this, main.getClass());
			main.switchContent(new ChoosePhotosFragment(),
					"ChoosePhotosFragment");
			this.startActivity(toHomeIntent);

			break;
		case "isToOrderList":
			Intent toOrderListIntent = new Intent(this, main.getClass());
			main.switchContent(new MyOrderFragment(), "MyOrderFragment");
			this.startActivity(toOrderListIntent);
			break;
		case "isToAddressList":
			Intent toAddressListIntent = new Intent(this, main.getClass());
			main.switchContent(new ChooseAddressFragment(),
					"ChooseAddressFragment");
			this.startActivity(toAddressListIntent);

			break;

		case "isToOrderDetail":

			Intent toOrderDetailIntent = new Intent(this, OrderDetailActivity.class);
			// The order number comes from the intent that opened this login screen and is passed
			// on with isFromPush set.
			String order_no = getIntent().getStringExtra("orderNo");
			toOrderDetailIntent.putExtra("orderNo", order_no);
			toOrderDetailIntent.putExtra("isFromPush", true);
			this.startActivity(toOrderDetailIntent);
			this.finish();
			break;
		case "isToSelfInfo":
			Intent selfInfoIntent = new Intent(this, main.getClass());
			main.switchContent(new SelfInfoFragment(), "SelfInfoFragment");
			this.startActivity(selfInfoIntent);
			break;
		case "isToShoppingCarActivity":
			Intent isToShoppingCarIntent = new Intent(this,
					ShoppingCarActivity.class);
			// Setting isFromChooseModel makes a later back press here skip the jump to
			// SelfInfoFragment and only clear the flag.
			App.isFromChooseModel = true;
			this.startActivity(isToShoppingCarIntent);
			this.finish();
			break;
		case "isToShoppingCarList":
			Intent toShoppingCarListIntent = new Intent(this, main.getClass());
			main.switchContent(new ShoppingCarFragment(), "ShoppingCarFragment");
			this.startActivity(toShoppingCarListIntent);
			break;

		default:
			hideProgress();
			this.finish();
			break;
		}
	}

	/**
	 * 登录按钮按下时切换背景，抬起时执行登录
	 * 
	 * @param v
	 *            被按下的登录按钮
	 * @param event
	 *            事件
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean retVal = false;
		switch (v.getId()) {
		case R.id.login_btn:
			// Uses the same emptiness test as the account TextWatcher, so an empty account leaves
			// the touch unconsumed.
			if (!TextUtils.isEmpty(account.getText().toString())) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundResource(R.drawable.login_btn_pressed_style);
					break;

				case MotionEvent.ACTION_UP:
					v.setBackgroundResource(R.drawable.login_btn_have_content_style);
					dealWithLoginBtnClick();
					break;
				}
				// Consuming ACTION_DOWN is needed for ACTION_UP, which triggers the login, to be
				// delivered.
				retVal = true;
			}
			break;
		}
		return retVal;
	}

	/**
	 * 校验账号和密码输入后登录
	 */
	private void dealWithLoginBtnClick() {
		// The account is checked again and the password for the first time. A non-empty password
		// is sent as its MD5 string.
		if (TextUtils.isEmpty(account.getText().toString())) {
			T.showShort(getApplicationContext(), "请输入账号");
		} else if (TextUtils.isEmpty(password.getText().toString())) {
			T.showShort(getApplicationContext(), "请输入密码");
		} else {
			login(this, account.getText().toString(), GeneralUtil.getMD5Str(password.getText()
					.toString()));
		}

	}

}
