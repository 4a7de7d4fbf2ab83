/*
 * Collects a contact e-mail and a free-text suggestion and posts them to the feedback endpoint.
 * Tapping send runs checkInput, which checks the content and then the e-mail, and only when both
 * pass calls feedback and closes the screen; the server's reply is handled later in the request
 * callback.
 */
package com.brivinor.photoprint.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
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

/**
 * 评论和留言
 */
@ContentView(R.layout.comment_activity)
public class CommentActivity extends BaseActivity implements View.OnClickListener {
	protected static final String TAG = "CommentActivity";
	@ViewInject(R.id.myTitleText) TextView myTitleText;
	@ViewInject(R.id.title_bar) View title_bar;
	@ViewInject(R.id.ok_ib) TextView save;
	@ViewInject(R.id.contact) EditText contact;
	@ViewInject(R.id.content) EditText content;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		App.initBar(this, title_bar, getResources().getString(R.string.CommentActivity), getResources().getString(R.string.send), true, true);
		// Only the send button is given this listener here, so onClick's back_arrow case fires
		// only if that view also gets it.
		save.setOnClickListener(this);
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_arrow:
			finish();
			break;
		case R.id.ok_ib:
			checkInput();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 反馈建议
	 */
	private void feedback(){
		
		HttpUtils http = new HttpUtils();
		http.configCookieStore(App.preferencesCookieStore);
		MyRequestParams params = new MyRequestParams();
		
		params.addBodyParameter("contact",contact.getText().toString());  //联系方式
		params.addBodyParameter("content",content.getText().toString());  //反馈内容
		
		// The request is asynchronous; both fields are read when it is built, before finish runs.
		http.send(HttpRequest.HttpMethod.POST,Constants.FEEDBACK, params, new MyRequestCallBack(this,new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				L.v(TAG,"responseInfo:"+responseInfo.result);
				Result resultBean = JsonUtils.readValue(responseInfo.result,Result.class);
				// Only code 200 gives visible feedback; other codes, and transport failures in
				// onFailure, are only logged.
				switch (Integer.valueOf(resultBean.getCode())) {
				case 200:
					// Uses the application context, so the toast can still appear after checkInput
					// has already finished this activity.
					Toast.makeText(getApplicationContext(), "非常感谢您的宝贵建议", Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				Log.v(TAG,msg);
			}
		}));
	}
	
	
	/**
	 * 检验输入内容
	 */
	private void checkInput(){
		String emailRegex = "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";   //邮箱正则表达式
		String userContact =  contact.getText().toString();   //用户填写的邮箱

		// Content is checked before the e-mail, so when both are wrong only the suggestion prompt
		// shows; an empty contact fails the pattern, so the e-mail is required.
		if(TextUtils.isEmpty(content.getText().toString())){
			Toast.makeText(getApplicationContext(), "请输入您的建议", Toast.LENGTH_SHORT).show();
		}else if(!userContact.matches(emailRegex)){
			Toast.makeText(getApplicationContext(), "请输入正确的邮箱地址", Toast.LENGTH_SHORT).show();
		}else{
			// finish runs right after the request is queued, without waiting for the reply.
			feedback();
			finish();
		}
	}
	
	
}
