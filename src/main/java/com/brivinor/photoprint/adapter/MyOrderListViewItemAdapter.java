/*
 * Lists a user's orders, where the backing list may mix Order objects with ready-made View
 * objects. getItemViewType sorts each item. An Order is bound into a recycled my_order_list_item
 * row through a ViewHolder, while a View is returned as the row itself. Order rows show the order
 * number, a status label and an action button chosen from the status code, plus the size, address,
 * unit price, photo count and real total price.
 */
package com.brivinor.photoprint.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivinor.photoprint.R;
import com.brivinor.photoprint.po.Order;

import java.util.List;

public class MyOrderListViewItemAdapter extends BaseAdapter {

	/**
	 * A raw list, so that Views can sit among Orders. It is the same list object passed to the
	 * constructor, so addAll and setDatas also change the caller's list.
	 */
	private List mDatas;
	private Context mContext;
	private LayoutInflater mInflater;
	private static final int NONE_TYPE = 0;
	private static final int ORDER_TYPE = 1;

	public MyOrderListViewItemAdapter(Context context, List<Order> datas) {
		mDatas = datas;
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}
	
	/**
	 * Appends without notifying the list, so callers must call notifyDataSetChanged afterwards.
	 */
	public void addAll(List<Order> mDatas) {
		this.mDatas.addAll(mDatas);
	}
	
	public void setDatas(List<Order> mDatas) {
		// A null argument leaves the current items untouched; otherwise the contents are replaced
		// in place, keeping the same list object.
		if (mDatas!=null) {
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
		// Items that are neither an Order nor a View get IGNORE_ITEM_VIEW_TYPE, which stops the
		// list from recycling their views.
		return (mDatas.get(position) instanceof Order) ? ORDER_TYPE : ((mDatas.get(position) instanceof View) ? NONE_TYPE : IGNORE_ITEM_VIEW_TYPE);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		int viewType = getItemViewType(position);
		switch (viewType) {
		case ORDER_TYPE:
			if (mDatas == null || mDatas.size() <= 0) {
				break;
			} else {
				final Order order = (Order) mDatas.get(position);
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.my_order_list_item, null);
					holder = new ViewHolder();
					holder.orderNo = (TextView) convertView.findViewById(R.id.order_no);
					holder.orderStatus = (TextView) convertView.findViewById(R.id.order_status);
					holder.picPreview = (ImageView) convertView.findViewById(R.id.pic_preview);
					holder.photoSize = (TextView) convertView.findViewById(R.id.photo_size);
					holder.receiverAddress = (TextView) convertView.findViewById(R.id.receiver_address);
					holder.perPrice = (TextView) convertView.findViewById(R.id.per_price);
					holder.photoCount = (TextView) convertView.findViewById(R.id.photo_count);
					holder.printCount = (TextView) convertView.findViewById(R.id.print_count);
					holder.sumPrice = (TextView) convertView.findViewById(R.id.sum_price);
					holder.payOrder = (TextView) convertView.findViewById(R.id.pay_order);
					holder.see_logistics = (TextView) convertView.findViewById(R.id.see_logistics);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				holder.orderNo.setText("订单号：" + order.getOrderNo());
				// Reset before the status branches because a recycled row may come from a status
				// "4" order, which hides this button.
				holder.payOrder.setVisibility(View.VISIBLE);
				// Status codes "1" to "5" each set their own label and button text; "3" also hides
				// the logistics link, and "4" hides the button.
				if ("1".equals(order.getOrderStatus())) {
					holder.orderStatus.setText("待付款");
					holder.payOrder.setText("去支付");
				} else if ("2".equals(order.getOrderStatus())) {
					holder.orderStatus.setText("待发货");
					holder.payOrder.setText("去催单");
				} else if ("3".equals(order.getOrderStatus())) {
					holder.payOrder.setText("确认收货");
					holder.payOrder.setVisibility(View.VISIBLE);
					holder.orderStatus.setText("待收货");
					holder.see_logistics.setVisibility(View.GONE);
					holder.see_logistics.setText("查看物流");
					holder.see_logistics.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							
						}
					});
				} else if ("4".equals(order.getOrderStatus())) {
					holder.orderStatus.setText("购物车");
					holder.payOrder.setVisibility(View.GONE);
				} else if ("5".equals(order.getOrderStatus())) {
					holder.orderStatus.setText("已收货");
					holder.payOrder.setText("查看");
				}
				holder.photoSize.setText(order.getPhotoSize());
				holder.receiverAddress.setText("收货地址：" + order.getAddress());
				holder.perPrice.setText("￥" + order.getPerPrice());
				holder.photoCount.setText("×" + order.getPhotoCount());
				holder.printCount.setText("共1件商品");
				holder.sumPrice.setText("￥" + order.getRealPrice());
			}
			break;
		case NONE_TYPE:
			if (convertView == null) {
				if (mDatas == null || mDatas.size() <= 0) {
					break;
				} else {
					// The stored View is used directly as the row. It is made clickable so it
					// consumes its own touches, and it gets a null holder tag.
					convertView = (View) mDatas.get(position);
					convertView.setClickable(true);
					convertView.setTag(holder);
				}
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			break;
		}
		return convertView;
	}

	private final class ViewHolder {
		
		TextView orderNo;
		
		TextView orderStatus;
		
		ImageView picPreview;
		
		TextView photoSize;
		
		TextView receiverAddress;
		
		TextView perPrice;
		
		TextView photoCount;
		
		TextView printCount;
		
		TextView sumPrice;
		
		TextView payOrder;
		
		TextView see_logistics;
	}

}
