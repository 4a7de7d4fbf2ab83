/*
 * Shows the signed-in user's orders with status 3 in a pull-to-refresh list, and opens an order's
 * detail screen when a row is tapped. Each refresh goes through getToReceiveOrderList. With a user
 * id of -1 it reads matching orders from the local database and posts LOCAL_DATA. Otherwise it
 * POSTs userId, status and token to the order-list endpoint, turns the returned list into Order
 * objects in downloadDatas and posts LOAD_REFREASH. The Handler then gives the matching list to
 * the adapter. When the server returns no orders, one inflated no-data View replaces the rows, and
 * its button switches the main activity to ChoosePhotosFragment.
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

public class ToReceiveOrderFragment extends Fragment implements IXListViewRefreshListener,IXListViewLoadMore{
	public static final String TAG = "ToReceiveOrderFragment";
	
	View view;
	
	private Activity activity;

	private static final int LOAD_MORE=0x110;
	
	private static final int LOAD_REFREASH=0x111;

	private static final int TIP_ERROR_NO_NETWORK = 0x112;

	private static final int TIP_ERROR_SERVER = 0x113;

	private static final int LOCAL_DATA = 0x114;

	private boolean isFirstIn = true;
	
	private boolean isConnNet = false;
	//列表页号
	private int currentPage = 1;

	/**
	 * Given to the adapter at construction; the item click handler looks up tapped rows in this
	 * list.
	 */
	private List mDatas = new ArrayList();
	
	/**
	 * Holds the last server result, either Order objects or one no-data View when the response
	 * list is empty; it is cleared before each fill.
	 */
	private List downloadDatas = new ArrayList();
	
	private boolean isLoadingDataFromNetWork;

	/**
	 * Static so the static doRefresh can reach the list of the most recently created fragment; it
	 * is null until onActivityCreated runs.
	 */
	private static XListView mXListView;

	private View noneView;

	private List localDatas = new ArrayList();

	private MyOrderListViewItemAdapter mAdapter;
	
	/**
	 * Sent to the server as "status"; the database query filters order_status on the same value,
	 * written as the string "3".
	 */
	private int intType = 3;
	
	/**
	 * Key under which AppUtil stores and reads the last refresh time.
	 */
	private String tab = "待收货订单";

	public static boolean	refresh_flag= true;

	private View goToBtn;

	private MainActivity main;

	private Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOAD_REFREASH:	
				// A View at index 0 means the server returned no orders and only the placeholder
				// is present, so dividers are removed and it shows as a single item.
				if (downloadDatas.get(0) instanceof View) {
					mXListView.setDivider(null);
					mXListView.setDividerHeight(0);
					mAdapter.setDatas(downloadDatas);
					//点击去下单按钮跳转到首页
					goToBtn = noneView.findViewById(R.id.go_btn);
					goToBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
								// The content is switched to the photo-choosing fragment first,
								// then the main activity is started with NEW_TASK because
								// App.mContext is used as the context.
								Intent intent = new Intent(App.mContext, main.getClass());
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								main.switchContent(new ChoosePhotosFragment(), "ChoosePhotosFragment");
								startActivity(intent);
						}
					});
					mAdapter.notifyDataSetChanged();
					mXListView.invalidate();
				}else{
					mAdapter.setDatas(downloadDatas);
					mAdapter.notifyDataSetChanged();
				}
				break;
				
			case LOAD_MORE:
				// Appends downloadDatas to the rows already shown instead of replacing them.
				mAdapter.addAll(downloadDatas);
				mAdapter.notifyDataSetChanged();
				break;
			case LOCAL_DATA:
				//更新刷新时间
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
			
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.toreceiveorder_fragment_layout, container, false);
	}
	

	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.activity = getActivity();
	    main = (MainActivity) MainActivity.getMainActivity();
		
		
		mAdapter = new MyOrderListViewItemAdapter(activity, mDatas);
		mXListView = (XListView) getView().findViewById(R.id.to_receive_listview);
		mXListView.setAdapter(mAdapter);
		mXListView.setPullRefreshEnable(this);
		// Only pull-to-refresh is enabled; pull-to-load-more is turned off.
		mXListView.disablePullLoad();
		//点击订单项进入订单详情界面
		mXListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position is shifted by one for the list's header row, and only Order rows open
				// details, so tapping the no-data placeholder does nothing.
				if (mDatas.get(position - 1) instanceof Order) {					
					Intent intent = new Intent(activity , OrderDetailActivity.class);
					Log.d(TAG, "position -->" + position);
					intent.putExtra("orderNo", ((Order)mDatas.get(position - 1)).getOrderNo());
					startActivity(intent);
				}
			}
		});
	}
	
	@Override
	public void onStart() {
		super.onStart();
		mXListView.startRefresh();
	}
	
	
	/**
	 * Static entry point for code that holds no fragment instance; it does nothing until a list
	 * exists.
	 */
	public static void doRefresh(){
		if (mXListView != null ) {
			mXListView.startRefresh();
			mXListView.stopRefresh();
		}
	}
	
	   

		@Override
		public void onLoadMore() {
		}

		@Override
		public void onRefresh() {
			getToReceiveOrderList();
		}

		/**
		 * 获取待收货订单
		 */
		private void getToReceiveOrderList(){
			
			// An id of -1 is taken as no signed-in user, so orders come from the local database
			// instead of the server.
			if (App.user.getId() == -1) {
				getDataFromDB();
				Message msg = new Message();
				msg.what = LOCAL_DATA;
				mHandler.sendMessage(msg);
			}else{
				
				HttpUtils http = new HttpUtils();
				
				// Uses the app-wide cookie store so session cookies go with the request.
				http.configCookieStore(App.preferencesCookieStore);
				//让服务器端拿到token
				MyRequestParams params = new MyRequestParams();
				params.addBodyParameter("userId", String.valueOf(App.user.getId()));
				params.addBodyParameter("status", String.valueOf(intType));
				params.addBodyParameter("token", App.token);
				
				// Saved before sending, so the stored time records the attempt even if the request
				// then fails.
				AppUtil.setRefreashTime(activity, tab);

				http.send(HttpRequest.HttpMethod.POST, Constants.GET_ORDER_LIST, params, new MyRequestCallBack(getActivity(),
						new RequestCallBack<String>() {
							
							@Override
							public void onSuccess(ResponseInfo<String> responseInfo) {
								L.v(TAG, "responseInfo:"+responseInfo.result);
								
								Result resultBean = JsonUtils.readValue(responseInfo.result, Result.class);
								
								// The code string is parsed as an integer; only 200 is handled as
								// success, and any other code stops the refresh and shows a
								// failure toast.
								switch (Integer.valueOf(resultBean.getCode())) {
								case 200:
									Map<?,?> map = resultBean.getResult();
									
									// The raw "list" value is converted by the shared ObjectMapper
									// into an OrderBean array, and each bean becomes an Order.
									OrderBean [] orders = JsonUtils.getObjectMapper().convertValue(map.get("list"),OrderBean [].class); 
									List<OrderBean> list = Arrays.asList(orders);  
									downloadDatas.clear();
									
									for (OrderBean orderBean : list) {
										Order order = Order.toOrder(orderBean);
										downloadDatas.add(order);
									}
									// Example: a "list" with zero entries leaves downloadDatas
									// empty, so one no-data View is added and the handler shows
									// the placeholder.
									if(downloadDatas.size() ==0){
										noneView = LayoutInflater.from(App.mContext).inflate(R.layout.my_order_list_no_data_item, null);
										downloadDatas.add(noneView);
									}
									//更新刷新时间
									mXListView.setRefreshTime(AppUtil.getRefreashTime(activity, tab));
									mXListView.stopRefresh();
									mXListView.stopLoadMore();
									L.v(TAG, String.valueOf(orders.length));
									// The result goes through the Handler, which swaps it into the
									// adapter and refreshes the list.
									Message msg = new Message();
									msg.what = LOAD_REFREASH;
									mHandler.sendMessage(msg);	
									break;

								default:
									mXListView.stopRefresh();
									T.showShort(activity, "获取订单失败");
									break;
								}

								
							}
							@Override
							public void onFailure(HttpException error, String msg) {
								L.v(TAG, "onFailure" + msg);
								mXListView.stopRefresh();
								T.showShort(activity, "获取订单失败");
							}
						}));
			}
		}

	/**
	 * 从本地数据库中拿数据
	 */
	private void getDataFromDB() {
		
		try {
			if (localDatas != null ) {
				localDatas.clear();
				// findAll replaces the list object. If it throws, the list stays cleared from the
				// line above. A null result becomes an empty list, so LOCAL_DATA never hands null
				// to the adapter.
				localDatas = App.dbUtils.findAll(Selector.from(Order.class).where("userId","==",App.user.getId()).and("order_status","==","3"));
				if (localDatas == null) {
					localDatas = new ArrayList();
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		}		
	}

}
