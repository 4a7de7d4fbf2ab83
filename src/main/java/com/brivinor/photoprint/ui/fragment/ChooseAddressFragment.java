/*
 * Lists the user's delivery addresses and sends a tapped address either to NewOrderActivity, when
 * the host activity's intent carried isFormOrder=true, or to AddAddressActivity for editing. On
 * each onStart, refresh reads addresses from the local database when the user id is -1. Otherwise
 * it enables pull-to-refresh and posts to the address-list endpoint, and a successful response is
 * converted to UserAddress objects, saved to the database and shown. mUserAddresslist is shared by
 * both loaders, the adapter and the click handler, so a tapped row is looked up in that list.
 */
package com.brivinor.photoprint.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brivinor.photoprint.R;
import com.brivinor.photoprint.adapter.AddressListViewItemAdapter;
import com.brivinor.photoprint.base.App;
import com.brivinor.photoprint.base.Constants;
import com.brivinor.photoprint.entity.AddressBean;
import com.brivinor.photoprint.entity.Result;
import com.brivinor.photoprint.po.UserAddress;
import com.brivinor.photoprint.service.MyRequestCallBack;
import com.brivinor.photoprint.service.MyRequestParams;
import com.brivinor.photoprint.ui.activity.AddAddressActivity;
import com.brivinor.photoprint.ui.activity.MainActivity;
import com.brivinor.photoprint.ui.activity.NewOrderActivity;
import com.brivinor.photoprint.util.AppUtil;
import com.brivinor.photoprint.util.JsonUtils;
import com.brivinor.photoprint.util.L;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import me.maxwin.view.IXListViewLoadMore;
import me.maxwin.view.IXListViewRefreshListener;
import me.maxwin.view.XListView;

/**
 * 选择地址的页面
 *
 */
public class ChooseAddressFragment extends Fragment implements IXListViewRefreshListener ,IXListViewLoadMore {


    XListView address_lv;
    AddressListViewItemAdapter mAdapter;
    List<UserAddress> mUserAddresslist;
    View view;
    /**
     * Read once from the host activity's intent extras; it stays false when there are no extras or
     * no such key.
     */
    boolean isFormOrder = false;
    Button addAddress_bt;
    View title_bar;
    TextView myTitleText;
    TextView ok_ib;

    protected static final String TAG = "ChooseAddressActivity";

    /**
     * Key under which AppUtil stores and reads this list's last refresh time.
     */
    private String tab = "地址列表";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        view = inflater.inflate(R.layout.choose_address_fragment,container, false);

        initView();

        // getExtras() returns null when the activity was started without extras, which is why it
        // is checked before reading the flag.
        if (getActivity().getIntent().getExtras() != null) {
            isFormOrder = getActivity().getIntent().getExtras().getBoolean("isFormOrder", false);
        }
        return view;
    }

    private void initView() {
        myTitleText = (TextView) view.findViewById(R.id.myTitleText);
        myTitleText.setText(getResources().getString(R.string.ReceiverAddress));
        ok_ib = (TextView) view.findViewById(R.id.ok_ib);
        ok_ib.setVisibility(View.VISIBLE);
        ok_ib.setText("");

        title_bar = view.findViewById(R.id.title_bar);

        addAddress_bt = (Button) view.findViewById(R.id.addAddress_bt);
        addAddress_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AddAddressActivity.class);
                // isAdd=true opens AddAddressActivity for a new address; when this fragment starts
                // again, onStart reloads the list.
                intent.putExtra("isAdd",true);
                startActivity(intent);
            }
        });

        address_lv = (XListView) view.findViewById(R.id.address_lv);

    }

    private void refresh() {

        // The offline user (id -1) gets only the database list, and pull-to-refresh is not enabled
        // for them.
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
        // Reloads on every start, so edits made in AddAddressActivity show up on return.
        refresh();
    }

    private void getDateFormDB() {

        try {
            Selector selector = Selector.from(UserAddress.class);
            // Only this user's rows whose address and tel are both non-empty strings are listed.
            // On a DbException, mUserAddresslist keeps its previous value.
            selector.where("userId","==", App.user.getId()).and("address","!=","").and("tel","!=","");
            mUserAddresslist = App.dbUtils.findAll(selector);
        } catch (DbException e) {
            e.printStackTrace();
        }

    }

    private void showView() {
        // Stays null when nothing has loaded yet or the database read failed; the adapter is then
        // left untouched.
        if (mUserAddresslist != null) {
            setAdapter(mUserAddresslist);

        }

    }

    private void setAdapter(List<UserAddress> userAddressList) {
        // The adapter is created once; later loads swap its data in place. The click listener is
        // set again on every call, replacing the previous one.
        if (mAdapter == null) {
            mAdapter = new AddressListViewItemAdapter(getActivity().getApplicationContext(), 0, userAddressList);
            address_lv.setAdapter(mAdapter);
        } else {
            mAdapter.setDatas(userAddressList);
            mAdapter.notifyDataSetChanged();
        }


        address_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 is the list header, so tapping the first address gives position 1 and
                // index 0 of mUserAddresslist.
                UserAddress ua = mUserAddresslist.get(position - 1);

                // From the order flow, the chosen address goes to NewOrderActivity; otherwise the
                // address opens in AddAddressActivity with back=true.
                if (isFormOrder) {
                    Intent intent = new Intent(getActivity(), NewOrderActivity.class);
                    if (ua != null) {
                        intent.putExtra("userAddress", ua);
                    }
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity().getApplicationContext(), AddAddressActivity.class);
                    intent.putExtra("userAddress",ua);
                    intent.putExtra("back",true);
                    startActivity(intent);
                }

            }
        });
    }


    /**
     * 获取地址的列表
     */
    private void getAllAddressList() {

        HttpUtils http = new HttpUtils();

        http.configCookieStore(App.preferencesCookieStore);

        MyRequestParams params = new MyRequestParams();

        params.addBodyParameter("userId", String.valueOf(App.user.getId()));
        params.addBodyParameter("token", App.token);


        AppUtil.setRefreashTime(getActivity().getApplicationContext(), tab);
        http.send(HttpRequest.HttpMethod.POST, Constants.GET_ADDRESS_LIST,
                params, new MyRequestCallBack(getActivity(), new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                L.v(TAG, "responseInfo:" + responseInfo.result);
                Result resultBean = JsonUtils.readValue(responseInfo.result, Result.class);
                switch (Integer.valueOf(resultBean.getCode())) {
                    case 200:

                        Map<?, ?> map = resultBean.getResult();


                        AddressBean[] addressList = JsonUtils.getObjectMapper().convertValue(
                                map.get("list"), AddressBean[].class);


                        List<AddressBean> list = Arrays.asList(addressList);

                        // The list is reused and cleared so the new response replaces the old
                        // entries rather than adding to them.
                        if(mUserAddresslist == null) {
                            mUserAddresslist = new ArrayList<UserAddress>();
                        }else {
                            mUserAddresslist.clear();
                        }

                        for (AddressBean addressBean : list) {
                            UserAddress ua = UserAddress.toUserAddress(addressBean);
                            mUserAddresslist.add(ua);

                        }

                        //保存到数据库
                        try {
                            // Writes the converted addresses to the local database; a failure is
                            // only logged, and the list is still shown.
                            App.dbUtils.saveOrUpdateAll(mUserAddresslist);

                        } catch (DbException e) {
                            e.printStackTrace();
                        }


                        L.v(TAG, String.valueOf(addressList.length));
                        showView();
                        // Hides the main activity's progress indicator through its static
                        // reference.
                        MainActivity.act.hideProgress();

                }


                // Runs for any response code: it shows the stored refresh time and stops the
                // spinner if the list exists.
                if (address_lv != null) {
                    address_lv.setRefreshTime(AppUtil.getRefreashTime(getActivity().getApplicationContext(), tab));
                    address_lv.stopRefresh();
                }


            }

            @Override
            public void onFailure(HttpException error, String msg) {
                Log.v(TAG, msg);
                // On failure, the progress indicator and spinner are stopped, and the displayed
                // addresses stay.
                MainActivity.act.hideProgress();
                if (address_lv != null) {
                    address_lv.stopRefresh();
                }
            }
        }));


    }

    @Override
    public void onLoadMore() {
        // Nothing more is loaded; any running refresh animation is just stopped.
        if (address_lv != null)
            address_lv.stopRefresh();
    }

    @Override
    public void onRefresh() {
        getAllAddressList();
    }
}
