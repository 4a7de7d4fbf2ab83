/*
 * Exercises the shopping cart end to end. The tests log in against ShopServer and write
 * ShoppingCart rows straight into App.dbUtils. They then open the cart through the left menu or
 * ShoppingCarActivity and check row order, selection totals, the checkout intent, edit-mode
 * deletion with its copy directory, survival across lifecycle changes, and the item detail grid
 * and pager. The helpers share static state (App.user, App.dbUtils, MediaProvider.rows), so carts
 * are created after login and before the screen that lists them is opened.
 */
package com.brivinor.photoprint;

import static com.brivinor.photoprint.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
import com.brivinor.photoprint.po.MediaModel;
import com.brivinor.photoprint.po.ShoppingCart;
import com.brivinor.photoprint.po.SizeBean;
import com.brivinor.photoprint.ui.activity.LoginActivity;
import com.brivinor.photoprint.ui.activity.MainActivity;
import com.brivinor.photoprint.ui.activity.NewOrderActivity;
import com.brivinor.photoprint.ui.activity.ShoppingCarActivity;
import com.brivinor.photoprint.ui.activity.ShoppingCarDetailActivity;
import com.brivinor.photoprint.ui.activity.ShoppingCarPhotoShowActivity;
import com.brivinor.photoprint.ui.fragment.ChoosePhotosFragment;
import com.brivinor.photoprint.ui.fragment.MenuLeftFragment;
import com.brivinor.photoprint.util.AppUtil;
import com.brivinor.photoprint.util.GeneralUtil;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class CartTest {

	@Before
	public void setUp() throws Exception {
		// Three photos are seeded, so cart(...) can bind at most three of them, because it reads
		// MediaProvider.rows by index.
		server();
		photos(1024, 768, 2048, 1536, 800, 600);
	}

	static void login() {
		login(Robolectric.buildActivity(LoginActivity.class).setup().get());
	}

	static void login(LoginActivity l) {
		// The server stores the MD5 of the password while the form gets the plain text; login
		// counts as finished once App.isLogin turns true.
		ShopServer.addUser("13900000001", GeneralUtil.getMD5Str("123456"));
		logIn(l, "13900000001", "123456");
		waitFor(() -> App.isLogin);
	}

	/**
	 * Saves the size under the given id with saveOrUpdate, so repeating a sizeId overwrites that
	 * size. It then builds a cart from the first n rows, taking column 1 of each row, and binds
	 * every media item back to the cart. For example, cart(1, 4, "0.50", 2) stores a cart labelled
	 * "4寸柯达金彩光面照片" holding two photos at 0.50 each; with n of 0 the loop adds nothing and the cart
	 * is empty.
	 */
	static ShoppingCart cart(int sizeId, int value, String price, int n) throws Exception {
		SizeBean size = new SizeBean(value, price);
		size.setId(sizeId);
		App.dbUtils.saveOrUpdate(size);
		List<MediaModel> list = new ArrayList<MediaModel>();
		for (int i = 0; i < n; i++) list.add(new MediaModel((String) MediaProvider.rows.get(i)[1], true));
		ShoppingCart c = new ShoppingCart(list, App.user, 0, size, n);
		c.setShoppingCartId(AppUtil.getID());
		c.setProp(value + "寸柯达金彩光面照片");
		App.dbUtils.saveOrUpdate(c);
		for (MediaModel m : list) {
			m.uploadInfo = c;
			App.dbUtils.saveBindingId(m);
		}
		// Sleeping 5 ms separates consecutive carts in time; the newest-first order is checked in
		// cartListsItemsChecksAndPays.
		Thread.sleep(5);
		return c;
	}

	/**
	 * Builds a fresh MainActivity, waits for the picker, opens the menu and clicks every visible
	 * menu child whose text contains row. A label that is not found clicks nothing and throws
	 * nothing, so the caller's next wait is what fails. The controller is returned so the caller
	 * can reach the activity.
	 */
	static ActivityController<MainActivity> menu(String row) {
		ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = ctl.get();
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("ChoosePhotosFragment") != null);
		main.showLeftMenu(null);
		waitFor(() -> texts(MenuLeftFragment.getListView()).contains(row));
		ListView lv = MenuLeftFragment.getListView();
		for (int i = 0; i < lv.getChildCount(); i++)
			if (texts(lv.getChildAt(i)).contains(row)) lv.performItemClick(lv.getChildAt(i), i, i);
		return ctl;
	}

	/**
	 * Only list children that contain a photo_size view are counted, which leaves out headers and
	 * the empty row. Each row's texts are joined with spaces, e.g. "6寸柯达金彩光面照片 ￥0.80/张 1张"; if the
	 * list view is missing, the result is an empty list.
	 */
	static List<String> rows(View root) {
		List<String> out = new ArrayList<String>();
		ListView lv = (ListView) root.findViewById(R.id.shoppingcar_list_view);
		for (int i = 0; lv != null && i < lv.getChildCount(); i++)
			if (lv.getChildAt(i).findViewById(R.id.photo_size) != null) out.add(String.join(" ", texts(lv.getChildAt(i))));
		return out;
	}

	/**
	 * Waits for the fragment tagged "ShoppingCarFragment", then for exactly n product rows; with n
	 * of 0 it returns once no product rows are shown.
	 */
	static View screen(MainActivity main, int n) {
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("ShoppingCarFragment") != null);
		View root = main.getSupportFragmentManager().findFragmentByTag("ShoppingCarFragment").getView();
		waitFor(() -> rows(root).size() == n);
		return root;
	}

	/**
	 * The index is shifted past the header views, so i = 0 is the first product row.
	 */
	static View row(View root, int i) {
		ListView lv = (ListView) root.findViewById(R.id.shoppingcar_list_view);
		return lv.getChildAt(i + lv.getHeaderViewsCount());
	}

	/** 购物车：新的在前，勾选与全选显示合计，去结算带着勾选的商品打开确认订单，未勾选时提示 */
	@Test
	public void cartListsItemsChecksAndPays() throws Exception {
		login();
		// The 4-inch cart is created before the 6-inch one, so newest-first order lists the 6-inch
		// cart first.
		ShoppingCart four = cart(1, 4, "0.50", 2);
		cart(3, 6, "0.80", 1);
		View root = screen(menu("购物车").get(), 2);
		assertEquals(Arrays.asList("6寸柯达金彩光面照片 ￥0.80/张 1张", "4寸柯达金彩光面照片 ￥0.50/张 2张"), rows(root));
		TextView title = (TextView) root.findViewById(R.id.myTitleText);
		assertEquals("购物车(0)", title.getText().toString());
		// Paying with nothing checked only shows a toast.
		root.findViewById(R.id.pay_btn).performClick();
		assertEquals("请勾选商品", ShadowToast.getTextOfLatestToast());
		// Row 1 is the 4-inch cart: 2 photos × 0.50 gives "￥1.0", and the title count becomes 1.
		row(root, 1).findViewById(R.id.checkd_view).performClick();
		assertEquals("购物车(1)", title.getText().toString());
		assertEquals("￥1.0", ((TextView) root.findViewById(R.id.total_price)).getText().toString());
		// Select-all adds the 6-inch cart: 1.0 + 1 × 0.80 = 1.8, and the count becomes 2.
		root.findViewById(R.id.checkd_all_icon).performClick();
		assertEquals("购物车(2)", title.getText().toString());
		assertEquals("￥1.8", ((TextView) root.findViewById(R.id.total_price)).getText().toString());
		root.findViewById(R.id.pay_btn).performClick();
		// getNextStartedActivity consumes the intent it returns, so the later call at the detail
		// click sees the next start.
		Intent order = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(NewOrderActivity.class.getName(), order.getComponent().getClassName());
		List<ShoppingCart> sent = order.getParcelableArrayListExtra("mShoppingCartList");
		assertEquals(2, sent.size());
		row(root, 1).findViewById(R.id.pic_preview_layout).performClick();
		Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ShoppingCarDetailActivity.class.getName(), detail.getComponent().getClassName());
		// Clicking the preview of row 1 hands the 4-inch cart itself to the detail page.
		assertEquals(four.getShoppingCartId(), ((ShoppingCart) detail.getParcelableExtra("car")).getShoppingCartId());
	}

	/** 空购物车：只有空行，点“去选照片”回到选照片 */
	@Test
	public void emptyCartGoesBackToPicking() {
		login();
		MainActivity main = menu("购物车").get();
		View root = screen(main, 0);
		// The go button lives in the empty row, and the pay bar stays hidden while the cart is
		// empty.
		waitFor(() -> root.findViewById(R.id.go_btn) != null);
		assertEquals(View.GONE, root.findViewById(R.id.pay_order_layout).getVisibility());
		root.findViewById(R.id.go_btn).performClick();
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("ChoosePhotosFragment") instanceof ChoosePhotosFragment);
		// The go button both swaps the picker back in and starts MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	/** 加入购物车后的购物车页：编辑里勾选、确认删除，商品和压缩图一起删掉，列表重载；完成回到结算 */
	@Test
	public void editModeDeletesCheckedItemsAndCopies() throws Exception {
		login();
		ShoppingCart four = cart(1, 4, "0.50", 2);
		ShoppingCart six = cart(3, 6, "0.80", 1);
		// The copy directory is named after the 6-inch cart's id with "_temp". A file is put
		// inside so that deleting the cart has to remove a non-empty directory.
		File copies = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES), Constants.UPLOAD_PATH + "/" + six.getShoppingCartId() + "_temp");
		copies.mkdirs();
		new File(copies, "IMG_0.jpg").createNewFile();
		Robolectric.buildActivity(MainActivity.class).setup();
		// The cart page is opened the way it is reached after choosing photos, with MainActivity
		// built first and the flag set before ShoppingCarActivity is built.
		App.isFromChooseModel = true;
		ShoppingCarActivity sca = Robolectric.buildActivity(ShoppingCarActivity.class).setup().get();
		waitFor(() -> sca.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null);
		View root = sca.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
		waitFor(() -> rows(root).size() == 2);
		TextView edit = (TextView) root.findViewById(R.id.ok_ib);
		edit.performClick();
		assertEquals("完成", edit.getText().toString());
		assertEquals(View.VISIBLE, root.findViewById(R.id.del_btn).getVisibility());
		// Row 0 is the newest cart, the 6-inch one, so deleting it leaves only the 4-inch cart in
		// the list and in the database.
		row(root, 0).findViewById(R.id.checkd_view).performClick();
		root.findViewById(R.id.del_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sumbit_sure_bt).performClick();
		waitFor(() -> rows(root).size() == 1);
		assertEquals(Arrays.asList("4寸柯达金彩光面照片 ￥0.50/张 2张"), rows(root));
		List<ShoppingCart> left = App.dbUtils.findAll(ShoppingCart.class);
		assertEquals(1, left.size());
		assertEquals(four.getShoppingCartId(), left.get(0).getShoppingCartId());
		assertFalse(copies.exists());
		// Tapping "完成" leaves edit mode, so the label reads "编辑" again and the pay button comes
		// back.
		edit.performClick();
		assertEquals("编辑", edit.getText().toString());
		assertEquals(View.VISIBLE, root.findViewById(R.id.pay_btn).getVisibility());
		root.findViewById(R.id.id_iv_left).performClick();
		assertTrue(sca.isFinishing());
	}

	/** 购物车页：打开后半秒内离开不崩，回来后商品页的视图重建，全选仍显示合计 */
	@Test
	public void cartPageSurvivesLeavingAndNewView() throws Exception {
		login();
		cart(1, 4, "0.50", 2);
		Robolectric.buildActivity(MainActivity.class).setup();
		ActivityController<ShoppingCarActivity> ctl = Robolectric.buildActivity(ShoppingCarActivity.class).setup();
		// The activity is paused, saved and stopped right after setup, so it leaves before the
		// fragment appears; the wait that follows shows the fragment is still added while stopped.
		ctl.pause().saveInstanceState(new Bundle()).stop();
		FragmentManager fm = ctl.get().getSupportFragmentManager();
		waitFor(() -> fm.findFragmentById(R.id.fragment_container) != null);
		ctl.restart().resume();
		Fragment f = fm.findFragmentById(R.id.fragment_container);
		// Detaching and reattaching the fragment rebuilds its view. executePendingTransactions
		// applies each step at once, so f.getView() afterwards is the new view.
		fm.beginTransaction().detach(f).commit();
		fm.executePendingTransactions();
		fm.beginTransaction().attach(f).commit();
		fm.executePendingTransactions();
		View root = f.getView();
		waitFor(() -> rows(root).size() == 1);
		root.findViewById(R.id.checkd_all_icon).performClick();
		// One 4-inch cart with 2 × 0.50 gives "￥1.0"; isShown also requires every ancestor of the
		// total to be visible.
		assertEquals("￥1.0", ((TextView) root.findViewById(R.id.total_price)).getText().toString());
		assertTrue(root.findViewById(R.id.total_price).isShown());
	}

	/** 商品的照片：网格显示尺寸和张数，点照片翻看“(i/N)”，单击隐藏、再单击显示标题栏 */
	@Test
	public void itemPhotosShowInGridAndPager() throws Exception {
		// No login is needed here; the cart is built directly with three photos.
		cart(1, 4, "0.50", 3);
		Intent intent = new Intent().putExtra("car", (ShoppingCart) App.dbUtils.findAll(ShoppingCart.class).get(0));
		ShoppingCarDetailActivity detail = Robolectric.buildActivity(ShoppingCarDetailActivity.class, intent).setup().get();
		assertTrue(texts(detail).containsAll(Arrays.asList("商品详情", "4寸", "照片信息(3张)")));
		GridView grid = (GridView) detail.findViewById(R.id.gridView);
		assertEquals(3, grid.getAdapter().getCount());
		// Grid position 1 opens the pager at the second photo, and the title counts from one:
		// "(2/3)".
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		ShoppingCarPhotoShowActivity show = next();
		TextView title = (TextView) show.findViewById(R.id.myTitleText);
		assertEquals("照片预览(2/3)", title.getText().toString());
		// Previews opened from a cart show no delete bar.
		assertFalse(show.findViewById(R.id.rl_del).isShown());
		ViewPager pager = (ViewPager) show.findViewById(R.id.view_pager);
		pager.setCurrentItem(2);
		waitFor(() -> "照片预览(3/3)".equals(title.getText().toString()));
		View bar = show.findViewById(R.id.title_bar);
		tapPhoto(pager);
		assertNotEquals(View.VISIBLE, bar.getVisibility());
		tapPhoto(pager);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// A cart with no photos still opens its detail page and reports zero photos.
		Intent empty = new Intent().putExtra("car", cart(3, 6, "0.80", 0));
		assertTrue(texts(Robolectric.buildActivity(ShoppingCarDetailActivity.class, empty).setup().get()).contains("照片信息(0张)"));
	}

	/**
	 * Touches the pager's first child and then waits on a condition that holds at once, so the
	 * tap's follow-up work gets a turn before the title bar is checked.
	 */
	static void tapPhoto(View pager) {
		touch(((ViewGroup) pager).getChildAt(0));
		waitFor(() -> true);
	}
}
