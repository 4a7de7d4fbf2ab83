/*
 * Lists the user's saved delivery addresses and lets one be picked, either for an order or for
 * editing. Each time the screen starts, addresses are loaded from the local database when the user
 * id is -1. Otherwise they are fetched from the server, written back to the database, and can be
 * reloaded by pulling to refresh. Both paths fill the shared mUserAddresslist and go through
 * showView and setAdapter. A tapped row then opens NewOrderActivity or AddAddressActivity with the
 * chosen UserAddress, depending on isFormOrder.
 */
package com.brivinor.photoprint.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brivinor.photoprint.R;
import com.brivinor.photoprint.adapter.AddressListViewItemAdapter;
import com.brivinor.photoprint.base.App;
import com.brivinor.photoprint.base.BaseActivity;
import com.brivinor.photoprint.base.Constants;
import com.brivinor.photoprint.entity.AddressBean;
import com.brivinor.photoprint.entity.Result;
import com.brivinor.photoprint.po.UserAddress;
import com.brivinor.photoprint.service.MyRequestCallBack;
import com.brivinor.photoprint.service.MyRequestParams;
import com.brivinor.photoprint.util.JsonUtils;
import com.brivinor.photoprint.util.L;
import com.brivinor.photoprint.util.T;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import me.maxwin.view.IXListViewLoadMore;
import me.maxwin.view.IXListViewRefreshListener;
import me.maxwin.view.XListView;

/**
 * 选择地址
 */
@ContentView(R.layout.choose_address_activity)
public class ChooseAddressActivity extends BaseActivity implements
		IXListViewRefreshListener, IXListViewLoadMore {
	protected static final String TAG = "ChooseAddressActivity";
	@ViewInject(R.id.title_bar)
	View title_bar;
	@ViewInject(R.id.address_lv)
	XListView address_lv;
	@ViewInject(R.id.addAddress_bt)
	Button addAddress_bt;

	AddressListViewItemAdapter mAdapter;
	/**
	 * Shared by the database read and the network callback, and read by the click listener by
	 * position, so it must hold the same rows the list shows.
	 */
	List<UserAddress> mUserAddresslist;
	/**
	 * Set from the optional "isFormOrder" extra in onCreate. When true, a tapped address goes to
	 * NewOrderActivity; otherwise it opens for editing.
	 */
	boolean isFormOrder = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		App.initBar(this, title_bar, getResources().getString(
				R.string.ChooseAddressActivity), getResources().getString(
				R.string.ok), true, false);
		// With no extras at all, the flag keeps its default of false.
		if (getIntent().getExtras() != null) {
			isFormOrder = getIntent().getExtras().getBoolean("isFormOrder",
					false);
		}
	}

	private void getView() {
		showProgress();
		// A user id of -1 skips the server: addresses come only from the local table, and
		// pull-to-refresh is never enabled.
		if (App.user.getId() == -1) {
			getDateFormDB();
			showView();
		} else {
			address_lv.setPullRefreshEnable(this);
			address_lv.NotRefreshAtBegin();
			getAllAddressList();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Loading in onStart rather than onCreate reloads the list each time the screen becomes
		// visible, so an address added or edited in AddAddressActivity shows on return.
		getView();
	}

	/**
	 * 从本地数据库查询地址数据
	 */
	private void getDateFormDB() {
		try {
			// Only rows for the current user id with a non-empty address and tel are read.
			mUserAddresslist = App.dbUtils.findAll(Selector.from(
					UserAddress.class).where("userId", "==", App.user.getId())
					.and("address", "!=", "").and("tel", "!=", ""));
		} catch (DbException e) {
			e.printStackTrace();
			// Progress is hidden here because setAdapter, which normally hides it, runs only when
			// the list is non-null.
			hideProgress();
		}
		showView();
	}

	/**
	 * 显示数据
	 */
	private void showView() {
		if (mUserAddresslist != null) {
			setAdapter(mUserAddresslist);
		}
	}

	@OnClick(R.id.addAddress_bt)
	private void gotoAddAddressActivity(View v) {
		Intent intent = new Intent(this, AddAddressActivity.class);
		startActivity(intent);
	}

	/**
	 * 设置适配器
	 * 
	 * @param userAddressList
	 */
	private void setAdapter(List<UserAddress> userAddressList) {
		// The adapter is created once; later loads hand it the new list and redraw.
		if (mAdapter == null) {
			mAdapter = new AddressListViewItemAdapter(getApplicationContext(),
					0, userAddressList);
			address_lv.setAdapter(mAdapter);
		} else {
			mAdapter.setDatas(userAddressList);
			mAdapter.notifyDataSetChanged();
		}
		hideProgress();
		// The listener is set again on every call, replacing the previous one.
		address_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// XListView's pull-refresh header takes position 0, so the first address is at
				// position 1 and one is subtracted.
				UserAddress ua = mUserAddresslist.get(position - 1);
				if (isFormOrder) {
					Intent intent = new Intent(ChooseAddressActivity.this,
							NewOrderActivity.class);
					if (ua != null) {
						intent.putExtra("userAddress", ua);
					}
					startActivity(intent);
				} else {
					// Outside the order flow, the address opens in AddAddressActivity together
					// with a "back" flag set to true.
					Intent intent = new Intent(getApplicationContext(),
							AddAddressActivity.class);
					intent.putExtra("userAddress", ua);
					intent.putExtra("back", true);
					startActivity(intent);
				}

			}
		});

	}

	/**
	 * 网络获取用户所有的Addess列表
	 */
	private void getAllAddressList() {
		HttpUtils http = new HttpUtils();
		http.configCookieStore(App.preferencesCookieStore);
		MyRequestParams params = new MyRequestParams();
		params.addBodyParameter("token", App.token);
		params.addBodyParameter("userId", String.valueOf(App.user.getId()));
		http.send(HttpRequest.HttpMethod.POST, Constants.GET_ADDRESS_LIST, params,
				new MyRequestCallBack(this,
						new RequestCallBack<String>() {
							@Override
							public void onStart() {
								super.onStart();

							}

							@Override
							public void onSuccess(
									ResponseInfo<String> responseInfo) {
								L.v(TAG, "responseInfo:"
										+ responseInfo.result);
								Result resultBean = JsonUtils.readValue(
										responseInfo.result, Result.class);
								AddressBean[] addressList;
								List<AddressBean> list;
								Map<?, ?> map;
								// The code string is parsed to an int: 200 loads the list, 403
								// asks the user to log in again, and any other code is ignored
								// apart from stopping the refresh.
								switch (Integer.valueOf(resultBean.getCode())) {
								case 200:
									map = resultBean.getResult();
									addressList = JsonUtils.getObjectMapper()
											.convertValue(map.get("list"),
													AddressBean[].class);
									list = Arrays.asList(addressList);
									// The same list object is reused and cleared, so rows from an
									// earlier load are not repeated and the click listener keeps
									// indexing the current rows.
									if (mUserAddresslist == null) {
										mUserAddresslist = new ArrayList<UserAddress>();
									} else {
										mUserAddresslist.clear();
									}
									for (AddressBean addressBean : list) {
										UserAddress address = UserAddress
												.toUserAddress(addressBean);
										mUserAddresslist.add(address);
									}
									try {
										// Server rows are written to the same table getDateFormDB
										// reads; a save error is only printed, and the list still
										// shows.
										App.dbUtils
												.saveOrUpdateAll(mUserAddresslist);
									} catch (DbException e) {
										e.printStackTrace();
									}
									L.v(TAG, addressList.length + "");
									showView();
									break;
								case 403:
									T.showShort(
											getApplicationContext(), "登录失效，请重新登录");
									break;
								default:
									break;
								}
								// Runs for every response code, ending the pull-refresh animation.
								if (address_lv != null) {
									address_lv.stopRefresh();
								}
							}

							@Override
							public void onFailure(HttpException error, String msg) {
								Log.v(TAG, msg);
							}
						}));

	}

	@Override
	public void onLoadMore() {
		// There is no paging; a load-more gesture only stops the refresh indicator.
		if (address_lv != null) {
			address_lv.stopRefresh();
		}
	}

	@Override
	public void onRefresh() {
		// A pull refetches the whole list from the server.
		getAllAddressList();
	}
}
