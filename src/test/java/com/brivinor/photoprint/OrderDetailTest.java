/*
 * Checks the order detail screen against the local shop server. Orders are created with
 * OrderListTest's HTTP helpers and moved through states with ShopServer.pay and ship, or for the
 * local case written straight to the database. detail() opens OrderDetailActivity with an orderNo
 * extra and waits until the expected status text is on screen. Assertions read screen text,
 * toasts, started intents, the clipboard and the server's copy of the order.
 */
package com.brivinor.photoprint;

import static com.brivinor.photoprint.OrderListTest.*;
import static com.brivinor.photoprint.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.alipay.sdk.app.PayTask;
import com.brivinor.photoprint.base.App;
import com.brivinor.photoprint.po.MediaModel;
import com.brivinor.photoprint.po.Order;
import com.brivinor.photoprint.po.ShoppingCart;
import com.brivinor.photoprint.po.SizeBean;
import com.brivinor.photoprint.ui.activity.MainActivity;
import com.brivinor.photoprint.ui.activity.OrderDetailActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class OrderDetailTest {

	@Before
	public void setUp() throws Exception {
		server();
		// One device photo, given as a width/height pair; order() reuses it for every photo it
		// orders.
		photos(1024, 768);
		login();
	}

	/** 待付款订单：详情显示状态、收货人、地址、商品行、快递费和合计；支付宝答未付款时提示支付失败，答 9000 时照片标为已冲印并回到主界面 */
	@Test
	public void payUnpaidOrder() throws Exception {
		// Three photos at 0.50 each plus 8.00 shipping: 1.50 + 8.00 = 9.50, the total checked
		// below.
		String code = order(3);
		Robolectric.buildActivity(MainActivity.class).setup();
		OrderDetailActivity detail = detail(code, "待付款");
		String screen = texts(detail).toString();
		for (String s : new String[] { code, "收货人：张三", "13912345678", "收货地址：安徽省安庆市枞阳县幸福路1号", "4寸光面照片",
				"￥0.50/张", "3张", "快递费：8.00元", "￥9.50", "立即付款" })
			assertTrue(s + " in " + screen, screen.contains(s));
		// First attempt: PayTask answers not paid unless setNextResultPaid was called, so the
		// server keeps status "1" and no photo is marked printed.
		detail.findViewById(R.id.pay_layout_1).performClick();
		waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("1", ShopServer.order(code).get("status"));
		assertFalse(detail.isFinishing() || App.dbUtils.findAll(MediaModel.class).get(0).isPrint());
		// Cleared so the final check sees only the start caused by the successful payment.
		shadowOf(detail.getApplication()).clearNextStartedActivities();
		PayTask.setNextResultPaid();
		detail.findViewById(R.id.pay_layout_1).performClick();
		waitFor(() -> detail.isFinishing());
		List<MediaModel> photos = App.dbUtils.findAll(MediaModel.class);
		assertEquals(3, photos.size());
		for (MediaModel m : photos)
			assertTrue(m.isPrint());
		assertEquals(MainActivity.class.getName(), shadowOf(detail.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	/** 实付 0.00 的待付款订单：点立即付款直接提示支付成功并回到主界面，不经支付宝 */
	@Test
	public void freeOrderPaysWithoutAlipay() throws Exception {
		String code = order(2);
		// The server's realFee of 0.00 takes the pay button down a path that needs no payment
		// reply; the toast and finishing are asserted right after the click, without waiting.
		ShopServer.order(code).put("realFee", "0.00");
		OrderDetailActivity detail = detail(code, "待付款");
		detail.findViewById(R.id.pay_layout_1).performClick();
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		assertTrue(detail.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
	}

	/** 待发货点催单得到提醒；发货后显示快递和单号，复制、查看物流复制单号并打开快递查询页，确认收货后订单变为已收货 */
	@Test
	public void shippedOrderCopiesExpressAndConfirmsReceipt() throws Exception {
		String code = order(1);
		// Paid on the server, so the pay button now only shows a reminder.
		ShopServer.pay(code);
		OrderDetailActivity paid = detail(code, "待发货");
		paid.findViewById(R.id.pay_layout_1).performClick();
		assertEquals("亲，我们将尽快为您发货", ShadowToast.getTextOfLatestToast());
		// Shipping happens after the first detail screen loaded, so a new screen is opened to load
		// the shipped state.
		ShopServer.ship(code, "圆通快递", "YT9876543210");
		OrderDetailActivity detail = detail(code, "待收货");
		assertTrue(texts(detail).containsAll(Arrays.asList("圆通快递", "YT9876543210", "查看物流", "确认收货")));
		ClipboardManager clip = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
		tap(detail.getWindow().getDecorView(), "复制");
		assertEquals("YT9876543210", clip.getPrimaryClip().getItemAt(0).getText().toString());
		// Emptied so the next assertion proves 查看物流 copies the number again, not that it was left
		// over.
		clip.setText("");
		tap(detail.getWindow().getDecorView(), "查看物流");
		assertEquals("YT9876543210", clip.getPrimaryClip().getItemAt(0).getText().toString());
		Intent web = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.kuaidi100.com", web.getDataString());
		tap(detail.getWindow().getDecorView(), "确认收货");
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(texts(ask.getWindow().getDecorView()).contains("亲，宝贝已经收到了吗？"));
		tap(ask.getWindow().getDecorView(), "确定");
		waitFor(() -> detail.isFinishing());
		assertEquals("确认成功，快去已收货列表查看宝贝吧", ShadowToast.getTextOfLatestToast());
		// Confirming receipt moves the server status to "5".
		assertEquals("5", ShopServer.order(code).get("status"));
	}

	/** 未登录时详情读本地数据库的订单：显示它的商品行，实付等于原价加快递费时不显示活动价 */
	@Test
	public void localOrderShowsItsGoods() throws Exception {
		// The order, a size with its price and a cart linked to both are stored locally; oldCount
		// 3 and price 0.50 give the 3张 and ￥0.50/张 lines.
		App.user.setId(-1);
		Order order = new Order("L1001", "2024-05-01", "1", "张三", "13912345678", "幸福路1号", "9.50", "8.00", "圆通快递", null);
		// 9.50 equals 3 × 0.50 + 8.00, the case where no activity price row is shown.
		order.setRealPrice("9.50");
		App.dbUtils.saveOrUpdate(order);
		SizeBean size = new SizeBean();
		size.setId(4);
		size.setPrice("0.50");
		App.dbUtils.saveOrUpdate(size);
		ShoppingCart cart = new ShoppingCart();
		cart.setShoppingCartId("g-local");
		cart.setProp("4寸光面照片");
		cart.setOldCount(3);
		cart.setSize(size);
		cart.setOrder(order);
		App.dbUtils.saveOrUpdate(cart);
		OrderDetailActivity detail = detail("L1001", "待付款");
		String screen = texts(detail).toString();
		for (String s : new String[] { "4寸光面照片", "￥0.50/张", "3张", "￥9.50" })
			assertTrue(s + " in " + screen, screen.contains(s));
		assertEquals(View.GONE, detail.findViewById(R.id.activity_price_layout).getVisibility());
	}

	/** 如同订单列表点一行：带 orderNo 打开详情，等 GET_ORDER_DETAIL 的状态显示出来 */
	static OrderDetailActivity detail(String code, String status) {
		Intent intent = new Intent(App.mContext, OrderDetailActivity.class).putExtra("orderNo", code);
		// setup() runs create through resume; the status then arrives asynchronously, hence the
		// wait.
		OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, intent).setup().get();
		waitFor(() -> texts(detail).contains(status));
		return detail;
	}
}
