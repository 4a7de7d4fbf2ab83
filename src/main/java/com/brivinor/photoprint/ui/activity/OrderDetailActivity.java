/*
 * Shows one order's details and lets the user pay, copy the tracking code, open courier tracking
 * or confirm receipt. The order number, a new-order flag and an optional parcelled Order come from
 * the launching intent. getOrderDetail then fills the shared fields order and mShoppingCartList
 * from that Order, from the local database for a user whose id is -1, or from a POST to the
 * order-detail endpoint. setViewValue then renders them, either directly or through mHandler
 * messages. The status codes "1", "2", "3" and "5" decide which buttons appear, and click handlers
 * act only when the status still matches.
 */
package com.brivinor.photoprint.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brivinor.photoprint.R;
import com.brivinor.photoprint.base.App;
import com.brivinor.photoprint.base.BaseActivity;
import com.brivinor.photoprint.base.Constants;
import com.brivinor.photoprint.entity.OrderBean;
import com.brivinor.photoprint.entity.Result;
import com.brivinor.photoprint.po.Order;
import com.brivinor.photoprint.po.ShoppingCart;
import com.brivinor.photoprint.service.MyRequestCallBack;
import com.brivinor.photoprint.service.MyRequestParams;
import com.brivinor.photoprint.ui.fragment.MyOrderFragment;
import com.brivinor.photoprint.util.AppUtil;
import com.brivinor.photoprint.util.JsonUtils;
import com.brivinor.photoprint.util.L;
import com.brivinor.photoprint.util.T;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class OrderDetailActivity extends BaseActivity implements OnClickListener {

	protected static final String TAG = "OrderDetailActivity";
	private DisplayMetrics dm;
	Context mContext;
	private OrderBean orderBean;
	private TextView myTitleText, okIb, orderNo, orderDate, orderStatus, name,
			tel, receiverAddress, expressMethod, sumPrice, expressName;
	private LinearLayout back;
	private ViewGroup express_header;
	private TextView expressNo, copy_bt, see_logistics;
	private View backArrow;
	private Order order;
	RelativeLayout pay_layout,pay_layout_1;
	private TextView payBtn,pay_btn_1;

	private String order_no;
	/**
	 * What codes for mHandler: the first two just render the loaded order, the third reloads it.
	 */
	private static final int NET_DATA = 272;
	private static final int LOCAL_DATA = 273;
	private static final int CONFIRM_ACTION = 274;
	LinearLayout sizeLL;
	LinearLayout activity_price_layout;
	private TextView activityPrice;
	/**
	 * Holds the most recently created instance so static callers, such as goToPay via
	 * getOrderDetailActivity, can reach it.
	 */
	private static OrderDetailActivity orderDetail;
	private MainActivity main;
	private boolean isFromPush;
	boolean isNewOrder;

	/**
	 * initView must run first because getOrderDetail reads order_no and order, which initView
	 * takes from the intent.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_order_detail);
		mContext = this;
		initView();
		orderDetail = this;
		getOrderDetail();
		dm = getResources().getDisplayMetrics();
	}

	private void initView() {
		order_no = getIntent().getStringExtra("orderNo");
		isNewOrder = getIntent().getBooleanExtra("isNewOrder", false);
		// May be null, in which case a logged-in user's order is fetched from the server by
		// order_no.
		order = getIntent().getParcelableExtra("newOrder");

		myTitleText = (TextView) findViewById(R.id.myTitleText);
		okIb = (TextView) findViewById(R.id.ok_ib);
		orderNo = (TextView) findViewById(R.id.order_value);
		orderDate = (TextView) findViewById(R.id.order_date_value);
		orderStatus = (TextView) findViewById(R.id.order_status_value);
		name = (TextView) findViewById(R.id.name);
		tel = (TextView) findViewById(R.id.tel);
		receiverAddress = (TextView) findViewById(R.id.receiver_address);
		expressMethod = (TextView) findViewById(R.id.express_method);
		express_header = (ViewGroup) findViewById(R.id.express_header);
		expressName = (TextView) findViewById(R.id.express_name_header);
		expressNo = (TextView) findViewById(R.id.express_no);
		sumPrice = (TextView) findViewById(R.id.sum_price);
		backArrow = findViewById(R.id.back_arrow);
		copy_bt = (TextView) findViewById(R.id.copy_bt);
		payBtn = (TextView) findViewById(R.id.pay_btn);
		pay_btn_1 = (TextView) findViewById(R.id.pay_btn_1);
		see_logistics = (TextView) findViewById(R.id.see_logistics);
		pay_layout = (RelativeLayout) findViewById(R.id.pay_layout);
		pay_layout_1 = (RelativeLayout) findViewById(R.id.pay_layout_1);
		sizeLL = (LinearLayout) findViewById(R.id.sizeLL);
		activity_price_layout = (LinearLayout) findViewById(R.id.activity_price_layout);
		activityPrice = (TextView) findViewById(R.id.activity_price);

		back = (LinearLayout) findViewById(R.id.leftContainer);

		back.setOnClickListener(this);
		copy_bt.setOnClickListener(this);
		backArrow.setOnClickListener(this);
		payBtn.setOnClickListener(this);
		pay_layout_1.setOnClickListener(this);
		see_logistics.setOnClickListener(this);
		// The title bar's right-hand action is not used on this screen.
		okIb.setVisibility(View.GONE);
	}

	/**
	 * Fills every view from order and mShoppingCartList. The whole body sits in one try, so any
	 * exception, such as a null order, is only printed and also skips hideProgress.
	 */
	private void setViewValue() {
		try {
			myTitleText.setText("订单详情");
			orderNo.setText(order_no);
			orderDate.setText(order.getOrderDate());
			// Status "1" shows the pay button, "2" a hurry-up button, "3" shipping details with
			// confirm and tracking buttons, and "5" no action bar. Any other code is shown raw
			// with no actions.
			if ("1".equals(order.getOrderStatus())) {
				orderStatus.setText("待付款");
				pay_btn_1.setText("立即付款");
				pay_layout.setVisibility(View.GONE);
				pay_layout_1.setVisibility(View.VISIBLE);

			} else if ("2".equals(order.getOrderStatus())) {
				orderStatus.setText("待发货");
				pay_btn_1.setText("催单");
				pay_layout.setVisibility(View.GONE);
				pay_layout_1.setVisibility(View.VISIBLE);

			} else if ("3".equals(order.getOrderStatus())) {
				orderStatus.setText("待收货");
				payBtn.setText("确认收货");
				payBtn.setVisibility(View.VISIBLE);
				see_logistics.setVisibility(View.VISIBLE);
				see_logistics.setText("查看物流");
				expressName.setText(order.getExpressType());
				expressNo.setText(order.getExpressCode());
				express_header.setVisibility(View.VISIBLE);
				pay_layout.setVisibility(View.VISIBLE);
				pay_layout_1.setVisibility(View.GONE);
			} else if ("5".equals(order.getOrderStatus())) {
				orderStatus.setText("已收货");
				payBtn.setText("去评价");
				payBtn.setVisibility(View.GONE);
				pay_layout.setVisibility(View.GONE);
				pay_layout_1.setVisibility(View.GONE);
			} else {
				orderStatus.setText(order.getOrderStatus());
				payBtn.setVisibility(View.GONE);
				pay_layout.setVisibility(View.GONE);
				pay_layout_1.setVisibility(View.GONE);
			}
			name.setText("收货人：" + order.getName());
			tel.setText(order.getTel());
			receiverAddress.setText("收货地址：" + order.getAddress());
			if (mShoppingCartList != null) {
				// Each cart item inflates its own row into sizeLL. A failure in one row shows a
				// toast and moves on to the next item.
				for (ShoppingCart mShoppingCart : mShoppingCartList) {

					ViewHolder vh = new ViewHolder();
					View v = getLayoutInflater().inflate(R.layout.shoppingcart_in_order, null);
					ViewUtils.inject(vh, v);
					try {
						vh.sizeView.setText(mShoppingCart.getProp());
						vh.priceView.setText("￥"+mShoppingCart.getSize().getPrice() + "/张");
						// The sheet count comes from getOldCount, the same value getTotalPrice
						// multiplies by.
						vh.selectTV.setText(""+mShoppingCart.getOldCount()+"张");
						sizeLL.addView(v);
					} catch (Exception e) {
						T.showShort(this, "显示商品信息出错" + e.getMessage());
					}

				}
			}

			expressMethod.setText("快递费：" + order.getExpressPrice() + "元");
			// 实际价格与原价不同时，划去原价并显示活动价
			boolean flag=isActivityPriceShow();
			// When the flag is true, the listed sum is greyed and struck through and the real
			// price is shown next to it. Calling setFlags replaces the paint's existing flags,
			// which is why anti-aliasing is set again.
			if (flag) {
				sumPrice.setText("￥"+order.getSumPrice());
				activity_price_layout.setVisibility(View.VISIBLE);
				sumPrice.setTextColor(getResources().getColor(R.color.grey));
				sumPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
				activityPrice.setText("￥"+order.getRealPrice());
			} else {
				activity_price_layout.setVisibility(View.GONE);
				sumPrice.setText("￥"+order.getSumPrice());
			}
			hideProgress();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created in a field initializer, so it is bound to the looper of the thread that builds the
	 * activity. Messages therefore defer rendering to that thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case NET_DATA:
				setViewValue();
				break;
			case LOCAL_DATA:
				setViewValue();
				break;
			case CONFIRM_ACTION:
				getOrderDetail();
				break;
			}
		}

	};
	/**
	 * Null until getOrderDetail sets it. While it is null, setViewValue adds no item rows and
	 * getTotalPrice returns 0.
	 */
	List<ShoppingCart> mShoppingCartList;
	/**
	 * Its fields are filled by ViewUtils.inject from the ids in the shoppingcart_in_order row
	 * layout. Only the three text views are written.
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

	/**
	 * A guest (user id -1) reads the order from the database, replacing any parcelled one, and
	 * renders through LOCAL_DATA. A logged-in user with a parcelled order renders at once.
	 * Otherwise the server is asked.
	 */
	private void getOrderDetail() {
		if (App.user.getId() == -1) {
			getDataFromDB();
			if (order != null) {
				mShoppingCartList = order.getShoppingCartlist();
			}
			Message msg = new Message();
			msg.what = LOCAL_DATA;
			mHandler.sendMessage(msg);
		} else {
			if (order != null) {
				mShoppingCartList = order.getShoppingCartlist();
				setViewValue();
			} else {
				HttpUtils http = new HttpUtils();
				http.configCookieStore(App.preferencesCookieStore);
				MyRequestParams params = new MyRequestParams();
				// The server expects the order number under the key orderId, while the confirm
				// call uses id.
				params.addBodyParameter("orderId", order_no);
				params.addBodyParameter("token", App.token);
				http.send(HttpMethod.POST, Constants.GET_ORDER_DETAIL,
						params, new MyRequestCallBack(this, new RequestCallBack<String>() {

									@Override
									public void onLoading(long total, long current,
											boolean isUploading) {
										super.onLoading(total, current,
												isUploading);
									}

									@SuppressWarnings({ "unchecked", "rawtypes" })
									@Override
									public void onSuccess(
											ResponseInfo<String> responseInfo) {
										L.v(TAG,"responseInfo:"+ responseInfo.result);
										Result resultBean = JsonUtils.readValue(
												responseInfo.result,
												Result.class);

										// Only code 200 is handled. Any other code, or a failed
										// request, leaves the screen unfilled, with the failure
										// only logged.
										switch (Integer.valueOf(resultBean
												.getCode())) {
										case 200:
											// 成功
											Map map = resultBean.getResult();
											// The result map is converted to an OrderBean and then
											// to an Order. This also replaces mShoppingCartList
											// before NET_DATA triggers rendering.
											orderBean = JsonUtils.getObjectMapper().convertValue(map, OrderBean.class);
											order = Order.toOrder2(orderBean);
											mShoppingCartList = order.getShoppingCartlist();
											Message msg = new Message();
											msg.what = NET_DATA;
											mHandler.sendMessage(msg);
											break;

										default:
											break;
										}
									}

									@Override
									public void onFailure(HttpException error,
											String msg) {
										Log.v(TAG, msg);
									}
								}));
			}
		}
	}

	/**
	 * The status checks mirror those in setViewValue, so a stale button does nothing when the
	 * order is in a different state.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftContainer:
			finish();
			break;
		case R.id.back_arrow:
			finish();
			break;
		case R.id.copy_bt:
			// A tracking code exists only once the order has shipped (status "3").
			if (order.getOrderStatus().equals("3")) {
				AppUtil.insertClipboard(this, order.getExpressCode());
			}
			break;
		case R.id.pay_layout_1:
			if (order.getOrderStatus().equals("1")) {
				goToPay();
			}
			if (order.getOrderStatus().equals("2")) {
				T.showShort(getApplicationContext(), "亲，我们将尽快为您发货");
			}
			break;
		case R.id.see_logistics:
			if (order.getOrderStatus().equals("3")) {
				gotoEspress();
			}
			break;
		case 			R.id.pay_btn:
			if (order.getOrderStatus().equals("3")) {
				showAlertDialog();
			}
			break;

		default:
			break;
		}
	}
	//确定收货的弹出框
	Dialog mDialog;
	/**
	 * Builds a full-screen transparent dialog asking whether the goods arrived. Cancel just closes
	 * it, and a touch outside also dismisses it.
	 */
	private void showAlertDialog(){
		View dialog_view = getLayoutInflater().inflate(R.layout.cancel_choose_alert, null);
		mDialog = new Dialog(this, R.style.transparentFrameWindowStyle);
		mDialog.setContentView(dialog_view,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.show();
		TextView tip_tv = (TextView) dialog_view.findViewById(R.id.tip_tv);
		TextView re_choose_bt = (TextView) dialog_view.findViewById(R.id.re_choose_bt);
		TextView sumbit_sure_bt = (TextView) dialog_view.findViewById(R.id.sumbit_sure_bt);
		
		tip_tv.setText("亲，宝贝已经收到了吗？");
		re_choose_bt.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		sumbit_sure_bt.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The confirm request is asynchronous, so the dialog closes before the server
				// answers.
				goToConfirmReceipt();
				mDialog.dismiss();
			}
		});
		
		
		
	}
	/**
	 * Starts MainActivity only when its static act reference is null, so leaving this screen never
	 * ends with no main screen.
	 */
	private void openMainActivity(){
		if (MainActivity.act == null) {
			Intent intent = new Intent(OrderDetailActivity.this,
					MainActivity.class);
			startActivity(intent);
			
		}
	}
	@Override
	protected void onDestroy() {
		
		// Runs on every destroy, including the finish after a successful confirmation or a
		// zero-price payment.
		openMainActivity();
		super.onDestroy();
	}
	/**
	 * Posts the order number as id with the session token. On code 200 it shows a toast and
	 * finishes, and any other code is ignored.
	 */
	private void goToConfirmReceipt() {
		HttpUtils http = new HttpUtils();
		http.configCookieStore(App.preferencesCookieStore);
		MyRequestParams params = new MyRequestParams();
		params.addBodyParameter("id", order_no);
		params.addBodyParameter("token", App.token);
		http.send(HttpMethod.POST, Constants.CONFIRM_RECEIPT,
				params, new MyRequestCallBack(this, new RequestCallBack<String>() {

							@Override
							public void onLoading(long total, long current,
									boolean isUploading) {
								super.onLoading(total, current,
										isUploading);
							}

							@Override
							public void onSuccess(
									ResponseInfo<String> responseInfo) {
								L.v(TAG,"responseInfo:"+ responseInfo.result);
								Result resultBean = JsonUtils.readValue(
										responseInfo.result,
										Result.class);

								switch (Integer.valueOf(resultBean
										.getCode())) {
								case 200:
									// 成功
									
									T.showShort(mContext, "确认成功，快去已收货列表查看宝贝吧");
									if (isFromPush) {
										main = (MainActivity) MainActivity.getMainActivity();
										Intent toOrderListIntent = new Intent(OrderDetailActivity.this,
												main.getClass());
										main.switchContent(
												new MyOrderFragment(),
												"MyOrderFragment");
										startActivity(toOrderListIntent);
									}
									finish();
									break;

								default:
									break;
								}
							}

							@Override
							public void onFailure(HttpException error,
									String msg) {
								Log.v(TAG, msg);
							}
						}));
	}

	/**
	 * Copies the tracking code to the clipboard before opening the courier tracking website, so
	 * the user can paste it there.
	 */
	private void gotoEspress() {
		AppUtil.insertClipboard(this, order.getExpressCode());
		AppUtil.gotoWeb(this, "http://www.kuaidi100.com");

	}

	/**
	 * Looks up the first local Order row whose order_no matches. On a DbException, order keeps the
	 * value it already had from the intent.
	 */
	private void getDataFromDB() {
		try {
			order = App.dbUtils.findFirst(Selector.from(Order.class).where(
					"order_no", "==", order_no));
		} catch (DbException e) {
			e.printStackTrace();
			return;
		}

	}

	/**
	 * Only the exact string "0.00" counts as free. For example, "0.00" shows a success toast and
	 * returns to MainActivity without any payment, while "0" or "0.0" still goes to PayActivity.
	 */
	private void goToPay() {
		L.d(TAG, "RealPrice()--->" + order.getRealPrice());
		if ("0.00".equals(order.getRealPrice())) {				
			T.showShort(getApplication(), "支付成功");
			Intent intent = new Intent(OrderDetailActivity.this,MainActivity.class);
			startActivity(intent);
			finish();
		} else{
			((BaseActivity) getOrderDetailActivity()).showProgress();	
			PayActivity.pay(App.mContext, order);
		}

	}
	/**
	 * Returns the instance stored in onCreate, or null if none has been created yet.
	 */
	public static Activity getOrderDetailActivity() {
		if (orderDetail != null) {
			return orderDetail;
		} else {
			return null;
		}
	}
	
	/**
	 * Adds price times getOldCount for each item, then the express fee, and rounds half-up to two
	 * decimals. For example, 1.50×10 + 2.00×5 + 8 express gives 33.0. With no item list the fee is
	 * not added and the result is 0.
	 */
	private Float getTotalPrice() {
		// 原价总和
		
		Float mTotalPrice = 0f;
		Float result = 0f;
		if (mShoppingCartList != null) {
			for (ShoppingCart mShoppingCart : mShoppingCartList) {
				int photoCount = mShoppingCart.getOldCount();
				
				Float price = Float.valueOf(mShoppingCart.getSize().getPrice());
				
				mTotalPrice = mTotalPrice + (price * photoCount);
			}
			// Throws if the express price is not a parsable number. setViewValue's catch then
			// swallows the exception.
			mTotalPrice = (mTotalPrice + Float.parseFloat(order.getExpressPrice()));
			
			// BigDecimal is built from the float's exact binary value, so rounding runs on that
			// value. The result is turned back into a Float.
			result = Float.valueOf(new BigDecimal(mTotalPrice).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
			return result;
		}
		
		return result;
	}
	
	//是否显示活动价

	private boolean isActivityPriceShow() {
		// Compares the parsed real price with the computed total using exact float equality. With
		// a total of 33.0, a realPrice of "33.00" hides the activity price, while "30.00" shows
		// it.
		float realPrice=Float.valueOf(order.getRealPrice());
		L.d(TAG, "realPrice --->"+realPrice);
		float totalPrice=getTotalPrice();
		if (realPrice != totalPrice) {
			return true;
		}else{
			return false;
		}
	}
}
