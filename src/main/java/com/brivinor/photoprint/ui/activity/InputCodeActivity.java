/*
 * Lets the user enter the SMS verification code sent to the number in the "tel" extra, submits it
 * through SMSSDK, and on success opens SetPasswordActivity with the same number and the incoming
 * "isRegistered" flag. onCreate registers an EventHandler that repackages each SDK callback as a
 * Message and posts it to the handler field, where the result is handled. onDestroy unregisters
 * that EventHandler. The code is submitted from onTouch on finger-up, and only while the code
 * field is non-empty. The "isRegistered" extra picks between registration wording and plain
 * confirmation wording.
 */
package com.brivinor.photoprint.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brivinor.photoprint.R;
import com.brivinor.photoprint.base.BaseActivity;
import com.brivinor.photoprint.base.Constants;

/**
 * 
 * @Description 输入验证码界面，隐藏了导航右侧按钮，使用自定义的导航条。验证通过后跳转到设置密码界面
 * 
 */
@ContentView(R.layout.input_code_activity)
public class InputCodeActivity extends BaseActivity implements View.OnClickListener,
		View.OnTouchListener {
	private String tel;
	private EventHandler eh;
	@ViewInject(R.id.ver_code)
	private EditText verCode;
	@ViewInject(R.id.register_btn)
	private TextView registerBtn;
	@ViewInject(R.id.leftContainer)
	private LinearLayout back;
	@ViewInject(R.id.back_arrow)
	private View backArrow;
	@ViewInject(R.id.ok_ib)
	private TextView okIb;
	@ViewInject(R.id.myTitleText)
	private TextView titleText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		LogUtils.customTagPrefix = "xUtilsSample";
		LogUtils.allowI = true;
		// A missing extra reads as false, so the confirmation title and the "确认" button text are
		// the default.
		if (getIntent().getBooleanExtra("isRegistered", false)) {
			titleText.setText("注册");
		} else {
			titleText.setText("确认验证码");
			registerBtn.setText("确认");
		}
		okIb.setVisibility(View.GONE);
		backArrow.setOnClickListener(this);
		back.setOnClickListener(this);
		registerBtn.setOnTouchListener(this);
		// The number is kept in a field because both the submit call in onTouch and
		// goToSetPassword need it later.
		tel = getIntent().getStringExtra("tel");
		SMSSDK.initSDK(this, Constants.APPKEY, Constants.APPSECRET);

		// afterEvent packs event, result and data into arg1, arg2 and obj, and handleMessage reads
		// them back from the same slots.
		eh = new EventHandler() {

			@Override
			public void afterEvent(int event, int result, Object data) {

				Message msg = new Message();
				msg.arg1 = event;
				msg.arg2 = result;
				msg.obj = data;
				handler.sendMessage(msg);
			}

		};
		// Paired with the unregister call in onDestroy, so this activity stops receiving SDK
		// callbacks once it is destroyed.
		SMSSDK.registerEventHandler(eh); // 注册短信回调

		verCode.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Uses the same emptiness test as onTouch, so the "has content" background shows
				// exactly when a touch will be handled.
				if (TextUtils.isEmpty(verCode.getText().toString())) {
					registerBtn
							.setBackgroundResource(R.drawable.login_btn_normal_style);
				} else {
					registerBtn
							.setBackgroundResource(R.drawable.login_btn_have_content_style);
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

	/**
	 * 设置点击事件
	 * 
	 * @param v
	 *            点击的控件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftContainer:
			finish();
			break;
		case R.id.back_arrow:
			finish();
			break;
		}

	}

	/**
	 * 跳转到设置密码界面
	 * 
	 * @param tel
	 */
	private void goToSetPassword(String tel) {
		Intent intent = new Intent(this, SetPasswordActivity.class);
		intent.putExtra("tel", tel);
		// Forwards the flag unchanged, so SetPasswordActivity sees the same register-or-reset mode
		// as this screen.
		if (getIntent().getBooleanExtra("isRegistered", false)) {
			intent.putExtra("isRegistered", true);
		} else {
			intent.putExtra("isRegistered", false);
		}
		startActivity(intent);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SMSSDK.unregisterEventHandler(eh);
	}

	/**
	 * Initialised when the instance is built, before onCreate, so it exists before eh can post to
	 * it.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int event = msg.arg1;
			int result = msg.arg2;
			Object data = msg.obj;
			Log.e("event", "event=" + event);
			// Only a completed EVENT_SUBMIT_VERIFICATION_CODE moves on to the password screen, and
			// other completed events are ignored. Any non-complete result shows the wrong-code
			// toast. A second toast follows only when the SDK string resource is found (resId >
			// 0).
			if (result == SMSSDK.RESULT_COMPLETE) {
				if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {// 提交验证码成功
					Toast.makeText(getApplicationContext(), "验证通过，请设置您的登录密码",
							Toast.LENGTH_SHORT).show();
					goToSetPassword(tel);
				}
			} else {
				((Throwable) data).printStackTrace();
				int resId = cn.smssdk.framework.utils.R
						.getStringRes(InputCodeActivity.this,
								"smssdk_network_error");
				Toast.makeText(InputCodeActivity.this, "验证码错误，请重新输入",
						Toast.LENGTH_SHORT).show();
				if (resId > 0) {
					Toast.makeText(InputCodeActivity.this, resId,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	/**
	 * 注册按钮按下时切换背景，抬起时提交验证码
	 * 
	 * @param v
	 *            被按下的注册按钮
	 * @param event
	 *            事件
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean retVal = false;
		switch (v.getId()) {
		case R.id.register_btn:
			// With an empty field retVal stays false, so the touch is not consumed and the
			// background is left alone.
			if (!TextUtils.isEmpty(verCode.getText().toString())) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundResource(R.drawable.login_btn_pressed_style);
					break;

				case MotionEvent.ACTION_UP:
					v.setBackgroundResource(R.drawable.login_btn_have_content_style);
					if (!TextUtils.isEmpty(verCode.getText().toString())) {
						SMSSDK.submitVerificationCode("86", tel, verCode
								.getText().toString());
					} else {
						Toast.makeText(this, "验证码不能为空，请输入", Toast.LENGTH_LONG)
								.show();
					}
					break;
				}
				// Returning true consumes ACTION_DOWN, which is needed for the later ACTION_UP of
				// the same gesture to arrive here.
				retVal = true;
			}
			break;
		}
		return retVal;
	}
}
