/*
 * Fetches the available express options from the server once, when the activity is created, and
 * shows them in a list. A tap sends the chosen Express back to NewOrderActivity and closes this
 * screen. The network callback fills mExpresslist, showView passes it to setAdapter, and the item
 * listener reads the tapped entry from that same list.
 */
package com.brivinor.photoprint.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brivinor.photoprint.R;
import com.brivinor.photoprint.adapter.ExpressListViewItemAdapter;
import com.brivinor.photoprint.base.App;
import com.brivinor.photoprint.base.BaseActivity;
import com.brivinor.photoprint.base.Constants;
import com.brivinor.photoprint.entity.Express;
import com.brivinor.photoprint.entity.Result;
import com.brivinor.photoprint.service.MyRequestCallBack;
import com.brivinor.photoprint.util.JsonUtils;
import com.brivinor.photoprint.util.L;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 选择快递方式
 */
@ContentView(R.layout.choose_express_activity)
public class ChooseExpressActivity extends BaseActivity {
	protected static final String TAG = "ChooseExpressActivity";
	@ViewInject(R.id.title_bar)
	View title_bar;
	@ViewInject(R.id.express_lv)
	ListView express_lv;

	ExpressListViewItemAdapter mAdapter;
	/**
	 * Fixed-size list from Arrays.asList; the click listener looks up the tapped option in it by
	 * position.
	 */
	List<Express> mExpresslist;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		App.initBar(this, title_bar, getResources().getString(
				R.string.ChooseExpressActivity), getResources().getString(
				R.string.ok), true, false);
		getDate();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	/**
	 * 从网络获取数据
	 */
	private void getDate() {
		showProgress();
		HttpUtils http = new HttpUtils();
		http.configCookieStore(App.preferencesCookieStore);
		// The GET_TRANSFEE request sends no body parameters; only the shared cookie store goes
		// with it.
		http.send(HttpRequest.HttpMethod.POST, Constants.GET_TRANSFEE, null,
				new MyRequestCallBack(this,
						new RequestCallBack<String>() {
							@Override
							public void onSuccess(
									ResponseInfo<String> responseInfo) {
								L.v(TAG, "responseInfo:"
										+ responseInfo.result);
								// Progress is hidden before the code is checked, so it disappears
								// for every successful response. Codes other than 200 are
								// otherwise ignored.
								hideProgress();
								Result resultBean = JsonUtils.readValue(
										responseInfo.result, Result.class);
								Express[] mExpresses;
								switch (Integer.valueOf(resultBean.getCode())) {
								case 200:
									Map<?, ?> map = resultBean.getResult();
									mExpresses = JsonUtils.getObjectMapper()
											.convertValue(map.get("list"),
													Express[].class);
									mExpresslist = Arrays.asList(mExpresses);
									showView();
									L.v(TAG, mExpresslist.size() + "");
									break;
								}
							}

							@Override
							public void onFailure(HttpException error, String msg) {
								// TODO 获取数据失败的逻辑处理

							}
						}));

	}

	/**
	 * 显示数据
	 */
	private void showView() {
		if (mExpresslist != null) {
			setAdapter(mExpresslist);
		}
	}

	/**
	 * 设置适配器
	 * 
	 * @param list
	 */
	private void setAdapter(List<Express> list) {
		// The first call creates the adapter over the list; a later call appends the list to what
		// the adapter already holds instead of replacing it.
		if (mAdapter == null) {
			mAdapter = new ExpressListViewItemAdapter(getApplicationContext(),
					0, list);
			express_lv.setAdapter(mAdapter);
		} else {
			mAdapter.addAll(list);
			mAdapter.notifyDataSetChanged();
		}

		express_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(ChooseExpressActivity.this,
						NewOrderActivity.class);
				// A plain ListView has no header row, so position indexes mExpresslist directly.
				Express mExpress = mExpresslist.get(position);
				intent.putExtra("mExpress", mExpress);
				startActivity(intent);
				// Finishing removes this screen once the chosen Express has been handed to
				// NewOrderActivity.
				finish();
			}
		});
	}

}
