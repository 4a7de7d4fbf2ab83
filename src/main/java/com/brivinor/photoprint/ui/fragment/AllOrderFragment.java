/*
 * Shows the user's orders in a pull-to-refresh list, loaded from the local database when the user
 * id is -1 and otherwise from a POST to the order-list endpoint. onStart starts the list's
 * refresh, and onRefresh, the list's refresh callback, calls getAllOrderList. That method fills
 * downloadDatas or localDatas and then posts a message to mHandler, which swaps that list into the
 * adapter on the handler's thread. When the server returns no orders, a placeholder view is shown
 * whose button sends the user to photo selection. Tapping an order opens either NewOrderActivity
 * (status "4") or OrderDetailActivity.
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

public class AllOrderFragment extends Fragment implements IXListViewRefreshListener,IXListViewLoadMore {

    /**
     * Values of Message.what that mHandler switches on; getAllOrderList sends LOAD_REFREASH after
     * a server load and LOCAL_DATA after a database load.
     */
    private static final int LOAD_MORE = 0X110;
    private static final int LOAD_REFREASH = 0X111;
    private static final int TIP_ERROR_NO_NETWORK = 0X112;
    private static final int TIP_ERROR_SERVER = 0X113;
    private static final int LOCAL_DATA = 0X114;
    private boolean isFirstIn  =true;
    private boolean isConnNet = false;
    private int currentPage = 1;
    private boolean isLoadingDataFromNetWork;
    private Activity activity;


    private MyOrderListViewItemAdapter mAdapter;
    /**
     * Handed to the adapter when it is built; the item click handler looks up tapped rows in this
     * list.
     */
    private List mDatas = new ArrayList(); //存储所有的数据

    /**
     * Static so that doRefresh can reach the list without a fragment instance; it is null until
     * onActivityCreated assigns it.
     */
    static private XListView mXListView;

    /**
     * Rows from the last successful server load: Order objects, or a single placeholder View when
     * the server returned no orders.
     */
    private List downloadDatas = new ArrayList();
    /**
     * Orders read from the local database for a user whose id is -1.
     */
    private List localDatas = new ArrayList();

    /**
     * Sent unchanged as the "status" body parameter of every order-list request.
     */
    private int intType = -1;

    private View goToBtn;
    private MainActivity main;
    /**
     * Placeholder row inflated when the server returns an empty list; mHandler wires its go
     * button.
     */
    private View noneView;  //没有数据时显示的view

    /**
     * Key under which AppUtil stores and reads this list's last refresh time.
     */
    private String tab = "全部订单";

    View view;

    public static final String TAG = "AllOrderFragment";

    /**
     * 刷新视图
     */
    public static boolean refresh_flag = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only inflates the layout; views are looked up in onActivityCreated, where getView()
        // already returns this layout.
        return inflater.inflate(R.layout.allorder_fragment_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        // Kept for the placeholder button, which switches this activity's content.
        main = (MainActivity) MainActivity.getMainActivity();


        //初始化adapter
        mAdapter = new MyOrderListViewItemAdapter(activity, mDatas);

        //初始化listview
        mXListView = (XListView) getView().findViewById(R.id.all_order_list_view);
        //添加adapter
        mXListView.setAdapter(mAdapter);
        //设置支持下拉刷新
        mXListView.setPullRefreshEnable(this);
        //设置不支持上滑更多
        mXListView.disablePullLoad();

        mXListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 is the list header, so the data index is position minus one; tapping
                // the first order gives position 1 and index 0. The instanceof check ignores the
                // placeholder View row.
                if(mDatas.get(position -1) instanceof Order){
                    Order order = (Order) mDatas.get(position -1);
                    Intent intent;
                    // Status "4" reopens the order in NewOrderActivity with size, express, order
                    // code and photo count rebuilt from its fields; any other status opens the
                    // detail screen with only the order number.
                    if("4".equals(order.getOrderStatus())){
                        intent = new Intent(activity, NewOrderActivity.class);

                        SizeBean modelAttribute = new SizeBean();//尺寸
                        modelAttribute.setPrice(order.getPerPrice());
                        // parseInt throws NumberFormatException if photoSize is not an integer
                        // string.
                        modelAttribute.setValue(Integer.parseInt(order.getPhotoSize()));

                        Express mExpress = new Express();    //配送方式
                        mExpress.setValue(order.getExpressPrice());
                        mExpress.setText(order.getExpressType());


                        intent.putExtra("orderCode", order.getOrderNo());
                        intent.putExtra("modelAttribute",modelAttribute);
                        intent.putExtra("photoCount",String.valueOf(order.getPhotoCount()));
                        intent.putExtra("mExpress",mExpress);


                    }else{
                        intent = new Intent(activity,OrderDetailActivity.class);
                        intent.putExtra("orderNo", order.getOrderNo());

                    }

                    /**
                     * header和footer的影响
                     */
                    Log.d(TAG,"position -->" + position);
                    startActivity(intent);
                }



            }
        });


    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back from the order screens reloads the list.
        mXListView.startRefresh();
    }

    /**
     * Lets other screens trigger the list's refresh calls; does nothing if onActivityCreated has
     * not yet set mXListView.
     */
    public static void doRefresh(){
        if(mXListView != null) {
            mXListView.startRefresh();
            mXListView.stopRefresh();

        }
    }


    @Override
    public void onLoadMore() {

    }

    @Override
    public void onRefresh() {
        getAllOrderList();

    }

    /**
     * 获取某种类型的订单信息
     */
    private void getAllOrderList() {
        // An id of -1 takes the offline path: orders come from the database, and the result
        // reaches the adapter through mHandler just as a network load does.
        if(App.user.getId() == -1) {

            getDataFromDB();

            Message msg = new Message();
            msg.what = LOCAL_DATA;
            mHandler.sendMessage(msg);
        }else {


            HttpUtils http = new HttpUtils();

            // Uses the app-wide cookie store so the session cookies are sent with the request.
            http.configCookieStore(App.preferencesCookieStore);

            MyRequestParams params = new MyRequestParams();

            params.addBodyParameter("userId", String.valueOf(App.user.getId()));
            params.addBodyParameter("status", String.valueOf(intType));
            params.addBodyParameter("token", App.token);



            // Stores the refresh time before sending; the success path later shows this stored
            // time.
            AppUtil.setRefreashTime(activity, tab);

            http.send(HttpRequest.HttpMethod.POST, Constants.GET_ORDER_LIST,
                    params, new MyRequestCallBack(getActivity(), new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            L.v(TAG, "responseInfo:" + responseInfo.result);
                            Result resultBean = JsonUtils.readValue(responseInfo.result, Result.class);
                            // The code string is parsed with Integer.valueOf, which throws if it
                            // is not numeric. Only 200 fills the list; any other code stops the
                            // refresh spinner, shows a toast and leaves the current rows in place.
                            switch (Integer.valueOf(resultBean.getCode())) {
                                case 200:

                                    Map<?, ?> map = resultBean.getResult();


                                    // The "list" entry of the result map is converted by the
                                    // Jackson mapper into an OrderBean array, and each element is
                                    // turned into an Order.
                                    OrderBean[] orders = JsonUtils.getObjectMapper().convertValue(
                                            map.get("list"), OrderBean[].class);


                                    List<OrderBean> list = Arrays.asList(orders);

                                    //清除下载列表的缓存
                                    downloadDatas.clear();

                                    for (OrderBean orderBean : list) {
                                        Order order = Order.toOrder(orderBean);

                                        downloadDatas.add(order);

                                    }

                                    //如果没有任何数据
                                    if (downloadDatas.size() == 0) {
                                        noneView = LayoutInflater.from(App.mContext).inflate(R.layout.my_order_list_no_data_item, null);
                                        downloadDatas.add(noneView);
                                    }

                                    mXListView.setRefreshTime(AppUtil.getRefreashTime(activity, tab));
                                    mXListView.stopRefresh();
                                    mXListView.stopLoadMore();


                                    L.v(TAG, String.valueOf(orders.length));
                                    Message msg = new Message();
                                    msg.what = LOAD_REFREASH;
                                    // The adapter is updated inside mHandler under LOAD_REFREASH,
                                    // not in this callback.
                                    mHandler.sendMessage(msg);
                                    break;


                                default:
                                    mXListView.stopRefresh();
                                    T.showShort(activity, "获取订单失败");
                            }

                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            // On a network failure, only the spinner is stopped and a toast is
                            // shown; the rows already displayed stay.
                            L.v(TAG, "onFailure" + msg);
                            mXListView.stopRefresh();
                            T.showShort(activity, "获取订单失败");
                        }
                    }));

        }
    }


    /**
     * 获取已经下载到本地的数据库
     */
    private void getDataFromDB() {

        try {
            // The cleared list is replaced by findAll's result, and a null result becomes an empty
            // list so the adapter never receives null.
            if(localDatas != null){
                localDatas.clear();

                localDatas = App.dbUtils.findAll(Selector.from(Order.class).where("userId", "==", App.user.getId()));
                if (localDatas == null) {
                    localDatas = new ArrayList();
                }
            }


        } catch (DbException e) {
            // If the query throws, localDatas stays as the just-cleared list, so the screen shows
            // no orders.
            e.printStackTrace();
        }

    }



    /**
     * 用户处理订单查询结果
     */
    private Handler mHandler = new Handler() {

        @SuppressWarnings("unchecked")
        public void handleMessage(android.os.Message msg) {

            super.handleMessage(msg);
            switch (msg.what) {

                case LOAD_MORE:
                    // Appends the downloaded rows instead of replacing them, unlike LOAD_REFREASH.
                    mAdapter.addAll(downloadDatas);
                    mAdapter.notifyDataSetChanged();

                    break;

                case LOAD_REFREASH:

                    // get(0) cannot fail here because the success path always leaves at least the
                    // placeholder in downloadDatas. For the placeholder, the dividers are removed
                    // and its go button switches the main activity's content to
                    // ChoosePhotosFragment, then starts that activity.
                    if (downloadDatas.get(0) instanceof View) {

                        mXListView.setDivider(null);
                        mXListView.setDividerHeight(0);
                        mAdapter.setDatas(downloadDatas);
                        goToBtn = noneView.findViewById(R.id.go_btn);
                        goToBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(App.mContext, main.getClass());
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                main.switchContent(new ChoosePhotosFragment(), "ChoosePhotosFragment");
                                startActivity(intent);
                            }
                        });

                        mAdapter.notifyDataSetChanged();

                        mXListView.invalidate();

                    } else {
                        // Normal case: the adapter's data is swapped for the downloaded orders.
                        mAdapter.setDatas(downloadDatas);
                        mAdapter.notifyDataSetChanged();
                    }


                    break;


                case LOCAL_DATA:

                    // Offline path: stamps and shows a new refresh time, stops both spinners and
                    // displays the database orders.
                    AppUtil.setRefreashTime(activity, tab);

                    mXListView.setRefreshTime(AppUtil.getRefreashTime(activity, tab));
                    mXListView.stopRefresh();
                    mXListView.stopLoadMore();
                    mAdapter.setDatas(localDatas);
                    mAdapter.notifyDataSetChanged();

                    break;



            }
        }
    };









}
