/*
 * Robolectric tests for the shipping-address screens: the address list fragment, the add and edit
 * page with its region wheels, and picking an address for an order. Logged-in cases check that
 * adds, edits and deletes reach both ShopServer and the local UserAddress table, and that the list
 * reloads when its screen comes back. Logged-out cases check that everything stays local. Helpers
 * read list rows as joined text and simulate leaving and returning to an activity, since several
 * checks depend on that reload.
 */
package com.brivinor.photoprint;

import static com.brivinor.photoprint.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.brivinor.photoprint.base.App;
import com.brivinor.photoprint.base.Constants;
import com.brivinor.photoprint.po.ShoppingCart;
import com.brivinor.photoprint.po.UserAddress;
import com.brivinor.photoprint.ui.activity.AddAddressActivity;
import com.brivinor.photoprint.ui.activity.ChooseAddressActivity;
import com.brivinor.photoprint.ui.activity.MainActivity;
import com.brivinor.photoprint.ui.activity.NewOrderActivity;
import com.brivinor.photoprint.ui.fragment.ChooseAddressFragment;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class AddressTest {

	@Before
	public void setUp() throws Exception {
		server();
		photos(1024, 768);
	}

	static List<String> rows(View root) {
		List<String> out = new ArrayList<String>();
		ListView lv = (ListView) root.findViewById(R.id.address_lv);
		// A missing list gives an empty result instead of failing.
		for (int i = 0; lv != null && i < lv.getChildCount(); i++)
			if (lv.getChildAt(i).findViewById(R.id.address_name_tv) != null) out.add(String.join(" ", texts(lv.getChildAt(i))));
		return out;
	}

	static void tapRow(View root, int i) {
		ListView lv = (ListView) root.findViewById(R.id.address_lv);
		// Adds the header count to turn a data index into a list position, which is also used as
		// the child index; that holds while the list is unscrolled.
		int p = i + lv.getHeaderViewsCount();
		lv.performItemClick(lv.getChildAt(p), p, p);
	}

	static View list(ActivityController<MainActivity> ctl) {
		waitFor(() -> ctl.get().getSupportFragmentManager().findFragmentByTag("ChooseAddressFragment") instanceof ChooseAddressFragment);
		return ctl.get().getSupportFragmentManager().findFragmentByTag("ChooseAddressFragment").getView();
	}

	static void back(ActivityController<?> ctl) {
		// Runs the full leave-and-return lifecycle so the screen's restart and resume code reloads
		// the list.
		ctl.pause().stop().restart().resume();
	}

	static void type(AddAddressActivity a, String name, String tel, String street) {
		((EditText) a.findViewById(R.id.name_et)).setText(name);
		((EditText) a.findViewById(R.id.tel_et)).setText(tel);
		// Focusing the region field brings up the wheels so a district can be tapped; focusing the
		// street field afterwards hides them.
		a.findViewById(R.id.city_et).requestFocus();
		tap(a.findViewById(R.id.district_wl), "迎江区");
		((EditText) a.findViewById(R.id.address_et)).setText(street);
		a.findViewById(R.id.address_et).requestFocus();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void add(String name, String tel, String street) {
		AddAddressActivity a = Robolectric.buildActivity(AddAddressActivity.class, new Intent().putExtra("isAdd", true)).setup().get();
		type(a, name, tel, street);
		a.findViewById(R.id.ok_ib).performClick();
		// The page finishing is taken as the save having completed.
		waitFor(a::isFinishing);
	}

	/** 已登录：新增地址，省市区滚轮填地区、邮编随区县变；存到服务器和本地（服务器的 id），列表回来时从服务器刷新 */
	@Test
	public void loggedInAddStoresOnServerAndListRefreshes() throws Exception {
		CartTest.login();
		ActivityController<MainActivity> ctl = CartTest.menu("收货地址");
		View root = list(ctl);
		root.findViewById(R.id.addAddress_bt).performClick();
		AddAddressActivity a = next();
		assertEquals("新增地址", text(a, R.id.myTitleText));
		// The first field must be visible on screen when the page opens.
		assertTrue(a.findViewById(R.id.name_et).getGlobalVisibleRect(new Rect()));
		((EditText) a.findViewById(R.id.name_et)).setText("张三");
		((EditText) a.findViewById(R.id.tel_et)).setText("13900000002");
		a.findViewById(R.id.city_et).requestFocus();
		assertEquals(View.VISIBLE, a.findViewById(R.id.city_rl).getVisibility());
		// Before any wheel is touched, the region and postcode show the first entries of the
		// province data.
		assertEquals("安徽省安庆市枞阳县 246000", text(a, R.id.city_et) + " " + text(a, R.id.postcode_et));
		tap(a.findViewById(R.id.district_wl), "大观区");
		// The postcode follows the district: changing only the district changes the code.
		assertEquals("安徽省安庆市大观区 246002", text(a, R.id.city_et) + " " + text(a, R.id.postcode_et));
		tap(a.findViewById(R.id.piovince_wl), "北京市");
		tap(a.findViewById(R.id.district_wl), "海淀区");
		assertEquals("北京市海淀区 100080", text(a, R.id.city_et) + " " + text(a, R.id.postcode_et));
		tap(a.findViewById(R.id.piovince_wl), "江苏省");
		tap(a.findViewById(R.id.district_wl), "鼓楼区");
		assertEquals("江苏省南京市鼓楼区 210009", text(a, R.id.city_et) + " " + text(a, R.id.postcode_et));
		tap(a.findViewById(R.id.piovince_wl), "北京市");
		tap(a.findViewById(R.id.district_wl), "海淀区");
		((EditText) a.findViewById(R.id.address_et)).setText("中关村大街1号");
		a.findViewById(R.id.address_et).requestFocus();
		// Moving focus to the street field hides the wheel panel.
		assertEquals(View.GONE, a.findViewById(R.id.city_rl).getVisibility());
		a.findViewById(R.id.city_et).requestFocus();
		// Reopening the wheels keeps the chosen region instead of resetting it to the first entry.
		assertEquals("北京市海淀区 100080", text(a, R.id.city_et) + " " + text(a, R.id.postcode_et));
		a.findViewById(R.id.address_et).requestFocus();
		a.findViewById(R.id.ok_ib).performClick();
		waitFor(a::isFinishing);
		List<Map<String, Object>> onServer = ShopServer.addresses(App.user.getId());
		assertEquals(1, onServer.size());
		assertEquals("张三 13900000002 100080 北京市海淀区 中关村大街1号", String.join(" ", (String) onServer.get(0).get("name"),
				(String) onServer.get(0).get("tel"), (String) onServer.get(0).get("postCode"), (String) onServer.get(0).get("city"), (String) onServer.get(0).get("address")));
		// The local row must carry the id the server assigned.
		assertEquals(onServer.get(0).get("id"), App.dbUtils.findAll(UserAddress.class).get(0).getId());
		// Wiping the local table first means rows shown after returning can only come from the
		// server, and the reload must write one row back.
		App.dbUtils.deleteAll(UserAddress.class);
		back(ctl);
		waitFor(() -> rows(root).equals(Arrays.asList("张三 13900000002 北京市海淀区中关村大街1号")));
		assertEquals(1, App.dbUtils.findAll(UserAddress.class).size());
	}

	/** 已登录：新增时服务器出错，再点确定仍是新增 */
	@Test
	public void loggedInAddAgainAfterServerError() throws Exception {
		CartTest.login();
		AddAddressActivity a = Robolectric.buildActivity(AddAddressActivity.class, new Intent().putExtra("isAdd", true)).setup().get();
		type(a, "张三", "13900000002", "中关村大街1号");
		// Reads ShopServer's private static server field by reflection to add a handler on the
		// add-address path.
		Field f = ShopServer.class.getDeclaredField("server");
		f.setAccessible(true);
		AtomicBoolean failed = new AtomicBoolean();
		HttpContext down = ((HttpServer) f.get(null)).createContext(URI.create(Constants.ADD_NEW_ADDRESS).getPath(), ex -> {
			// Status 500 with length -1 means a reply with no body.
			ex.sendResponseHeaders(500, -1);
			ex.close();
			failed.set(true);
		});
		a.findViewById(R.id.ok_ib).performClick();
		waitFor(failed::get);
		((HttpServer) f.get(null)).removeContext(down);
		a.findViewById(R.id.ok_ib).performClick();
		waitFor(a::isFinishing);
		// Exactly one stored address shows the retry added it once.
		assertEquals(1, ShopServer.addresses(App.user.getId()).size());
	}

	/** 已登录：点一行打开修改，确定后服务器和本地都改；删除确认后两边都删掉，列表回来时随之改变 */
	@Test
	public void loggedInEditAndDeleteChangeServerAndList() throws Exception {
		CartTest.login();
		add("张三", "13900000002", "中关村大街1号");
		ActivityController<MainActivity> ctl = CartTest.menu("收货地址");
		View root = list(ctl);
		waitFor(() -> rows(root).size() == 1);
		tapRow(root, 0);
		AddAddressActivity edit = next();
		assertEquals("地址详情", text(edit, R.id.myTitleText));
		// Opening an existing row shows the delete section.
		assertEquals(View.VISIBLE, edit.findViewById(R.id.del_ll).getVisibility());
		((EditText) edit.findViewById(R.id.tel_et)).setText("13900000003");
		edit.findViewById(R.id.ok_ib).performClick();
		waitFor(edit::isFinishing);
		assertEquals("13900000003", ShopServer.addresses(App.user.getId()).get(0).get("tel"));
		assertEquals("13900000003", App.dbUtils.findAll(UserAddress.class).get(0).getTel());
		back(ctl);
		waitFor(() -> rows(root).equals(Arrays.asList("张三 13900000003 安徽省安庆市迎江区中关村大街1号")));
		tapRow(root, 0);
		AddAddressActivity del = next();
		del.findViewById(R.id.del_bt).performClick();
		// Deletion needs the confirm dialog's sure button; once the page finishes, both the server
		// and local copies must be gone.
		ShadowDialog.getLatestDialog().findViewById(R.id.sumbit_sure_bt).performClick();
		waitFor(del::isFinishing);
		assertTrue(ShopServer.addresses(App.user.getId()).isEmpty());
		assertTrue(App.dbUtils.findAll(UserAddress.class).isEmpty());
		back(ctl);
		waitFor(() -> rows(root).isEmpty());
	}

	/** 未登录：列表来自本地数据库，新增的地址只存在本地 */
	@Test
	public void loggedOutListAndAddAreLocal() throws Exception {
		add("李四", "13900000004", "人民路2号");
		ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
		// Waits for the default photos fragment so the activity is fully set up before its content
		// is swapped.
		waitFor(() -> ctl.get().getSupportFragmentManager().findFragmentByTag("ChoosePhotosFragment") != null);
		ctl.get().switchContent(new ChooseAddressFragment(), "ChooseAddressFragment");
		View root = list(ctl);
		waitFor(() -> rows(root).equals(Arrays.asList("李四 13900000004 安徽省安庆市迎江区人民路2号")));
		root.findViewById(R.id.addAddress_bt).performClick();
		AddAddressActivity a = next();
		type(a, "王五", "13900000005", "长江路3号");
		a.findViewById(R.id.ok_ib).performClick();
		waitFor(a::isFinishing);
		back(ctl);
		waitFor(() -> rows(root).size() == 2);
		// The new address is appended after the existing one.
		assertEquals("王五 13900000005 安徽省安庆市迎江区长江路3号", rows(root).get(1));
		assertEquals(2, App.dbUtils.findAll(UserAddress.class).size());
	}

	/** 有空栏时确定：提示那一栏的名称加“不能为空”，什么也不存 */
	@Test
	public void emptyFieldIsNamed() throws Exception {
		AddAddressActivity a = Robolectric.buildActivity(AddAddressActivity.class, new Intent().putExtra("isAdd", true)).setup().get();
		int[] fields = { R.id.name_et, R.id.tel_et, R.id.postcode_et, R.id.city_et, R.id.address_et };
		String[] names = { "收货人", "联系电话", "邮编", "所在地区", "详细地址" };
		// Each pass confirms while fields i onward are empty, expects the toast for field i, then
		// fills it, so the two arrays give the order in which fields are checked.
		for (int i = 0; i < fields.length; i++) {
			a.findViewById(R.id.ok_ib).performClick();
			assertEquals(names[i] + "不能为空", ShadowToast.getTextOfLatestToast());
			((EditText) a.findViewById(fields[i])).setText("x");
		}
		// The last confirm ran with the street still empty, so the page stays open and the table
		// stays empty.
		assertFalse(a.isFinishing());
		assertTrue(App.dbUtils.findAll(UserAddress.class).isEmpty());
	}

	/** 确认订单里选地址：先登录再进列表，列表每次回来不重复，点一行把地址交回打开着的确认订单 */
	@Test
	public void orderPicksAddressFromListWithoutRepeats() throws Exception {
		CartTest.cart(1, 4, "0.50", 1);
		// Passes the cart rows as parcelables so the order page has items to show.
		Intent order = new Intent().putParcelableArrayListExtra("mShoppingCartList", new ArrayList<>(App.dbUtils.findAll(ShoppingCart.class)));
		ActivityController<NewOrderActivity> noa = Robolectric.buildActivity(NewOrderActivity.class, order).setup();
		// Not logged in, so tapping the address area opens login first; after login, the next
		// started intent is the address chooser flagged as coming from an order.
		noa.get().findViewById(R.id.addressRL).performClick();
		CartTest.login(next());
		Intent choose = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue(choose.getBooleanExtra("isFormOrder", false));
		ActivityController<ChooseAddressActivity> caa = Robolectric.buildActivity(ChooseAddressActivity.class, choose).setup();
		View root = caa.get().getWindow().getDecorView();
		// Waits for the loading dialog to close, which marks the list request as finished.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		root.findViewById(R.id.addAddress_bt).performClick();
		AddAddressActivity a = next();
		type(a, "赵六", "13900000006", "解放路4号");
		a.findViewById(R.id.ok_ib).performClick();
		waitFor(a::isFinishing);
		// Two returns in a row must each leave one data row, catching entries appended again on
		// every reload.
		for (int i = 0; i < 2; i++) {
			back(caa);
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
			ListView lv = (ListView) root.findViewById(R.id.address_lv);
			// Counts adapter rows minus header and footer rows, so it checks data rather than only
			// what is laid out.
			assertEquals(1, lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount());
		}
		waitFor(() -> rows(root).size() == 1);
		assertEquals(Arrays.asList("赵六 13900000006 安徽省安庆市迎江区解放路4号"), rows(root));
		tapRow(root, 0);
		Intent picked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(NewOrderActivity.class.getName(), picked.getComponent().getClassName());
		// Delivers the picked address to the order activity that is already open instead of
		// building a new one.
		noa.newIntent(picked);
		assertTrue(texts(noa.get()).containsAll(Arrays.asList("赵六", "13900000006", "收货地址：安徽省安庆市迎江区解放路4号")));
	}
}
