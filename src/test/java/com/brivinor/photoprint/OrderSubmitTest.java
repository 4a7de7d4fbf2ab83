/*
 * Covers confirming and submitting an order. fresh() resets the server, registers and logs in
 * through the real LoginActivity, and adds one address through AddAddressActivity. cart() stores a
 * cart whose photos are small files on disk, confirm() opens NewOrderActivity and waits for the
 * express line and share dialog, address() picks the first address, and submit() accepts the
 * mobile-data prompt. submit() and queued() expect the caller to hold the ShopServer.class
 * monitor: queued() waits on it to let the server answer, and holding it keeps uploads mid-way
 * while the queue is inspected.
 */
package com.brivinor.photoprint;

import static com.brivinor.photoprint.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.brivinor.photoprint.base.App;
import com.brivinor.photoprint.base.Constants;
import com.brivinor.photoprint.po.MediaModel;
import com.brivinor.photoprint.po.Order;
import com.brivinor.photoprint.po.ShoppingCart;
import com.brivinor.photoprint.po.SizeBean;
import com.brivinor.photoprint.ui.activity.AddAddressActivity;
import com.brivinor.photoprint.ui.activity.LoginActivity;
import com.brivinor.photoprint.ui.activity.NewOrderActivity;
import com.brivinor.photoprint.ui.activity.OrderDetailActivity;
import com.brivinor.photoprint.upload.UploadInfo;
import com.brivinor.photoprint.util.AppUtil;
import com.brivinor.photoprint.util.GeneralUtil;
import com.lidroid.xutils.db.sqlite.Selector;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class OrderSubmitTest {

	@Before
	public void setUp() throws Exception {
		fresh();
	}

	/** 确认订单：每个购物车一行、默认第一种快递、合计；分享到朋友圈报没有微信；选地址和快递；移动网络先问，提交后购物车记下订单，照片排进上传队列，打开订单详情 */
	@Test
	public void confirmAndSubmitOrder() throws Exception {
		// Two carts: 2 × 0.50 + 1 × 0.80 = 1.80, plus 8.00 express gives ￥9.8.
		ActivityController<NewOrderActivity> c = confirm(cart(4, "0.50", 2), cart(6, "0.80", 1));
		NewOrderActivity a = c.get();
		assertTrue(texts(a).containsAll(Arrays.asList("4寸柯达金彩光面照片", "￥0.50/张", "2张", "￥0.80/张", "1张", "圆通快递8.00", "￥9.8")));
		shownDialog(R.id.share_btn).findViewById(R.id.share_btn).performClick();
		// The share attempt is answered by a notification whose ticker says no client is
		// installed.
		waitFor(() -> "没有安装微信客户端，无法分享".equals(String.valueOf(notice(165191050))));
		a.findViewById(R.id.addressRL).performClick();
		address(c);
		a.findViewById(R.id.expressRL).performClick();
		ListView lv = (ListView) next().findViewById(R.id.express_lv);
		waitFor(() -> lv.getAdapter() != null);
		// Position 1 picks the second express; 1.80 + 15.00 = ￥16.8.
		lv.performItemClick(null, 1, 1);
		// The picker's result arrives as the next started intent and is fed back through
		// newIntent.
		c.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertTrue(texts(a).toString(), texts(a).containsAll(Arrays.asList("张三", "13912345678", "收货地址：安徽省安庆市枞阳县人民路1号", "顺丰快递15.00", "￥16.8")));
		a.findViewById(R.id.goto_pay).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(texts(ask.getWindow().getDecorView()).contains("当前网络为非WiFi,可能会使用部分流量，是否上传?"));
		String code;
		// Holding the lock keeps uploads from finishing, so the queue is checked with all three
		// entries present; they reach the server only after the block exits.
		synchronized (ShopServer.class) {
			code = submit(ask.getWindow().getDecorView());
			assertEquals("图片正在上传", String.valueOf(notice(100)));
			List<UploadInfo> queue = App.dbUtils.findAll(UploadInfo.class);
			assertEquals(3, queue.size());
			for (UploadInfo u : queue) assertEquals(code, u.getParam2());
		}
		Map<String, Object> order = ShopServer.order(code);
		assertEquals("1", order.get("status"));
		assertEquals("16.80", order.get("realFee"));
		assertEquals("3", order.get("photoCount"));
		waitFor(() -> a.isFinishing() && App.mShoppingCartList.isEmpty() && App.selectedMediaModelList.isEmpty());
		// Both carts now carry the order number with status 1.
		List<ShoppingCart> carts = App.dbUtils.findAll(Selector.from(ShoppingCart.class).where("order_no", "=", code).and("status", "=", 1));
		assertEquals(2, carts.size());
		assertNotNull(App.dbUtils.findFirst(Selector.from(Order.class).where("order_no", "=", code)));
		waitFor(() -> ShopServer.uploadedFiles(code).size() == 3);
	}

	/** 下单出错：没选收货人提示“请选择收货人”；移动网络下问是否上传时点取消，不提交 */
	@Test
	public void payNeedsAddressAndMobileDataAsks() throws Exception {
		ActivityController<NewOrderActivity> c = confirm(cart(4, "0.50", 1));
		// Without an address the pay button only shows a toast.
		c.get().findViewById(R.id.goto_pay).performClick();
		assertEquals("请选择收货人", ShadowToast.getTextOfLatestToast());
		c.get().findViewById(R.id.addressRL).performClick();
		address(c);
		c.get().findViewById(R.id.goto_pay).performClick();
		// Cancelling the prompt must start nothing and keep the screen open.
		tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "取消");
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertFalse(c.get().isFinishing());
	}

	// ---- 下单用的准备，UploadTest 也用 ----

	static String account = "13912345678";

	/** 新的一次运行：清空服务器和上传单例，注册并登录，加一个收货地址 */
	static void fresh() throws Exception {
		server();
		ShopServer.addUser(account, GeneralUtil.getMD5Str("123456"));
		// Logs in through the real screen so the app fills App.user and its token itself.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		logIn(login, account, "123456");
		waitFor(() -> App.isLogin);
		AddAddressActivity add = Robolectric.buildActivity(AddAddressActivity.class, new Intent().putExtra("isAdd", true)).setup().get();
		((EditText) add.findViewById(R.id.name_et)).setText("张三");
		((EditText) add.findViewById(R.id.tel_et)).setText(account);
		((EditText) add.findViewById(R.id.postcode_et)).setText("246000");
		((EditText) add.findViewById(R.id.city_et)).setText("安徽省安庆市枞阳县");
		((EditText) add.findViewById(R.id.address_et)).setText("人民路1号");
		add.findViewById(R.id.ok_ib).performClick();
		waitFor(() -> add.isFinishing());
		// Cleared so each test only sees activity starts it caused.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
	}

	/** 按 ChooseModleActivity2 的做法存一个购物车：n 张照片（带压缩图） */
	static ShoppingCart cart(int size, String price, int n) throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		List<MediaModel> list = new ArrayList<MediaModel>();
		ShoppingCart s = new ShoppingCart(list, App.user, 0, new SizeBean(size, price), n);
		// The generated id also names the photo files and the compressed folder.
		s.setShoppingCartId(AppUtil.getID());
		s.setProp(size + "寸柯达金彩光面照片");
		// Compressed copies go under the pictures directory in UPLOAD_PATH/<cartId>_temp.
		File dir = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES), Constants.UPLOAD_PATH + "/" + s.getShoppingCartId() + "_temp");
		for (int i = 0; i < n; i++) {
			// The original file name holds the cart id and index, so carts never share files.
			MediaModel m = new MediaModel(file(new File(ctx.getExternalFilesDir(null), "DCIM"), "IMG_" + s.getShoppingCartId() + i + ".jpg"), true);
			m.new_url = file(dir, "IMG_" + i + ".jpg");
			m.chooseSize = size;
			list.add(m);
		}
		// The cart is saved first; each photo then points at it and is saved with saveBindingId.
		App.dbUtils.saveOrUpdate(s);
		for (MediaModel m : list) {
			m.uploadInfo = s;
			App.dbUtils.saveBindingId(m);
		}
		// Also fills App's in-memory selection and size-to-cart map.
		App.selectedMediaModelList.addAll(list);
		App.mShoppingCartList.put(size, s);
		return s;
	}

	static String file(File dir, String name) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		// Contents "photo " plus the name make each file distinct and non-empty.
		out.write(("photo " + name).getBytes("UTF-8"));
		out.close();
		return f.getAbsolutePath();
	}

	/** 从购物车“去结算”打开确认订单，等快递和分享框 */
	static ActivityController<NewOrderActivity> confirm(ShoppingCart... carts) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewOrderActivity.class)
				.putParcelableArrayListExtra("mShoppingCartList", new ArrayList<ShoppingCart>(Arrays.asList(carts)));
		ActivityController<NewOrderActivity> c = Robolectric.buildActivity(NewOrderActivity.class, intent).setup();
		waitFor(() -> shownDialog(R.id.share_btn) != null
				&& ((TextView) c.get().findViewById(R.id.expressView)).length() > 0);
		return c;
	}

	/** 在选地址界面点第一个地址，带回确认订单 */
	static void address(ActivityController<NewOrderActivity> c) {
		ListView lv = (ListView) next().findViewById(R.id.address_lv);
		waitFor(() -> lv.getAdapter() != null);
		lv.performItemClick(null, 1, 1);
		c.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** 调用方拿着服务器锁：等待时放开锁让订单提交，订单回复后一条条跑主线程，打开订单详情后停下，等后台把照片排进上传队列、发出通知 */
	static void queued() throws Exception {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Up to 1000 rounds until an activity is started: when the looper is idle, wait(10)
		// releases the ShopServer.class monitor so the server can answer (calling without holding
		// it throws IllegalMonitorStateException); otherwise one main task runs. Stopping at the
		// first start leaves later tasks queued.
		for (int i = 0; i < 1000 && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null; i++)
			if (main.isIdle()) ShopServer.class.wait(10);
			else main.runOneTask();
		// Then polls up to 500 × 10 ms for notification 100, posted by the background queueing.
		for (int i = 0; i < 500 && notice(100) == null; i++)
			Thread.sleep(10);
	}

	/** 确认订单、选地址、点去支付，返回移动网络下问是否上传的对话框 */
	static View ready(ShoppingCart... carts) {
		ActivityController<NewOrderActivity> c = confirm(carts);
		c.get().findViewById(R.id.addressRL).performClick();
		address(c);
		c.get().findViewById(R.id.goto_pay).performClick();
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** 在对话框上点确定提交，返回订单号；调用方拿着服务器锁，照片停在上传途中 */
	static String submit(View ask) throws Exception {
		tap(ask, "确定");
		queued();
		Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
		return detail.getStringExtra("orderNo");
	}

	static CharSequence notice(int id) {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Ticker text of notification id, or null when none was posted.
		return shadowOf(nm).getNotification(id) == null ? null : shadowOf(nm).getNotification(id).tickerText;
	}
}
