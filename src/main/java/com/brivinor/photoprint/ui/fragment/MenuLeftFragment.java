/*
 * Builds a side menu of six entries, each pairing a label, an icon and a tag, and turns a tap on
 * an entry into a fragment swap in the host activity. onCreateView inflates the view only once and
 * then reuses it. initView fills the list, binds the adapter and installs the click listener. For
 * the cart, order and address entries, the listener opens the login screen instead when
 * App.isLogin is false, and records in App.NO_LONGIN_ACTION where the user was heading. The list
 * and adapter are also kept in static fields, exposed through getAdapter and getListView.
 */
package com.brivinor.photoprint.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brivinor.photoprint.R;
import com.brivinor.photoprint.adapter.MenuLeftItemAdapter;
import com.brivinor.photoprint.base.App;
import com.brivinor.photoprint.entity.LeftMemuBean;
import com.brivinor.photoprint.ui.activity.LoginActivity;
import com.brivinor.photoprint.ui.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class MenuLeftFragment extends Fragment {
	private static ListView mCategories;
	private View mView;
	private List<LeftMemuBean> mLeftMemus;
	private static MenuLeftItemAdapter adapter;
	private Activity activity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Because the view is inflated only while mView is null, later calls return the same view
		// with its list, adapter and listener still attached instead of rebuilding them.
		if (mView == null)
			initView(inflater, container);

		return mView;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	private void initView(LayoutInflater inflater, ViewGroup container) {
		mView = inflater.inflate(R.layout.left_menu, container, false);
		mCategories = (ListView) mView.findViewById(R.id.id_listview_categories);
		// The activity is captured here because the adapter is built on it, and setData must run
		// before the adapter is built so that mLeftMemus is not null.
		activity = getActivity();
		setData();
		adapter = new MenuLeftItemAdapter(activity, mLeftMemus);
		mCategories.setAdapter(adapter);

		mCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Log.d("MenuLeftFragment", "position -->" + position);
				Fragment newContent = null;
				// The fragment is chosen from the string stored on the row view under
				// R.id.fragment_id, not from position, which is only logged.
				String tag = (String) view.getTag(R.id.fragment_id);
				switch (tag) {
				case "ChoosePhotosFragment":
					newContent = new ChoosePhotosFragment();
					break;
				case "FAQInfoFragment":
					newContent = new FAQInfoFragment();
					break;
				case "ShoppingCarFragment":

					// When the user is not logged in, newContent stays null, so no switch happens;
					// the login screen is started and the marker notes the intended destination.
					if (App.isLogin) {
						newContent = new ShoppingCarFragment();
					} else {
						Intent intent = new Intent(getActivity(),
								LoginActivity.class);
						App.NO_LONGIN_ACTION = "isToShoppingCarList";
						getActivity().startActivity(intent);
					}
					break;
				case "MyOrderFragment":
					if (App.isLogin) {
						newContent = new MyOrderFragment();
					} else {
						Intent intent = new Intent(getActivity(),
								LoginActivity.class);
						App.NO_LONGIN_ACTION = "isToOrderList";
						getActivity().startActivity(intent);
					}
					break;
				case "SizeInfoFragment":
					newContent = new SizeInfoFragment();
					break;
				case "SelfInfoFragment":
					newContent = new SelfInfoFragment();
					break;
				case "ChooseAddressFragment":
					if (App.isLogin) {
						newContent = new ChooseAddressFragment();
					} else {
						Intent intent = new Intent(getActivity(),
								LoginActivity.class);
						App.NO_LONGIN_ACTION = "isToAddressList";
						getActivity().startActivity(intent);
					}
					break;
				}
				// A null newContent means either the tag matched no case or the tap was sent to
				// the login screen.
				if (newContent != null)
					switchFragment(newContent, tag);
			}

		});
	}

	/**
	 * The order of the adds is the order the rows are shown in, and each tag matches a case label
	 * in the click handler; for example, index 0 carries "ChoosePhotosFragment".
	 */
	private void setData() {
		mLeftMemus = new ArrayList<LeftMemuBean>();
		LeftMemuBean lmb = new LeftMemuBean("我要冲印", R.drawable.ic_humanprint,
				"ChoosePhotosFragment");
		mLeftMemus.add(lmb);
		LeftMemuBean lmb1 = new LeftMemuBean("购物车", R.drawable.ic_slider_goodscart,
				"ShoppingCarFragment");
		mLeftMemus.add(lmb1);
		LeftMemuBean lmb2 = new LeftMemuBean("我的订单", R.drawable.ic_humanlist,
				"MyOrderFragment");
		mLeftMemus.add(lmb2);

		LeftMemuBean lmb3 = new LeftMemuBean("收货地址", R.drawable.ic_humanlocation,
				"ChooseAddressFragment");
		mLeftMemus.add(lmb3);

		LeftMemuBean lmb4 = new LeftMemuBean("规格描述", R.drawable.ic_humaninfor,
				"SizeInfoFragment");
		mLeftMemus.add(lmb4);

		LeftMemuBean lmb7 = new LeftMemuBean("常见问题", R.drawable.ic_humanhelp,
				"FAQInfoFragment");
		mLeftMemus.add(lmb7);
	}

	private void switchFragment(Fragment fragment, String tag) {

		// getActivity returns null once the fragment is detached, so the tap is dropped there, and
		// hosts other than MainActivity also ignore it.
		if (getActivity() == null) {
			return;
		}

		if (getActivity() instanceof MainActivity) {

			MainActivity mainActivity = (MainActivity) getActivity();
			mainActivity.switchContent(fragment, tag);

		}

	}

	/**
	 * Both static getters return whatever the most recent initView stored, or null if no instance
	 * has built its view yet.
	 */
	public static MenuLeftItemAdapter getAdapter() {
		return adapter;
	}

	public static ListView getListView() {
		return mCategories;
	}
}
