/*
 * Shared helpers for the Robolectric tests. server() starts and clears the shop server and nulls
 * static upload state so each test begins with an empty queue. waitFor() drives the main looper
 * until a condition holds. next(), logIn(), touch(), shownDialog() and tap() act as a user would.
 * texts() and find() walk only the visible view tree. photos() writes real JPEG files and serves
 * their rows through MediaProvider under the "media" authority.
 */
package com.brivinor.photoprint;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.brivinor.photoprint.ui.activity.LoginActivity;
import com.brivinor.photoprint.upload.UploadManager;
import com.brivinor.photoprint.upload.UploadService;

import shopserver.ShopServer;

/** 测试共用：启动商店服务器、等待回调、给应用几张设备照片 */
public class TestSupport {

	/** 启动（或清空）商店服务器，上传队列的单例也重新开始 */
	public static void server() {
		ShopServer.start();
		ShopServer.reset();
		try {
			// Both UploadService static fields are looked up by name and set to null, so the next
			// use builds fresh objects. A renamed field throws NoSuchFieldException, which is
			// wrapped below.
			for (String f : new String[] { "DOWNLOAD_MANAGER", "un" }) {
				Field field = UploadService.class.getDeclaredField(f);
				field.setAccessible(true);
				field.set(null, null);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		UploadManager.mSuccessCallBackList = null;
	}

	/** 运行主线程消息，直到条件成立（HTTP 回调在主线程到达）；主线程的时钟随等待前进，延时消息照常运行 */
	public static void waitFor(Callable<Boolean> cond) {
		try {
			// Up to 500 rounds, each 20 ms of looper clock plus 20 ms of real sleep, gives roughly
			// 10 s of each before the timeout error.
			for (int i = 0; i < 500; i++) {
				// idleFor advances the main looper clock and runs every message that comes due, so
				// delayed posts fire as the wait goes on.
				shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
				if (cond.call()) return;
				// The real sleep gives work on other threads, such as HTTP requests, time to
				// finish and post back to the main thread.
				Thread.sleep(20);
			}
			throw new AssertionError("等待超时");
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** 打开应用最近一次 startActivity 的界面，如同系统所做 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next() {
		// Takes the next recorded intent off the queue, so a second call returns a later one or
		// fails.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null) throw new AssertionError("没有打开新界面");
		try {
			// Needs an explicit component; the class name comes from it.
			Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(c, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** 在登录界面输入账号密码，松开登录按钮（它在抬起时登录） */
	public static void logIn(LoginActivity login, String account, String pwd) {
		((EditText) login.findViewById(R.id.account)).setText(account);
		((EditText) login.findViewById(R.id.password)).setText(pwd);
		login.findViewById(R.id.login_btn).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** 手指在控件上轻点一下（按下、抬起） */
	public static void touch(View v) {
		// Down at time 0 and up at 10 ms, both at (1,1) inside the view, so the view's own touch
		// handling sees a full tap.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** 弹出过的、含有这个控件的对话框（没有则 null）；不看最近一个，别的加载框可能晚到 */
	public static Dialog shownDialog(int viewId) {
		// Checks every dialog shown so far, in the order shown, and returns the first one that
		// holds the id.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.findViewById(viewId) != null) return d;
		return null;
	}

	/** 屏幕上所有可见文字 */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		// A view that is INVISIBLE or GONE hides its whole subtree.
		if (v.getVisibility() != View.VISIBLE) return out;
		// Buttons and EditTexts are TextViews, so their text is collected too; empty texts are
		// skipped.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	/** 点屏幕上写着这段文字的控件 */
	public static void tap(View root, String text) {
		// Depth-first search; the first visible exact match wins.
		View v = find(root, text);
		// The failure message lists every visible text, to show what was on screen instead.
		if (v == null) throw new AssertionError("屏幕上没有 " + text + "：" + texts(root));
		v.performClick();
	}

	static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) return null;
		// Matches the whole text exactly, not a substring.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		return null;
	}

	public static List<String> texts(Activity a) {
		return texts(a.getWindow().getDecorView());
	}

	/** 设备相册：给 MediaStore 几张照片（宽、高像素） */
	public static void photos(int... sizes) throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "DCIM/Camera");
		dir.mkdirs();
		// Clearing first means each call replaces the album instead of adding to it.
		MediaProvider.rows.clear();
		// sizes is read in (width, height) pairs, and an odd last value is ignored. For
		// photos(800, 600, 600, 800): IMG_0.jpg is 800x600 with _id 1, and IMG_2.jpg is 600x800
		// with _id 3.
		for (int i = 0; i + 1 < sizes.length; i += 2) {
			File f = new File(dir, "IMG_" + i + ".jpg");
			ImageIO.write(new BufferedImage(sizes[i], sizes[i + 1], BufferedImage.TYPE_INT_RGB), "jpg", f);
			// Values follow the order of COLUMNS. datetaken falls by i, so earlier photos count as
			// newer. Every photo goes in bucket 1, "Camera".
			MediaProvider.rows.add(new Object[] { i + 1, f.getAbsolutePath(), 1, "Camera", 1700000000000L - i, sizes[i], sizes[i + 1] });
		}
		// Registers the provider under the "media" authority, which MediaStore URIs use.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
	}

	public static class MediaProvider extends ContentProvider {
		static final List<Object[]> rows = new ArrayList<Object[]>();
		static final String[] COLUMNS = { "_id", "_data", "bucket_id", "bucket_display_name", "datetaken", "width", "height" };

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			String[] cols = projection == null ? COLUMNS : projection;
			MatrixCursor c = new MatrixCursor(cols);
			for (Object[] r : rows) {
				Object[] row = new Object[cols.length];
				// Selection, arguments and sort are ignored, so every row comes back in insertion
				// order. A projected column missing from COLUMNS gives index -1 and throws.
				for (int i = 0; i < cols.length; i++) row[i] = r[Arrays.asList(COLUMNS).indexOf(cols[i])];
				c.addRow(row);
			}
			return c;
		}

		@Override
		public boolean onCreate() { return true; }
		@Override
		public String getType(Uri uri) { return "image/jpeg"; }
		@Override
		public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override
		public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}
}
