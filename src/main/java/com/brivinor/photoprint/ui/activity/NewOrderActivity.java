/*
 * Runs the order checkout screen for a cart list passed in through the launching intent. On
 * creation it lists the cart lines, asks the server for shipping options and for a share count,
 * and prices the order from photo counts, per-photo prices and the chosen shipping fee. A
 * completed share sets shareFlag, which can switch the display to a discounted price and is sent
 * with the order. Submitting posts the order. On success it saves the order locally, queues every
 * photo for upload in a background task, clears the shared cart and selection state, and opens the
 * order detail screen. Share results come back through UIHandler messages handled in
 * handleMessage.
 */
package com.brivinor.photoprint.ui.activity;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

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
import com.brivinor.photoprint.base.App;
import com.brivinor.photoprint.base.BaseActivity;
import com.brivinor.photoprint.base.Constants;
import com.brivinor.photoprint.entity.Express;
import com.brivinor.photoprint.entity.Result;
import com.brivinor.photoprint.po.MediaModel;
import com.brivinor.photoprint.po.Order;
import com.brivinor.photoprint.po.ShoppingCart;
import com.brivinor.photoprint.po.SizeBean;
import com.brivinor.photoprint.po.UserAddress;
import com.brivinor.photoprint.service.MyRequestCallBack;
import com.brivinor.photoprint.service.MyRequestParams;
import com.brivinor.photoprint.ui.fragment.ImageFragment;
import com.brivinor.photoprint.ui.fragment.ShoppingCarFragment;
import com.brivinor.photoprint.upload.UploadManager;
import com.brivinor.photoprint.upload.UploadService;
import com.brivinor.photoprint.util.JsonUtils;
import com.brivinor.photoprint.util.L;
import com.brivinor.photoprint.util.T;

import java.io.File;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Checkout screen. Address and shipping choices arrive later through onNewIntent. Network replies
 * and share callbacks update the shared fields shareFlag, count, mExpress and newOrder, and
 * setTotalPrice reads these to redraw the price.
 */
@ContentView(R.layout.new_order_activity)
public class NewOrderActivity extends BaseActivity implements PlatformActionListener, Handler.Callback {

    protected static final String TAG = "NewOrderActivity";

    @ViewInject(R.id.title_bar)
    View title_bar;

    @ViewInject(R.id.addressRL)
    LinearLayout addressRL;

    @ViewInject(R.id.nameView)
    TextView nameView;

    @ViewInject(R.id.telView)
    TextView telView;

    @ViewInject(R.id.addressView)
    TextView addressView;

    @ViewInject(R.id.expressView)
    TextView expressView;

    @ViewInject(R.id.total_priceView)
    TextView total_priceView;

    @ViewInject(R.id.usermessage)
    EditText usermessage;

    @ViewInject(R.id.sizeLL)
    LinearLayout sizeLL;

    /**
     * Cart lines read from the "mShoppingCartList" intent extra. Views, prices, order parameters
     * and upload jobs are all built from this list.
     */
    List<ShoppingCart> mShoppingCartList;

    // 新创建的订单
    Order newOrder;

    @ViewInject(R.id.expressRL)
    RelativeLayout expressRL;

    @ViewInject(R.id.expressTV)
    TextView expressTV;
    UserAddress userAddress;
    /**
     * Chosen shipping option. It is first set to the server's first entry, and later by the
     * express picker. While it is null, both price methods return 0 and submission is blocked.
     */
    Express mExpress;
    List<Express> mExpresslist;
    Dialog mShareDialog;

    @ViewInject(R.id.goto_pay)
    TextView goto_pay;

    private DisplayMetrics dm;
    ScrollView scrollview;
    private UploadManager uploadManager;
    private int shareFlag = 0; // 1 分享成功 0 分享失败
    @ViewInject(R.id.activity_price)
    TextView activity_price;


    /**
     * Handles a click on the share button inside this activity's content view. It sets the flag
     * and redraws the price straight away, with no call to the sharing platform.
     */
    @OnClick(R.id.share_btn)
    private void share(View v){
        shareFlag = 1;
        T.showShort(getApplicationContext(), "分享成功!");
        setTotalPrice();
    }

    TextView pay_btn;
    ImageView shareBtn;
    RelativeLayout share_rl;


    /**
     * The steps run in order: the window feature is requested before the content view is set up,
     * views are injected before getView and initBar use them, and ShareSDK is started before
     * getTakePartInTime can open the share dialog. Both network calls are asynchronous, so their
     * results arrive after onCreate returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before any content view is set, and ViewUtils.inject sets
        // the content view from the @ContentView annotation.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        ViewUtils.inject(this);

        App.initBar(this, title_bar, getResources().getString(R.string.NewOrderActivity),
                getResources().getString(R.string.ok), true, false);

        dm = getResources().getDisplayMetrics();
        // 根据传过来的参数,计算价格
        getData();
        // 根据数据更新view
        getView();
        ShareSDK.initSDK(this);
        getTakePartInTime();
    }

    private void getData() {
        mShoppingCartList = this.getIntent().getParcelableArrayListExtra(
                "mShoppingCartList");

        // Only starts the shipping request. mExpress is still null when getView and the first
        // setTotalPrice run, so the total shows 0 until the reply arrives.
        getMExpress();
    }

    @Override
    public void onStart(){
        super.onStart();
        // Recomputes the price every time the screen becomes visible again, for example after
        // returning from the share or picker screens, so a changed shareFlag or shipping choice is
        // shown.
        setTotalPrice();
    }

    private void setTotalPrice(){
        // The discounted layout is shown only when a share has happened and the server count is
        // below 1. It strikes through the original total in grey and shows getActivityPrice beside
        // it. In every other case only the original total is shown.
        if(shareFlag == 1 && count < 1) {
            total_priceView.setText("￥" + getOriginalPrice());
            activity_price.setVisibility(View.VISIBLE);
            total_priceView.setTextColor(getResources().getColor(R.color.grey));
            // setFlags replaces every paint flag at once, so anti-aliasing has to be listed again
            // next to strike-through.
            total_priceView.getPaint().setFlags(
                    Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
            activity_price.setText("￥" + getActivityPrice());
        } else {
            activity_price.setVisibility(View.GONE);
            total_priceView.setText("￥" + getOriginalPrice());
        }
    }


    /**
     * Fills the address header with placeholders and inflates one shoppingcart_in_order row per
     * cart line into sizeLL. Each row shows the line's prop, its unit price and its photo count.
     */
    private void getView() {
        nameView.setText("请选择");
        telView.setText("");
        addressView.setText("收货地址：请选择");
        if (null != mShoppingCartList) {
            // 动态产生购物车列表
            for (ShoppingCart mShoppingCart : mShoppingCartList) {
                ViewHolder vh = new ViewHolder();
                View v = getLayoutInflater().inflate(R.layout.shoppingcart_in_order, null);
                ViewUtils.inject(vh, v);
                // A row that fails to fill in is reported with a toast and is not added. The other
                // rows still appear.
                try {
                    vh.sizeView.setText(mShoppingCart.getProp());
                    vh.priceView.setText("￥"+mShoppingCart.getSize().getPrice()+"/张");
                    vh.selectTV.setText(mShoppingCart.getMedialist().size()+"张");
                    sizeLL.addView(v);
                } catch (Exception e) {
                    T.showShort(this, "显示商品信息出错" + e.getMessage());
                }
            }
        }
        // 监听输入框
        usermessage.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops the ScrollView parent from taking this touch, so the text box itself can
                // scroll. Returning false lets the EditText still handle the event normally.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                listenerSoftInput();
                return false;
            }
        });

    }

    /* 提交订单并跳到支付页面 */
    @OnClick(R.id.goto_pay)
    private void gotoPay(View v) {
        // 先判断是否登录
        if (App.user.getId() == -1) {
            // 没有登录,去登录界面登录
            Intent intent = new Intent(this, LoginActivity.class);
            // The login screen reads this marker to know it was opened from payment. The checks
            // below run in order and stop at the first failure: login, address, shipping, then the
            // address and shipping fields.
            App.NO_LONGIN_ACTION = "isFromGotoPay";
            startActivity(intent);
        } else if (userAddress == null) {
            T.showShort(getApplicationContext(), "请选择收货人");
        } else if (mExpress == null) {
            T.showShort(getApplicationContext(), "请选择快递");
        } else if (userAddress.getAddress() == null) {
            T.showShort(getApplicationContext(),
                    "Error:userAddress.getAddress()为空");
        } else if (userAddress.getName() == null) {
            T.showShort(getApplicationContext(),
                    "Error:userAddress.getName()为空");
        } else if (userAddress.getTel() == null) {
            T.showShort(getApplicationContext(),
                    "Error:userAddress.getTel()为空");
        } else if (mExpress.getValue() == null) {
            T.showShort(getApplicationContext(),
                    "Error:mExpress.getValue()为空");
        } else if(App.NET_INFO == 2) {
            // When App.NET_INFO is 2, the user must confirm in a dialog before the order is
            // submitted. Otherwise it is submitted directly.
            showAlertForUpload();
        } else{
            submitOrderSure();
        }
    }

    private void submitOrderSure() {
        HttpUtils myHttpUtils = new HttpUtils();
        // 设置缓存cookie
        myHttpUtils.configCookieStore(App.preferencesCookieStore);
        MyRequestParams params = new MyRequestParams();

        // Only logged-in users send the request; a guest id of -1 sends nothing. gotoPay has
        // already made sure userAddress and mExpress are not null.
        if (App.user.getId() != -1) {
            params.addBodyParameter(
                    "addressId",
                    String.valueOf(userAddress.getId()));
            params.addBodyParameter("transFee", mExpress.getValue());
            params.addBodyParameter("trans", mExpress.getText());
            // totalFee is the undiscounted price. The discount is signalled only through
            // shareSucc, and the server's realFee in the reply becomes the order's paid amount.
            params.addBodyParameter(
                    "totalFee",
                    String.valueOf(getOriginalPrice()));
            params.addBodyParameter("comment", usermessage.getText()
                    .toString());
            params.addBodyParameter(
                    "userId",
                    String.valueOf(App.user.getId()));
            params.addBodyParameter("token", App.token);
            params.addBodyParameter("shareSucc", String.valueOf(shareFlag));

            // 添加多个商品参数
            for (int i = 0; i < mShoppingCartList.size(); i++) {
                // Each cart line becomes an indexed group of form fields. For example, two lines
                // produce goods[0].id through goods[0].size and goods[1].id through goods[1].size.
                params.addBodyParameter("goods[" + i + "].id",
                        String.valueOf(mShoppingCartList.get(i).
                                getShoppingCartId()));
                params.addBodyParameter("goods[" + i + "].prop",
                        mShoppingCartList.get(i).getProp());
                params.addBodyParameter("goods[" + i + "].price",
                        mShoppingCartList.get(i).getSize().getPrice());
                params.addBodyParameter("goods[" + i + "].photoCount",
                        String.valueOf(mShoppingCartList.get(i).
                                getMedialist().size()));
                // 这里传尺寸的值
                params.addBodyParameter("goods[" + i + "].size",
                        String.valueOf(mShoppingCartList.get(i).
                                size.getValue()));
            }
            myHttpUtils.send(HttpRequest.HttpMethod.POST, Constants.SUBMIT,
                    params, new MyRequestCallBack(this,
                            new RequestCallBack<String>() {

                                // Shows the progress indicator while the order request is in
                                // flight. Both success paths below hide it again.
                                @Override
                                public void onStart() {
                                    showProgress();
                                }

                                // 返回订单信息
                                @SuppressWarnings("unchecked")
                                @Override
                                public void onSuccess(
                                        ResponseInfo<String> responseInfo) {
                                    L.v(TAG, "responseInfo:"
                                            + responseInfo.result);
                                    hideProgress();
                                    Result resultBean = JsonUtils.readValue(
                                            responseInfo.result, Result.class);
                                    // Only code 200 is handled. Any other code falls out of the
                                    // switch, so the progress is hidden and the user stays on this
                                    // screen.
                                    switch (Integer.valueOf(resultBean.getCode())) {
                                        case 200:
                                            // 返回订单信息
                                            try {
                                                Map<?, ?> map = resultBean
                                                        .getResult();

                                                String orderCode = "";
                                                String createDate = "";
                                                // 成功后生成订单,将图片添加到上传列表

                                                if (map.get("orderCode") == null) {
                                                    T
                                                            .showShort(
                                                                    getApplicationContext(),
                                                                    "服务器返回订单号为null");
                                                    // With no order code, the reply is abandoned after a
                                                    // toast. Nothing is saved or uploaded, and the user
                                                    // stays on this screen.
                                                    return;
                                                }
                                                if (map.get("orderCode") != null) {
                                                    orderCode = map.get(
                                                            "orderCode")
                                                            .toString();
                                                }
                                                if (map.get("createDate") != null) {
                                                    createDate = map.get(
                                                            "createDate")
                                                            .toString();
                                                } else {
                                                    // Used as the displayed creation time when the
                                                    // server sends none.
                                                    createDate = "刚刚";
                                                }
                                                // The address is stored as city followed by street,
                                                // with no separator. The money fields come from the
                                                // server, so totalFee and realFee can differ from
                                                // the local totals.
                                                newOrder = new Order(
                                                        orderCode,
                                                        createDate,
                                                        // 当前状态为未付款
                                                        "1",
                                                        userAddress.getName(),
                                                        userAddress.getTel(),
                                                        userAddress.getCity()
                                                                + userAddress.getAddress(),
                                                        String.valueOf(map
                                                                .get("totalFee")),
                                                        String.valueOf(map
                                                                .get("realFee")),
                                                        mExpress.getValue(),
                                                        mExpress.getText(),
                                                        App.user);
                                                // Replaces the initial "1" with the server status.
                                                // String.valueOf on a missing key gives the text
                                                // "null", and the upload task then treats that as
                                                // any status other than "1".
                                                newOrder.setOrderStatus(String
                                                        .valueOf(map
                                                                .get("status")));
                                                newOrder.setShoppingCartlist(mShoppingCartList);
                                                // saveBindingId stores the order together with its
                                                // bound cart list. The order is saved before the
                                                // uploads start, so every upload job refers to an
                                                // order that exists locally.
                                                App.dbUtils
                                                        .saveBindingId(newOrder);

                                                // Starts the background upload task and returns at
                                                // once. gotoPaySure then finishes this activity
                                                // while the task is still using newOrder and
                                                // mShoppingCartList.
                                                uploadSomeShoppingCart();

                                                hideProgress();
                                                gotoPaySure();

                                            } catch (DbException e) {
                                                e.printStackTrace();
                                            }
                                            break;
                                    }
                                }

                                @Override
                                public void onFailure(HttpException error,
                                                      String msg) {
                                }
                            }));
        }
    }

    /**
     * Opens the order detail screen with the order, its number and the share flag. It then clears
     * the global cart and the selected photos, refreshes the photo and cart fragments, and
     * finishes this screen along with the earlier flow screens that are still open.
     */
    private void gotoPaySure() {

        Intent intent = new Intent(this, OrderDetailActivity.class);
        intent.putExtra("newOrder", newOrder);
        intent.putExtra("orderNo", newOrder.getOrderNo());
        intent.putExtra("shareFlag",shareFlag);
        // 清空购物车列表
        App.mShoppingCartList.clear();
        startActivity(intent);
        App.selectedMediaModelList.clear();
        // 清空已选的照片
        ImageFragment.clearAll();
        // 重新刷新界面
        ImageFragment.refresh();
        ShoppingCarFragment.doRefresh();

        // 退出提交订单,制作方式,打印方式,

        if(PhotoResultActivity.act!=null){
            PhotoResultActivity.act.finish();
        }
        if(PhotoShowActivity.act!=null){
            PhotoShowActivity.act.finish();
        }
        if (ChooseModleActivity.act != null) {
            ChooseModleActivity.act.finish();
        }
        if(PhotoResultActivity2.act!=null){
            PhotoResultActivity2.act.finish();
        }
        if (ChooseModleActivity2.act != null) {
            ChooseModleActivity2.act.finish();
        }
        this.finish();
    }

    public void changeShoppingCartInfo() {
        try {
            // Writes back the order and status that the upload task set on each cart line.
            App.dbUtils.updateAll(mShoppingCartList);

            // Only status "2" saves the pictures locally and marks the cart's photos as printed.
            // For other statuses, only the cart rows are written back.
            if(newOrder.getOrderStatus().equals("2")){
                // 将订单信息存到本地
                PayActivity.savePicture(newOrder);
                ImageFragment.setIsprint(mShoppingCartList, true);
                ImageFragment.refresh();
            }

        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    // 处理页面跳转，将返回的值添加到相应位置
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Picker results arrive as a new intent. Each of userAddress and mExpress is replaced only
        // when its extra is present, so an intent with just one of them keeps the other choice.
        if (intent.getParcelableExtra("userAddress") != null) {
            userAddress = intent.getParcelableExtra("userAddress");
            nameView.setText(userAddress.getName());
            telView.setText(userAddress.getTel());
            addressView.setText("收货地址：" + userAddress.getCity()
                    + userAddress.getAddress());

        }
        if (intent.getParcelableExtra("mExpress") != null) {
            mExpress = intent.getParcelableExtra("mExpress");
            expressView.setText(mExpress.getText() + mExpress.getValue());
        }

        // Shows only the original total here. The discounted display is restored by the next
        // setTotalPrice call, for example from onStart.
        total_priceView.setText("￥" + getOriginalPrice());

    }

    public void uploadSomeShoppingCart(){
        new UploadSomeShoppingCartTask().execute();

    }

    /**
     * Prepares carts and queues photos off the UI thread, then applies the database and UI changes
     * in onPostExecute, which runs back on the UI thread.
     */
    private class UploadSomeShoppingCartTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {

        }

        // 在此方法中不能进行更新UI操作
        @Override
        protected String doInBackground(String... params) {
            uploadManager = UploadService.getUploadManager(getApplicationContext());
            // 1.遍历每个购物车 设置order // 2.保存
            for(ShoppingCart shoppingCart : mShoppingCartList) {
                shoppingCart.setOrder(newOrder);
                // Cart status follows the order: a status of "1" gives cart status 1, and any
                // other status, including the text "null", gives 2.
                if(newOrder.getOrderStatus().equals("1")) {
                    shoppingCart.setStatus(1);
                } else {
                    shoppingCart.setStatus(2);
                }
                // 保存数据 将遍历所有图片 并添加到上传队列
                saveAndUpdateOneShoppingCart(shoppingCart);
            }
            // 3. 开始上传
            UploadService.showNotify(NewOrderActivity.this.getApplicationContext(), "图片正在上传");
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs after every cart has been queued. This ensures the database update and the
            // printed marking happen only after all jobs have been added.
            changeShoppingCartInfo();
            super.onPostExecute(result);
        }
    }

    /**
     * Creates one upload job per photo in the cart. The query string names the order, token, cart
     * id and local path, and the body carries the file itself.
     */
    public void saveAndUpdateOneShoppingCart(ShoppingCart shoppingCart) {
        List<MediaModel> list = shoppingCart.getMedialist();
        for (MediaModel mm : list) {
            MyRequestParams params = new MyRequestParams();

            params.addQueryStringParameter("orderCode", newOrder.getOrderNo());
            params.addQueryStringParameter("token", App.token);
            params.addQueryStringParameter("goodsId", shoppingCart.getShoppingCartId());
            // 本地路径
            String uploadUrl = mm.getUploadUrl();
            params.addQueryStringParameter("filePath", uploadUrl);

            // 按照唯一标来的识发送包含图片的数据
            params.addBodyParameter(uploadUrl.replace("/",""), new File(uploadUrl));
            // 在此将每张图片作为一个任务添加到上传服务里面 如果添加成功 服务会自动执行上传任务
            try {
                // The arguments are the upload URL, user id, cart id, order number, local path and
                // the photo's new URL, followed by the request and three fixed options. A
                // DbException skips only this photo, and the loop moves on to the next one.
                uploadManager.addNewUpload(Constants.UPLOAD_PHOTO,
                        String.valueOf(App.user.getId()),
                        shoppingCart.getShoppingCartId(),
                        newOrder.getOrderNo(),
                        uploadUrl,
                        mm.getNew_url(),
                        params,
                        true,
                        false,
                        null);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    // 非WiFi网络下显示确认上传的对话框
    private void showAlertForUpload() {
        LayoutInflater inflater = getLayoutInflater();
        View dialog_view = inflater.inflate(R.layout.cancel_choose_alert, null);
        // A full-screen transparent dialog. Cancelling only dismisses it, while confirming
        // dismisses it and then calls submitOrderSure.
        final Dialog mDialog = new Dialog(this, R.style.transparentFrameWindowStyle);
        mDialog.setContentView(dialog_view, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mDialog.setCanceledOnTouchOutside(true);
        final TextView re_choose_bt = (TextView) dialog_view
                .findViewById(R.id.re_choose_bt);
        final TextView sumbit_sure_bt = (TextView) dialog_view
                .findViewById(R.id.sumbit_sure_bt);
        final TextView tip_tv = (TextView) dialog_view
                .findViewById(R.id.tip_tv);
        tip_tv.setText("当前网络为非WiFi,可能会使用部分流量，是否上传?");

        re_choose_bt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        sumbit_sure_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                submitOrderSure();
            }
        });
        mDialog.show();
    }


    /**
     * Computes the same subtotal as getOriginalPrice and also tracks the total photo count and the
     * highest unit price. After a share, an order of 10 photos or fewer costs 0, shipping
     * included. Otherwise ten photos are charged at zero, priced at the highest unit price, with a
     * floor of 0. Example: 6 photos at 1.5 plus 8 photos at 2.0 plus shipping of 10 gives 35.00;
     * with 14 photos, 35.00 - 10 * 2.0 = 15.00.
     */
    private float getActivityPrice() {
        float mTotalPrice = 0;
        float result = 0;
        float maxPrice = 0;
        int photoCount = 0;
        if (null != mShoppingCartList && null != mExpress) {
            int size = mShoppingCartList.size();
            for (int i = 0; i < size; i++) {
                int cartPhotoCount = mShoppingCartList.get(i).getMedialist().size();
                photoCount += cartPhotoCount;
                SizeBean mSize = mShoppingCartList.get(i).size;
                if (maxPrice == 0 || Float.valueOf(mSize.getPrice()) > maxPrice) {
                    maxPrice = Float.valueOf(mSize.getPrice());
                }
                mTotalPrice += Float.parseFloat(mSize.getPrice())
                        * cartPhotoCount;
            }
            // 计算加上快递的费用
            mTotalPrice += Float.parseFloat(mExpress.getValue());
            result = Float.valueOf(new BigDecimal(mTotalPrice).setScale(2,
                    BigDecimal.ROUND_HALF_UP).toString());
        }
        // The share rule also runs when the cart list or shipping choice is null. In that case
        // photoCount is 0 and the method returns 0.
        if(shareFlag == 1) {
            // 判断图片是否超过10张
            if (photoCount <= 10) {
                return 0;
            } else {
                float goodsFee = 10 * maxPrice;
                result = result - goodsFee;
                if (result < 0.0f) {
                    result = 0;
                }
            }
        }
        return result;
    }

    // 计算商品实际价格 原价
    private float getOriginalPrice() {
        // Sums each line's unit price times its photo count, then adds the shipping fee, and
        // rounds half-up to two decimal places. Example: 3 photos at 0.99 plus shipping of 8 gives
        // 10.97. A price string that is not a number makes parseFloat throw NumberFormatException.
        float mTotalPrice = 0;
        float result = 0;
        if (null != mShoppingCartList && null != mExpress) {
            int size = mShoppingCartList.size();
            for (int i = 0; i < size; i++) {
                int photoCount = mShoppingCartList.get(i).getMedialist().size();
                SizeBean mSize = mShoppingCartList.get(i).size;
                mTotalPrice += Float.parseFloat(mSize.getPrice())
                        * photoCount;
            }
            // 计算加上快递的费用
            mTotalPrice += Float.parseFloat(mExpress.getValue());
            // The float is widened to BigDecimal only for rounding, then turned back into a float,
            // so the returned value can still carry float error.
            result = Float.valueOf(new BigDecimal(mTotalPrice).setScale(2,
                    BigDecimal.ROUND_HALF_UP).toString());
        }
        return result;
    }

    /* 获取用户地址信息 */
    private void getUserAddress() {
        // Fills the address header from the intent's userAddress. Failing that, it uses the first
        // stored address matching the selector below. Guests and empty results get the placeholder
        // text.
        if (App.user.getId() == -1) {
            nameView.setText("请选择");
            telView.setText("");
            addressView.setText("收货地址：请选择");
        } else {
            userAddress = this.getIntent().getParcelableExtra("userAddress");
            if (userAddress != null) {
                nameView.setText(userAddress.getName());
                telView.setText(userAddress.getTel());
                addressView.setText("收货地址：" + userAddress.getCity()
                        + userAddress.getAddress());
            } else {
                // 获取用户默认的地址
                try {
                    userAddress = App.dbUtils
                            .findFirst(Selector
                                    .from(UserAddress.class)
                                    .where("isDefault", "==", false)
                                    .and("userId", "==", App.user.getId())
                                    .and("address", "!=", "")
                                    .and("tel", "!=", ""));
                    if (userAddress != null) {
                        nameView.setText(userAddress.getName());
                        telView.setText(userAddress.getTel());
                        addressView.setText("收货地址：" + userAddress.getCity()
                                + userAddress.getAddress());
                    } else {
                        nameView.setText("请选择");
                        telView.setText("");
                        addressView.setText("收货地址：请选择");
                    }
                } catch (DbException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /* 去地址选择界面 */
    @OnClick(R.id.addressRL)
    private void gotoChooseAddress(View v) {
        // Guests go to login and leave a marker for the address flow. Logged-in users open the
        // address picker, which is told it was opened from an order.
        if (App.user.getId() == -1) {
            Intent intent = new Intent(this, LoginActivity.class);
            App.NO_LONGIN_ACTION = "isFromChooseAddress";
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, ChooseAddressActivity.class);
            intent.putExtra("isFormOrder", true);
            startActivity(intent);
        }
    }

    @OnClick(R.id.expressRL)
    private void gotoChooseExpress(View v) {
        // The chosen option comes back through onNewIntent as the mExpress extra.
        startActivity(new Intent(this, ChooseExpressActivity.class));
    }

    /**
     * Holds the row views that xUtils injects from one inflated cart row in getView.
     */
    private class ViewHolder {
        @ViewInject(R.id.size_img)
        ImageView size_img;

        @ViewInject(R.id.sizeView)
        TextView sizeView;

        @ViewInject(R.id.priceView)
        TextView priceView;

        @ViewInject(R.id.selectTV)
        TextView selectTV;
    }

    /* 获取快递列表 */
    private void getMExpress() {
        // Requests the shipping options with no parameters. On code 200, the reply's "list" is
        // turned into Express objects and the first one is selected as the default, so the server
        // must return at least one entry, since get(0) on an empty array throws. The price is then
        // recomputed.
        HttpUtils myHttpUtils = new HttpUtils();
        // 设置缓存cookie
        myHttpUtils.configCookieStore(App.preferencesCookieStore);

        myHttpUtils.send(HttpRequest.HttpMethod.POST, Constants.GET_TRANSFEE,
                null, new MyRequestCallBack(this, new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        showProgress();
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        L.v(TAG, "responseInfo:" + responseInfo.result);
                        hideProgress();
                        Result resultBean = JsonUtils.readValue(
                                responseInfo.result, Result.class);
                        switch (Integer.valueOf(resultBean.getCode())) {
                            case 200:
                                Map<?, ?> map = resultBean
                                        .getResult();
                                Express[] mExpresses = JsonUtils
                                        .getObjectMapper().convertValue(
                                                map.get("list"),
                                                Express[].class);
                                // 根据返回信息,显示有效信息
                                mExpresslist = Arrays.asList(mExpresses);

                                // 默认选第一种快递方式
                                mExpress = mExpresslist.get(0);
                                if (null != expressView) {
                                    expressView.setText(mExpress.getText()
                                            + mExpress.getValue());
                                } else {
                                    expressView.setText("请选择快递方式");
                                }
                                // 重新计算价格
                                setTotalPrice();
                                L.v(TAG, mExpresslist.size() + "");
                                break;
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                    }

                }));

    }

    /** 监听键盘 */
    private void listenerSoftInput() {

        // Adds a global layout listener to the root. Each layout pass compares the window height
        // with the content height, and a gap above 100 pixels is treated as the soft keyboard
        // being open, which scrolls to the bottom. Example: 1920 - 1100 = 820, which scrolls.
        final View activityRootView = findViewById(R.id.activityRoot);
        scrollview = (ScrollView) findViewById(R.id.scrollview);
        activityRootView
                .getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                int heightDiff = activityRootView.getRootView()
                                        .getHeight()
                                        - activityRootView.getHeight();
                                if (heightDiff > 100) { // 如果高度差超过100像素，就很有可能是有软键盘…
                                    scrollToBottom();
                                }
                            }
                        });
    }

    // 把scrollView滚动到底部
    protected void scrollToBottom() {
        // Posts the scroll with a 100 ms delay through handler so that it runs after the layout
        // has adjusted to the keyboard.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollview.fullScroll(View.FOCUS_DOWN);
            }
        }, 100);
    }

    // ----------------------分享相关-----------------

    @Override
    public boolean handleMessage(Message msg) {
        // All four message types come through UIHandler. The ShareSDK callbacks put the result in
        // arg1: 1 for complete, 2 for error and 3 for cancel. Returning false marks the message as
        // not consumed.
        switch (msg.what) {
            case MSG_TOAST: {
                String text = String.valueOf(msg.obj);
                Toast.makeText(App.mContext, text, Toast.LENGTH_SHORT).show();
            }
            break;
            case MSG_ACTION_CCALLBACK: {
                switch (msg.arg1) {
                    case 1: { // 成功
                        showNotification(2000, getString(R.string.share_completed));
                        // Only a successful share sets the flag. The price redraws on the next
                        // setTotalPrice call.
                        afterShare();
                    }
                    break;
                    case 2: { // 失败
                        // 从error的类型区分没安装客户端和其他情况
                        String expName = msg.obj.getClass().getSimpleName();
                        // On error, onError puts the Throwable in msg.obj, so the exception's
                        // simple class name separates a missing or unsupported client from other
                        // failures.
                        if ("WechatClientNotExistException".equals(expName)
                                || "WechatTimelineNotSupportedException".equals(expName)) { // 没安装客户端或不支持朋友圈
                            showNotification(2000, getString(R.string.wechat_client_inavailable));
                        } else { // 其他情况
                            showNotification(2000, getString(R.string.share_failed));
                        }
                    }
                    break;
                    case 3: { // 取消
                        showNotification(2000, getString(R.string.share_canceled));
                    }
                    break;
                }
            }
            break;
            case MSG_CANCEL_NOTIFY: {
                // showNotification sends the NotificationManager in obj and the notification id in
                // arg1, so this message cancels that notification once the delay has passed.
                NotificationManager nm = (NotificationManager) msg.obj;
                if (nm != null) {
                    nm.cancel(msg.arg1);
                }
            }
            break;
            case MSG_ALERT_SHOW: {
                // 宣传分享
                if (!App.isTested) {
                    showShareDialog();
                }
            }
            break;
        }
        return false;
    }

    @Override
    public void onCancel(Platform platform, int action) {
        // Share callbacks can run off the UI thread, so each one turns its outcome into a message
        // handled by handleMessage through UIHandler.
        Message msg = new Message();
        msg.what = MSG_ACTION_CCALLBACK;
        msg.arg1 = 3;
        msg.arg2 = action;
        msg.obj = platform;
        UIHandler.sendMessage(msg, this);
    }

    @Override
    public void onComplete(Platform platform, int action,
                           HashMap<String, Object> res) {
        Message msg = new Message();
        msg.what = MSG_ACTION_CCALLBACK;
        msg.arg1 = 1;
        msg.arg2 = action;
        msg.obj = platform;
        UIHandler.sendMessage(msg, this);
    }

    @Override
    public void onError(Platform platform, int action, Throwable t) {
        t.printStackTrace();

        Message msg = new Message();
        msg.what = MSG_ACTION_CCALLBACK;
        msg.arg1 = 2;
        msg.arg2 = action;
        // Unlike the other two callbacks, obj holds the Throwable rather than the platform,
        // because handleMessage inspects the exception's type.
        msg.obj = t;
        UIHandler.sendMessage(msg, this);
    }

    private static final int MSG_TOAST = 1;
    private static final int MSG_ACTION_CCALLBACK = 2;
    private static final int MSG_CANCEL_NOTIFY = 3;
    private static final int MSG_ALERT_SHOW = 4;

    /**
     * Shows a status notification with the given text under one fixed id. Cancelling that id first
     * means each new message replaces the previous one. A cancelTime above 0 schedules its removal
     * through MSG_CANCEL_NOTIFY. Any exception is printed and swallowed.
     */
    private void showNotification(long cancelTime, String text) {
        try {
            Context app = this;
            NotificationManager nm = (NotificationManager) app
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            final int id = 165191050;
            nm.cancel(id);

            // 定义通知栏展现的内容信息
            long when = System.currentTimeMillis();
            Notification notification = new Notification(R.drawable.app_icon,
                    text, when);
            // The PendingIntent wraps an empty Intent, so tapping the notification only clears it
            // through FLAG_AUTO_CANCEL.
            PendingIntent pi = PendingIntent.getActivity(app, 0, new Intent(), 0);
            notification.setLatestEventInfo(app, "sharesdk test", text, pi);
            notification.flags = Notification.FLAG_AUTO_CANCEL;

            // 重新向通知栏发送消息
            nm.notify(id, notification);

            // 指定时间后取消通知
            if (cancelTime > 0) {
                Message msg = new Message();
                msg.what = MSG_CANCEL_NOTIFY;
                msg.obj = nm;
                msg.arg1 = id;
                UIHandler.sendMessageDelayed(msg, cancelTime, this);
            }
        } catch (Exception e) {
            // 通知可能无法使用，只捕获异常避免崩溃
            e.printStackTrace();
        }
    }

    // 分享到微信朋友圈
    private void shareToWeChat(Platform plat) {
        // Builds a webpage share with a fixed title, text, link and icon bitmap, and registers
        // this activity as the listener. The result then arrives through onComplete, onError or
        // onCancel.
        Wechat.ShareParams sp = new Wechat.ShareParams();
        sp.title = "我在“微冲印”成功洗照片啦！让美片不再发霉！";
        sp.text = "自从有了微冲印，再也不用担心洗照片麻烦了~o(≧v≦)o~~";
        sp.shareType = Platform.SHARE_WEBPAGE;
        sp.url = Constants.WECHATSHAREURL;
        sp.imageData = BitmapFactory.decodeResource(getResources(),
                R.drawable.share_to_wechat_icon);
        plat.setPlatformActionListener(this);
        plat.SSOSetting(true);
        plat.share(sp);
    }

    /**
     * Called only from the success case in handleMessage.
     */
    private void afterShare(){
        shareFlag = 1;
    }

    /**
     * Inflates the share dialog and shows it first, because the buttons are looked up from the
     * dialog after setContentView. A positive count switches to a different background. Pay just
     * closes the dialog, and share closes it and then shares to the moments platform.
     */
    private void showShareDialog() {
        LayoutInflater inflater = getLayoutInflater();
        View dialog_view = inflater.inflate(R.layout.share_activity, null);
        mShareDialog = new Dialog(this, R.style.transparentFrameWindowStyle);
        mShareDialog.setContentView(dialog_view, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mShareDialog.setCanceledOnTouchOutside(true);
        mShareDialog.show();

        pay_btn = (TextView)mShareDialog.findViewById(R.id.pay_btn);
        shareBtn = (ImageView)mShareDialog.findViewById(R.id.share_btn);
        share_rl = (RelativeLayout)mShareDialog.findViewById(R.id.share_rl);
        if(count > 0){
            share_rl.setBackgroundResource(R.drawable.normal_share);
        }

        pay_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShareDialog.dismiss();
            }
        });
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShareDialog.dismiss();
                Platform plat = ShareSDK.getPlatform(WechatMoments.NAME);
                shareToWeChat(plat);
            }
        });
    };


    /**
     * Stops ShareSDK, which was started in onCreate.
     */
    @Override
    protected void onDestroy(){
        super.onDestroy();
        ShareSDK.stopSDK(this);
    }

    /**
     * Number returned by the TAKEPARTINTIME request. A value of 1 or more hides the discounted
     * price in setTotalPrice and changes the share dialog's background.
     */
    private int count = 0;
    /**
     * Posts the user id and token. On code 200, it stores the "num" value in count and sends
     * MSG_ALERT_SHOW so the share dialog may open. A missing num becomes the text "null", and
     * parseInt then throws NumberFormatException.
     */
    private void getTakePartInTime() {
        HttpUtils myHttpUtils = new HttpUtils();
        // 设置缓存cookie
        myHttpUtils.configCookieStore(App.preferencesCookieStore);
        MyRequestParams params = new MyRequestParams();
        params.addBodyParameter("userId", String.valueOf(App.user.getId()));
        params.addBodyParameter("token", App.token);


        myHttpUtils.send(HttpRequest.HttpMethod.POST,
                Constants.TAKEPARTINTIME, params,
                new MyRequestCallBack(this, new RequestCallBack<String>() {

                    @Override
                    public void onLoading(long total, long current,
                                          boolean isUploading) {
                        super.onLoading(total, current, isUploading);
                    }

                    @Override
                    @SuppressWarnings("unchecked")
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        L.v(TAG, "responseInfo:" + responseInfo.result);
                        Result resultBean = JsonUtils.readValue(
                                responseInfo.result, Result.class);
                        switch (Integer.valueOf(resultBean.getCode())) {
                            case 200: {
                                Map<?, ?> map = resultBean
                                        .getResult();
                                count = Integer.parseInt(String.valueOf(map.get("num")));

                                // 通知显示分享对话框
                                Message msg = new Message();
                                msg.what = MSG_ALERT_SHOW;
                                UIHandler.sendMessage(msg,
                                        NewOrderActivity.this);
                                L.d(TAG, "userId--->"+App.user.getId());
                                L.d(TAG, "count--->" + count);
                            }
                            break;
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // A failure only logs the message. count stays 0 and no share dialog is
                        // shown.
                        Log.v(TAG, msg);
                    }
                }));
    }
}
