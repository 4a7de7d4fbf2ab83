/*
 * Shows the available print sizes as a row of image-and-label tiles built from the shared
 * App.sizeList array. onCreateView inflates the layout, binds the annotated fields and sets the
 * title. onCreate posts a delayed message that draws the tiles only if the array is filled and the
 * view exists by then. showSizes rebuilds the row from scratch and then hides the progress
 * indicator on both this fragment and MainActivity.act.
 */
package com.brivinor.photoprint.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.utils.UIHandler;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brivinor.photoprint.R;
import com.brivinor.photoprint.base.App;
import com.brivinor.photoprint.base.BaseFragment;
import com.brivinor.photoprint.base.Constants;
import com.brivinor.photoprint.entity.Result;
import com.brivinor.photoprint.po.SizeBean;
import com.brivinor.photoprint.service.MyRequestCallBack;
import com.brivinor.photoprint.ui.activity.MainActivity;
import com.brivinor.photoprint.util.JsonUtils;
import com.brivinor.photoprint.util.L;

import java.util.Map;

public class SizeInfoFragment extends BaseFragment {
	protected static final String TAG = "SizeInfoFragment";

	@ViewInject(R.id.sizeLL)
	LinearLayout sizeLL;

	@ViewInject(R.id.myTitleText)
	TextView titleText;

	@ViewInject(R.id.title_bar)
	View title_bar;

	View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 解析布局文件
		view = inflater.inflate(R.layout.size_info_fragment, container, false);

		// 使用它之前必须绑定view
		ViewUtils.inject(SizeInfoFragment.this, view);
		titleText.setText("规格描述");
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 稍后用已缓存的规格列表刷新界面
		UIHandler.sendEmptyMessageDelayed(0, 100, new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				// Nothing is drawn if the shared array is still null, or if getView() is null
				// because the view was not created yet or is already gone; the callback then
				// returns false.
				if (App.sizeList != null && getView() != null) {
					showSizes(App.sizeList);
				}
				return false;
			}
		});

	}

	@SuppressWarnings("unused")
	private void getAllSizeFromNet() {

		// 调接口获取规格列表
		HttpUtils http = new HttpUtils();
		http.configCookieStore(App.preferencesCookieStore);

		http.send(HttpRequest.HttpMethod.POST, Constants.GET_INFO, null,
				new MyRequestCallBack(getActivity(),
						new RequestCallBack<String>() {

							@Override
							public void onStart() {
								showProgress();
							}

							@Override
							public void onSuccess(ResponseInfo<String> responseInfo) {
								L.v(TAG, "responseInfo:"+responseInfo.result);
								Result resultBean = JsonUtils
										.readValue(responseInfo.result,
												Result.class);
								switch (Integer.valueOf(resultBean.getCode())) {
								case 200:
									Map<?, ?> map = resultBean.getResult();
									App.sizeList = JsonUtils.getObjectMapper()
											.convertValue(map.get("list"),
													SizeBean[].class);
									L.v(TAG, ""+App.sizeList.length);
									showSizes(App.sizeList);
									break;

								default:
									break;
								}
							}

							@Override
							public void onFailure(HttpException error,
									String msg) {
							}
						}, true));
	}


	// 显示规格
	private void showSizes(final SizeBean[] modelAttributes) {
		// The row is cleared first, so calling this again replaces the tiles instead of adding
		// more; an empty array leaves the row empty and only hides the progress indicators.
		sizeLL.removeAllViews();

		int[] radioButtonResIds = new int[modelAttributes.length];
		for (int i = 0; i < radioButtonResIds.length; i++) {
			if (i == 0) {
				radioButtonResIds[i] = R.layout.radio_button_size_four;
			} else if (i == 1) {
				radioButtonResIds[i] = R.layout.radio_button_size_six;
			} else {
				radioButtonResIds[i] = R.layout.radio_button_size_defalut;
			}
		}

		// Only the first two sizes get their own pictures (four, then six); every size from the
		// third on shares default_pic.
		int[] drawableTops = new int[modelAttributes.length];
		for (int i = 0; i < drawableTops.length; i++) {
			if (i == 0) {
				drawableTops[i] = R.drawable.four;
			} else if (i == 1) {
				drawableTops[i] = R.drawable.six;
			} else {
				drawableTops[i] = R.drawable.default_pic;
			}
		}

		for (int i = 0; i < modelAttributes.length; i++) {
			final RelativeLayout vg = (RelativeLayout) getActivity()
					.getLayoutInflater().inflate(R.layout.size_layout, null);
			ImageView size_iv = (ImageView) vg.findViewById(R.id.size_iv);
			TextView size_tv = (TextView) vg.findViewById(R.id.size_tv);

			size_iv.setImageResource(drawableTops[i]);

			// A size with value "5" and price "12" reads 5寸(￥12); a price of exactly "0" shows 未获取
			// instead of a price.
			size_tv.setText(modelAttributes[i].getValue()
					+ "寸("
					+ (modelAttributes[i].getPrice().equals("0") ? "未获取"
							: "￥" + modelAttributes[i].getPrice()) + ")");

			// For example, a width of 1000 with left padding 20 and three sizes gives total 960
			// and every 320; before layout the width is 0, so every is negative and is clamped to
			// 0.
			int total = sizeLL.getWidth() - sizeLL.getPaddingLeft() * 2;

			int every = total / modelAttributes.length;

			// 尚未量过宽度时 every 不大于 0，按权重均分
			ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(Math.max(every, 0),
					getResources().getDimensionPixelSize(R.dimen.height_300), 1);

			// Each tile has weight 1, so with a width of 0 the row still splits evenly, and each
			// tile is as tall as the height_300 dimension.
			vg.setLayoutParams(layoutParams);
			sizeLL.addView(vg);
		}

		hideProgress();
		MainActivity.act.hideProgress();

	}

}
