// Stand-in for ShareSDK 2 (cn.sharesdk.framework): a platform; showUser authorises from the user signed in to its client (if any), share fails (no client app)
package cn.sharesdk.framework;

import java.util.HashMap;

import android.os.Handler;
import android.os.Looper;

import cn.sharesdk.wechat.utils.WechatClientNotExistException;

public abstract class Platform {
	public static final int SHARE_WEBPAGE = 4;
	public static final int ACTION_USER_INFOR = 8;
	public static final int ACTION_SHARE = 9;

	private final String name;
	private final PlatformDb db = new PlatformDb();
	/** 客户端里已登录的用户（测试设置）；授权时由它填入 db */
	final PlatformDb signedIn = new PlatformDb();
	private PlatformActionListener listener;

	protected Platform(String name) {
		this.name = name;
	}

	public static class ShareParams {
	}

	public String getName() {
		return name;
	}

	public PlatformDb getDb() {
		return db;
	}

	public boolean isValid() {
		return db.getUserId() != null;
	}

	public void removeAccount() {
		db.set(null, null, null, null);
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void SSOSetting(boolean disable) {
	}

	/**
	 * Authorisation just copies the test's signedIn user into db; the real showUser authorises
	 * with the platform itself.
	 */
	public void showUser(String account) {
		if (!isValid()) {
			db.set(signedIn.getUserId(), signedIn.getUserName(), signedIn.getUserGender(), signedIn.getUserIcon());
		}
		if (isValid()) {
			final HashMap<String, Object> res = new HashMap<String, Object>();
			res.put("id", db.getUserId());
			res.put("nickname", db.getUserName());
			res.put("gender", db.getUserGender());
			res.put("icon", db.getUserIcon());
			post(new Runnable() {
				public void run() {
					listener.onComplete(Platform.this, ACTION_USER_INFOR, res);
				}
			});
		} else {
			fail(ACTION_USER_INFOR, new Throwable(name + " 未授权：本机没有该客户端"));
		}
	}

	/**
	 * Never shares; it only reports an error to the listener, whereas the real share sends the
	 * content to the platform.
	 */
	public void share(ShareParams params) {
		fail(ACTION_SHARE, name.startsWith("Wechat") ? new WechatClientNotExistException()
				: new Throwable(name + " 客户端不存在"));
	}

	private void fail(final int action, final Throwable t) {
		post(new Runnable() {
			public void run() {
				listener.onError(Platform.this, action, t);
			}
		});
	}

	private void post(Runnable r) {
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}
}
