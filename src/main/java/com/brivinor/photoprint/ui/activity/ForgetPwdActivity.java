/*
 * Phone-number step of password recovery. The send button changes look as the field fills, and
 * releasing it runs send, which checks the number format, asks the server whether the account
 * exists and, if so, requests an SMS code through SMSSDK and opens InputCodeActivity with the
 * number. SMS SDK results come back through an EventHandler registered in onCreate, are repacked
 * as Messages and shown by the activity's Handler; every SDK handler is unregistered in onDestroy.
 */
package com.brivinor.photoprint.ui.activity;

import android.annotation.SuppressLint;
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
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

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
import com.brivinor.photoprint.base.BaseActivity;
import com.brivinor.photoprint.base.Constants;
import com.brivinor.photoprint.entity.Result;
import com.brivinor.photoprint.service.MyRequestCallBack;
import com.brivinor.photoprint.service.MyRequestParams;
import com.brivinor.photoprint.util.JsonUtils;
import com.brivinor.photoprint.util.L;
import com.brivinor.photoprint.util.T;

import java.util.Map;

/**
 * 忘记密码的手机输入页面
 */
@ContentView(R.layout.forget_pwd_activity)
public class ForgetPwdActivity extends BaseActivity implements View.OnClickListener,View.OnTouchListener {
	private static final String TAG="ForgetPwdActivity";
	@ViewInject(R.id.send_code) private TextView sendCode;
	@ViewInject(R.id.leftContainer) private LinearLayout back;           //返回按钮
	@ViewInject(R.id.tel) private EditText tel;
	@ViewInject(R.id.back_arrow) private View backArrow;                               //返回箭头
	@ViewInject(R.id.myTitleText)private TextView titleText;
	@ViewInject(R.id.ok_ib)private TextView okIb;
	@ViewInject(R.id.privacy_and_agreement)private TextView privacyAndAgreement;            //个人隐私和注册合同  全文
	
	/**
	 * Set in send and read again in its callback, so the SMS request and the next screen use the
	 * number that passed the check.
	 */
	public String phString;  // 手机号码
	
	//用于回调的handler
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		// 用来处理应答的结果
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			int event = msg.arg1;
			int result = msg.arg2;
			Object data = msg.obj;
			Log.e("event", "event=" + event);
			// Only a completed code request shows a toast; other completed events are ignored, and
			// any other result is expected to carry a Throwable in obj, which is printed.
			if (result == SMSSDK.RESULT_COMPLETE) {
				if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
					Toast.makeText(getApplicationContext(), "验证码已发送", Toast.LENGTH_SHORT).show() ;
				}

			} else {
				((Throwable) data).printStackTrace();
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ViewUtils.inject(this);
		LogUtils.customTagPrefix = "xUtilsSample";
		LogUtils.allowI = true;
		titleText.setText("忘记密码");
		// This screen does not use the title-bar action.
		okIb.setVisibility(View.GONE);
		backArrow.setOnClickListener(this);
		sendCode.setOnTouchListener(this);
		back.setOnClickListener(this);
		
		// The SDK is initialised before the event handler is registered.
		SMSSDK.initSDK(this, Constants.APPKEY, Constants.APPSECRET);

		// 创建EventHandler对象
		EventHandler eh = new EventHandler() {
			@Override
			public void afterEvent(int event, int result, Object data) {
				// SDK callbacks are forwarded to handler rather than touching the UI here, so the
				// UI work runs on the handler's main thread.
				Message msg = new Message();
				msg.arg1 = event;
				msg.arg2 = result;
				msg.obj = data;
				handler.sendMessage(msg);
			}
		};

		// 注册监听器
		SMSSDK.registerEventHandler(eh);
		tel.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The background shows only whether the field is empty, not whether the number is
				// valid.
				if(TextUtils.isEmpty(tel.getText().toString())){
					sendCode.setBackgroundResource(R.drawable.login_btn_normal_style);
				}else{
					sendCode.setBackgroundResource(R.drawable.login_btn_have_content_style);
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
			
		});
	}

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
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes every SMSSDK event handler, not only the one registered in onCreate.
		SMSSDK.unregisterAllEventHandler();  //注销短信验证码的事件监听	
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.send_code:
			// With an empty field the touch is not consumed and the button keeps its normal look;
			// otherwise each event is consumed, so no click is generated.
			if (!TextUtils.isEmpty(tel.getText().toString())) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundResource(R.drawable.login_btn_pressed_style);
					break;
				// send runs on release, not on press.
				case MotionEvent.ACTION_UP:
					v.setBackgroundResource(R.drawable.login_btn_have_content_style);				
					
					send();  //发送	
					
					break;
				}
				return true;
			}
			break;
		}
		return false;
		
	}

	/**
	 * 发送
	 */
	private void send() {
		//获取控件的内容
		phString = tel.getText().toString();

		HttpUtils http = new HttpUtils();  //声明HttpUtils
		http.configCookieStore(App.preferencesCookieStore);  //cookieStore
		phString=tel.getText().toString(); 
		
		// Whole-string match: exactly 11 digits starting with 1, so "12345678901" passes while
		// "1234567890" (10 digits) or "+12345678901" fails.
		String regex ="[1]\\d{10}";  //手机号码正则表达式
        if(!phString.matches(regex)){
            Toast.makeText(getApplicationContext(),"请输入正确的手机号",Toast.LENGTH_LONG).show();
        }else{

            MyRequestParams params = new MyRequestParams();
			params.addBodyParameter("account",phString);
			L.v(TAG,"tel--->"+phString);
            params.addBodyParameter("type",String.valueOf(1));   //1:手机
            http.send(HttpRequest.HttpMethod.POST, Constants.EXIST,params,new MyRequestCallBack(this, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    L.v(TAG,"responseInfo:"+responseInfo.result);
                    Result resultBean = JsonUtils.readValue(responseInfo.result, Result.class);
                    switch (Integer.valueOf(resultBean.getCode())) {
                        case 200:
                            Map<?, ?> map = resultBean.getResult();
                            // The code request and the screen change happen only when the "exist"
                            // entry is true.
                            boolean flag = (Boolean) map.get("exist");
                            if(flag){
                                // The SMS request and startActivity happen together; the SDK
                                // result arrives later through handler.
                                SMSSDK.getVerificationCode("86", phString);
                                Intent intent = new Intent(ForgetPwdActivity.this,InputCodeActivity.class);
                                intent.putExtra("isRegistered", false);
                                intent.putExtra("tel", phString);
                                startActivity(intent);
                            }else {
                                Toast.makeText(getApplicationContext(),"未查到此账号！",Toast.LENGTH_LONG).show();
                            }
                            break;
                        default:
                            // Other codes are shown to the user as the raw code value.
                            T.showShort(getApplicationContext(),resultBean.getCode());
                            break;
                    }
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    // Transport failures are only logged; the user sees nothing.
                    Log.v(TAG,msg);
                }
            }));
        }

		

	}
}
