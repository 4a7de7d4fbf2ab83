/*
 * Shows the user's orders awaiting payment in a pull-to-refresh list, and lets a tap either resume
 * an order or open its details. A refresh goes through onRefresh into getToPayOrderList. If the
 * user id is -1, it reads status "1" and "4" orders from the local database; otherwise it POSTs
 * the user id, status and token to the order-list endpoint. Both paths end by posting a message to
 * mHandler, which replaces the adapter's data and stops the refresh indicator. An empty server
 * result becomes one inflated placeholder view whose button leads to the photo-choosing screen.
 * onActivityCreated must run before onStart or doRefresh touch the list view.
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
import com.brivinor.photoprint.entity.Express;
import com.brivinor.photoprint.entity.OrderBean;
import com.brivinor.photoprint.entity.Result;
import com.brivinor.photoprint.po.Order;
import com.brivinor.photoprint.po.SizeBean;
import com.brivinor.photoprint.service.MyRequestCallBack;
import com.brivinor.photoprint.service.MyRequestParams;
import com.brivinor.photoprint.ui.activity.MainActivity;
import com.brivinor.photoprint.ui.activity.NewOrderActivity;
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

/**
 * 我的订单 -> 待付款订单
 */

public class ToPayOrderFragment extends Fragment implements IXListViewRefreshListener, IXListViewLoadMore {
    public static final String TAG = "ToPayFragment";

    private View noneView;

    /**
     * Values of Message.what that mHandler switches on.
     */
    private static final int LOAD_MORE = 0x110;
    private static final int LOAD_REFREASH = 0x111;
    private static final int TIP_ERROR_NO_NETWORK = 0x112;
    private static final int TIP_ERROR_SERVER = 0x113;
    private static final int LOCAL_DATA = 0x114;

    View view;
    private boolean isFirstIn = true;
    private boolean isConnNet = false;

    public static boolean refresh_flag = true;
    private boolean isLoadingDataFromNetWork;

    /**
     * Static, so every instance shares the list view last assigned in onActivityCreated; this is
     * what lets the static doRefresh reach it.
     */
    private static XListView mXListView;
    private int currentPage = 1;
    private MyOrderListViewItemAdapter mAdapter;
    /**
     * List handed to the adapter at construction; item clicks index into this list with position -
     * 1.
     */
    private List mDatas = new ArrayList();
    /**
     * Filled by a successful server reply: Order objects, or a single placeholder View when the
     * server returned no orders.
     */
    private List downloadDatas = new ArrayList();

    /**
     * Rows read from the local database when the user id is -1; getDataFromDB replaces a null
     * query result with an empty list.
     */
    private List localDatas = new ArrayList();
    /**
     * Sent as the "status" body parameter, so the server filters the orders by this state.
     */
    private int intType = 1;//订单状态：1-待付款

    private Activity activity;
    private MainActivity main;
    private View goToBtn;

    /**
     * Key under which AppUtil stores and reads the refresh time passed to the list view.
     */
    private String tab = "待付款订单";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.topayorder_fragment_layout,
                container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = getActivity();

        // Kept so the empty-list button can call switchContent on the main activity.
        main = (MainActivity) MainActivity.getMainActivity();

        mAdapter = new MyOrderListViewItemAdapter(activity, mDatas);

        // getView() returns the layout inflated in onCreateView, which has already run at this
        // point.
        mXListView = (XListView) getView().findViewById(R.id.to_pay_listview);
        mXListView.setAdapter(mAdapter);
        // Registers this fragment as the refresh listener, which makes onRefresh the entry point
        // for loading; pull-up loading is turned off.
        mXListView.setPullRefreshEnable(this);
        mXListView.disablePullLoad();

        mXListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            //UI 线程
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Positions are one ahead of mDatas indices, so position 1 reads mDatas.get(0);
                // only Order rows react to a tap.
                if (mDatas.get(position - 1) instanceof Order) {
                    Intent intent = null;
                    Order order = (Order) mDatas.get(position - 1);
                    // Status "4" resumes the order in NewOrderActivity with its size, unit price,
                    // count and shipping rebuilt as extras; status "1" opens OrderDetailActivity
                    // by order number.
                    if ("4".equals(order.getOrderStatus())) {
                        intent = new Intent(activity, NewOrderActivity.class);
                        SizeBean modelAttribute = new SizeBean();
                        modelAttribute.setPrice(order.getPerPrice());
                        // photoSize is held as text and parsed here, so "6" becomes the int 6 on
                        // the SizeBean.
                        modelAttribute.setValue(Integer.parseInt(order.getPhotoSize()));
                        Express mExpress = new Express();
                        mExpress.setValue(order.getExpressPrice());
                        mExpress.setText(order.getExpressType());

                        intent.putExtra("orderCode", order.getOrderNo());
                        intent.putExtra("modelAttribute", modelAttribute);
                        // photoCount travels as a String, so a count of 3 is sent as "3".
                        intent.putExtra("photoCount", String.valueOf(order.getPhotoCount()));
                        intent.putExtra("mExpress", mExpress);
                    } else if ("1".equals(order.getOrderStatus())) {
                        intent = new Intent(activity, OrderDetailActivity.class);
                        intent.putExtra("orderNo", order.getOrderNo());
                    }
                    Log.d(TAG, "position -->" + position);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts a refresh every time the fragment starts; this relies on onActivityCreated having
        // already set mXListView.
        mXListView.startRefresh();
    }

    /**
     * 外部触发刷新
     */
    public static void doRefresh() {
        // Null until some instance has run onActivityCreated, so an earlier call does nothing; the
        // refresh is started and then stopped at once.
        if (mXListView != null) {
            mXListView.startRefresh();
            mXListView.stopRefresh();
        }
    }

    @Override
    public void onLoadMore() {
    }

    /**
     * 获取我的订单数据
     */
    @Override
    public void onRefresh() {
        getToPayOrderList();
    }

    /**
     * 从网络更新，未登录时读取本地数据
     */
    private void getToPayOrderList() {

        // An id of -1 sends the list to the database path, and no request is made.
        if (App.user.getId() == -1) {
            getDataFromDB();
            Message msg = new Message();
            msg.what = LOCAL_DATA;
            mHandler.sendMessage(msg);
            return;
        }

        HttpUtils http = new HttpUtils();
        // Attaches the app-wide cookie store so the request carries the saved session cookies.
        http.configCookieStore(App.preferencesCookieStore);
        MyRequestParams params = new MyRequestParams();

        //参数1 用户id
        params.addBodyParameter("userId", String.valueOf(App.user.getId()));
        params.addBodyParameter("status", String.valueOf(intType));
        params.addBodyParameter("token", App.token);

        // The refresh time is recorded when the request is sent, and it is read back into the list
        // view only after a 200 reply.
        AppUtil.setRefreashTime(activity, tab);

        http.send(HttpRequest.HttpMethod.POST, Constants.GET_ORDER_LIST,
                params,
                new MyRequestCallBack(getActivity(), new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        L.v(TAG, "responseInfo:" + responseInfo.result);
                        Result resultBean = JsonUtils.readValue(responseInfo.result, Result.class);

                        // The code arrives as a String; only 200 counts as success, and any other
                        // value stops the refresh and shows a failure toast.
                        switch (Integer.valueOf(resultBean.getCode())) {
                            case 200:
                                Map result = resultBean.getResult();
                                // The "list" entry of the result map is converted into OrderBean
                                // objects with the ObjectMapper's convertValue, and each one is
                                // then mapped to an Order.
                                OrderBean[] orders = JsonUtils.getObjectMapper().convertValue(result.get("list"), OrderBean[].class);
                                List<OrderBean> list = Arrays.asList(orders);
                                // Cleared before refilling, so a refresh replaces the previous
                                // download instead of appending to it.
                                downloadDatas.clear();

                                for (OrderBean orderBean : list) {
                                    Order order = Order.toOrder(orderBean);
                                    downloadDatas.add(order);
                                }

                                //如果没有结果，提示用户
                                if (downloadDatas.size() == 0) {
                                    // Inflated without a parent and kept in noneView so the
                                    // handler can find its button later.
                                    noneView = LayoutInflater.from(App.mContext).inflate(R.layout.my_order_list_no_data_item, null);
                                    downloadDatas.add(noneView);
                                }

                                mXListView.setRefreshTime(AppUtil.getRefreashTime(activity, tab));
                                mXListView.stopRefresh();
                                mXListView.stopLoadMore();

                                L.v(TAG, orders.length + "");
                                // The adapter update is passed to mHandler instead of being done
                                // inside the callback.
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
                        // Transport failures end like non-200 codes: the refresh stops and a toast
                        // is shown.
                        mXListView.stopRefresh();
                        T.showShort(activity, "获取订单失败");
                    }
                })
        );


    }

    /**
     * 加载本地数据
     */
    private void getDataFromDB() {
        try {
            if (localDatas != null) {
                localDatas.clear();
                // Replaces the cleared list with this user's rows whose order_status is "1" or
                // "4", the two states the item click handles.
                localDatas = App.dbUtils.findAll(Selector.from(Order.class).where("userId", "==", App.user.getId()).and("order_status", "in", new String[]{"1", "4"}));
                // A null result is swapped for an empty list, so LOCAL_DATA never hands null to
                // setDatas.
                if (localDatas == null) {
                    localDatas = new ArrayList();
                }
            }

        } catch (DbException e) {
            // On a database error localDatas stays as the cleared list, so the view shows no rows.
            e.printStackTrace();
        }

    }

    /**
     * A Handler built without a Looper is bound to the thread that constructs the fragment; every
     * adapter change in this class happens in handleMessage.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case LOAD_MORE://处理分页加载数据
                    mAdapter.addAll(downloadDatas);
                    mAdapter.notifyDataSetChanged();
                    break;
                case LOAD_REFREASH://处理刷新加载数据
                    // A View as the first element means the download was empty and holds only the
                    // placeholder, so dividers are removed around that single row.
                    if (downloadDatas.get(0) instanceof View) {

                        mXListView.setDivider(null);
                        mXListView.setDividerHeight(0);

                        mAdapter.setDatas(downloadDatas);

                        // The button is looked up on the noneView inflated in onSuccess; a click
                        // switches MainActivity's content to ChoosePhotosFragment, then starts
                        // MainActivity from App.mContext with FLAG_ACTIVITY_NEW_TASK.
                        goToBtn = noneView.findViewById(R.id.go_btn);
                        goToBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(App.mContext, main.getClass());
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                //跳转到首页
                                main.switchContent(new ChoosePhotosFragment(), "ChoosePhotosFragment");
                                startActivity(intent);
                            }
                        });
                        //如果没有更新的数据
                        mAdapter.notifyDataSetChanged();
                        mXListView.invalidate();
                    } else {
                        // For a non-empty download, the Order list replaces the adapter data.
                        mAdapter.setDatas(downloadDatas);
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                case LOCAL_DATA:
                    // In the database path the refresh time is stored and read back at once, then
                    // the refresh stops and the database rows replace the adapter data.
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
}
