/*
 * Shows a one-entry list of payment methods and runs an Alipay payment for the order carried in
 * the launching intent. Tapping the entry calls pay(Context) at once, using the partner, seller
 * and key already held in static fields. pay(Context, Order) first posts the token to the pay-info
 * endpoint and stores the returned credentials, and its handler then reaches pay through a
 * PAY_ACTION message. pay builds and signs a quoted key=value order string and runs PayTask on a
 * worker thread, and the result comes back to the static handler as SDK_PAY_FLAG. On status 9000,
 * afterPay marks the order's cart media as printed in the database and in ImageFragment, then
 * returns to MainActivity.
 */
package com.brivinor.photoprint.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brivinor.photoprint.R;
import com.brivinor.photoprint.adapter.PayListViewItemAdapter;
import com.brivinor.photoprint.base.App;
import com.brivinor.photoprint.base.BaseActivity;
import com.brivinor.photoprint.base.Constants;
import com.brivinor.photoprint.entity.Result;
import com.brivinor.photoprint.po.Order;
import com.brivinor.photoprint.po.ShoppingCart;
import com.brivinor.photoprint.service.MyRequestCallBack;
import com.brivinor.photoprint.service.MyRequestParams;
import com.brivinor.photoprint.ui.fragment.ImageFragment;
import com.brivinor.photoprint.util.JsonUtils;
import com.brivinor.photoprint.util.L;
import com.brivinor.photoprint.util.PayResult;
import com.brivinor.photoprint.util.SignUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

@ContentView(R.layout.pay_activity)
public class PayActivity extends BaseActivity {
	protected static final String TAG = "PayActivity";
	@ViewInject(R.id.title_bar)
	View title_bar;
	@ViewInject(R.id.pay_lv)
	ListView pay_lv;
	/**
	 * Labels shown by the list; only index 0 is handled by the click listener.
	 */
	List<String> mPaylist;
	PayListViewItemAdapter mAdapter;
	/**
	 * Static so the anonymous click listener can hand this activity to the static pay method.
	 */
	static Context mContext;
	/**
	 * Static so the static pay, getOrderInfo and afterPay can read the current order without an
	 * instance; set from the intent extra or by pay(Context, Order).
	 */
	public static Order newOrder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		App.initBar(this, title_bar,
				getResources().getString(R.string.PayActivity), getResources()
						.getString(R.string.ok), true, false);
		// Must run before showView, because setAdapter reads mPaylist.
		getDate();
		showView();
	}

	private void showView() {
		
		setAdapter(mPaylist);
	}

	private void getDate() {
		mContext = this;
		mPaylist = new ArrayList<String>();
		mPaylist.add("支付宝");
		// getExtras() returns null when the intent has no extras, which makes this line throw, so
		// the launcher must put a Parcelable under "newOrder".
		newOrder = getIntent().getExtras().getParcelable("newOrder");
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	private void setAdapter(List<String> mList) {
		// onCreate calls this once, so the adapter is built here; a later call would append mList
		// to the existing adapter instead.
		if (mAdapter == null) {
			mAdapter = new PayListViewItemAdapter(getApplicationContext(), 0,
					mPaylist);
			pay_lv.setAdapter(mAdapter);
		} else {
			mAdapter.addAll(mList);
			mAdapter.notifyDataSetChanged();
		}

		pay_lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				if (position==0) {
					pay(mContext);
				}
			}
		});
	}

	/**
	 * Message codes for mHandler: 1 carries the raw PayTask result string, 2 a check result, and 3
	 * means getPayInfo has stored the credentials.
	 */
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;
	private static final int PAY_ACTION = 3;

	/**
	 * Created when the class is initialized and bound to that thread's Looper; it shows toasts
	 * through App.mContext, so it needs no live PayActivity.
	 */
	@SuppressLint("HandlerLeak")
	private static Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				PayResult payResult = new PayResult((String) msg.obj);

				// 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
				String resultInfo = payResult.getResult();

				String resultStatus = payResult.getResultStatus();

				// 判断resultStatus 为“9000”则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					afterPay(App.mContext);
				} else {
					// 判断resultStatus 为非“9000”则代表可能支付失败
					// “8000”代表支付结果还在等待确认
					if (TextUtils.equals(resultStatus, "8000")) {
						Toast.makeText(App.mContext, "支付结果确认中", Toast.LENGTH_SHORT)
								.show();

					} else {
						// 其他值就可以判断为支付失败
						Toast.makeText(App.mContext, "支付失败", Toast.LENGTH_SHORT)
								.show();

					}
				}
				((BaseActivity) OrderDetailActivity.getOrderDetailActivity())
						.hideProgress();
				break;
			}
			case SDK_CHECK_FLAG: {
				Toast.makeText(App.mContext, "检查结果为：" + msg.obj,
						Toast.LENGTH_SHORT).show();
				((BaseActivity) OrderDetailActivity.getOrderDetailActivity())
						.hideProgress();
				break;
			}
			// Sent by getPayInfo only after the 200 response has filled partner, seller and
			// rsaPrivate.
			case PAY_ACTION:
				pay(App.mContext);
				break;
			default:

				((BaseActivity) OrderDetailActivity.getOrderDetailActivity())
						.hideProgress();
				break;
			}
		};
	};
	/**
	 * These three fields are set only in the 200 branch of getPayInfo; before that they are null,
	 * and string concatenation writes them as the text null.
	 */
	private static String partner; // 合作身份者id
	private static String seller; // 收款支付宝账号
	private static String rsaPrivate;

	public static void pay(final Context con) {
		// For order number 123 this gives "微冲印-123号订单".
		String subject = "微冲印-" + PayActivity.newOrder.getOrderNo() + "号订单";
		String body = "微冲印";
		String price = PayActivity.newOrder.getRealPrice();

		String orderInfo;
		// When App.isTested is set, total_fee is fixed at 0.01 and the order's real price is
		// ignored.
		if (App.isTested) {
			orderInfo = getOrderInfo(subject, body, "0.01");
		} else {
			orderInfo = getOrderInfo(subject, body, price);
		}
		/**
		 * 特别注意，这里的orderInfo并不够，我们下面还要经过签字
		 */

		// 对订单做RSA 签名
		String sign = sign(orderInfo);
		// Java guarantees UTF-8 support, so this catch is not reached in practice.
		try {
			// 仅需对sign 做URL编码
			sign = URLEncoder.encode(sign, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// 完整的符合支付宝参数规范的订单信息
		final String payInfo = orderInfo + "&sign=\"" + sign + "\"&"
				+ getSignType();

		// PayTask.pay blocks until the payment finishes, so it runs on its own thread and passes
		// the result back to the handler in a Message.
		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				// 构造PayTask 对象
				Activity act=MainActivity.getMainActivity();
				// If no MainActivity instance is available, nothing is paid and no message is
				// sent, so the handler never runs.
				if (act!=null) {
					PayTask alipay = new PayTask(act);
					// 调用支付接口，获取支付结果
					String result = alipay.pay(payInfo);
					Message msg = new Message();
					msg.what = SDK_PAY_FLAG;
					msg.obj = result;
					mHandler.sendMessage(msg);
					((BaseActivity) OrderDetailActivity.getOrderDetailActivity())
					.hideProgress();
				}
			}
		};

		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	/**
	 * newOrder is assigned right after the request starts; pay runs only when the 200 response
	 * arrives, and it reads newOrder then.
	 */
	public static void pay(final Context con, Order order) {
		getPayInfo(con);
		newOrder = order;
	}

	/**
	 * get the sdk version.
	 * 
	 */
	public void getSDKVersion() {
		PayTask payTask = new PayTask(this);
		String version = payTask.getVersion();
		Toast.makeText(this, version, Toast.LENGTH_SHORT).show();
	}

	/**
	 * create the order info. 创建订单信息
	 * 
	 */
	public static String getOrderInfo(String subject, String body, String price) {

		// 合作者身份ID
		String orderInfo = "partner=" + "\"" + partner + "\"";

		// 卖家支付宝账号
		orderInfo += "&seller_id=" + "\"" + seller + "\"";

		// 商户网站唯一订单号
		orderInfo += "&out_trade_no=" + "\"" + newOrder.getOrderNo() + "\"";

		// 商品名称
		orderInfo += "&subject=" + "\"" + subject + "\"";

		// 商品详情
		orderInfo += "&body=" + "\"" + body + "\"";

		// 商品金额
		orderInfo += "&total_fee=" + "\"" + price + "\"";

		// 服务器异步通知页面路径
		orderInfo += "&notify_url=" + "\""
				+ "http://shop.example:8888/api/v1/pay/notify" + "\"";

		// 服务接口名称， 固定值
		orderInfo += "&service=\"mobile.securitypay.pay\"";

		// 支付类型， 固定值
		orderInfo += "&payment_type=\"1\"";

		// 参数编码， 固定值
		orderInfo += "&_input_charset=\"utf-8\"";

		// 设置未付款交易的超时时间
		orderInfo += "&it_b_pay=\"90m\"";

		// 支付宝处理完请求后，当前页面跳转到商户指定页面的路径
		orderInfo += "&return_url=\"m.alipay.com\"";

		// Every value is wrapped in double quotes and joined with &, e.g.
		// partner="P"&seller_id="S"&out_trade_no="123"&…, and pay then appends the signature to
		// this string.
		return orderInfo;
	}

	/**
	 * get the out_trade_no for an order. 生成商户订单号
	 * 
	 */
	public String getOutTradeNo() {
		// Joins a 10-digit month-to-second stamp with Random.nextInt(), whose digits may carry a
		// leading minus sign, then keeps the first 15 characters, e.g. "0315142530" +
		// "-1234567890" gives "0315142530-1234".
		SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss",
				Locale.getDefault());
		Date date = new Date();
		String key = format.format(date);

		Random r = new Random();
		key = key + r.nextInt();
		key = key.substring(0, 15);
		return key;
	}

	/**
	 * sign the order info. 对订单信息进行签名
	 * 
	 * @param content
	 *            待签名订单信息
	 */
	public static String sign(String content) {
		// Signs with the private key that getPayInfo received from the server.
		return SignUtils.sign(content, rsaPrivate);
	}

	/**
	 * get the sign type we use. 获取签名方式
	 * 
	 */
	public static String getSignType() {
		return "sign_type=\"RSA\"";
	}

	/**
	 * Posts the session token, using the shared cookie store. On code 200 it stores the three
	 * credential strings and hands off to the handler. Other codes and network failures are only
	 * logged, so no payment starts. A code that is not numeric makes Integer.valueOf throw.
	 */
	private static void getPayInfo(final Context con) {
		HttpUtils http = new HttpUtils();
		http.configCookieStore(App.preferencesCookieStore);
		com.brivinor.photoprint.service.MyRequestParams params = new MyRequestParams();
		params.addBodyParameter("token", App.token);
		http.send(HttpRequest.HttpMethod.POST,
				Constants.GETPAYINFO,
				params,
				new MyRequestCallBack(con, new RequestCallBack<String>() {
					@Override
					public void onSuccess(final ResponseInfo<String> responseInfo) {
						L.v(TAG, "responseInfo:" + responseInfo.result);
						Result resultBean = JsonUtils.readValue(responseInfo.result, Result.class);
						switch (Integer.valueOf(resultBean.getCode())) {
						case 200: {
							Map<?, ?> map = resultBean.getResult();
							seller = (String) map.get("seller");
							L.v(TAG, "seller: " + seller);
							partner = (String) map.get("partner");
							L.v(TAG, "partner: " + partner);
							rsaPrivate = (String) map.get("rsaPrivate");
							Message msg = new Message();
							msg.what = PAY_ACTION;
							mHandler.sendMessage(msg);
							break;
						}
						default:
							break;
						}

					}

					@Override
					public void onFailure(com.lidroid.xutils.exception.HttpException error, String msg) {
						Log.v(TAG, msg);
					}
				}));
	}

	private static void goToOrderDetail(Context context, String orderNo) {
		Intent intent = new Intent(context, OrderDetailActivity.class);
		intent.putExtra("orderNo", orderNo);
		context.startActivity(intent);
		((Activity) context).finish();
	}
	/**
	 * Order matters: the database rows are updated first, then ImageFragment's in-memory cart list
	 * is marked and refreshed, and only then does the screen change. NEW_TASK is needed because
	 * the context here is App.mContext and not an activity. Finishing OrderDetailActivity removes
	 * the paid order's screen.
	 */
	private static void afterPay(Context context) {
		savePicture(newOrder);
		ImageFragment.setIsprint(newOrder.getShoppingCartlist(),true);
		ImageFragment.refresh();
		Intent intent = new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		OrderDetailActivity.getOrderDetailActivity().finish();
	}
	/**
	 * Loads the carts for this order and the current user. For each one it calls setIsPrint, then
	 * writes only the is_print column of the media rows with that cart's id. An empty result
	 * changes nothing, and a DbException stops the loop and is only printed.
	 */
	public static void savePicture(Order order) {
		try {
			List<ShoppingCart> mShoppingCartList;
			mShoppingCartList = App.dbUtils.findAll(Selector.from(ShoppingCart.class).where("order_no", "=", order.getOrderNo())
						.and("user_id", "=", App.user.getId()));
			for (ShoppingCart shoppingCart : mShoppingCartList) {
				shoppingCart.setIsPrint();
				App.dbUtils.updateAll(shoppingCart.getMedialist(), WhereBuilder.b("shopping_cart_id", "=", shoppingCart.getShoppingCartId()), "is_print");
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

}
