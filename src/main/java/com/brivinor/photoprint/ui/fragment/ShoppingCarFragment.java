/*
 * Shows the signed-in user's shopping cart, read from the local database, in a pull-to-refresh
 * list. The user can select items to pay for, or switch to edit mode and select items to delete. A
 * pull refresh runs LoadDatasTask, whose background thread calls getAllShoppingCarList. That
 * method posts LOAD_REFREASH to mHandler, which updates the adapter and views on the thread that
 * owns them. The text of ok_ib sets the mode: "编辑" means pay mode, which fills
 * checkedShoppingCartList and the total price; any other text sends selections to
 * delShoppingCartList. Selection is kept both in those lists and in each cart's isSelected flag (1
 * selected, -1 not).
 */
package com.brivinor.photoprint.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brivinor.photoprint.R;
import com.brivinor.photoprint.adapter.ShoppingCarAdapter;
import com.brivinor.photoprint.base.App;
import com.brivinor.photoprint.base.Constants;
import com.brivinor.photoprint.po.Order;
import com.brivinor.photoprint.po.ShoppingCart;
import com.brivinor.photoprint.po.SizeBean;
import com.brivinor.photoprint.ui.activity.MainActivity;
import com.brivinor.photoprint.ui.activity.NewOrderActivity;
import com.brivinor.photoprint.ui.activity.ShoppingCarDetailActivity;
import com.brivinor.photoprint.util.AppUtil;
import com.brivinor.photoprint.util.L;
import com.brivinor.photoprint.util.NetUtil;
import com.brivinor.photoprint.util.T;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import me.maxwin.view.IXListViewLoadMore;
import me.maxwin.view.IXListViewRefreshListener;
import me.maxwin.view.XListView;

public class ShoppingCarFragment extends Fragment implements IXListViewRefreshListener, IXListViewLoadMore, ShoppingCarAdapter.CallBack{
    public static final String TAG = "ShoppingCarFragment";
    private Activity activity;
    private boolean isFirstIn = true;
    private boolean isConnNet = false;
    private int currentPage = 1;
    /**
     * List handed to the adapter; clickLeft and clickRight cast its entries to ShoppingCart using
     * the position the adapter reports.
     */
    private List mDatas = new ArrayList();// 用于标示数据
    /**
     * Staging list filled by getAllShoppingCarList. It holds cart rows, or, when there are none,
     * only the inflated "no data" View, which mHandler detects by testing element 0.
     */
    private List downloadDatas = new ArrayList();
    private ShoppingCarAdapter mAdapter;
    private int intType = 4;
    /**
     * Key under which AppUtil stores and reads this list's last refresh time.
     */
    private String tab = "购物车";
    /**
     * LOAD_MORE and LOAD_REFREASH are both LoadDatasTask parameters and mHandler message codes;
     * the TIP_ codes are task results read in onPostExecute.
     */
    private final static int LOAD_MORE = 0x110;
    private final static int LOAD_REFREASH = 0x111;
    private final static int TIP_ERROR_NO_NETWORK = 0X112;
    private final static int TIP_ERROR_SERVER = 0X113;
    private boolean isLoadingDataFromNetWork;
    /**
     * Static so doRefresh can reach it without an instance; it holds the list of whichever
     * fragment last ran onActivityCreated.
     */
    private static XListView mXListView;
    private MainActivity main;
    private View goToBtn,noneView;
    @ViewInject(R.id.ok_ib)
    TextView ok_ib;
    @ViewInject(R.id.checkd_all_icon)
    CheckedTextView check;
    @ViewInject(R.id.pay_btn)
    View payBtn;
    @ViewInject(R.id.del_btn)
    TextView delBtn;
    @ViewInject(R.id.pay_order_layout)
    View payLayout;
    @ViewInject(R.id.divider)
    View divider;
    View payView;
    TextView totalPrice;

    /**
     * Created along with the fragment, so its messages run on that thread; getAllShoppingCarList
     * runs on the task's background thread and reaches the views only through this handler.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case LOAD_MORE:
                    mAdapter.addAll(downloadDatas);
                    mAdapter.notifyDataSetChanged();
                    break;
                case LOAD_REFREASH:
                    // Empty cart: the pay bar, divider and edit button are hidden, and the
                    // placeholder's button switches MainActivity to ChoosePhotosFragment and
                    // brings it to the front.
                    if(downloadDatas.get(0) instanceof View){
                        mAdapter.setDatas(downloadDatas);
                        payLayout.setVisibility(View.GONE);
                        divider.setVisibility(View.GONE);
                        ok_ib.setVisibility(View.GONE);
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
                        mXListView
                                .invalidate();
                    }else {
                        mAdapter.setDatas(downloadDatas);
                        mAdapter.notifyDataSetChanged();
                    }
                    //构造显示title上所选商品数量
                    titleText.setText(activity.getResources().getString(R.string.shopping_car)+AppUtil.get3Num(0));
                    MainActivity.act.hideProgress();
                    break;
            }
        }

    };

    @ViewInject(R.id.id_iv_left)
    private Button btn;
    @ViewInject(R.id.myTitleText)
    TextView titleText;
    View view;
    Dialog mDialog;// 通用alert窗口
    ShoppingCart mShoppingCart;
    SizeBean mSize;
    Order newOrder;
    List<ShoppingCart> mShoppingCartList = new ArrayList<ShoppingCart>();
    List<ShoppingCart> checkedShoppingCartList = new ArrayList<ShoppingCart>();
    List<ShoppingCart> delShoppingCartList = new ArrayList<ShoppingCart>();

    /**
     * Pay needs at least one checked cart; otherwise a toast asks the user to tick items.
     */
    @OnClick(R.id.pay_btn)
    private void goToPay(View view) {
        if(checkedShoppingCartList.size() > 0)
            gotoNewOrder();
        else
            T.showShort(App.mContext, "请勾选商品");
    }

    @OnClick(R.id.checkd_all_icon)
    private void checkAll(View view) {
        checkAll();
    }

    /**
     * Toggles pay and delete modes. Each switch reloads the list, which clears both selection
     * lists. Pull refresh and the left button are turned off in delete mode and back on when
     * leaving it.
     */
    @OnClick(R.id.ok_ib)
    private void edit(View view) {
        if ("编辑".equals(ok_ib.getText())) {
            ok_ib.setText("完成");
            payView.setVisibility(View.GONE);
            delBtn.setVisibility(View.VISIBLE);
            payBtn.setVisibility(View.GONE);
            check.setChecked(false);
            getAllShoppingCarList();
            mXListView.disablePullRefreash();
            btn.setClickable(false);
        } else {
            ok_ib.setText("编辑");
            payView.setVisibility(View.GONE);
            delBtn.setVisibility(View.GONE);
            payBtn.setVisibility(View.VISIBLE);
            check.setChecked(false);
            getAllShoppingCarList();
            mXListView.setPullRefreshEnable(this);
            btn.setClickable(true);
        }
    }

    /**
     * Delete asks for confirmation only when at least one cart is marked.
     */
    @OnClick(R.id.del_btn)
    private void del(View view) {
        if(delShoppingCartList.size() > 0)
            showAlertDialog();
        else
            T.showShort(App.mContext, "请勾选商品");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.shoppingcar_fragment_layout, container, false);
        // A new view tree is inflated, so the old pay bar reference is dropped; showPayView then
        // inflates the stub in this view.
        payView = null;// 新视图里的付款栏要重新展开
        ViewUtils.inject(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        main = (MainActivity) MainActivity.getMainActivity();
        activity = getActivity();
        mAdapter = new ShoppingCarAdapter(activity, mDatas, this);
        //构造显示title上所选商品数量
        titleText.setText(activity.getResources().getString(R.string.shopping_car));
        ok_ib.setVisibility(View.VISIBLE);
        ok_ib.setText(activity.getResources().getString(R.string.edit));
        mXListView = (XListView) getView().findViewById(R.id.shoppingcar_list_view);

        mXListView.setAdapter(mAdapter);
        mXListView.setPullRefreshEnable(this);
        mXListView.disablePullLoad();
        // Only the first creation of this instance starts a refresh; a re-created view shows the
        // list without refreshing.
        if (isFirstIn)
        {
            mXListView.startRefresh();
            isFirstIn = false;
        }
        else
        {
            mXListView.NotRefreshAtBegin();
        }

        // 从选择模型界面进入时，左上角显示返回按钮
        if(App.isFromChooseModel){
            btn = (Button) getView().findViewById(R.id.id_iv_left);
            btn.setClickable(true);

            Drawable drawable= this.getActivity().getResources().getDrawable(R.drawable.back_arrow);
            // setCompoundDrawables draws using the drawable's bounds, so they are set to its
            // minimum size first.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            btn.setCompoundDrawables(drawable, null, null, null);

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
            App.isFromChooseModel = false;
        }

        // Must run before any selection: totalPrice, used by checkAll and singleCheck, is only
        // assigned here.
        showPayView();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Calls startRefresh and then stopRefresh on the last created list; does nothing before any
     * onActivityCreated.
     */
    public static void doRefresh() {
        if (mXListView != null) {
            mXListView.startRefresh();
            mXListView.stopRefresh();
        }
    }

    @Override
    public void onLoadMore() {
        new LoadDatasTask().execute(LOAD_MORE);
    }

    @Override
    public void onRefresh() {
        new LoadDatasTask().execute(LOAD_REFREASH);
    }

    class LoadDatasTask extends AsyncTask<Integer, Void, Integer> {

        @Override
        protected Integer doInBackground(Integer... params) {
            Integer result = -1;
            switch (params[0]) {
            case LOAD_MORE:
                loadMoreData();
                result = -1;
                break;
            case LOAD_REFREASH:
                result = refreashData();
                break;
            default:
                result = -1;
                break;
            }
            return result;

        }

        @Override
        protected void onPostExecute(Integer result) {
            // A result of -1 matches no case. Every result still updates the refresh time and
            // stops both the refresh and load-more animations.
            switch (result) {
                case TIP_ERROR_NO_NETWORK:
                    T.showShort(activity, "没有网络连接！");
                    mAdapter.setDatas(mDatas);
                    mAdapter.notifyDataSetChanged();

                    break;
                case TIP_ERROR_SERVER:
                    T.showShort(activity, "服务器错误！");
                    break;
            }
            mXListView.setRefreshTime(AppUtil.getRefreashTime(activity, tab));
            mXListView.stopRefresh();
            mXListView.stopLoadMore();
        }

    }

    /**
     * 刷新数据，从本地数据库读取购物车列表
     */

    public Integer refreashData() {
        // The database is read only when NetUtil.checkNet reports a connection. With no
        // connection, nothing is loaded and the no-network code is returned.
        Integer result = -1;
        if (NetUtil.checkNet(activity))
        {
            isConnNet = true;
            getAllShoppingCarList();
            isLoadingDataFromNetWork = true;
            AppUtil.setRefreashTime(activity, tab);
        }
        else
        {
            Log.e("xxx", "no network");
            isConnNet = false;
            isLoadingDataFromNetWork = false;
            result = TIP_ERROR_NO_NETWORK;
        }
        return result;
    }

    public void loadMoreData() {
        // Only after a refresh that found a connection: advances currentPage and posts LOAD_MORE,
        // which appends downloadDatas to the adapter. Pull-load is turned off in
        // onActivityCreated.
        if (isLoadingDataFromNetWork)
        {

            currentPage++;
            Message msg = new Message();
            msg.what = LOAD_MORE;
            mHandler.sendMessage(msg);
        }
    }

    private void getAllShoppingCarList() {
        // Clears the staging list and both selection lists first, so every reload drops the
        // current selection. The query then selects the current user's carts with status "0",
        // ordered by create_time with the descending flag set. On DbException the trace is printed
        // and no message is posted, so the list on screen stays as it was.
        try {
            downloadDatas.clear();
            checkedShoppingCartList.clear();
            delShoppingCartList.clear();
            mShoppingCartList = App.dbUtils.findAll(Selector.from(ShoppingCart.class).
                    where("user_id", "=", App.user.getId()).and("status","=","0").orderBy("create_time",true)
            );
            if (mShoppingCartList != null && mShoppingCartList.size()>0 ){
                L.v(TAG,"list.size():"+mShoppingCartList.size());
                for(ShoppingCart shoppingCart:mShoppingCartList){
                    // Logs each cart's media count, so getMedialist must not return null here.
                    L.v(TAG,"shoppingCart.getList().size():"+shoppingCart.getMedialist().size());
                }
                downloadDatas.addAll(mShoppingCartList);
            }

            // Guarantees downloadDatas is never empty when LOAD_REFREASH arrives, so get(0) in
            // mHandler has an element.
            if(downloadDatas.size()==0){
                noneView = LayoutInflater.from(App.mContext).inflate(R.layout.shopping_car_no_data_item,null);
                downloadDatas.add(noneView);
            }
            Message msg = new Message();
            msg.what = LOAD_REFREASH;
            mHandler.sendMessage(msg);

        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    private void gotoNewOrder() {
        // Only the checked carts go to the order screen, as a parcelable list.
        Intent intent = new Intent(getActivity(), NewOrderActivity.class);
        intent.putParcelableArrayListExtra("mShoppingCartList",
                (ArrayList)checkedShoppingCartList);
        startActivity(intent);
    }

    /**
     * 计算总共支付金额
     * 
     * @return 支付金额
     */
    private double getTotalPrice() {
        // Sums price times media count for each checked cart, then rounds half-up to two places.
        // Example: a price of "1.15" with 2 media gives 2.3, and Double prints it as 2.3, so the
        // label shows "￥2.3".
        double totalPrice = 0;
        for (ShoppingCart car : checkedShoppingCartList) {
            totalPrice += (Double.valueOf(car.getSize().getPrice()) * car.getMedialist().size());
        }
        totalPrice = Double.valueOf(new BigDecimal(totalPrice).
                setScale(2, BigDecimal.ROUND_HALF_UP).toString());
        return totalPrice;
    }

    /**
     * 全选或全不选
     */
    private void checkAll() {
        // Both lists are cleared first, so each toggle rebuilds the selection from
        // mShoppingCartList. In pay mode, checking all disables pull refresh and shows the pay
        // bar; unchecking reverses both.
        checkedShoppingCartList.clear();
        delShoppingCartList.clear();
        if ("编辑".equals(ok_ib.getText())) {
            if(check.isChecked()) {
                check.setChecked(false);
                for (ShoppingCart car : mShoppingCartList) {
                    car.setIsSelected(-1);
                }
                payView.setVisibility(View.GONE);
                //构造显示title上所选商品数量
                checkedShoppingCartList.removeAll(mShoppingCartList);
                titleText.setText(activity.getResources().getString(R.string.shopping_car)+AppUtil.get3Num(0));
                mXListView.setPullRefreshEnable(this);
            }else{
                check.setChecked(true);
                for (ShoppingCart car : mShoppingCartList) {
                    car.setIsSelected(1);
                }
                mXListView.disablePullRefreash();
                //根据所选数量显示金额
                checkedShoppingCartList.addAll(mShoppingCartList);
                payView.setVisibility(View.VISIBLE);
                //构造显示title上所选商品数量
                titleText.setText(activity.getResources().getString(R.string.shopping_car)+AppUtil.get3Num(checkedShoppingCartList.size()));
            }
        }else {
            if(check.isChecked()){
                check.setChecked(false);
                for (ShoppingCart car : mShoppingCartList) {
                    car.setIsSelected(-1);
                    delShoppingCartList.remove(car);
                }
                //构造显示title上所选商品数量
                titleText.setText(activity.getResources().getString(R.string.shopping_car)+AppUtil.get3Num(0));
            }else{
                check.setChecked(true);
                for (ShoppingCart car : mShoppingCartList) {
                    car.setIsSelected(1);
                    delShoppingCartList.add(car);
                }

            }
            //构造显示title上所选商品数量
            titleText.setText(activity.getResources().getString(R.string.shopping_car)+AppUtil.get3Num(delShoppingCartList.size()));
        }
        mAdapter.notifyDataSetChanged();
        mXListView
                .invalidate();
        // In delete mode checkedShoppingCartList is empty, so this shows a total of 0.0.
        totalPrice.setText("￥"+String.valueOf(getTotalPrice()));
    }
    /**
     * 单选状态的选择
     */
    private void singleCheck(ShoppingCart car) {
        // Flips the cart's flag and its membership in the current mode's list, then updates the
        // title count and, in pay mode, the total.
        if ("编辑".equals(ok_ib.getText())) {
            if(car.getIsSelected()==-1) {
                checkedShoppingCartList.add(car);
                car.setIsSelected(1);
                payView.setVisibility(View.VISIBLE);
                mXListView.disablePullRefreash();
            }
            else {
                checkedShoppingCartList.remove(car);
                car.setIsSelected(-1);
            }
            //构造显示title上所选商品数量
            titleText.setText(activity.getResources().getString(R.string.shopping_car) + AppUtil.get3Num(checkedShoppingCartList.size()));
            totalPrice.setText("￥"+String.valueOf(getTotalPrice()));
        }else{
            if(car.getIsSelected()==-1) {
                delShoppingCartList.add(car);
                car.setIsSelected(1);
            }
            else {
                delShoppingCartList.remove(car);
                car.setIsSelected(-1);
            }
            //构造显示title上所选商品数量
            titleText.setText(activity.getResources().getString(R.string.shopping_car) + AppUtil.get3Num(delShoppingCartList.size()));
        }
        //如果取消选择了某一项根据情况隐藏支付模块
        if(checkedShoppingCartList!=null && checkedShoppingCartList.size() == 0){
            check.setChecked(false);
            payView.setVisibility(View.GONE);
            mXListView.setPullRefreshEnable(this);
        }
        //根据checkedShoppingCartList的list大小和总list比较来决定图标是否是勾选
        if ((checkedShoppingCartList != null && checkedShoppingCartList.size() == mShoppingCartList.size())
                ||(delShoppingCartList != null && delShoppingCartList.size() == mShoppingCartList.size())) {
            check.setChecked(true);
        }else{
            check.setChecked(false);
        }
        mAdapter.notifyDataSetChanged();
        mXListView
                .invalidate();
    }
    @Override
    public void clickLeft(int position) {
        // The position must index a ShoppingCart in mDatas; the "no data" View entry would fail
        // this cast.
        ShoppingCart car = (ShoppingCart)mDatas.get(position);
        singleCheck(car);

    }

    @Override
    public void clickRight(int position) {
        ShoppingCart car = (ShoppingCart)mDatas.get(position);
        Intent intent = new Intent(activity,ShoppingCarDetailActivity.class);
        intent.putExtra("car", car);
        startActivity(intent);
    }
    /**
     * 删除购物车
     */
    private void showAlertDialog(){
        // Confirming removes the marked carts from memory, the database and the file system, then
        // reloads. If deleteAll throws, the trace is printed, the files are left, and the dialog
        // stays open.
        View dialog_view = getActivity().getLayoutInflater().inflate(R.layout.cancel_choose_alert, null);
        mDialog = new Dialog(getActivity(), R.style.transparentFrameWindowStyle);
        mDialog.setContentView(dialog_view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.show();
        TextView re_choose_bt = (TextView)dialog_view.findViewById(R.id.re_choose_bt);
        TextView sumbit_sure_bt = (TextView)dialog_view.findViewById(R.id.sumbit_sure_bt);
        TextView tip_tv = (TextView)dialog_view.findViewById(R.id.tip_tv);
        tip_tv.setText("确定要删除吗?");
        re_choose_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        sumbit_sure_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                check.setChecked(false);
                //***清除list里的对象数据
                mShoppingCartList.removeAll(delShoppingCartList);
                //***清除dbUtils中的对象数据
                try {
                    App.dbUtils.deleteAll(delShoppingCartList);
                    //删除图片拼图保存文件
                    for(int i = 0; i < delShoppingCartList.size();i++){
                        // For cart id 42 this is <app pictures dir>/<UPLOAD_PATH>/42_temp.
                        String filePath = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)+"/"+ Constants.UPLOAD_PATH+"/"+delShoppingCartList.get(i).getShoppingCartId()+"_temp";
                        AppUtil.deleteFile(filePath);
                    }

                    titleText.setText(activity.getResources().getString(R.string.shopping_car)+AppUtil.get3Num(0));
                    // The left button, disabled on entering edit mode, is enabled again once the
                    // cart is empty.
                    if(mShoppingCartList!=null && mShoppingCartList.size()==0){
                        btn.setClickable(true);
                    }
                    // The reload clears both selection lists and posts a refresh, so the adapter
                    // shows the remaining rows.
                    getAllShoppingCarList();
                    mDialog.dismiss();
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Inflates the pay bar stub once per view tree and keeps its total label; later calls only
     * make it visible.
     */
    private void showPayView() {
        if (payView != null) {
            payView.setVisibility(View.VISIBLE);
        } else {
            ViewStub stub = (ViewStub)view.findViewById(R.id.pay_view);
            payView = stub.inflate();
            totalPrice = (TextView)payView.findViewById(R.id.total_price);
        }
    }

}
