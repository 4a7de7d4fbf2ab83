/*
 * Lists shopping-cart entries, where the backing list may mix ShoppingCart objects with ready-made
 * View objects. Cart rows are bound through a ViewHolder that shows the entry's prop, its unit
 * price per sheet, its number of media items and a checked state. Two click areas report the row's
 * position to the CallBack given to the constructor. View items are returned as the row itself,
 * and the last position hides its divider.
 */
package com.brivinor.photoprint.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivinor.photoprint.R;
import com.brivinor.photoprint.po.ShoppingCart;

import java.util.List;

public class ShoppingCarAdapter extends BaseAdapter {

	/**
	 * Shares the list object passed in, so addAll and setDatas change the caller's list, and
	 * neither method notifies the list view.
	 */
	private List mDatas;
	private Context mContext;
	private LayoutInflater mInflater;
	private static final int NONE_TYPE = 0;
	private static final int CAR_TYPE = 1;
	CallBack mCallBack;

	public ShoppingCarAdapter(Context context, List<ShoppingCart> datas, CallBack mCallBack) {
		mDatas = datas;
		mContext = context;
		mInflater = LayoutInflater.from(context);
		this.mCallBack = mCallBack;
	}

	public void addAll(List<ShoppingCart> mDatas) {
		this.mDatas.addAll(mDatas);
	}

	public void setDatas(List<ShoppingCart> mDatas) {
		if (mDatas != null) {
			this.mDatas.clear();
			this.mDatas.addAll(mDatas);
		}
	}

	public int getCount() {
		return mDatas.size();
	}

	public Object getItem(int position) {
		return mDatas.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public int getViewTypeCount() {
		return 2;
	}

	public int getItemViewType(int position) {
		return (mDatas.get(position) instanceof ShoppingCart) ? CAR_TYPE : ((mDatas.get(position) instanceof View) ? NONE_TYPE : IGNORE_ITEM_VIEW_TYPE);
	}

	/**
	 * Receives the adapter position of a tapped cart row: clickLeft from the check area,
	 * clickRight from the preview area.
	 */
	public interface CallBack {

		public void clickLeft(int position);

		public void clickRight(int position);
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		int viewType = getItemViewType(position);
		switch (viewType) {
		case CAR_TYPE:
			if (mDatas == null || mDatas.size() <= 0) {
				break;
			} else {
				if (convertView == null) {
					// The divider is hidden only on the last position; with three items, position
					// 2 hides it. The size also counts any View items.
					if (position == mDatas.size() - 1) {
						convertView = mInflater.inflate(R.layout.shopping_car_list_item, null);
						LinearLayout linearLayout = (LinearLayout) convertView.findViewById(R.id.divider_view);
						linearLayout.setVisibility(View.GONE);
					} else {
						convertView = mInflater.inflate(R.layout.shopping_car_list_item, null);
						LinearLayout linearLayout = (LinearLayout) convertView.findViewById(R.id.divider_view);
						linearLayout.setVisibility(View.VISIBLE);
					}
					convertView.postInvalidate();
					holder = new ViewHolder();
					holder.checkd_view = convertView.findViewById(R.id.checkd_view);
					holder.pic_preview_layout = convertView.findViewById(R.id.pic_preview_layout);
					holder.photoSize = (TextView) convertView.findViewById(R.id.photo_size);
					holder.perPrice = (TextView) convertView.findViewById(R.id.per_price);
					holder.photoCount = (TextView) convertView.findViewById(R.id.photo_count);
					holder.checkBoxTextView = (CheckedTextView) convertView.findViewById(R.id.checkd_icon);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
					// 复用的行按位置重设分隔线
					convertView.findViewById(R.id.divider_view).setVisibility(position == mDatas.size() - 1 ? View.GONE : View.VISIBLE);
				}
				ShoppingCart shoppingCar = (ShoppingCart) mDatas.get(position);
				holder.photoSize.setText(shoppingCar.getProp() + "");
				holder.perPrice.setText("￥" + shoppingCar.getSize().getPrice() + "/张");
				holder.photoCount.setText(shoppingCar.getMedialist().size() + "张");
				// An isSelected value of 1 shows the entry as checked; any other value shows it
				// unchecked.
				holder.checkBoxTextView.setChecked(shoppingCar.isSelected == 1 ? true : false);

				// Listeners are rebuilt on every bind, so a recycled row reports its current
				// position, not the one it was first created for.
				holder.checkd_view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mCallBack.clickLeft(position);
					}
				});
				holder.pic_preview_layout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mCallBack.clickRight(position);
					}
				});
			}
			break;
		case NONE_TYPE:
			if (convertView == null) {
				// The stored View becomes the row itself. It is made clickable so it consumes its
				// own touches, and it gets a null holder tag.
				convertView = (View) mDatas.get(position);
				convertView.setClickable(true);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			break;
		}
		return convertView;
	}

	private final class ViewHolder {

		CheckedTextView checkBoxTextView;

		TextView photoSize;

		TextView perPrice;

		TextView photoCount;

		View pic_preview_layout;

		View checkd_view;
	}

}
