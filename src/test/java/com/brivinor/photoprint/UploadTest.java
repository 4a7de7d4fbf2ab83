/*
 * Robolectric tests of the photo upload queue that fills after an order is submitted. The cases
 * are uploads that land, pausing and resuming from the upload list, uploads the server refuses,
 * and the double back-press on the main screen. Tests build a cart, get a view from ready() and
 * submit it with helpers imported from OrderSubmitTest. Submitting and any steps that must see the
 * queue before uploads finish run while the test holds ShopServer's class monitor. Waits for the
 * server's upload count come after the monitor is released.
 */
package com.brivinor.photoprint;

import static com.brivinor.photoprint.OrderSubmitTest.*;
import static com.brivinor.photoprint.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.brivinor.photoprint.base.App;
import com.brivinor.photoprint.po.MediaModel;
import com.brivinor.photoprint.po.ShoppingCart;
import com.brivinor.photoprint.ui.activity.MainActivity;
import com.brivinor.photoprint.ui.activity.UploadListActivity;
import com.brivinor.photoprint.upload.UploadInfo;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.http.HttpHandler;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

	@Before
	public void setUp() throws Exception {
		fresh();
	}

	/** 上传：每张照片带订单号、商品 id、令牌传到服务器；成功后删掉记录和压缩图，通知“图片上传完成”；从通知打开上传列表，队列已空提示全部成功 */
	@Test
	public void uploadsLandAndQueueEmpties() throws Exception {
		// The last argument matches the number of files awaited on the server below.
		ShoppingCart s = cart(4, "0.50", 2);
		View ask = ready(s);
		String code;
		synchronized (ShopServer.class) {
			code = submit(ask);
		}
		// Waits for both stored files and for notification 100 to show the upload-complete text;
		// String.valueOf keeps a missing notice from throwing.
		waitFor(() -> ShopServer.uploadedFiles(code).size() == 2 && "图片上传完成".equals(String.valueOf(notice(100))));
		for (File f : ShopServer.uploadedFiles(code)) {
			// The server keeps each upload in a directory named after the cart id.
			assertEquals(s.getShoppingCartId(), f.getParentFile().getName());
			assertEquals("photo " + f.getName(), new String(Files.readAllBytes(f.toPath()), "UTF-8"));
		}
		assertTrue(App.dbUtils.findAll(UploadInfo.class).isEmpty());
		for (MediaModel m : s.getMedialist()) {
			// The compressed copy's directory is deleted after upload, while the original photo
			// stays.
			assertFalse(new File(m.new_url).getParentFile().exists());
			assertTrue(new File(m.old_url).exists());
		}
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Opens the list from the intent saved in the notification's PendingIntent, as a tap on
		// the notification would.
		Intent open = shadowOf(shadowOf(nm).getNotification(100).contentIntent).getSavedIntent();
		UploadListActivity list = Robolectric.buildActivity(UploadListActivity.class, open).setup().get();
		Dialog done = ShadowDialog.getLatestDialog();
		// With an empty queue, the list shows the all-succeeded dialog, and confirming it finishes
		// the list.
		assertTrue(texts(done.getWindow().getDecorView()).contains("所有图片上传成功"));
		tap(done.getWindow().getDecorView(), "确定");
		assertTrue(list.isFinishing());
	}

	/** 上传列表：列出订单号和状态，进度存进数据库；暂停两张后“全部重新上传”，再暂停一张并继续，传完提示全部成功 */
	@Test
	public void listStopsAndResumes() throws Exception {
		View ask = ready(cart(4, "0.50", 3));
		String code;
		UploadListActivity list;
		synchronized (ShopServer.class) {
			code = submit(ask);
			list = Robolectric.buildActivity(UploadListActivity.class).setup().get();
			ListView lv = (ListView) list.findViewById(R.id.download_list);
			// Waits until all three rows exist and the first is uploading.
			waitFor(() -> lv.getChildCount() == 3 && state(lv, 0).equals("上传中"));
			assertEquals("订单号:\n" + code, ((TextView) lv.getChildAt(2).findViewById(R.id.download_label)).getText().toString());
			assertEquals("等待中", state(lv, 1));
			UploadInfo first = App.dbUtils.findAll(UploadInfo.class).get(0);
			assertEquals(HttpHandler.State.LOADING, first.getState());
			// The first record's progress already equals its file length while its state is still
			// LOADING.
			assertTrue(first.getProgress() > 0 && first.getProgress() == first.getFileLength());
			// Stop on the two waiting rows pauses them; the database record changes to CANCELLED.
			stop(lv, 1);
			stop(lv, 2);
			waitFor(() -> state(lv, 1).equals("暂停上传") && state(lv, 2).equals("暂停上传"));
			assertEquals(HttpHandler.State.CANCELLED, App.dbUtils.findAll(UploadInfo.class).get(1).getState());
			// The reset button queues every paused row again and shows a toast.
			list.findViewById(R.id.reset_bt).performClick();
			assertEquals("重新开始上传图片", ShadowToast.getTextOfLatestToast());
			waitFor(() -> state(lv, 1).equals("等待中") && state(lv, 2).equals("等待中"));
			// The stop button toggles: a second press on a paused row sets it back to waiting.
			stop(lv, 2);
			waitFor(() -> state(lv, 2).equals("暂停上传"));
			stop(lv, 2);
			waitFor(() -> state(lv, 2).equals("等待中"));
		}
		// Only after the monitor is released does the test wait for all three files and the
		// success dialog.
		waitFor(() -> ShopServer.uploadedFiles(code).size() == 3 && ShadowDialog.getLatestDialog() != null
				&& texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("所有图片上传成功"));
		assertTrue(App.dbUtils.findAll(UploadInfo.class).isEmpty());
	}

	/** 服务器拒收（重启后令牌失效，403）：照片都记为失败，标记全部失败并通知；主界面连按两次返回，提示去上传，打开上传列表 */
	@Test
	public void refusedUploadsFailAndBackKeyOffersList() throws Exception {
		View ask = ready(cart(4, "0.50", 2));
		synchronized (ShopServer.class) {
			submit(ask);
			// The reset runs before the monitor is released, so the queued uploads reach a server
			// that no longer holds the token from submit.
			ShopServer.reset();
		}
		waitFor(() -> App.dbUtils.findAll(Selector.from(UploadInfo.class).where("state", "=", HttpHandler.State.FAILURE.value())).size() == 2);
		// Failed records stay in the database; both remain.
		assertEquals(2, App.dbUtils.findAll(UploadInfo.class).size());
		assertTrue(App.hasAllFailedFlag);
		assertFalse(App.isLogin);
		// Notification 100 now carries the failure text instead of the completion text.
		assertEquals("您有图片上传失败,请检查", String.valueOf(notice(100)));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With the failed flag set, the second back press opens a dialog instead of leaving.
		back(main);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(texts(d.getWindow().getDecorView()).contains("您有照片上传失败了，为了避免延时发货，请您尽快上传!"));
		tap(d.getWindow().getDecorView(), "去上传");
		assertEquals(UploadListActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	/** 离开：没有失败的上传时，主界面连按两次返回回到桌面 */
	@Test
	public void backTwiceGoesHome() {
		// Registers a home activity so the home intent resolves to a launcher.
		ResolveInfo home = new ResolveInfo();
		home.activityInfo = new ActivityInfo();
		home.activityInfo.packageName = "com.android.launcher";
		home.activityInfo.name = "com.android.launcher.Launcher";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		back(main);
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.android.launcher.Launcher", i.getComponent().getClassName());
		assertTrue(i.hasCategory(Intent.CATEGORY_LAUNCHER));
		// Going home starts the launcher rather than finishing the main screen.
		assertFalse(main.isFinishing());
	}

	static void back(MainActivity main) {
		// Clears earlier started intents, so the next one read belongs to the back presses.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The first press only shows the press-again toast.
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	static String state(ListView lv, int i) {
		View row = lv.getChildAt(i);
		// Returns "" for a row not laid out yet, so waitFor conditions can poll before the list
		// fills.
		return row == null ? "" : ((TextView) row.findViewById(R.id.download_state)).getText().toString();
	}

	static void stop(ListView lv, int i) {
		lv.getChildAt(i).findViewById(R.id.download_stop_btn).performClick();
	}
}
