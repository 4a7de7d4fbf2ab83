/*
 * Lets the user enter a new password twice and sends it either as a registration or as a password
 * reset for the phone number passed in the "tel" extra. The "isRegistered" extra picks the path.
 * When the two fields match, dealWithBtnClick stores the password in pwd and calls register or
 * resetPwd. A successful registration saves the credentials to the "loginpref" preferences and
 * logs in at once. That login fills App.user and App.token and opens MainActivity. A successful
 * reset instead sets App.NO_LONGIN_ACTION and opens LoginActivity.
 */
package com.brivinor.photoprint.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.brivinor.photoprint.util.GeneralUtil;
import com.brivinor.photoprint.util.JsonUtils;
import com.brivinor.photoprint.util.L;
import com.brivinor.photoprint.util.T;

import java.util.Map;

/*
 * SetPasswordActivity 设置或者重置密码Activity
 */
@ContentView(R.layout.set_password_activity)
public class SetPasswordActivity extends BaseActivity implements
		View.OnClickListener, View.OnTouchListener {

	/** The Constant TAG. */
	protected static final String TAG = "SetPasswordActivity"; // 标识
	// 密码
	@ViewInject(R.id.password)
	private EditText password; // 输入要设置的密码
	// 验证密码
	@ViewInject(R.id.verify_password)
	private EditText verifyPassword; // 第二次验证密码

	// 确定
	@ViewInject(R.id.make_sure)
	private TextView makeSure; // 确定要设置的密码
	// 返回前一页
	@ViewInject(R.id.leftContainer)
	private LinearLayout back; // 返回前一页

	@ViewInject(R.id.back_arrow)
	private View backArrow;

	/**
	 * Phone number from the "tel" extra. register sends it as both tel and account, while resetPwd
	 * and the auto-login send it as the account.
	 */
	private String tel;

	// title bar
	@ViewInject(R.id.myTitleText)
	private TextView titleText;
	@ViewInject(R.id.ok_ib)
	private TextView okIb;
	/**
	 * Plain text captured by dealWithBtnClick on each confirm. autoLogin reads it later, after the
	 * register request succeeds, so it must be set before register is called.
	 */
	private String pwd;
	private String verifyPwd;
	SharedPreferences sp;

	@SuppressWarnings("static-access")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before ViewUtils.inject, which sets the content view from @ContentView; a
		// window feature requested after that point is rejected.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ViewUtils.inject(this); // 注入view和事件
		LogUtils.customTagPrefix = "xUtilsSample";
		LogUtils.allowI = true;
		
		// A missing extra counts as false, so by default the screen is titled and behaves as a
		// password reset.
		if (getIntent().getBooleanExtra("isRegistered", false)) {
			titleText.setText("设置密码");
		} else {
			titleText.setText("重置密码");
		}
		okIb.setVisibility(View.GONE);

		setOnClickListener();

		tel = getIntent().getStringExtra("tel");

		// Only the first field is watched: the confirm button switches to its have-content
		// background as soon as it holds any text, whatever the second field contains.
		password.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (TextUtils.isEmpty(SetPasswordActivity.this.password.getText()
						.toString())) {
					makeSure.setBackgroundResource(R.drawable.login_btn_normal_style);
				} else {
					makeSure.setBackgroundResource(R.drawable.login_btn_have_content_style);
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
	}

	private void setOnClickListener() {
		backArrow.setOnClickListener(this);
		back.setOnClickListener(this);
		// The confirm button gets a touch listener rather than a click listener so that onTouch
		// can swap its pressed and released backgrounds itself.
		makeSure.setOnTouchListener(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.leftContainer:
			this.finish();
			break;
		case R.id.back_arrow:
			this.finish();
			break;
		}
	}

	/**
	 * Sends tel as both "tel" and "account", the password passed through GeneralUtil.getMD5Str,
	 * and type "1". Only code 200 is acted on; any other code does nothing, and a transport
	 * failure is only logged.
	 */
	private void register(String tel, String pwd) {
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.configCookieStore(App.preferencesCookieStore);

		MyRequestParams params = new MyRequestParams();
		params.addBodyParameter("tel", tel);
		params.addBodyParameter("account", tel);
		params.addBodyParameter("pwd", GeneralUtil.getMD5Str(pwd));
		params.addBodyParameter("type", "1");

		httpUtils.send(HttpRequest.HttpMethod.POST, Constants.REGISTER, params,
				new MyRequestCallBack(SetPasswordActivity.this,
						new RequestCallBack<String>() {
							@Override
							public void onSuccess(ResponseInfo<String> responseInfo) {
								L.v(TAG, "responseInfo:" + responseInfo.result);
								Result resultBean = JsonUtils.readValue(
										responseInfo.result, Result.class);
								switch (Integer.valueOf(resultBean.getCode())) {
								case 200:
									T.showShort(getApplicationContext(),
											"注册成功");
									// Relies on the tel and pwd fields still holding the values
									// that were just registered.
									autoLogin(); // 注册成功立即自动登陆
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
	 * Chooses where LoginActivity should go next. App.isRegisteredFromOrder overrides the
	 * isRegistered choice; for example, isRegistered false with isRegisteredFromOrder true ends as
	 * "needRegisterFromChooseAddress".
	 */
	private void goToLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		if (getIntent().getBooleanExtra("isRegistered", false)) {
			App.NO_LONGIN_ACTION = "isToHome";
		} else {
			App.NO_LONGIN_ACTION = "isToSelfInfo";
		}

		if (App.isRegisteredFromOrder) {
			App.NO_LONGIN_ACTION = "needRegisterFromChooseAddress";
		}
		startActivity(intent);
		this.finish();
	}

	/**
	 * 设置密码成功需要自动登陆
	 */
	private void autoLogin() {
		// Credentials are written before the login request, so they stay stored even if that login
		// later fails.
		saveLoginPWD(getApplicationContext());
		login(getApplicationContext(), tel, pwd);
	}

	/**
	 * On code 200, copies id, tel, account and name into the existing App.user object rather than
	 * replacing it. It then stores the token, persists the user, sets App.isLogin, calls initPush
	 * and moves to MainActivity. Code 401 shows an error toast, and other codes are ignored.
	 */
	public void login(final Context con, String account, String pwd) {
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.configCookieStore(App.preferencesCookieStore);

		MyRequestParams params = new MyRequestParams();
		params.addBodyParameter("account", account);
		params.addBodyParameter("pwd", GeneralUtil.getMD5Str(pwd));

		httpUtils.send(HttpRequest.HttpMethod.POST, Constants.LOGIN, params,
				new MyRequestCallBack(SetPasswordActivity.this,
						new RequestCallBack<String>() {
							@Override
							public void onSuccess(ResponseInfo<String> responseInfo) {
								// the login response carries the session token, so its body is not logged
								L.v(TAG, "responseInfo received");
								Result resultBean = JsonUtils.readValue(
										responseInfo.result, Result.class);
								switch (Integer.valueOf(resultBean.getCode())) {
								case 200:

									// The result map is expected to hold a "user" object and a
									// "token" string.
									Map<?, ?> map = resultBean
											.getResult();

									User user = JsonUtils.getObjectMapper()
											.convertValue(map.get("user"), User.class);
									App.user.setId(user.getId());
									App.user.setTel(user.getTel());
									App.user.setAccount(user.getAccount());
									App.user.setName(user.getName());
									App.token = (String) map.get("token");
									try {
										// A database error is only printed, so the login still
										// completes in memory.
										App.dbUtils.saveOrUpdate(App.user);
									} catch (DbException e) {
										e.printStackTrace();
									}
									App.isLogin = true;
									initPush(con);
									Intent intent = new Intent(
											SetPasswordActivity.this,
											MainActivity.class);
									startActivity(intent);
									SetPasswordActivity.this.finish();
									break;
								case 401:
									T.showShort(con, "账号不存在或密码错误");
									break;
								}
							}

							@Override
							public void onFailure(HttpException error, String msg) {
								Log.v(TAG, msg);
							}
						}, false));
	}

	// 自动保存登陆密码
	private void saveLoginPWD(Context con) {
		/*
		 * 传递3个变量 1、登陆名 2、密码 3、是否自动登陆
		 */
		sp = con.getSharedPreferences("loginpref",
				SetPasswordActivity.this.MODE_PRIVATE);
		// When iSRemPassWord is set, stores tel, the password field passed through getMD5Str, and
		// "TRUE"; otherwise it blanks both values and stores "FALSE". commit writes synchronously.
		SharedPreferences.Editor editor = sp.edit();
		if (iSRemPassWord) {
			editor.putString(USERNAME_KEY, String.valueOf(tel));
			editor.putString(PASSWORD_KEY,
					GeneralUtil.getMD5Str(password.getText().toString()));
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
	 * Key names inside the "loginpref" preferences file written by saveLoginPWD.
	 */
	final public String USERNAME_KEY = "username";
	final public String PASSWORD_KEY = "password";
	final public String AUTOLOGIN_KEY = "autologin";
	/**
	 * Selects which branch saveLoginPWD takes.
	 */
	boolean iSRemPassWord = true; // 是记住密码

	/**
	 * Posts the account and the new password, passed through getMD5Str. On code 200 it shows a
	 * toast and hands over to goToLogin; other codes are ignored.
	 */
	private void resetPwd(String account, String newPwd) {
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.configCookieStore(App.preferencesCookieStore);

		MyRequestParams params = new MyRequestParams();
		params.addBodyParameter("account", account);
		params.addBodyParameter("newPwd", GeneralUtil.getMD5Str(newPwd));

		httpUtils.send(HttpRequest.HttpMethod.POST, Constants.RESETPWD, params,
				new MyRequestCallBack(SetPasswordActivity.this,
						new RequestCallBack<String>() {
							@Override
							public void onSuccess(ResponseInfo<String> responseInfo) {
								L.v(TAG, "responseInfo:" + responseInfo.result);
								Result resultBean = JsonUtils.readValue(
										responseInfo.result, Result.class);
								switch (Integer.valueOf(resultBean.getCode())) {
								case 200:
									T.showShort(getApplicationContext(),
											"修改成功");
									goToLogin();
									break;
								}
							}

							@Override
							public void onFailure(HttpException error, String msg) {
								Log.v(TAG, msg);
							}
						}));
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// With an empty password field, it returns false and does nothing, so the button neither
		// changes style nor submits. Otherwise it consumes every event.
		boolean handled = false;
		switch (v.getId()) {
		case R.id.make_sure:
			if (!TextUtils.isEmpty(password.getText().toString())) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundResource(R.drawable.login_btn_pressed_style);
					break;
				case MotionEvent.ACTION_UP:
					v.setBackgroundResource(R.drawable.login_btn_have_content_style);
					// The background is restored before submitting, so the button does not stay in
					// the pressed style.
					dealWithBtnClick();
					break;
				default:
					break;
				}
				handled = true;
			}
			break;
		}
		return handled;
	}

	/**
	 * Checks are made in order: empty password, empty confirmation, then mismatch. For example,
	 * "abc" and "abd" show the mismatch toast, clear both fields and refocus the first. Only
	 * matching, non-empty input reaches register or resetPwd.
	 */
	private void dealWithBtnClick() {
		pwd = password.getText().toString();
		verifyPwd = verifyPassword.getText().toString();
		if (TextUtils.isEmpty(pwd)) {
			Toast.makeText(getApplicationContext(), "请输入密码", Toast.LENGTH_SHORT)
					.show();
		} else if (TextUtils.isEmpty(verifyPwd)) {
			Toast.makeText(getApplicationContext(), "请输入确认密码",
					Toast.LENGTH_SHORT).show();
		} else if (!pwd.equals(verifyPwd)) {
			Toast.makeText(getApplicationContext(), "两次输入的密码不一致，请重新输入",
					Toast.LENGTH_SHORT).show();
			password.setText("");
			verifyPassword.setText("");
			// Makes the field focusable before requestFocus so that the focus request can take
			// effect.
			password.setFocusable(true);
			password.requestFocus();
		}else if (getIntent().getBooleanExtra("isRegistered", false)) {
			register(tel, pwd);
		}else{
			resetPwd(tel, pwd);
		}
	}
}
