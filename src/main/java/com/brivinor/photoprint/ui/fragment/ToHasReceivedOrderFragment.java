/*
 * Fills a pull-to-refresh list with the current user's orders of status 5, the received orders.
 * Each refresh runs getHasReceivedOrderList. A guest, whose user id is -1, gets the orders stored
 * in the local database. A logged-in user gets them by a POST to the order-list endpoint. Results
 * are put into downloadDatas or localDatas, and then a message to mHandler swaps them into the
 * adapter. A list with no orders gets a single placeholder view that offers a button to go and
 * choose photos. The list view is kept in a static field, so the static doRefresh can reach
 * whichever instance was created last.
 */
package com.brivinor.photoprint.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brivinor.photoprint.R;
import com.brivinor.photoprint.adapter.MyOrderListViewItemAdapter;
import com.brivinor.photoprint.base.App;
import com.brivinor.photoprint.base.Constants;
import com.brivinor.photoprint.entity.OrderBean;
import com.brivinor.photoprint.entity.Result;
import com.brivinor.photoprint.po.Order;
import com.brivinor.photoprint.service.MyRequestCallBack;
import com.brivinor.photoprint.service.MyRequestParams;
import com.brivinor.photoprint.ui.activity.MainActivity;
import com.brivinor.photoprint.ui.activity.OrderDetailActivity;
import com.brivinor.photoprint.util.AppUtil;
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

public class ToHasReceivedOrderFragment extends Fragment implements
		IXListViewRefreshListener, IXListViewLoadMore {

	public static final String TAG = "ToHasReceivedOrderFragment";

	/**
	 * The what codes mHandler switches on; each one says which list to hand to the adapter.
	 */
	private static final int LOAD_MORE = 0x110;
	private static final int LOAD_REFREASH = 0x111;
	private static final int TIP_ERROR_NO_NETWORK = 0x112;
	private static final int TIP_ERROR_SERVER = 0x113;

	private static final int LOCAL_DATA = 0x114;

	/**
	 * Created with no looper argument, so it uses the looper of the thread that builds the
	 * fragment, and the adapter and list view are updated there.
	 */
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOAD_MORE:
				mAdapter.addAll(downloadDatas);
				mAdapter.notifyDataSetChanged();
				break;

			case LOAD_REFREASH:
				// The list is never empty here, because a successful load with no orders adds the
				// placeholder view; a View in the first slot marks that case.
				if (downloadDatas.get(0) instanceof View) {
					mXListView.setDivider(null);
					mXListView.setDividerHeight(0);
					mAdapter.setDatas(downloadDatas);
					goToBtn = noneView.findViewById(R.id.go_btn);

					goToBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The fragment is switched to ChoosePhotosFragment before MainActivity
							// is launched with FLAG_ACTIVITY_NEW_TASK, which is needed because the
							// context is the application context, not an activity.
							Intent orderIntent = new Intent(App.mContext,
									main.getClass());
							orderIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							main.switchContent(new ChoosePhotosFragment(),
									"ChoosePhotosFragment");
							startActivity(orderIntent);
						}
					});

					mAdapter.notifyDataSetChanged();
					mXListView.invalidate();
					break;
				}
				mAdapter.setDatas(downloadDatas);
				mAdapter.notifyDataSetChanged();
				break;

			case LOCAL_DATA:
				// A local load has no request time, so the refresh time is stamped here, and the
				// header animations are stopped before the stored orders are shown.
				AppUtil.setRefreashTime(activity, tab);
				mXListView.setRefreshTime(AppUtil.getRefreashTime(activity, tab));
				mXListView.stopRefresh();
				mXListView.stopLoadMore();
				mAdapter.setDatas(localDatas);
				mAdapter.notifyDataSetChanged();
				break;

			default:
				break;
			}

		};
	};

	View view = null;
	/**
	 * Static, so it outlives the instance and is shared with doRefresh; each onActivityCreated
	 * replaces it with the newest list view.
	 */
	private static XListView mXListView;
	private MyOrderListViewItemAdapter mAdapter;// 适配器

	private Activity activity;
	private MainActivity main;

	private boolean isFirstIn = true;

	private boolean isConnNet = false;

	private int currentPage = 1;

	@SuppressWarnings("rawtypes")
	private List mDatas = new ArrayList<Order>();

	@SuppressWarnings("rawtypes")
	private List downloadDatas = new ArrayList<Order>();

	private View noneView;
	private View goToBtn;

	@SuppressWarnings("rawtypes")
	private List localDatas = new ArrayList<Order>();

	// 是否在从网络获取数据，默认没有
	private boolean isLoadingDataFromNetWork = false;

	/**
	 * 订单类型
	 */
	private int intType = 5;

	/**
	 * tab标题名称
	 */
	private String tab = "已收货订单";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.toreceiveorder_fragment_layout,
				container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		activity = getActivity();
		main = (MainActivity) MainActivity.getMainActivity();

		mAdapter = new MyOrderListViewItemAdapter(activity, mDatas);
		// This lookup needs the view from onCreateView, so this setup must run after it.
		mXListView = (XListView) getView().findViewById(
				R.id.to_receive_listview);

		mXListView.setAdapter(mAdapter);
		mXListView.setPullRefreshEnable(this);
		// Only pull-to-refresh is turned on; load more stays off.
		mXListView.disablePullLoad();

		mXListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The -1 skips the list's header row, and the instanceof check means a tap on the
				// placeholder view opens nothing.
				if (mDatas.get(position - 1) instanceof Order) {
					Intent intent = new Intent(activity,
							OrderDetailActivity.class);

					Log.d(TAG, "position -->" + position);
					intent.putExtra("orderNo",
							((Order) mDatas.get(position - 1)).getOrderNo());
					startActivity(intent);
				}

			}
		});

	}

	@Override
	public void onStart() {
		super.onStart();

		// Every time the fragment becomes visible, it starts a refresh again.
		mXListView.startRefresh();
	}

	/**
	 * Starts and at once stops a refresh on the last list view created; it does nothing if no
	 * fragment has set it up yet.
	 */
	public static void doRefresh() {
		if (mXListView != null) {
			mXListView.startRefresh();
			mXListView.stopRefresh();
		}
	}

	@Override
	public void onLoadMore() {
	}

	public static boolean refresh_flag = true;

	@Override
	public void onRefresh() {
		getHasReceivedOrderList();
	}

	private void getHasReceivedOrderList() {

		// 未登录时加载本地数据库
		if (App.user.getId() == -1) {
			// The database read runs at once on the calling thread, so localDatas is already
			// filled when LOCAL_DATA is handled.
			getDataFromDB();

			Message msg = new Message();
			msg.what = LOCAL_DATA;
			mHandler.sendMessage(msg);
		} else {
			HttpUtils http = new HttpUtils();
			http.configCookieStore(App.preferencesCookieStore);

			MyRequestParams params = new MyRequestParams();
			params.addBodyParameter("userId", String.valueOf(App.user.getId()));
			// intType 5 is sent as the status filter; it matches the "5" used in the database
			// query.
			params.addBodyParameter("status", String.valueOf(intType));
			params.addBodyParameter("token", App.token);

			// The refresh time is stamped when the request is sent, and the success branch later
			// reads it back for the header.
			AppUtil.setRefreashTime(activity, tab);

			http.send(HttpRequest.HttpMethod.POST, Constants.GET_ORDER_LIST, params,
					new MyRequestCallBack(
							getActivity(), new RequestCallBack<String>() {

								@Override
								public void onSuccess(
										ResponseInfo<String> responseInfo) {

									L.v(TAG,
											"responseInfo:"
													+ responseInfo.result);

									Result resultBean = JsonUtils.readValue(
											responseInfo.result, Result.class);

									// Only code 200 fills the list; any other code stops the
									// refresh and shows the failure toast, and the list keeps what
									// it had.
									switch (Integer.valueOf(resultBean.getCode())) {
									case 200:
										Map<?, ?> map = resultBean
												.getResult();
										OrderBean[] orders = JsonUtils
												.getObjectMapper().convertValue(
														map.get("list"),
														OrderBean[].class);
										List<OrderBean> list = Arrays
												.asList(orders);

										// Cleared first so a refresh replaces the previous page;
										// each OrderBean is turned into a local Order before it is
										// added.
										downloadDatas.clear();
										for (OrderBean orderBean : list) {
											Order order = Order
													.toOrder(orderBean);
											downloadDatas.add(order);
										}

										if (downloadDatas.size() == 0) {
											noneView = LayoutInflater.from(
													App.mContext).inflate(
													R.layout.my_order_list_no_data_item,
													null);
											// The inflated placeholder is kept in noneView so the
											// handler can find its go_btn later.
											downloadDatas.add(noneView);
										}

										mXListView
												.setRefreshTime(AppUtil
														.getRefreashTime(
																activity, tab));

										mXListView.stopRefresh();
										mXListView.stopLoadMore();

										L.v(TAG, orders.length + "");

										Message msg = new Message();
										msg.what = LOAD_REFREASH;
										mHandler.sendMessage(msg);
										break;

									default:
										// The load-more indicator is not stopped on this path or
										// on failure, only the refresh indicator.
										mXListView.stopRefresh();
										T.showShort(activity, "获取订单失败");
										break;
									}
								}

								@Override
								public void onFailure(HttpException error,
										String msg) {

									L.v(TAG, "onFailure" + msg);
									mXListView.stopRefresh();
									T.showShort(activity, "获取订单失败");

								}
							}));
		}
	}

	private void getDataFromDB() {
		try {
			if (localDatas != null) {
				localDatas.clear();
				// findAll replaces the list that was just cleared with a new result for this user
				// id and order_status "5".
				localDatas = App.dbUtils.findAll(Selector.from(Order.class)
						.where("userId", "==", App.user.getId())
						.and("order_status", "==", "5"));
				// A null result becomes an empty list, so the adapter is never handed null; if a
				// DbException is thrown, localDatas stays as the emptied list.
				if (localDatas == null) {
					localDatas = new ArrayList<Order>();
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

}
