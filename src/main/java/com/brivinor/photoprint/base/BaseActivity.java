/*
 * Supplies a lazily created loading dialog, push alias binding for the logged-in user, and a
 * province, city and district table read from an asset file. Subclasses call initProvinceDatas
 * before reading the data maps or the mCurrent names; it fills the maps and picks the first entry
 * at each level as the default selection. The static showProgress and hideProgress helpers keep no
 * state of their own: the caller stores the returned dialog and passes it back.
 */
package com.brivinor.photoprint.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.brivinor.photoprint.util.L;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Activity 基类：加载框、推送别名、省市区数据
 * onCreate 不设置内容，子类自己 requestWindowFeature 后由 ViewUtils.inject 设置
 */
public class BaseActivity extends Activity {
	private static final String TAG = "BaseActivity";
	protected Handler handler = new Handler();
	private ProgressDialog mProgressDialog;

	/** 省 */
	protected String[] mProvinceDatas;
	/** 省 - 市 */
	protected Map<String, String[]> mCitisDatasMap = new HashMap<String, String[]>();
	/** 市 - 区 */
	protected Map<String, String[]> mDistrictDatasMap = new HashMap<String, String[]>();
	/** 市区 - 邮编（区名可在几个市重复） */
	protected Map<String, String> mZipcodeDatasMap = new HashMap<String, String>();
	protected String mCurrentProviceName;
	protected String mCurrentCityName;
	protected String mCurrentDistrictName;
	protected String mCurrentZipCode;

	/**
	 * Used both to set and to clear the alias; it only logs the result code.
	 */
	private static final TagAliasCallback aliasCallback = new TagAliasCallback() {
		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			L.v(TAG, "推送别名[" + alias + "]设置结果：" + code);
		}
	};

	public void showProgress() {
		// Stores the returned dialog so later calls reuse one instance instead of stacking new
		// ones.
		mProgressDialog = showProgress(this, mProgressDialog);
	}

	public void hideProgress() {
		hideProgress(mProgressDialog);
	}

	/** 显示加载框（还没有时新建），各基类共用 */
	static ProgressDialog showProgress(Context context, ProgressDialog dialog) {
		if (dialog == null) {
			dialog = new ProgressDialog(context);
			dialog.setMessage("加载中...");
			dialog.setCanceledOnTouchOutside(false);
		}
		dialog.show();
		return dialog;
	}

	static void hideProgress(ProgressDialog dialog) {
		// The null check lets hideProgress run safely before showProgress ever created a dialog.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * 初始化推送，以登录用户的 id 作为别名
	 */
	public static void initPush(Context context) {
		JPushInterface.init(context.getApplicationContext());
		// Reads App.user, so a logged-in user must be set before this is called.
		JPushInterface.setAlias(context.getApplicationContext(), String.valueOf(App.user.getId()), aliasCallback);
	}

	/**
	 * 退出登录时解除别名
	 */
	public static void removeAlias() {
		JPushInterface.setAlias(App.mContext, "", aliasCallback);
	}

	/**
	 * 读取 assets/province_data.txt（每行：省,市,区,邮编），按出现顺序组织省市区
	 */
	protected void initProvinceDatas() {
		// LinkedHashMap keeps the file's order, so pickers list provinces and cities in the order
		// they first appear.
		Map<String, Map<String, List<String>>> provinces = new LinkedHashMap<String, Map<String, List<String>>>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open("province_data.txt"), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] f = line.trim().split(",");
				// Lines with fewer than four comma-separated fields are skipped; fields past the
				// fourth are ignored.
				if (f.length < 4) {
					continue;
				}
				Map<String, List<String>> cities = provinces.get(f[0]);
				if (cities == null) {
					cities = new LinkedHashMap<String, List<String>>();
					provinces.put(f[0], cities);
				}
				List<String> districts = cities.get(f[1]);
				if (districts == null) {
					districts = new ArrayList<String>();
					cities.put(f[1], districts);
				}
				districts.add(f[2]);
				// For a line A,B,C,Z the key becomes BC and the value Z.
				mZipcodeDatasMap.put(f[1] + f[2], f[3]);
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// If the asset failed to open this yields an empty array; after a read error mid-file the
		// rows read so far are kept.
		mProvinceDatas = provinces.keySet().toArray(new String[0]);
		for (Map.Entry<String, Map<String, List<String>>> p : provinces.entrySet()) {
			mCitisDatasMap.put(p.getKey(), p.getValue().keySet().toArray(new String[0]));
			for (Map.Entry<String, List<String>> c : p.getValue().entrySet()) {
				mDistrictDatasMap.put(c.getKey(), c.getValue().toArray(new String[0]));
			}
		}
		// On an empty table the default selection stays null instead of indexing into an empty
		// array.
		if (mProvinceDatas.length > 0) {
			mCurrentProviceName = mProvinceDatas[0];
			mCurrentCityName = mCitisDatasMap.get(mCurrentProviceName)[0];
			mCurrentDistrictName = mDistrictDatasMap.get(mCurrentCityName)[0];
			mCurrentZipCode = mZipcodeDatasMap.get(mCurrentCityName + mCurrentDistrictName);
		}
	}
}
