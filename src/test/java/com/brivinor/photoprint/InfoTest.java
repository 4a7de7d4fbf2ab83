/*
 * Covers the info screens and the prompts the server drives. These are the feedback form, the
 * about page with its update check and download, the version check at start, the FAQ and size
 * table, the promotion popup, expired-login handling, and left-menu routing with and without
 * login. Tests change ShopServer's static catalogue (apk, sizes, activity) before building an
 * activity. They then wait for toasts, dialogs, fragments or MyRequestCallBack log lines that mark
 * a server reply.
 */
package com.brivinor.photoprint;

import static com.brivinor.photoprint.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import com.brivinor.photoprint.base.App;
import com.brivinor.photoprint.ui.activity.*;
import com.brivinor.photoprint.ui.fragment.*;
import com.brivinor.photoprint.util.GeneralUtil;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {

	@Before
	public void setUp() throws Exception {
		server();
		photos(1024, 768);
	}

	/** 意见反馈：联系方式不是邮箱时被拒；邮箱和建议存到服务器，显示感谢 */
	@Test
	public void feedback() {
		CommentActivity a = Robolectric.buildActivity(CommentActivity.class).setup().get();
		type(a.findViewById(R.id.content), "照片颜色很正，希望多些尺寸");
		// A phone number in the contact field is rejected as not an email, and the activity stays
		// open.
		type(a.findViewById(R.id.contact), "13800138000");
		a.findViewById(R.id.ok_ib).performClick();
		assertEquals("请输入正确的邮箱地址", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		type(a.findViewById(R.id.contact), "li.ming@example.com");
		a.findViewById(R.id.ok_ib).performClick();
		waitFor(() -> "非常感谢您的宝贵建议".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(a.isFinishing());
		// The server holds exactly one entry, so the rejected attempt never reached it.
		assertEquals("[{contact=li.ming@example.com, content=照片颜色很正，希望多些尺寸}]", ShopServer.feedbacks().toString());
	}

	/** 关于我们：版本号、欢迎页、用户协议；检查更新：已是最新，或服务器的新版本提示，下载安装包并请求安装 */
	@Test
	public void about() throws Exception {
		AbortActivity a = Robolectric.buildActivity(AbortActivity.class).setup().get();
		assertTrue(texts(a).contains("V1.0"));
		a.findViewById(R.id.llayout_wel_come).performClick();
		// The explicit type argument is needed because the result goes straight into texts(...),
		// with no assignment to infer the type from.
		assertTrue(texts(TestSupport.<WelComeActivity>next()).contains("欢迎使用"));
		a.findViewById(R.id.llayout_userStip).performClick();
		UserAgreementActivity u = next();
		String url = shadowOf((WebView) u.findViewById(R.id.web_view)).getLastLoadedUrl();
		assertEquals("file:///android_asset/user_agreement.html", url);
		// The "\A" delimiter makes Scanner return the whole asset as one token.
		assertTrue(new Scanner(u.getAssets().open("user_agreement.html"), "UTF-8").useDelimiter("\\A").next().contains("用户协议"));

		// With the catalogue's default version, the check finds the app up to date, so it shows a
		// toast and no dialog.
		a.findViewById(R.id.rl_version).performClick();
		waitFor(() -> "恭喜您，已经是最新版本啦！".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Setting versionCode 2 puts the server's version above the app's, so the same tap now
		// shows the update dialog.
		apk(2, "0");
		a.findViewById(R.id.rl_version).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("微冲印 2.0：新版本", shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The check uses peek, which does not consume, so the following getNextStartedActivity
		// still returns the install intent.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The file named by the intent's data path must hold exactly the bytes the server served.
		assertEquals("PK photoprint update (stand-in apk)",
				new String(Files.readAllBytes(new File(install.getData().getPath()).toPath()), StandardCharsets.UTF_8));
	}

	/** 启动时检查版本：相同不提示；更高时显示更新提示，forcedUpdate 为 "1" 时是不能取消的强制更新 */
	@Test
	public void versionCheckAtStart() {
		Robolectric.buildActivity(FirstActivity.class).setup();
		// Waiting for the reply that carries "versionCode" makes the missing dialog a real result
		// and not just a check made too early.
		waitFor(() -> replied("versionCode"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		apk(2, "0");
		Robolectric.buildActivity(FirstActivity.class).setup();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("微冲印 2.0：新版本", shadowOf(d).getMessage().toString());
		// With forcedUpdate "0" the dialog can be dismissed and offers "以后再说".
		assertTrue(shadowOf(d).isCancelable());
		assertEquals("以后再说", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		apk(2, "1");
		Robolectric.buildActivity(FirstActivity.class).setup();
		// The earlier dialog d stays the latest until a new one appears, so the wait compares
		// against d and not against null.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != d);
		AlertDialog forced = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(forced.isShowing());
		assertFalse(shadowOf(forced).isCancelable());
		// The forced dialog's negative button has empty text.
		assertEquals("", forced.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
	}

	/** 常见问题载入本地页面；规格描述按服务器的尺寸每种一张卡片“N寸(￥价格)” */
	@Test
	public void faqAndSizeTable() throws Exception {
		MainActivity main = main();
		// The size table is built from App.sizeList, so the test waits for all six sizes first.
		waitFor(() -> App.sizeList.length == 6);
		row(main, "常见问题");
		waitFor(() -> screen(main) instanceof FAQInfoFragment);
		WebView web = (WebView) main.findViewById(R.id.web_view);
		assertEquals("file:///android_asset/faq_detail.html", shadowOf(web).getLastLoadedUrl());
		assertNotNull(main.getAssets().open("faq_detail.html"));
		row(main, "规格描述");
		waitFor(() -> texts(main).contains("10寸(￥5.00)"));
		String cards = texts(main.findViewById(R.id.sizeLL)).toString();
		// Cards follow the server's order, each formatted as "N寸(￥price)".
		assertEquals("[4寸(￥0.50), 5寸(￥0.60), 6寸(￥0.80), 7寸(￥1.20), 8寸(￥2.00), 10寸(￥5.00)]", cards);
	}

	/** 服务器答不出尺寸时，规格描述照样打开，没有卡片 */
	@Test
	public void sizeTableWithoutSizes() {
		// A null "sizes" entry makes the size request fail, which the app reports with the
		// "尺寸获取失败" toast.
		ShopServer.catalogue.put("sizes", null);
		MainActivity main = main();
		waitFor(() -> "尺寸获取失败".equals(ShadowToast.getTextOfLatestToast()));
		row(main, "规格描述");
		waitFor(() -> screen(main) instanceof SizeInfoFragment);
		waitFor(() -> main.findViewById(R.id.sizeLL) != null);
		// Running main-looper tasks posted up to 300 ms ahead means the zero child count is final,
		// not just early.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(0, ((ViewGroup) main.findViewById(R.id.sizeLL)).getChildCount());
	}

	/** 活动提示：状态 "0" 不弹出；"1" 弹出活动框，点“我知道了”关闭 */
	@Test
	public void promotionPopup() {
		main();
		// The promotion reply with status "0" has arrived before the test asserts that no popup
		// showed.
		waitFor(() -> replied("\"status\":\"0\""));
		assertNull(promotion());
		ShopServer.catalogue.put("activity", "1");
		main();
		waitFor(() -> promotion() != null);
		Dialog d = promotion();
		assertTrue(d.isShowing());
		View box = (View) d.findViewById(R.id.i_know_tv).getParent();
		Rect seen = new Rect();
		// The box is visible on screen and its visible height equals its full height, so no part
		// of it is clipped.
		assertTrue(box.getGlobalVisibleRect(seen) && seen.height() == box.getHeight());
		d.findViewById(R.id.i_know_tv).performClick();
		assertFalse(d.isShowing());
	}

	/** 登录失效：服务器对请求答 403 时提示重新登录，清除用户，打开登录界面 */
	@Test
	public void expiredLogin() {
		// Saved credentials and a token the server rejects make the address request come back with
		// 403.
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("loginpref", 0);
		sp.edit().putString("username", "13800138000").putString("password", "123456").putString("autologin", "TRUE").commit();
		App.isLogin = true;
		App.user.setId(7);
		App.token = "服务器已不认的令牌";
		MainActivity main = main();
		row(main, "收货地址");
		waitFor(() -> "登录失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(App.isLogin);
		// Handling the 403 resets the user id to -1, blanks the saved username and turns autologin
		// to "FALSE".
		assertEquals(-1, App.user.getId());
		assertEquals("", sp.getString("username", null));
		assertEquals("FALSE", sp.getString("autologin", null));
		assertEquals(LoginActivity.class.getName(), lastStarted().getComponent().getClassName());
	}

	/** 左侧菜单：每行打开它的界面；未登录时购物车、订单、地址先去登录，登录后打开各自界面 */
	@Test
	public void leftMenu() {
		// Registering the user lets the later logIn succeed.
		ShopServer.addUser("13800138000", GeneralUtil.getMD5Str("123456"));
		MainActivity main = main();
		// These rows open without login; each pair maps a menu label to the simple class name of
		// the fragment it should show.
		String[][] rows = { { "规格描述", "SizeInfoFragment" }, { "常见问题", "FAQInfoFragment" }, { "登录/注册", "SelfInfoFragment" },
				{ "我要冲印", "ChoosePhotosFragment" } };
		for (String[] r : rows) {
			row(main, r[0]);
			waitFor(() -> screen(main) != null && screen(main).getClass().getSimpleName().equals(r[1]));
		}
		ListView list = MenuLeftFragment.getListView();
		// The view from position 1 is reused as the convertView for position 2. The click must act
		// on position 2 and set the shopping-cart action, whatever the reused view first showed.
		View recycled = list.getAdapter().getView(2, list.getAdapter().getView(1, null, list), list); // “我要冲印”的行复用给“购物车”
		list.performItemClick(recycled, 2, 2);
		assertEquals("isToShoppingCarList", App.NO_LONGIN_ACTION);
		String[][] needLogin = { { "购物车", "isToShoppingCarList" }, { "收货地址", "isToAddressList" }, { "我的订单", "isToOrderList" } };
		for (String[] r : needLogin) {
			row(main, r[0]);
			assertEquals(r[1], App.NO_LONGIN_ACTION);
			// lastStarted only peeks, so the login intent stays queued for next() below.
			assertEquals(LoginActivity.class.getName(), lastStarted().getComponent().getClassName());
		}
		LoginActivity login = next();
		logIn(login, "13800138000", "123456");
		// After login, the pending action left by the last row, "我的订单", opens MyOrderFragment.
		waitFor(() -> screen(main) instanceof MyOrderFragment);
		assertTrue(App.isLogin);
		row(main, "购物车");
		waitFor(() -> screen(main) instanceof ShoppingCarFragment);
		row(main, "收货地址");
		waitFor(() -> screen(main) instanceof ChooseAddressFragment);
	}

	/**
	 * Each call builds and sets up a new MainActivity.
	 */
	static MainActivity main() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** 打开左侧菜单，点写着 label 的一行 */
	static void row(MainActivity main, String label) {
		main.showLeftMenu(null);
		ListView list = MenuLeftFragment.getListView();
		// All seven menu rows must be laid out before the search, or a label could look missing.
		waitFor(() -> list.getChildCount() == 7);
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).contains(label)) {
				list.performItemClick(list.getChildAt(i), i, i);
				return;
			}
		// A missing label fails the test here.
		throw new AssertionError("菜单里没有 " + label);
	}

	/**
	 * Returns the fragment now in the container, or null before one is added.
	 */
	static Fragment screen(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	static void type(android.view.View v, String text) {
		((EditText) v).setText(text);
	}

	@SuppressWarnings("unchecked")
	static void apk(int versionCode, String forced) {
		Map<String, Object> apk = (Map<String, Object>) ShopServer.catalogue.get("apk");
		apk.put("versionCode", versionCode);
		apk.put("versionDesc", "微冲印 2.0：新版本");
		apk.put("forcedUpdate", forced);
	}

	static Intent lastStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
	}

	/** 服务器的回复已到主线程（MyRequestCallBack 记下每个回复） */
	static boolean replied(String part) {
		// A substring of any message logged under the "MyRequestCallBack" tag counts as a match.
		for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("MyRequestCallBack"))
			if (l.msg.contains(part)) return true;
		return false;
	}

	/**
	 * Finds the promotion popup through its "我知道了" view; the result is null when no such dialog is
	 * showing.
	 */
	static Dialog promotion() {
		return shownDialog(R.id.i_know_tv);
	}
}
