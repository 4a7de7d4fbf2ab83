/*
 * Tests the My Orders tabs and hosts helpers used by the other order and network tests. login()
 * and order() call the shop server over HTTP through post() and write the matching user, cart and
 * photo rows into App's database as the app would. Tests reach the order tabs through the menu or
 * switchContent, switch tabs by tapping labels, read each ViewPager page through page(), and pick
 * rows with clickRow(), which goes through onItemClick like a user tap.
 */
package com.brivinor.photoprint;

import static com.brivinor.photoprint.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brivinor.photoprint.adapter.MyOrderListViewItemAdapter;
import com.brivinor.photoprint.adapter.OrderPagerAdapter;
import com.brivinor.photoprint.base.App;
import com.brivinor.photoprint.po.MediaModel;
import com.brivinor.photoprint.po.Order;
import com.brivinor.photoprint.po.ShoppingCart;
import com.brivinor.photoprint.ui.activity.MainActivity;
import com.brivinor.photoprint.ui.activity.OrderDetailActivity;
import com.brivinor.photoprint.ui.fragment.ChoosePhotosFragment;
import com.brivinor.photoprint.ui.fragment.MyOrderFragment;
import com.brivinor.photoprint.util.GeneralUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class OrderListTest {

	@Before
	public void setUp() throws Exception {
		server();
		photos(1024, 768);
	}

	/** 我的订单：五个标签各列出该状态的订单，点一行进订单详情，空标签的“去选照片”回到选照片 */
	@Test
	public void tabsListOrdersByStatus() throws Exception {
		// Three orders left in three states: unpaid with 3 photos, paid with 2, and paid then
		// shipped with 1.
		login();
		String unpaid = order(3), paid = order(2), shipped = order(1);
		ShopServer.pay(paid);
		ShopServer.pay(shipped);
		ShopServer.ship(shipped, "圆通快递", "YT123");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("ChoosePhotosFragment") != null);
		tap(main.getWindow().getDecorView(), "菜单");
		ListView menu = (ListView) main.findViewById(R.id.id_listview_categories);
		waitFor(() -> find(menu, "我的订单") != null);
		clickRow(menu, "我的订单");
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("MyOrderFragment") instanceof MyOrderFragment);
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		String[] tabs = { "全部", "待付款", "待发货", "待收货", "已收货" };
		// Expected codes per tab in tab order; the 全部 tab waits for the last created order, the
		// empty 已收货 tab for its 去选照片 text.
		String[][] shown = { { shipped, paid, unpaid }, { unpaid }, { paid }, { shipped }, {} };
		for (int i = 0; i < tabs.length; i++) {
			tap(main.getWindow().getDecorView(), tabs[i]);
			// Copies of the loop values, since the waitFor lambda needs effectively final locals.
			int n = i;
			String[] want = shown[i];
			waitFor(() -> page(pager, n) != null && texts(page(pager, n)).toString().contains(want.length == 0 ? "去选照片" : "订单号：" + want[0]));
			String screen = texts(page(pager, n)).toString();
			for (String code : new String[] { unpaid, paid, shipped })
				assertEquals(tabs[i] + screen, Arrays.asList(want).contains(code), screen.contains("订单号：" + code));
			if (i == 0)
				for (String s : new String[] { "待付款", "待发货", "待收货", "4寸光面照片", "收货地址：安徽省安庆市枞阳县幸福路1号", "￥0.50", "×3", "￥9.50" })
					assertTrue(s + " in " + screen, screen.contains(s));
			if (i == 1) {
				// Clicking the unpaid row must start OrderDetailActivity carrying that order's
				// number.
				clickRow((ListView) main.findViewById(R.id.to_pay_listview), "订单号：" + unpaid);
				Intent detail = shadowOf(main).getNextStartedActivity();
				assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
				assertEquals(unpaid, detail.getStringExtra("orderNo"));
			}
		}
		// Tab 4 is empty, so its 去选照片 button leads back to the photo chooser.
		tap(page(pager, 4), "去选照片");
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("ChoosePhotosFragment") instanceof ChoosePhotosFragment);
		assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** 服务器答非 200（按状态筛选时出错），或连不上服务器时下拉刷新：已收货、全部的刷新头停下，并提示获取订单失败 */
	@Test
	public void failedListsStopRefreshing() throws Exception {
		login();
		// The server copy of a new order loses its status, which makes status filtering fail with
		// a non-200 answer.
		ShopServer.order(order(1)).remove("status");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("ChoosePhotosFragment") != null);
		// Opens the orders fragment directly rather than through the menu.
		main.switchContent(new MyOrderFragment(), "MyOrderFragment");
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("MyOrderFragment") instanceof MyOrderFragment);
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// Reflection reaches ShopServer's static server so the test can stop it mid-test.
		Field server = ShopServer.class.getDeclaredField("server");
		server.setAccessible(true);
		try {
			// Three rounds: k 0 opens 已收货 with the broken order, k 1 stops the server and pulls
			// 已收货 to refresh, k 2 pulls 全部 (tab 0) while the server is still down.
			for (int k = 0; k < 3; k++) {
				int i = k == 2 ? 0 : 4;
				if (k == 1) {
					((HttpServer) server.get(null)).stop(0);
					server.set(null, null);
				}
				// Resets toasts so showedToast only sees this round's message.
				ShadowToast.reset();
				tap(main.getWindow().getDecorView(), i == 0 ? "全部" : "已收货");
				if (k > 0) {
					View list = page(pager, i).findViewById(i == 0 ? R.id.all_order_list_view : R.id.to_receive_listview);
					// A finger down at y 10 dragged to y 1000 and released triggers the list's
					// pull-to-refresh.
					list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
					list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 1000, 0));
					list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 1000, 0));
				}
				// The header hint back at 下拉刷新 shows the refresh was stopped after the failure.
				waitFor(() -> ShadowToast.showedToast("获取订单失败") && page(pager, i) != null && page(pager, i).findViewById(R.id.xlistview_header_hint) != null
						&& "下拉刷新".equals(((TextView) page(pager, i).findViewById(R.id.xlistview_header_hint)).getText().toString()));
			}
		} finally {
			// Restarted in finally so later tests find a running server even if an assertion
			// fails.
			ShopServer.start();
		}
	}

	/** 列表行复用：购物车、待发货订单用过的行再显示待付款订单时，按钮重新显示“去支付” */
	@Test
	public void recycledRowShowsPayButton() {
		// Statuses "4", "1" and "2", then "1" again, so the last bind of the shared row is an
		// unpaid order.
		Order cart = new Order(), unpaid = new Order(), paid = new Order();
		cart.setOrderStatus("4");
		unpaid.setOrderStatus("1");
		paid.setOrderStatus("2");
		MyOrderListViewItemAdapter adapter = new MyOrderListViewItemAdapter(App.mContext, Arrays.asList(cart, unpaid, paid, unpaid));
		ListView list = new ListView(App.mContext);
		// The row made for position 0 is passed back as convertView for positions 1 to 3;
		// assertSame proves the adapter reused it.
		View row = adapter.getView(0, null, list);
		TextView pay = (TextView) row.findViewById(R.id.pay_order);
		for (int i = 1; i < 4; i++)
			assertSame(row, adapter.getView(i, row, list));
		assertEquals(View.VISIBLE, pay.getVisibility());
		assertEquals("去支付", pay.getText().toString());
	}

	/** 点列表里写着这段文字的一行，如同用户点它（走 onItemClick） */
	static void clickRow(ListView list, String text) {
		// Only laid-out children are searched; the adapter position is the first visible position
		// plus the child index.
		for (int i = 0; i < list.getChildCount(); i++)
			if (find(list.getChildAt(i), text) != null) {
				int pos = list.getFirstVisiblePosition() + i;
				list.performItemClick(list.getChildAt(i), pos, list.getItemIdAtPosition(pos));
				return;
			}
		throw new AssertionError("列表里没有 " + text + "：" + texts(list));
	}

	static View page(ViewPager pager, int i) {
		// The fragment's view, null until the pager has created that page.
		return ((OrderPagerAdapter) pager.getAdapter()).getItem(i).getView();
	}

	/** 以应用的方式登录：LOGIN 得到的用户和令牌写入 App，如同 LoginActivity.login */
	static void login() throws Exception {
		// The MD5 digest is both registered and sent, so the server sees the same password the app
		// would send.
		String pwd = GeneralUtil.getMD5Str("123456");
		ShopServer.addUser("13912345678", pwd);
		Map<String, Object> r = post(ShopServer.LOGIN, "account", "13912345678", "pwd", pwd);
		Map<?, ?> u = (Map<?, ?>) r.get("user");
		// Jackson decodes JSON integers as Integer, so the cast holds.
		App.user.setId((Integer) u.get("id"));
		App.user.setTel((String) u.get("tel"));
		App.user.setAccount((String) u.get("account"));
		App.user.setName((String) u.get("name"));
		App.token = (String) r.get("token");
		App.isLogin = true;
		App.dbUtils.saveOrUpdate(App.user);
	}

	/** 如同应用下一单：购物车项（GET_ONE_GOOD 的 id，n 张相册照片）存入数据库，SUBMIT 4 寸光面照片，圆通快递，购物车项记下订单；返回订单号 */
	static String order(int photos) throws Exception {
		String t = App.token, n = String.valueOf(photos);
		// Adds a new address on each call; its id goes into SUBMIT.
		Map<?, ?> a = (Map<?, ?>) post(ShopServer.ADD_NEW_ADDRESS, "token", t, "name", "张三", "tel", "13912345678",
				"city", "安徽省安庆市枞阳县", "address", "幸福路1号", "post", "246000").get("address");
		// The good's id from GET_ONE_GOOD becomes the cart id and goods[0].id.
		String good = (String) post(ShopServer.GET_ONE_GOOD, "token", t, "size", "4", "prop", "4寸光面照片", "price", "0.50",
				"photoCount", n).get("id");
		ShoppingCart cart = new ShoppingCart();
		cart.setShoppingCartId(good);
		cart.setUser(App.user);
		cart.setProp("4寸光面照片");
		cart.setOldCount(photos);
		App.dbUtils.saveOrUpdate(cart);
		for (int i = 0; i < photos; i++) {
			// Photo paths cycle through MediaProvider's rows, column 1; with one row, order(3)
			// uses the same photo three times.
			MediaModel m = new MediaModel((String) MediaProvider.rows.get(i % MediaProvider.rows.size())[1], true);
			m.uploadInfo = cart;
			App.dbUtils.saveBindingId(m);
		}
		String code = (String) post(ShopServer.SUBMIT, "token", t, "userId", String.valueOf(App.user.getId()), "addressId",
				String.valueOf(a.get("id")), "transFee", "8.00", "trans", "圆通快递", "shareSucc", "0", "goods[0].id", good,
				"goods[0].prop", "4寸光面照片", "goods[0].price", "0.50", "goods[0].photoCount", n, "goods[0].size", "4")
				.get("orderCode");
		// Links the cart to the new order number with status 1 so the app treats it as ordered.
		cart.setOrder(new Order());
		cart.getOrder().setOrderNo(code);
		cart.setStatus(1);
		App.dbUtils.saveOrUpdate(cart);
		return code;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> post(String path, String... kv) throws Exception {
		StringBuilder body = new StringBuilder();
		// Keys go in as given, values URL-encoded, pairs joined by &; e.g. ("a","x y","b","1")
		// gives a=x+y&b=1. An odd-length kv throws at kv[i + 1].
		for (int i = 0; i < kv.length; i += 2)
			body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		// Base URL comes from the photoprint.server system property, else the local default.
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("photoprint.server", "http://127.0.0.1:8080/") + path).openConnection();
		// setDoOutput makes the connection send the body as a POST.
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		Map<String, Object> reply = new ObjectMapper().readValue(c.getInputStream(), Map.class);
		// Any reply code other than "200" fails the test, with the path as the message.
		assertEquals(path, "200", reply.get("code"));
		return (Map<String, Object>) reply.get("result");
	}
}
