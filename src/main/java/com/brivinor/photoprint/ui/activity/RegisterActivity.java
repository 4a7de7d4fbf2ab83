/*
 * First step of phone registration. The user types a phone number. Touching the send-code button
 * validates the format and asks the server, at Constants.EXIST, whether the account exists. For a
 * new number it requests an SMS verification code through SMSSDK with country code 86 and opens
 * InputCodeActivity with the number. SMSSDK results come back through an EventHandler. That
 * handler packs each result into a Message (arg1 event, arg2 result, obj data) and forwards it to
 * a Handler, which shows a toast when a code has been sent. The handler is registered in onCreate,
 * and all SMSSDK handlers are unregistered in onDestroy.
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

@ContentView(R.layout.register_activity)
public class RegisterActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

    public static final int COULD_USE = 1;
    protected static final String TAG = "RegisterActivity";
    @ViewInject(R.id.back_arrow)
    private View backArrow;
    @ViewInject(R.id.leftContainer)
    private LinearLayout back;
    @ViewInject(R.id.ok_ib)
    private TextView okIb;
    @ViewInject(R.id.tel)
    private EditText tel;
    @ViewInject(R.id.send_code)
    private TextView sendCode;
    @ViewInject(R.id.privacy_and_agreement)
    private TextView privacyAndAgreement;

    /**
     * The number last passed to exist(), kept so the asynchronous server callback can use it.
     */
    public String phString;

    @ViewInject(R.id.myTitleText)
    private TextView titleText;

    /**
     * Created with the activity, so messages from the SMS event handler are processed on that
     * thread, where a Toast can be shown.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int event = msg.arg1;
            int result = msg.arg2;
            Object data = msg.obj;
            Log.e("event", "event=" + event);
            // On success only the get-code event produces a toast. On any other result, obj is
            // cast to Throwable and its stack trace is printed.
            if (result == SMSSDK.RESULT_COMPLETE) {
                if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                    Toast.makeText(RegisterActivity.this.getApplicationContext(), "验证码已发送", Toast.LENGTH_SHORT).show();
                }
            } else {
                ((Throwable) data).printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before content is added, so this comes before
        // ViewUtils.inject applies @ContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ViewUtils.inject(this);
        LogUtils.customTagPrefix = "xUtilsSample";
        LogUtils.allowI = true;

        titleText.setText("注册");
        okIb.setVisibility(View.GONE);

        backArrow.setOnClickListener(this);
        back.setOnClickListener(this);
        sendCode.setOnTouchListener(this);
        privacyAndAgreement.setOnClickListener(this);
        // 初始化短信
        SMSSDK.initSDK(this, Constants.APPKEY, Constants.APPSECRET);
        EventHandler eh = new EventHandler() {
            @Override
            public void afterEvent(int event, int result, Object data) {
                Message msg = new Message();
                msg.arg1 = event;
                msg.arg2 = result;
                msg.obj = data;
                handler.sendMessage(msg);
            }
        };
        SMSSDK.registerEventHandler(eh);

        // The send-code background follows the field: the normal style while it is empty, the
        // have-content style once it has text.
        tel.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(tel.getText().toString())) {
                    sendCode.setBackgroundResource(R.drawable.login_btn_normal_style);
                } else {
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
    protected void onRestart() {
        super.onRestart();

        // Clears the number whenever the user comes back to this screen.
        tel.setText("");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Both the container and the arrow close the screen.
        case R.id.leftContainer:
            finish();
            break;
        case R.id.back_arrow:
            finish();
            break;
        case R.id.privacy_and_agreement:// 点击'隐私与协议'
            Intent intent = new Intent(this, UserAgreementActivity.class);
            startActivity(intent);
            break;

        default:
            break;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SMSSDK.unregisterAllEventHandler();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
        case R.id.send_code:
            boolean ret = false;
            // With an empty field the touch is not consumed and no press feedback is shown.
            if (!TextUtils.isEmpty(tel.getText().toString())) {
                ret = true;
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.setBackgroundResource(R.drawable.login_btn_pressed_style);
                    break;
                // The check runs on release, not press, after the button's style is restored.
                case MotionEvent.ACTION_UP:
                    v.setBackgroundResource(R.drawable.login_btn_have_content_style);
                    exist();
                    break;

                default:
                    break;
                }
            }
            return ret;
        }
        return false;
    }

    /**
     * 验证手机号是否已注册
     */
    private void exist() {
        HttpUtils http = new HttpUtils();
        http.configCookieStore(App.preferencesCookieStore);
        phString = tel.getText().toString();
        // Accepts exactly 11 digits starting with 1. "12345678901" matches; "2345678901" (10
        // digits) and "22345678901" do not.
        String regex = "[1]\\d{10}";
        if (!phString.matches(regex))
            Toast.makeText(getApplicationContext(), "请输入正确的手机号", Toast.LENGTH_LONG).show();
        else {
            MyRequestParams params = new MyRequestParams();
            params.addBodyParameter("account", phString);
            L.v(TAG, "tel--->" + phString);
            // "type" is sent as the string "1".
            params.addBodyParameter("type", String.valueOf(1));

            http.send(HttpRequest.HttpMethod.POST, Constants.EXIST, params, new MyRequestCallBack(this, new RequestCallBack<String>() {
                // 请求成功后返回的数据
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    L.v(TAG, "responseInfo:" + responseInfo.result);
                    Result resultBean = JsonUtils.readValue(responseInfo.result, Result.class);
                    boolean registered = false;
                    // The code is parsed as an integer, so a non-numeric code throws here. Any
                    // value other than 200 is silently ignored.
                    switch (Integer.valueOf(resultBean.getCode())) {
                    case 200:
                        // The "exist" entry of the result map is cast to Boolean; when it is true
                        // the user is told the number is taken.
                        registered = (Boolean) resultBean.getResult().get("exist");
                        if (registered) {
                            Toast.makeText(getApplicationContext(), "此账号已注册，请尝试使用其他手机号", Toast.LENGTH_LONG).show();
                        } else {
                            // 此账号未注册过，则发送验证码
                            SMSSDK.getVerificationCode("86", phString);
                            Intent intent = new Intent(RegisterActivity.this, InputCodeActivity.class);
                            intent.putExtra("isRegistered", true);
                            intent.putExtra("tel", phString);
                            startActivity(intent);
                        }
                        break;

                    default:
                        break;
                    }

                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    // Failures are only logged; the user sees no message from this callback.
                    Log.v(TAG, msg);
                }
            }));
        }
    }

}
