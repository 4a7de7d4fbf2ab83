/*
 * Drives the app's reaction to connectivity changes under Robolectric. setUp logs in against the
 * local shop server, places a two-photo order and fills a newly built upload queue with WAITING
 * entries, each also saved as a database row. Each test builds an activity, then calls network(),
 * which rewrites the shadow ConnectivityManager state, broadcasts CONNECTIVITY_ACTION and drains
 * the main looper. The tests then check App.NET_INFO, the stored UploadInfo rows, dialogs and
 * started activities, and the files the shop server received for the order.
 */
package com.brivinor.photoprint;

import static com.brivinor.photoprint.OrderListTest.*;
import static com.brivinor.photoprint.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.brivinor.photoprint.base.App;
import com.brivinor.photoprint.base.Constants;
import com.brivinor.photoprint.po.MediaModel;
import com.brivinor.photoprint.po.ShoppingCart;
import com.brivinor.photoprint.ui.activity.FirstActivity;
import com.brivinor.photoprint.ui.activity.LoginActivity;
import com.brivinor.photoprint.ui.activity.MainActivity;
import com.brivinor.photoprint.upload.UploadInfo;
import com.brivinor.photoprint.upload.UploadManager;
import com.brivinor.photoprint.upload.UploadService;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.http.HttpHandler;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	/**
	 * Order number from setUp's order; every queued upload carries it as param2, and
	 * ShopServer.uploadedFiles is looked up by it.
	 */
	String code;

	/** 登录后下一单 2 张；上传队列（本次启动新建）里是这两张等待上传的照片 */
	@Before
	public void setUp() throws Exception {
		server();
		photos(1024, 768, 800, 600);
		login();
		code = order(2);
		// Clears the static DOWNLOAD_MANAGER through reflection so getUploadManager returns a
		// queue built for this run rather than one kept from an earlier test in the same JVM.
		Field manager = UploadService.class.getDeclaredField("DOWNLOAD_MANAGER");
		manager.setAccessible(true);
		manager.set(null, null);
		UploadManager queue = UploadService.getUploadManager(App.mContext);
		// The cart saved by order(2) above, the only one this setUp creates, so its media list
		// holds the two photos just ordered.
		ShoppingCart cart = App.dbUtils.findAll(ShoppingCart.class).get(0);
		// One WAITING entry per photo, aimed at the upload endpoint with user id, cart id and
		// order code; adding it to the live queue and saving it lets tests check both the
		// in-memory queue and the database rows.
		for (MediaModel m : cart.getMedialist()) {
			UploadInfo u = new UploadInfo();
			u.setDownloadUrl(Constants.UPLOAD_PHOTO);
			u.setUserId(String.valueOf(App.user.getId()));
			u.setParam1(cart.getShoppingCartId());
			u.setParam2(code);
			u.setFileSavePath(m.getUploadUrl());
			u.setState(HttpHandler.State.WAITING);
			queue.getUploadInfoList().add(u);
			App.dbUtils.saveBindingId(u);
		}
	}

	/** 欢迎页上：断网时停下上传并存下队列，连上 WiFi 后继续上传，照片到达服务器、记录删除 */
	@Test
	public void offlineStopsAndWifiResumes() throws Exception {
		Robolectric.buildActivity(FirstActivity.class).setup();
		network(false, false);
		// As these tests assert, NET_INFO reads 0 with no network up, 1 with WiFi, and 2 with only
		// mobile data.
		assertEquals(0, App.NET_INFO);
		assertStopped();
		network(true, false);
		assertEquals(1, App.NET_INFO);
		// Resumption is proven only when both photos reached the server and every upload row was
		// deleted afterwards; waitFor polls until both hold.
		waitFor(() -> ShopServer.uploadedFiles(code).size() == 2 && App.dbUtils.findAll(UploadInfo.class).isEmpty());
	}

	/** 主界面上：移动网络下先停下上传并询问，点确定后继续上传 */
	@Test
	public void mobileDataAsksBeforeResuming() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("ChoosePhotosFragment") != null);
		// WiFi off, mobile connected: active network becomes the mobile info, which should stop
		// uploads and raise the prompt.
		network(false, true);
		assertEquals(2, App.NET_INFO);
		assertStopped();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(texts(ask.getWindow().getDecorView()).contains("当前网络为非WiFi,可能会使用部分流量，是否上传?"));
		// Confirming the prompt sets NET_INFO to 1, the value WiFi gives, so uploads resume over
		// mobile data.
		tap(ask.getWindow().getDecorView(), "确定");
		assertEquals(1, App.NET_INFO);
		waitFor(() -> ShopServer.uploadedFiles(code).size() == 2 && App.dbUtils.findAll(UploadInfo.class).isEmpty());
	}

	/** 没有移动网络的设备，第一张已传完：断网时停下其余的并存下，连上 WiFi 后继续上传 */
	@Test
	public void wifiOnlyOfflineStopsPastFinishedUpload() throws Exception {
		Robolectric.buildActivity(FirstActivity.class).setup();
		// Marks the first entry finished and deletes its row, as if that upload completed before
		// the connection dropped.
		UploadInfo done = UploadService.getUploadManager(App.mContext).getUploadInfoList().get(0);
		done.setState(HttpHandler.State.SUCCESS);
		App.dbUtils.delete(done);
		// A null mobile argument stores no mobile info at all, the case of a WiFi-only device.
		network(false, null);
		assertEquals(0, App.NET_INFO);
		// Only the one unfinished entry must come back as a CANCELLED row; the finished one stays
		// gone.
		assertEquals(1, App.dbUtils.findAll(Selector.from(UploadInfo.class).where("state", "=", HttpHandler.State.CANCELLED.value())).size());
		network(true, null);
		assertEquals(1, App.NET_INFO);
		// One file is expected because the first photo was never sent in this test.
		waitFor(() -> ShopServer.uploadedFiles(code).size() == 1);
	}

	/** 登录已失效（如服务器回 403 后）时连上 WiFi：只打开一次登录界面，不说重新上传 */
	@Test
	public void wifiWhileLoggedOutOpensLoginOnce() throws Exception {
		Robolectric.buildActivity(FirstActivity.class).setup();
		// Login expires after the activity is up, so the WiFi broadcast meets a logged-out state.
		App.isLogin = false;
		// Drops starts recorded so far, so the checks below see only what the broadcast caused.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		network(true, false);
		Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login == null ? null : login.getComponent().getClassName());
		// A second queued start would mean the login screen was opened twice.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals("登录失效，请重新登录", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Every stored row must be CANCELLED, both rows must still exist, and nothing may have reached
	 * the server for the order.
	 */
	void assertStopped() throws Exception {
		for (UploadInfo u : App.dbUtils.findAll(UploadInfo.class))
			assertEquals(HttpHandler.State.CANCELLED, u.getState());
		assertEquals(2, App.dbUtils.findAll(UploadInfo.class).size());
		assertTrue(ShopServer.uploadedFiles(code).isEmpty());
	}

	/** 设备网络变为 WiFi / 移动网络 / 无，系统发出 CONNECTIVITY_ACTION；mobile 为 null：设备没有移动网络 */
	static void network(boolean wifi, Boolean mobile) {
		// Active network is WiFi when connected, else mobile when present and connected, else
		// null; e.g. network(false, true) makes mobile active, network(false, null) leaves no
		// active network and no mobile entry.
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) App.mContext.getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo w = info(ConnectivityManager.TYPE_WIFI, wifi), m = mobile == null ? null : info(ConnectivityManager.TYPE_MOBILE, mobile);
		cm.setActiveNetworkInfo(wifi ? w : m != null && mobile ? m : null);
		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, w);
		cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, m);
		// Idling the main looper after the broadcast runs the app's receivers before this method
		// returns.
		App.mContext.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static NetworkInfo info(int type, boolean on) {
		// Subtype 0; the detailed and plain states and availability follow the on flag together.
		return ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, on, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}
}
