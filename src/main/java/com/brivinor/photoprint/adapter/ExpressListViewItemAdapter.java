/*
 * Lists delivery options, each row showing the option's name and its fee with a yuan sign in
 * front.
 */
package com.brivinor.photoprint.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brivinor.photoprint.R;
import com.brivinor.photoprint.entity.Express;

import java.util.ArrayList;
import java.util.List;

/**
 * 配送方式列表：名称和运费
 */
public class ExpressListViewItemAdapter extends ArrayAdapter<Express> {

	public ExpressListViewItemAdapter(Context context, int resource, List<Express> list) {
		// Copies the list, so later changes to the caller's list are not seen; use the
		// ArrayAdapter add and clear methods instead.
		super(context, resource, new ArrayList<Express>(list));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.express_list_item, parent, false);
		}
		Express express = getItem(position);
		((TextView) convertView.findViewById(R.id.express_text_tv)).setText(express.getText());
		((TextView) convertView.findViewById(R.id.express_price_tv)).setText("￥" + express.getValue());
		return convertView;
	}
}
