/*
 * Tests photo picking: the gallery in ChoosePhotosFragment, the folder screen, both review
 * screens, the full-screen viewer, and the two screens that turn the selection into carts. setUp
 * resets ImageFragment's static gallery list and adapter and the current size to 4, and puts three
 * photos on the fake device. settle() advances the main looper 200 ms per poll so delayed posts
 * run. openGallery() builds MainActivity and waits for a three-photo grid and the expected number
 * of size buttons, keeping root and grid for the test; pick() selects photos one size each and
 * goes on to PhotoResultActivity2.
 */
package com.brivinor.photoprint;

import static com.brivinor.photoprint.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

import com.brivinor.photoprint.base.App;
import com.brivinor.photoprint.base.Constants;
import com.brivinor.photoprint.po.MediaModel;
import com.brivinor.photoprint.po.ShoppingCart;
import com.brivinor.photoprint.po.SizeBean;
import com.brivinor.photoprint.ui.activity.ChooseFormFolderActivity;
import com.brivinor.photoprint.ui.activity.ChooseModleActivity;
import com.brivinor.photoprint.ui.activity.ChooseModleActivity2;
import com.brivinor.photoprint.ui.activity.LoginActivity;
import com.brivinor.photoprint.ui.activity.MainActivity;
import com.brivinor.photoprint.ui.activity.NewOrderActivity;
import com.brivinor.photoprint.ui.activity.PhotoResultActivity;
import com.brivinor.photoprint.ui.activity.PhotoResultActivity2;
import com.brivinor.photoprint.ui.activity.PhotoShowActivity;
import com.brivinor.photoprint.ui.activity.ShoppingCarActivity;
import com.brivinor.photoprint.ui.fragment.ChoosePhotosFragment;
import com.brivinor.photoprint.ui.fragment.ImageFragment;
import com.brivinor.photoprint.util.GeneralUtil;
import com.lidroid.xutils.db.sqlite.Selector;

@RunWith(RobolectricTestRunner.class)
public class PhotoPickTest {
	/**
	 * Kept so folders() can pause and resume the main screen around the folder screen.
	 */
	ActivityController<MainActivity> mainC;
	MainActivity main;
	/**
	 * Fragment view and photo grid, set by openGallery's wait loop.
	 */
	View root;
	GridView grid;

	@Before
	public void setUp() throws Exception {
		server();
		photos(1024, 768, 800, 600, 640, 480);
		// ImageFragment keeps these static, so a new list and no adapter stop one test's selection
		// from leaking into the next.
		ImageFragment.mGalleryModelList = new ArrayList<MediaModel>();
		ImageFragment.mImageAdapter = null;
		ChoosePhotosFragment.SIZE_CHOOSE_NOW = 4;
	}

	static void settle(Callable<Boolean> cond) {
		waitFor(() -> {
			// Each poll first advances the looper 200 ms so delayed callbacks run before the
			// condition is read.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			return cond.call();
		});
	}

	static String path(int i) {
		return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "DCIM/Camera/IMG_" + i + ".jpg").getAbsolutePath();
	}

	void openGallery(int sizes) {
		mainC = Robolectric.buildActivity(MainActivity.class).setup();
		main = mainC.get();
		settle(() -> {
			Fragment f = main.getSupportFragmentManager().findFragmentByTag("ChoosePhotosFragment");
			root = f == null ? null : f.getView();
			grid = root == null ? null : root.findViewById(R.id.gridViewFromMediaChooser);
			// Ready when three photos are listed and the size group has as many buttons as
			// expected.
			return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() == 3
					&& ((RadioGroup) root.findViewById(R.id.change_rg)).getChildCount() == sizes;
		});
	}

	List<String> radios() {
		return texts(root.findViewById(R.id.change_rg));
	}

	static void dialog(String text) {
		tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
	}

	/** 相册：设备照片、服务器尺寸（存库）、按当前尺寸选中与取消、选尺寸框、筛选、下一步 */
	@Test
	public void gallery() throws Exception {
		// Stored as printed so the 已冲印 filter shows exactly one photo.
		MediaModel printed = new MediaModel(path(4), false);
		printed.setPrint(true);
		App.dbUtils.saveOrUpdate(printed);
		openGallery(6);
		assertEquals(Arrays.asList("4寸(0)", "5寸(0)", "6寸(0)", "7寸(0)", "8寸(0)", "10寸(0)"), radios());
		assertEquals(6, App.dbUtils.findAll(SizeBean.class).size());
		View ok = root.findViewById(R.id.ok_ib);
		assertFalse(ok.isEnabled());
		// Item 0 at the default 4, item 1 after switching to 6, item 2 after choosing 4 in the
		// size dialog: 4寸(2), 6寸(1).
		grid.performItemClick(null, 0, 0);
		tap(root, "6寸(0)");
		grid.performItemClick(null, 1, 1);
		root.findViewById(R.id.choose_size_bt).performClick();
		dialog("4寸");
		grid.performItemClick(null, 2, 2);
		assertEquals(Arrays.asList("4寸(2)", "5寸(0)", "6寸(1)", "7寸(0)", "8寸(0)", "10寸(0)"), radios());
		// Deselecting item 0 drops 4寸 to 1 while 6寸 keeps its count.
		grid.performItemClick(null, 0, 0);
		assertEquals("[4寸(1), 5寸(0), 6寸(1)]", radios().subList(0, 3).toString());
		assertTrue(texts(root).contains("选择照片(2)"));
		// Item 1 is path(2), chosen at 6, and item 2 is path(4); selection keeps click order.
		assertEquals(Arrays.asList(path(2), path(4)), Arrays.asList(App.selectedMediaModelList.get(0).old_url, App.selectedMediaModelList.get(1).old_url));
		assertEquals(6, App.selectedMediaModelList.get(0).chooseSize);
		root.findViewById(R.id.choose_print_bt).performClick();
		dialog("已冲印");
		// Filters: 1 printed, 2 not printed, 3 in all.
		assertEquals(1, grid.getAdapter().getCount());
		root.findViewById(R.id.choose_print_bt).performClick();
		dialog("未冲印");
		assertEquals(2, grid.getAdapter().getCount());
		root.findViewById(R.id.choose_print_bt).performClick();
		dialog("全部照片");
		assertEquals(3, grid.getAdapter().getCount());
		assertTrue(ok.isEnabled());
		ok.performClick();
		assertEquals(PhotoResultActivity2.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** 服务器不应答时，尺寸取自数据库 */
	@Test
	public void sizesFromDatabaseWhenServerFails() throws Exception {
		// Two sizes, ids 1 and 3, stored ahead so they are what remains when the server's answer
		// is unusable.
		SizeBean four = new SizeBean();
		four.setId(1);
		four.setValue(4);
		SizeBean six = new SizeBean();
		six.setId(3);
		six.setValue(6);
		App.dbUtils.saveOrUpdate(four);
		App.dbUtils.saveOrUpdate(six);
		// A non-list value under sizes makes the server's size answer unusable.
		ShopServer.catalogue.put("sizes", new Object());
		openGallery(2);
		assertEquals(Arrays.asList("4寸(0)", "6寸(0)"), radios());
	}

	/** 服务器答不出尺寸、库里也没有时，照样能点选照片；文件夹里没有照片时筛选不崩 */
	@Test
	public void noSizesOrNoPhotos() throws Exception {
		// No sizes from the server and none stored: zero buttons and a failure toast.
		ShopServer.catalogue.put("sizes", null);
		openGallery(0);
		settle(() -> "尺寸获取失败".equals(ShadowToast.getTextOfLatestToast()));
		grid.performItemClick(null, 0, 0);
		assertTrue(texts(root).contains("选择照片(1)"));
		// With no arguments no device photos remain, so the folder screen filters an empty list.
		photos();
		ChooseFormFolderActivity folder = Robolectric.buildActivity(ChooseFormFolderActivity.class,
				new Intent().putExtra("name", "Camera")).setup().get();
		settle(() -> true);
		folder.findViewById(R.id.choose_print_bt).performClick();
		dialog("全部照片");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** 已选照片页（两版）：没选照片时进出删除模式不崩，选上照片回来后可下一步；选择广播不让照片重复 */
	@Test
	public void reviewFromEmpty() {
		// The same checks run for both review screen classes.
		for (Class<? extends Activity> type : Arrays.asList(PhotoResultActivity.class, PhotoResultActivity2.class)) {
			App.selectedMediaModelList.clear();
			ActivityController<? extends Activity> c = Robolectric.buildActivity(type).setup();
			Activity r = c.get();
			r.findViewById(R.id.folderButton).performClick();
			r.findViewById(R.id.hideDeleteButton).performClick();
			assertFalse(r.findViewById(R.id.ok_ib).isEnabled());
			App.selectedMediaModelList.add(new MediaModel(path(0), true));
			App.selectedMediaModelList.add(new MediaModel(path(2), true));
			// A full stop and restart makes the screen read the newly filled selection.
			c.pause().stop().restart().start().resume();
			assertTrue(r.findViewById(R.id.ok_ib).isEnabled());
			GridView g = r.findViewById(R.id.gridView);
			// Two selection broadcasts must leave two photos, not four.
			r.sendBroadcast(new Intent("lNc_imageSelectedAction"));
			settle(() -> g.getAdapter() != null);
			r.sendBroadcast(new Intent("lNc_imageSelectedAction"));
			settle(() -> true);
			assertEquals(2, g.getAdapter().getCount());
			assertEquals(2, App.selectedMediaModelList.size());
			c.pause().stop().destroy();
		}
	}

	/**
	 * Photo i gets sizes[i]; e.g. pick(6, 4, 5) gives item 0 size 6, item 1 size 4, item 2 size 5.
	 */
	PhotoResultActivity2 pick(int... sizes) {
		openGallery(6);
		for (int i = 0; i < sizes.length; i++) {
			radio(root, sizes[i]);
			grid.performItemClick(null, i, i);
		}
		root.findViewById(R.id.ok_ib).performClick();
		return next();
	}

	static void radio(View root, int size) {
		RadioGroup rg = root.findViewById(R.id.change_rg);
		for (int i = 0; i < rg.getChildCount(); i++)
			if (((TextView) rg.getChildAt(i)).getText().toString().startsWith(size + "寸")) rg.getChildAt(i).performClick();
	}

	static List<Integer> chosen() {
		List<Integer> out = new ArrayList<Integer>();
		for (MediaModel m : App.selectedMediaModelList) out.add(m.chooseSize);
		return out;
	}

	/** 文件夹：列出相册，进入后选的照片并入同一选择和计数，确定返回 */
	@Test
	public void folders() throws Exception {
		openGallery(6);
		grid.performItemClick(null, 0, 0);
		// The first ListView under the gallery is the folder list.
		ListView list = child(root, ListView.class);
		assertEquals("[Camera, 3张]", texts(list).toString());
		list.performItemClick(null, 0, 0);
		// Paused and stopped as the folder screen covers it.
		mainC.pause().stop();
		ChooseFormFolderActivity folder = next();
		View froot = folder.getWindow().getDecorView();
		GridView fgrid = froot.findViewById(R.id.gridViewFromMediaChooser);
		settle(() -> fgrid.getAdapter() != null && ((RadioGroup) froot.findViewById(R.id.change_rg)).getChildCount() == 6);
		assertTrue(texts(folder).contains("Camera"));
		assertEquals(3, fgrid.getAdapter().getCount());
		// The photo chosen on the main screen shows as selected in the folder.
		assertTrue(((MediaModel) fgrid.getAdapter().getItem(0)).status);
		radio(froot, 6);
		fgrid.performItemClick(null, 1, 1);
		assertEquals("[4寸(1), 5寸(0), 6寸(1)]", texts(froot.findViewById(R.id.change_rg)).subList(0, 3).toString());
		folder.findViewById(R.id.ok_ib).performClick();
		assertTrue(folder.isFinishing());
		// Back on the main screen the folder's choice is merged into counts and selection.
		mainC.restart().resume();
		settle(() -> true);
		assertTrue(texts(root).contains("选择照片(2)"));
		assertEquals("[4寸(1), 5寸(0), 6寸(1)]", radios().subList(0, 3).toString());
		assertEquals(Arrays.asList(4, 6), chosen());
		MediaModel second = (MediaModel) grid.getAdapter().getItem(1);
		assertTrue(second.status);
		assertEquals(6, second.chooseSize);
	}

	/** 已选照片：按尺寸排序，删除模式里点圆点去掉照片，完成退出，点照片进预览 */
	@Test
	public void review() throws Exception {
		// Review sorts by size: [6, 4, 5] becomes [4, 5, 6], so item 1's path(2) at 4 comes first.
		PhotoResultActivity2 review = pick(6, 4, 5);
		GridView g = review.findViewById(R.id.gridView);
		settle(() -> g.getChildCount() == 3);
		assertEquals(Arrays.asList(4, 5, 6), chosen());
		assertEquals(path(2), App.selectedMediaModelList.get(0).old_url);
		assertEquals("[已选照片(3), 去冲印, 4寸, 5寸, 6寸]", texts(review.findViewById(android.R.id.content)).subList(0, 5).toString());
		review.findViewById(R.id.folderButton).performClick();
		assertEquals(View.VISIBLE, review.findViewById(R.id.deleteRLHide).getVisibility());
		// Tapping the middle photo's dot removes the size-5 one.
		settle(() -> g.getChildAt(1).findViewById(R.id.selected_delete_dot).getVisibility() == View.VISIBLE);
		g.getChildAt(1).findViewById(R.id.selected_delete_dot).performClick();
		settle(() -> g.getChildCount() == 2);
		assertEquals(Arrays.asList(4, 6), chosen());
		review.findViewById(R.id.hideDeleteButton).performClick();
		settle(() -> g.getChildAt(0).findViewById(R.id.selected_delete_dot).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, review.findViewById(R.id.folderButton).getVisibility());
		g.performItemClick(null, 1, 1);
		Intent show = shadowOf(review).getNextStartedActivity();
		assertEquals(PhotoShowActivity.class.getName(), show.getComponent().getClassName());
		assertEquals(1, show.getIntExtra("nowpage", -1));
	}

	/** 预览：第几张、按像素禁用的尺寸、改尺寸、点照片显隐栏、删除、去冲印，删完关闭 */
	@Test
	public void viewer() throws Exception {
		PhotoResultActivity2 review = pick(4, 4, 4);
		((GridView) review.findViewById(R.id.gridView)).performItemClick(null, 0, 0);
		PhotoShowActivity show = next();
		View sroot = show.getWindow().getDecorView();
		RadioGroup rg = show.findViewById(R.id.change_rg);
		settle(() -> rg.getChildCount() == 6);
		assertTrue(texts(show).contains("照片预览(1/3)"));
		// Photo 1 allows only the first three sizes, photo 2 below only the first two.
		assertEquals("[true, true, true, false, false, false]", enabled(rg));
		// Changing the size here changes the first selected photo to 6.
		radio(sroot, 6);
		assertEquals(Arrays.asList(6, 4, 4), chosen());
		((ViewPager) show.findViewById(R.id.view_pager)).setCurrentItem(1);
		settle(() -> texts(show).contains("照片预览(2/3)"));
		assertEquals("[true, true, false, false, false, false]", enabled(rg));
		View bar = show.findViewById(R.id.title_bar);
		// The bars hide by themselves; each touch then toggles them.
		settle(() -> bar.getVisibility() != View.VISIBLE);
		View photo = ((ViewGroup) show.findViewById(R.id.view_pager)).getChildAt(0);
		touch(photo);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(View.VISIBLE, show.findViewById(R.id.bottom_rl).getVisibility());
		touch(photo);
		assertNotEquals(View.VISIBLE, bar.getVisibility());
		String gone = App.selectedMediaModelList.get(1).old_url;
		show.findViewById(R.id.delButton).performClick();
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("确定要删除这张照片吗？"));
		dialog("确定");
		assertEquals(2, App.selectedMediaModelList.size());
		// The deleted photo stays in the gallery list but is no longer selected.
		assertFalse(ImageFragment.mGalleryModelList.get(1).status);
		assertEquals(gone, ImageFragment.mGalleryModelList.get(1).old_url);
		assertEquals("照片预览(2/2)", ((TextView) show.findViewById(R.id.myTitleText)).getText().toString());
		show.findViewById(R.id.next).performClick();
		assertEquals(ChooseModleActivity.class.getName(), shadowOf(show).getNextStartedActivity().getComponent().getClassName());
		// Deleting the two remaining photos empties the selection and closes both screens.
		for (int i = 0; i < 2; i++) {
			show.findViewById(R.id.delButton).performClick();
			dialog("确定");
		}
		assertTrue(App.selectedMediaModelList.isEmpty());
		assertTrue(show.isFinishing());
		assertTrue(review.isFinishing());
	}

	/** 按尺寸成购物车项：每个尺寸一行；未登录去登录；登录后立即下单、看购物车、加入购物车 */
	@Test
	public void cartItemsPerSize() throws Exception {
		// Sizes 4, 6, 4 give two rows: 4 with 2 photos, 6 with 1.
		PhotoResultActivity2 review = pick(4, 6, 4);
		review.findViewById(R.id.test_bt).performClick();
		ChooseModleActivity2 cm = next();
		LinearLayout rows = cm.findViewById(R.id.sizeLL);
		settle(() -> rows.getChildCount() == 2);
		assertEquals("[4寸柯达金彩光面照片, ￥0.50/张, 2张, 6寸柯达金彩光面照片, ￥0.80/张, 1张]", texts(rows).toString());
		cm.findViewById(R.id.bt_preview_cart).performClick();
		// Logged out, each button opens login and records which action to resume.
		assertLogin("isToShoppingCarActivity");
		cm.findViewById(R.id.save_order_bt).performClick();
		assertLogin("isToChooseModleActivity");
		cm.findViewById(R.id.addInShoppingCart_bt).performClick();
		// The login screen opened by the last click is completed here.
		login();
		cm.findViewById(R.id.save_order_bt).performClick();
		Intent order = started(NewOrderActivity.class);
		List<ShoppingCart> carts = order.getParcelableArrayListExtra("mShoppingCartList");
		assertEquals(2, carts.size());
		for (ShoppingCart c : carts) {
			ShoppingCart saved = App.dbUtils.findFirst(Selector.from(ShoppingCart.class).where("shopping_cart_id", "=", c.getShoppingCartId()));
			assertEquals(0, saved.status);
			assertEquals(App.user.getId(), saved.user.getId());
			assertEquals(c.getSize().getId(), saved.size.getId());
			List<MediaModel> media = App.dbUtils.findAll(Selector.from(MediaModel.class).where("shopping_cart_id", "=", c.getShoppingCartId()));
			// Each saved cart has status 0, the user and its size, and owns 2 photos for size 4, 1
			// for size 6.
			assertEquals(c.getSize().getValue() == 4 ? 2 : 1, media.size());
			for (MediaModel m : media) assertEquals(c.getSize().getValue(), m.chooseSize);
		}
		cm.findViewById(R.id.bt_preview_cart).performClick();
		started(ShoppingCarActivity.class);
		cm.findViewById(R.id.addInShoppingCart_bt).performClick();
		started(ShoppingCarActivity.class);
		assertEquals(2, App.dbUtils.findAll(ShoppingCart.class).size());
		assertTrue(App.selectedMediaModelList.isEmpty());
		assertTrue(App.isFromChooseModel);
		assertTrue(cm.isFinishing());
		assertTrue(review.isFinishing());
	}

	/** 统一尺寸：尺寸/相纸/材质，4 寸提示，服务器商品号，压缩到上传目录，立即下单与加入购物车 */
	@Test
	public void oneSizeForAll() throws Exception {
		PhotoResultActivity2 review = pick(4, 4, 4);
		((GridView) review.findViewById(R.id.gridView)).performItemClick(null, 0, 0);
		PhotoShowActivity show = next();
		show.findViewById(R.id.next).performClick();
		ChooseModleActivity cm = next();
		RadioGroup sizes = cm.findViewById(R.id.sizeGP);
		settle(() -> sizes.getChildCount() == 6);
		assertEquals("[4寸(￥0.50), 5寸(￥0.60), 6寸(￥0.80)]", texts(sizes).subList(0, 3).toString());
		assertEquals("[柯达金彩]", texts(cm.findViewById(R.id.papeGP)).toString());
		assertEquals("[光面]", texts(cm.findViewById(R.id.materialGP)).toString());
		cm.findViewById(R.id.btn_gotoShoppingCart).performClick();
		assertLogin("isToShoppingCarActivity");
		cm.findViewById(R.id.btn_submitOrder).performClick();
		login();
		cm.findViewById(R.id.btn_submitOrder).performClick();
		// No size chosen yet.
		assertEquals("请选择尺寸", ShadowToast.getTextOfLatestToast());
		tap(sizes, "6寸(￥0.80)");
		cm.findViewById(R.id.btn_submitOrder).performClick();
		// A confirm dialog follows; 重新选择 leaves the order unsent, 继续 proceeds.
		dialog("重新选择");
		cm.findViewById(R.id.btn_submitOrder).performClick();
		dialog("继续");
		Intent order = started(NewOrderActivity.class);
		ShoppingCart cart = order.<ShoppingCart>getParcelableArrayListExtra("mShoppingCartList").get(0);
		String id = cart.getShoppingCartId();
		// The round trip through parseInt shows the cart id is a plain integer.
		assertEquals(String.valueOf(Integer.parseInt(id)), id);
		assertEquals("6寸柯达金彩光面照片", cart.getProp());
		File dir = new File(cm.getExternalFilesDir(Environment.DIRECTORY_PICTURES), Constants.UPLOAD_PATH + "/" + id + "_temp");
		// One compressed copy per photo in the cart's upload folder.
		assertEquals("[IMG_0.jpg, IMG_2.jpg, IMG_4.jpg]", new TreeSet<String>(Arrays.asList(dir.list())).toString());
		List<MediaModel> media = App.dbUtils.findAll(Selector.from(MediaModel.class).where("shopping_cart_id", "=", id));
		assertEquals(3, media.size());
		assertTrue(new File(media.get(0).new_url).exists());
		cm.findViewById(R.id.btn_addInShoppingCart).performClick();
		dialog("继续");
		started(ShoppingCarActivity.class);
		// Still one stored cart after both ordering and adding to cart.
		assertEquals(1, App.dbUtils.findAll(ShoppingCart.class).size());
		assertTrue(App.selectedMediaModelList.isEmpty());
		assertTrue(cm.isFinishing());
		assertTrue(show.isFinishing());
		assertTrue(review.isFinishing());
		cm.findViewById(R.id.btn_gotoShoppingCart).performClick();
		started(ShoppingCarActivity.class);
	}

	static void assertLogin(String action) {
		assertEquals(LoginActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		assertEquals(action, App.NO_LONGIN_ACTION);
	}

	static void login() {
		// Registers this account, then logs in on the login screen already started and waits for
		// it to close.
		ShopServer.addUser("13800138000", GeneralUtil.getMD5Str("secret1"));
		LoginActivity login = next();
		logIn(login, "13800138000", "secret1");
		settle(() -> login.isFinishing());
	}

	static Intent started(Class<?> type) {
		// Waits for a start, consumes it and checks its target class.
		settle(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		return i;
	}

	static String enabled(RadioGroup rg) {
		List<Boolean> out = new ArrayList<Boolean>();
		for (int i = 0; i < rg.getChildCount(); i++) out.add(rg.getChildAt(i).isEnabled());
		return out.toString();
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T child(View v, Class<T> type) {
		// Depth-first search returning the first view of the type, the root included, or null.
		if (type.isInstance(v)) return (T) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T f = child(((ViewGroup) v).getChildAt(i), type);
				if (f != null) return f;
			}
		return null;
	}
}
