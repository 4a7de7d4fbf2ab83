/*
 * Holds the app's shared state in static fields and fills them in onCreate. This sets up the
 * database and cookie store, the network type at launch, a logged-out user, and empty photo, cart
 * and size lists. Other code reads and writes these fields directly, so they hold these values
 * only after onCreate has run. initBar sets up the common title bar for any activity.
 */
package com.brivinor.photoprint.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.brivinor.photoprint.R;
import com.brivinor.photoprint.po.MediaModel;
import com.brivinor.photoprint.po.ShoppingCart;
import com.brivinor.photoprint.po.SizeBean;
import com.brivinor.photoprint.po.User;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.util.PreferencesCookieStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 应用：全局状态，在 onCreate 中初始化
 */
public class App extends Application {
	/**
	 * Application context, kept for the life of the process.
	 */
	public static Context mContext;
	public static DbUtils dbUtils;
	public static PreferencesCookieStore preferencesCookieStore;
	public static ConnectivityManager connManager;
	/** 网络：0 无，1 WiFi，2 移动网络 */
	public static int NET_INFO;

	// 登录
	public static User user;// id 为 -1 表示未登录
	public static String token;
	public static boolean isLogin;
	public static boolean isLoginByThird;
	public static String platformName;
	/** 登录后去哪里 */
	public static String NO_LONGIN_ACTION;
	public static boolean isFromChooseModel;
	public static boolean isRegisteredFromOrder;

	// 选照片、购物车、上传
	public static SizeBean[] sizeList;
	/**
	 * AppUtil.initPhoneImages replaces this with the same list object it gives ImageFragment.
	 */
	public static ArrayList<MediaModel> mAllModelList;
	/**
	 * initPhoneImages puts these exact objects into the full list, so a selection made on one
	 * shows in the other.
	 */
	public static ArrayList<MediaModel> selectedMediaModelList;
	public static ShoppingCart mShoppingCart;// 没有选定时为 null
	/**
	 * A HashMap, so iterating it does not follow size order.
	 */
	public static Map<Integer, ShoppingCart> mShoppingCartList;// 尺寸 -> 购物车项
	public static boolean hasAllFailedFlag;

	/** 内测版：最多选 count 张照片 */
	public static boolean isTested;
	public static int count;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		dbUtils = DbUtils.create(this, "photoprint.db");
		preferencesCookieStore = new PreferencesCookieStore(this);
		connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo net = connManager.getActiveNetworkInfo();
		// Read once here: no active network or not connected gives 0, a connected Wi-Fi network
		// gives 1, and any other connected type gives 2.
		NET_INFO = net == null || !net.isConnected() ? 0 : net.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;

		user = new User();
		user.setId(-1);
		token = "";
		isLogin = false;
		isLoginByThird = false;
		platformName = "";
		NO_LONGIN_ACTION = "default";
		isFromChooseModel = false;
		isRegisteredFromOrder = false;

		// Empty until sizes are loaded, so code indexing it must allow for length 0.
		sizeList = new SizeBean[0];
		mAllModelList = new ArrayList<MediaModel>();
		selectedMediaModelList = new ArrayList<MediaModel>();
		mShoppingCart = null;
		mShoppingCartList = new HashMap<Integer, ShoppingCart>();
		hasAllFailedFlag = false;
		isTested = false;
		count = 50;
	}

	/** 填写标题栏：标题、右侧文字，是否显示返回和右侧按钮；点返回结束 act */
	public static void initBar(final Activity act, View titleBar, String title, String rightText,
			boolean showBack, boolean showRight) {
		((TextView) titleBar.findViewById(R.id.myTitleText)).setText(title);
		TextView right = (TextView) titleBar.findViewById(R.id.ok_ib);
		right.setText(rightText);
		// GONE rather than INVISIBLE, so a hidden button takes no space in the bar.
		right.setVisibility(showRight ? View.VISIBLE : View.GONE);
		View back = titleBar.findViewById(R.id.leftContainer);
		back.setVisibility(showBack ? View.VISIBLE : View.GONE);
		// One listener is shared by the left container and the arrow, so a tap on either finishes
		// act.
		View.OnClickListener finish = new View.OnClickListener() {
			public void onClick(View v) {
				act.finish();
			}
		};
		back.setOnClickListener(finish);
		titleBar.findViewById(R.id.back_arrow).setOnClickListener(finish);
	}

	/** 同上，右侧按钮再加一个图标 */
	public static void initBar(Activity act, View titleBar, String title, String rightText,
			boolean showBack, boolean showRight, int rightDrawable) {
		// Runs the base overload first; the zeros leave the left, top and bottom drawables empty,
		// and a rightDrawable of 0 removes the icon.
		initBar(act, titleBar, title, rightText, showBack, showRight);
		((TextView) titleBar.findViewById(R.id.ok_ib)).setCompoundDrawablesWithIntrinsicBounds(0, 0, rightDrawable, 0);
	}
}
