/*
 * Drives the profile tab. It shows the user's name or phone, a logout entry and shortcuts to other
 * screens, and it reports share results. onCreateView binds the views, onActivityCreated inflates
 * the logout entry and wires its clicks, and onStart calls setView to redraw from the static login
 * state held in App. Logout goes through a confirm dialog and then a POST carrying the token; a
 * 200 reply clears stored user info and posts a LOGOUT message that handleMessage turns into
 * another setView. Share callbacks also arrive as UIHandler messages and are shown as
 * notifications, which a delayed message later removes.
 */
package com.brivinor.photoprint.ui.fragment;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.wechat.friends.Wechat;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brivinor.photoprint.R;
import com.brivinor.photoprint.base.App;
import com.brivinor.photoprint.base.BaseFragment;
import com.brivinor.photoprint.base.Constants;
import com.brivinor.photoprint.entity.Result;
import com.brivinor.photoprint.service.MyRequestCallBack;
import com.brivinor.photoprint.service.MyRequestParams;
import com.brivinor.photoprint.ui.activity.AbortActivity;
import com.brivinor.photoprint.ui.activity.CommentActivity;
import com.brivinor.photoprint.ui.activity.LoginActivity;
import com.brivinor.photoprint.ui.activity.MainActivity;
import com.brivinor.photoprint.util.JsonUtils;
import com.brivinor.photoprint.util.L;

import java.util.HashMap;

/**
 * One object serves as click listener, share-result listener and UIHandler callback, so every
 * result, logout included, ends in handleMessage.
 */
public class SelfInfoFragment extends BaseFragment implements View.OnClickListener,
			PlatformActionListener, Handler.Callback {
	protected static final String TAG = "SelfInfoFragment";
	private TextView titleText;
	/**
	 * Filled in by ViewUtils.inject; call() dials whatever text this view holds.
	 */
	@ViewInject(R.id.tel)
	private TextView tel;
	
	private ImageView headIcon;
	private TextView loginRegister;
	private TextView info;
	/**
	 * Root view kept so showLogoutView can find the ViewStub after onCreateView returns.
	 */
	private View view;

	private RelativeLayout shareView;
	/**
	 * Used as the Context for the toasts and notifications in handleMessage and showNotification.
	 */
	private MainActivity main;
	Dialog mDialog;
	/**
	 * Kept apart from the MSG_ codes 1 to 3 because all of them share the switch in handleMessage.
	 */
	private static final int LOGOUT = 4;
	
	public final static String USERNAME_KEY = "username";
	public final static String PASSWORD_KEY = "password";
	public final static String AUTOLOGIN_KEY = "autologin";
	/**
	 * Static and replaced on each clearAutoLoginInfo call.
	 */
	public static SharedPreferences sp;
	
	private View logoutView;

	@OnClick(R.id.store)
	private void gotoCommentActivity(View view){
		Intent intent = new Intent(getActivity(), CommentActivity.class);
		startActivity(intent);
	}
	@OnClick(R.id.order)
	private void gotoAbortActivity(View view){
		Intent intent = new Intent(getActivity(), AbortActivity.class);
		startActivity(intent);
	}
	@OnClick(R.id.servc)
	private void call(View view){
		Intent intent = new Intent();
		// ACTION_CALL places the call directly instead of opening the dialer; if tel shows
		// 4001234567, the data becomes "tel:4001234567".
		intent.setAction(Intent.ACTION_CALL);
		intent.setData(Uri.parse("tel:" + tel.getText().toString()));
		startActivity(intent);
	
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.self_info_fragment, container, false);
		titleText = (TextView) view.findViewById(R.id.myTitleText);
		titleText.setText("个人中心");
		
		headIcon = (ImageView) view.findViewById(R.id.head_icon);
		loginRegister = (TextView) view.findViewById(R.id.login_register);
		info = (TextView) view.findViewById(R.id.info);
		main = (MainActivity)MainActivity.getMainActivity();
		// Runs after inflate because injection searches inside view for the annotated ids.
		ViewUtils.inject(this,view);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Redrawing here also covers returning from LoginActivity, so the screen reflects a login
		// made there.
		setView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// logoutView stays null until the stub is inflated, so this must come before
		// setOnClickListener and before setView runs in onStart.
		showLogoutView();
		logoutView.setOnClickListener(this);
		headIcon.setOnClickListener(this);
	}

	private void setView() {
		// The id check below runs afterwards, so an id of -1 overrides the logged-in text set
		// here.
		if (App.isLogin) {
			if (App.isLoginByThird) {
				loginRegister.setText(App.user.getName());
			} else {
				loginRegister.setText(App.user.getTel());
			}
			info.setVisibility(View.GONE);
		}
		if (App.user.getId() == -1) {
			logoutView.setVisibility(View.GONE);
			info.setVisibility(View.VISIBLE);
			loginRegister.setText("登录/注册");
			info.setText("登录享受更多优惠");
		} else {
			logoutView.setVisibility(View.VISIBLE);
		}
		// Hides the progress shown by the host activity, whichever branch ran.
		MainActivity.act.hideProgress();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.logout_view:
			showAlertDialog();
			
			 break;
		case R.id.head_icon:
			if(!App.isLogin){
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				// Tells the login flow which screen started it.
				App.NO_LONGIN_ACTION = "isToSelfInfo";
				startActivity(intent);
			}
			break;

		default:
			break;
		}

	}


	private void doLogout() {
		HttpUtils http = new HttpUtils();
		// Shares the app's cookie store so the request carries the current session cookies.
		http.configCookieStore(App.preferencesCookieStore);
		MyRequestParams params = new MyRequestParams();
		params.addBodyParameter("token", App.token);
		http.send(HttpRequest.HttpMethod.POST, Constants.LOGOUT, params,
				new MyRequestCallBack(getActivity(),
						new RequestCallBack<String>() {
							@Override
							public void onSuccess(ResponseInfo<String> responseInfo) {
								L.v(TAG, "responseInfo:" + responseInfo.result);
								Result resultBean = JsonUtils.readValue(responseInfo.result, Result.class);
								// A code that is not numeric throws here; any code other than 200
								// leaves the screen unchanged.
								switch (Integer.valueOf(resultBean.getCode())) {
								case 200:
									L.v(TAG, "退出成功");
									MyRequestCallBack.clearUserInfo(getActivity());
									// Routed through handleMessage's LOGOUT case, which reruns
									// setView to show the logged-out state.
									Message msg = new Message();
									msg.what = LOGOUT;
									UIHandler.sendMessage(msg, SelfInfoFragment.this);
									break;
								default:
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
	 * Blanks the saved name and password and stores the string "FALSE" for auto-login; commit
	 * writes synchronously.
	 */
	public static void clearAutoLoginInfo(Context context){
		sp = context.getSharedPreferences("loginpref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(USERNAME_KEY, "");
		editor.putString(PASSWORD_KEY, "");
		editor.putString(AUTOLOGIN_KEY, "FALSE");
		editor.commit();
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	/**
	 * Message codes for share results and notification cancelling, read by handleMessage.
	 */
	private static final int MSG_TOAST = 1;
	private static final int MSG_ACTION_CCALLBACK = 2;
	private static final int MSG_CANCEL_NOTIFY = 3;

	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what) {
			case MSG_TOAST: {
				// String.valueOf turns a null obj into the text "null" rather than throwing.
				String text = String.valueOf(msg.obj);
				Toast.makeText(main, text, Toast.LENGTH_SHORT).show();
			}
			break;
			case MSG_ACTION_CCALLBACK: {
				// arg1 is set by the callbacks below: 1 for complete, 2 for error, 3 for cancel.
				switch (msg.arg1) {
					case 1: {
						// 成功
						showNotification(2000, getString(R.string.share_completed));
					}
					break;
					case 2: {
						// 失败
						String expName = msg.obj.getClass().getSimpleName();
						if ("WechatClientNotExistException".equals(expName)
								|| "WechatTimelineNotSupportedException".equals(expName)) {
							showNotification(2000, getString(R.string.wechat_client_inavailable));
						} else if ("GooglePlusClientNotExistException".equals(expName)) {
							showNotification(2000, getString(R.string.google_plus_client_inavailable));
						} else if ("QQClientNotExistException".equals(expName)) {
							showNotification(2000, getString(R.string.qq_client_inavailable));
						} else {
							showNotification(2000, getString(R.string.share_failed));
						}
					}
					break;
					case 3: {
						// 取消
						showNotification(2000, getString(R.string.share_canceled));
					}
					break;
				}
			}
			break;
			case MSG_CANCEL_NOTIFY: {
				// Carries the manager and id posted by showNotification after its delay.
				NotificationManager nm = (NotificationManager) msg.obj;
				if (nm != null) {
					nm.cancel(msg.arg1);
				}
			}
			break;
			case LOGOUT:
				setView();
				break;
			default:
				break;
		}
		return false;
	}

	// 回调
	@Override
	public void onCancel(Platform platform, int action) {
		Message msg = new Message();
		msg.what = MSG_ACTION_CCALLBACK;
		msg.arg1 = 3;
		msg.arg2 = action;
		msg.obj = platform;
		UIHandler.sendMessage(msg, this);
	}
	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
		Message msg = new Message();
		msg.what = MSG_ACTION_CCALLBACK;
		msg.arg1 = 1;
		msg.arg2 = action;
		msg.obj = platform;
		UIHandler.sendMessage(msg, this);
	}
	@Override
	public void onError(Platform platform, int action, Throwable t) {
		// Only the error callback logs a stack trace.
		t.printStackTrace();
		
		// 失败的回调，arg2:平台对应的action，obj:异常对象
		Message msg = new Message();
		msg.what = MSG_ACTION_CCALLBACK;
		msg.arg1 = 2;
		msg.arg2 = action;
		// Unlike the other two callbacks, obj here is the exception, which the failure branch
		// reads by class name.
		msg.obj = t;
		UIHandler.sendMessage(msg, this);
	}
	private void showNotification(long cancelTime, String text) {
		try {
			Context app = main;
			NotificationManager nm = (NotificationManager) app.getSystemService(main.NOTIFICATION_SERVICE);
			// A fixed id, so cancelling it first means each new notification replaces the last
			// one.
			final int id = 165191050;
			nm.cancel(id);
			long when = System.currentTimeMillis();
			Notification notification = new Notification(R.drawable.app_icon, text, when);
			// An empty Intent, so tapping the notification opens nothing in particular.
			PendingIntent pi = PendingIntent.getActivity(app, 0, new Intent(), 0);
			notification.setLatestEventInfo(app, "sharesdk test", text, pi);
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			nm.notify(id, notification);

			// With the 2000 passed by handleMessage, MSG_CANCEL_NOTIFY arrives two seconds later
			// and removes the notification.
			if (cancelTime > 0) {
				Message msg = new Message();
				msg.what = MSG_CANCEL_NOTIFY;
				msg.obj = nm;
				msg.arg1 = id;
				UIHandler.sendMessageDelayed(msg, cancelTime, this);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	private void share(Platform plat) {
			Wechat.ShareParams sp = new Wechat.ShareParams();
	        sp.title = "我刚刚发现了一款好玩的APP";
	        sp.text = "自从有了微冲印，再也不用担心洗照片麻烦了~o(≧v≦)o~~";
	        sp.shareType = Platform.SHARE_WEBPAGE;
	        sp.url = "http://www.printshare.example";
	        sp.imageData = BitmapFactory.decodeResource(getResources(), R.drawable.app_icon);
	
	        // Routes the platform's result to onComplete, onError or onCancel above.
	        plat.setPlatformActionListener(this);
	        plat.SSOSetting(false);
	        plat.share(sp);
	}

	private void showAlertDialog(){
		View dialog_view = getActivity().getLayoutInflater().inflate(
				R.layout.cancel_choose_alert, null);
		// Stored in a field so the anonymous listeners below can dismiss it.
		mDialog = new Dialog(getActivity(),R.style.transparentFrameWindowStyle);
		mDialog.setContentView(dialog_view,
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.show();

		TextView tip_tv = (TextView) dialog_view.findViewById(R.id.tip_tv);
		TextView re_choose_bt = (TextView) dialog_view.findViewById(R.id.re_choose_bt);
		TextView sumbit_sure_bt = (TextView) dialog_view.findViewById(R.id.sumbit_sure_bt);
		
		tip_tv.setText("确定要退出吗？");
		
		re_choose_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});

		sumbit_sure_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a logged-in user triggers the server call; otherwise the local state is
				// reset directly. Either way the dialog closes at once, before any reply.
				if (App.isLogin) {
					doLogout();
				} else {
					App.isLogin = false;
					App.user.setId(-1);
					MyRequestCallBack.clearUserInfo(getActivity());
				}
				mDialog.dismiss();
			}
		});
	}
	private void showLogoutView(){
		// A ViewStub can be inflated only once, so later calls reuse the view it produced.
		if(logoutView != null){
			logoutView.setVisibility(View.VISIBLE);
		}else{
			ViewStub stub = (ViewStub)view.findViewById(R.id.logout_view);
			logoutView = stub.inflate();
		}
	}
}
