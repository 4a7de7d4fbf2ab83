/*
 * Robolectric tests for login, auto-login, registration, password reset, third-party login and
 * logout, run against ShopServer with TestSupport helpers. Each test builds real activities,
 * drives them with clicks or raw touch events, and checks toasts, started intents, App login
 * state, the local user table, the push alias and the loginpref preferences. Server replies arrive
 * asynchronously, so outcomes are awaited with waitFor rather than asserted straight after a
 * click. The helpers at the bottom consume started intents in the order the app fires them.
 */
package com.brivinor.photoprint;

import static com.brivinor.photoprint.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.smssdk.SMSSDK;

import com.brivinor.photoprint.base.App;
import com.brivinor.photoprint.po.User;
import com.brivinor.photoprint.ui.activity.AbortActivity;
import com.brivinor.photoprint.ui.activity.CommentActivity;
import com.brivinor.photoprint.ui.activity.FirstActivity;
import com.brivinor.photoprint.ui.activity.ForgetPwdActivity;
import com.brivinor.photoprint.ui.activity.InputCodeActivity;
import com.brivinor.photoprint.ui.activity.LoginActivity;
import com.brivinor.photoprint.ui.activity.MainActivity;
import com.brivinor.photoprint.ui.activity.RegisterActivity;
import com.brivinor.photoprint.ui.activity.SetPasswordActivity;
import com.brivinor.photoprint.ui.fragment.MenuLeftFragment;
import com.brivinor.photoprint.ui.fragment.MyOrderFragment;
import com.brivinor.photoprint.ui.fragment.SelfInfoFragment;
import com.brivinor.photoprint.ui.fragment.SettingFragment;
import com.brivinor.photoprint.util.GeneralUtil;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * One phone number serves as account name, login name, and the expected value in the menu and
	 * preferences.
	 */
	static final String TEL = "13800138000";

	@Before
	public void setUp() throws Exception {
		server();
		photos(1024, 768);
		// SMS event handlers are cleared both before and after each test so handlers left by one
		// test's activities can't answer another's code requests.
		SMSSDK.unregisterAllEventHandler();
	}

	@After
	public void tearDown() {
		SMSSDK.unregisterAllEventHandler();
		// Clears the signed-in Weibo user and the push alias and stops push, so login state from
		// one test doesn't carry into the next.
		ShareSDK.setSignedInUser(SinaWeibo.NAME, null, null, null, null);
		JPushInterface.setAlias(null, "", null);
		JPushInterface.stopPush(null);
	}

	/** 未登录点“我的订单”→登录：空密码、错密码各有提示，正确后登录并进入订单列表 */
	@Test
	public void loginFromOrderMenu() throws Exception {
		// The server keeps the MD5 digest of the password, the same digest the app is expected to
		// save in preferences.
		ShopServer.addUser(TEL, GeneralUtil.getMD5Str("abc123"));
		ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
		menuRow(mc.get(), "我的订单");
		// Pausing and stopping main mimics it going to the background while the login page is on
		// top; restart and resume later bring it back.
		mc.pause().stop();
		LoginActivity login = opened(LoginActivity.class);
		// The menu entry records where to go after login; this value is what later leads to the
		// order list.
		assertEquals("isToOrderList", App.NO_LONGIN_ACTION);
		// An empty password is rejected without a server call, so its toast is checked at once
		// without waiting.
		logIn(login, TEL, "");
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		logIn(login, TEL, "wrong");
		waitFor(() -> "账号不存在或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(App.isLogin);
		logIn(login, TEL, "abc123");
		waitFor(() -> App.isLogin);
		assertEquals(TEL, App.user.getTel());
		assertFalse(App.token.isEmpty());
		assertEquals(TEL, App.dbUtils.findAll(User.class).get(0).getTel());
		// The push alias must become the user id as text once login completes.
		assertEquals(String.valueOf(App.user.getId()), JPushInterface.getAlias(login));
		assertPrefs(TEL, GeneralUtil.getMD5Str("abc123"), "TRUE");
		// started() consumes the intent login fired; the order fragment appears only after main is
		// resumed.
		assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
		mc.restart().resume();
		waitFor(() -> mc.get().getSupportFragmentManager().findFragmentByTag("MyOrderFragment") instanceof MyOrderFragment);
	}

	/** 启动时有保存的账号：点“立即开启”后台自动登录，菜单头部显示手机号 */
	@Test
	public void autoLoginAtStart() {
		MainActivity main = startLoggedIn();
		ListView menu = openMenu(main);
		waitFor(() -> texts(menu).contains(TEL));
	}

	/** 注册：号码格式错、已注册、验证码错、两次密码不一致各有提示；正确后注册、登录并回到主界面 */
	@Test
	public void register() {
		ShopServer.addUser("13900000000", GeneralUtil.getMD5Str("x"));
		Robolectric.buildActivity(MainActivity.class).setup();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.ok_ib).performClick();
		RegisterActivity reg = opened(RegisterActivity.class);
		// Ten digits, one short of a mobile number, exercises the format check.
		sendCode(reg, "1380013800");
		assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
		sendCode(reg, "13900000000");
		waitFor(() -> "此账号已注册，请尝试使用其他手机号".equals(ShadowToast.getTextOfLatestToast()));
		SetPasswordActivity set = enterCode(reg, TEL);
		assertEquals("设置密码", title(set));
		setPassword(set, "abc123", "abc124");
		assertEquals("两次输入的密码不一致，请重新输入", ShadowToast.getTextOfLatestToast());
		setPassword(set, "abc123", "abc123");
		waitFor(() -> App.isLogin);
		assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
		assertTrue(ShadowToast.showedToast("注册成功"));
		// Confirms the server stored the MD5 digest, not the plain password.
		assertEquals(GeneralUtil.getMD5Str("abc123"), ShopServer.account(TEL).get("pwd"));
		assertEquals(TEL, App.user.getTel());
		assertPrefs(TEL, GeneralUtil.getMD5Str("abc123"), "TRUE");
	}

	/** 忘记密码：验证码后设新密码，回到登录页，旧密码登录失败，新密码登录成功 */
	@Test
	public void forgotPassword() {
		ShopServer.addUser(TEL, GeneralUtil.getMD5Str("old111"));
		Robolectric.buildActivity(MainActivity.class).setup();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.forget_password).performClick();
		ForgetPwdActivity forget = opened(ForgetPwdActivity.class);
		SetPasswordActivity set = enterCode(forget, TEL);
		assertEquals("重置密码", title(set));
		setPassword(set, "new222", "new222");
		// After the reset the app opens a fresh login page, which must be the next started
		// activity.
		login = opened(LoginActivity.class);
		assertTrue(ShadowToast.showedToast("修改成功"));
		// The old password must now fail, showing the server record changed.
		logIn(login, TEL, "old111");
		waitFor(() -> "账号不存在或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		logIn(login, TEL, "new222");
		waitFor(() -> App.isLogin);
		assertEquals(TEL, App.user.getTel());
	}

	/** 个人中心未登录点头像→登录页；QQ 无客户端提示授权失败；微博已登录用户→注册(类型3)并登录，个人中心显示昵称 */
	@Test
	public void loginWithPlatforms() {
		ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
		menuRow(mc.get(), "登录/注册");
		waitFor(() -> selfInfo(mc.get()) != null);
		assertTrue(texts(selfInfo(mc.get()).getView()).containsAll(Arrays.asList("登录/注册", "登录享受更多优惠")));
		selfInfo(mc.get()).getView().findViewById(R.id.head_icon).performClick();
		mc.pause().stop();
		LoginActivity login = opened(LoginActivity.class);
		login.findViewById(R.id.qq_icon).performClick();
		waitFor(() -> "授权失败".equals(ShadowToast.getTextOfLatestToast()));
		// Pre-signs a Weibo user with an id and nickname; the app must register that id as a type
		// 3 account and log in without showing the password-error toast.
		ShareSDK.setSignedInUser(SinaWeibo.NAME, "wb1001", "微博小明", "m", null);
		login.findViewById(R.id.weibo_icon).performClick();
		waitFor(() -> App.isLogin);
		Map<String, Object> acc = ShopServer.account("wb1001");
		assertEquals("3", acc.get("type"));
		assertEquals("微博小明", acc.get("name"));
		assertFalse(ShadowToast.showedToast("账号不存在或密码错误"));
		assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
		mc.restart().resume();
		waitFor(() -> texts(selfInfo(mc.get()).getView()).contains("微博小明"));
	}

	/** 个人中心已登录：显示手机号；客服拨号、反馈和关于打开各自界面；退出经确认后注销并清空保存的账号 */
	@Test
	public void selfInfoLoggedIn() {
		MainActivity main = startLoggedIn();
		// The logged-in menu shows the phone number, so that row is what opens the personal
		// center.
		menuRow(main, TEL);
		waitFor(() -> selfInfo(main) != null && texts(selfInfo(main).getView()).contains("退出登录"));
		View v = selfInfo(main).getView();
		assertTrue(texts(v).contains(TEL));
		// The service row must start an ACTION_CALL intent with a tel: URI; the next two rows each
		// start their own activity.
		v.findViewById(R.id.servc).performClick();
		Intent call = started();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:400-123-4567", call.getDataString());
		v.findViewById(R.id.store).performClick();
		assertEquals(CommentActivity.class.getName(), started().getComponent().getClassName());
		v.findViewById(R.id.order).performClick();
		assertEquals(AbortActivity.class.getName(), started().getComponent().getClassName());
		v.findViewById(R.id.logout_view).performClick();
		// Confirms through the sure button found in the dialog's own layout rather than a standard
		// dialog button.
		ShadowDialog.getLatestDialog().findViewById(R.id.sumbit_sure_bt).performClick();
		waitFor(() -> !App.isLogin && texts(v).contains("登录/注册"));
		// After logout App.user is still set but carries id -1, and the alias is cleared to an
		// empty string.
		assertEquals(-1, App.user.getId());
		assertFalse(texts(v).contains("退出登录"));
		assertPrefs("", "", "FALSE");
		assertEquals("", JPushInterface.getAlias(main));
	}

	/** 设置页退出登录：确认后、回复到达前离开设置页，仍注销并清空保存的账号 */
	@Test
	public void settingLogoutAfterLeaving() {
		MainActivity main = startLoggedIn();
		SettingFragment setting = new SettingFragment();
		main.switchContent(setting, "SettingFragment");
		waitFor(() -> setting.getView() != null);
		setting.getView().findViewById(R.id.logout).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// While the lock is held the dialog closes and the fragment is removed, with
		// executePendingTransactions applying the removal at once; only then can the logout reply
		// be handled, so the test shows logout completes without the fragment.
		synchronized (ShopServer.class) { // 服务器先不回复
			waitFor(() -> !dialog.isShowing());
			main.getSupportFragmentManager().beginTransaction().remove(setting).commit();
			main.getSupportFragmentManager().executePendingTransactions();
		}
		waitFor(() -> !App.isLogin);
		assertPrefs("", "", "FALSE");
	}

	/**
	 * Seeds loginpref with the number, MD5 password and autologin TRUE before the start page
	 * opens, so tapping its start image triggers the saved-account login; returns the MainActivity
	 * started after the start page finishes.
	 */
	static MainActivity startLoggedIn() {
		ShopServer.addUser(TEL, GeneralUtil.getMD5Str("abc123"));
		RuntimeEnvironment.getApplication().getSharedPreferences("loginpref", 0).edit().putString("username", TEL)
				.putString("password", GeneralUtil.getMD5Str("abc123")).putString("autologin", "TRUE").commit();
		FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
		first.findViewById(R.id.go_img).performClick();
		waitFor(() -> first.isFinishing());
		MainActivity main = next();
		waitFor(() -> App.isLogin);
		assertEquals(TEL, App.user.getTel());
		return main;
	}

	static SelfInfoFragment selfInfo(MainActivity main) {
		return (SelfInfoFragment) main.getSupportFragmentManager().findFragmentByTag("SelfInfoFragment");
	}

	static ListView openMenu(MainActivity main) {
		waitFor(() -> find(main.getWindow().getDecorView(), "菜单") != null);
		tap(main.getWindow().getDecorView(), "菜单");
		// Returns the menu's ListView through the fragment's static accessor rather than from the
		// view tree.
		return MenuLeftFragment.getListView();
	}

	static void menuRow(MainActivity main, String text) {
		ListView lv = openMenu(main);
		waitFor(() -> find(lv, text) != null);
		// Uses the child index as the list position, which matches only while the list is
		// unscrolled; every child containing the text gets clicked.
		for (int i = 0; i < lv.getChildCount(); i++)
			if (find(lv.getChildAt(i), text) != null) lv.performItemClick(lv.getChildAt(i), i, i);
	}

	static void sendCode(Activity a, String tel) {
		((EditText) a.findViewById(R.id.tel)).setText(tel);
		touchUp(a.findViewById(R.id.send_code));
	}

	static SetPasswordActivity enterCode(Activity a, String tel) {
		sendCode(a, tel);
		InputCodeActivity in = opened(InputCodeActivity.class);
		assertEquals(tel, in.getIntent().getStringExtra("tel"));
		EditText code = (EditText) in.findViewById(R.id.ver_code);
		code.setText("12345");
		touchUp(in.findViewById(R.id.register_btn));
		waitFor(() -> ShadowToast.showedToast("验证码错误，请重新输入"));
		// A wrong code goes first and its error toast must appear; then the code
		// SMSSDK.getSentCode reports for this number is entered.
		code.setText(SMSSDK.getSentCode(tel));
		touchUp(in.findViewById(R.id.register_btn));
		return opened(SetPasswordActivity.class);
	}

	static void setPassword(SetPasswordActivity set, String pwd, String again) {
		((EditText) set.findViewById(R.id.password)).setText(pwd);
		((EditText) set.findViewById(R.id.verify_password)).setText(again);
		touchUp(set.findViewById(R.id.make_sure));
	}

	static String title(Activity a) {
		return ((TextView) a.findViewById(R.id.myTitleText)).getText().toString();
	}

	static void touchUp(View v) {
		// One ACTION_UP event at (0,0) with zero down and event times, used instead of
		// performClick for buttons driven by touch release.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	static <T extends Activity> T opened(Class<T> c) {
		// Peeking leaves the intent queued so next() can take it; the class check follows.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		T a = next();
		assertEquals(c, a.getClass());
		return a;
	}

	static Intent started() {
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		// getNextStartedActivity removes the intent, so each started intent is checked once and in
		// order.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static void assertPrefs(String user, String pwd, String auto) {
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("loginpref", 0);
		// A default of null means a missing key fails even when an empty string is expected.
		assertEquals(user, sp.getString("username", null));
		assertEquals(pwd, sp.getString("password", null));
		assertEquals(auto, sp.getString("autologin", null));
	}
}
