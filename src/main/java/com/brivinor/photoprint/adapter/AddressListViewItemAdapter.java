/*
 * Shows a list of shipping addresses, one row each with name, phone, and city joined to street
 * address. The adapter reads straight from the list it was given, so getItem(position) returns the
 * same UserAddress the screen holds at that position.
 */
package com.brivinor.photoprint.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivinor.photoprint.R;
import com.brivinor.photoprint.po.UserAddress;

import java.util.List;

/**
 * 收货地址列表：姓名、电话、地址。显示的就是页面自己的地址列表（点击时按它取）
 */
public class AddressListViewItemAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Held by reference, not copied: addAll appends into the caller's list and setDatas replaces
	 * it.
	 */
	private List<UserAddress> mDatas;

	/** resource 不用 */
	public AddressListViewItemAdapter(Context context, int resource, List<UserAddress> datas) {
		mContext = context;
		mDatas = datas;
	}

	/**
	 * Neither addAll nor setDatas calls notifyDataSetChanged; the caller must do so for the list
	 * to redraw.
	 */
	public void addAll(List<UserAddress> datas) {
		mDatas.addAll(datas);
	}

	public void setDatas(List<UserAddress> datas) {
		mDatas = datas;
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

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A row is inflated only when convertView is null; reused rows keep their views, so
			// every text is set again below on each call.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.address_list_item, parent, false);
		}
		UserAddress ua = mDatas.get(position);
		((TextView) convertView.findViewById(R.id.address_name_tv)).setText(ua.getName());
		((TextView) convertView.findViewById(R.id.address_tel_tv)).setText(ua.getTel());
		((TextView) convertView.findViewById(R.id.address_detail_tv)).setText(ua.getCity() + ua.getAddress());
		return convertView;
	}
}
