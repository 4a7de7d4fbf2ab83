/*
 * Lists payment method names as plain text rows, using ArrayAdapter's default binding of each
 * string.
 */
package com.brivinor.photoprint.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.brivinor.photoprint.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 支付方式列表：每行一个名称（pay_list_item 的根就是 TextView）
 */
public class PayListViewItemAdapter extends ArrayAdapter<String> {

	/** resource 不用 */
	public PayListViewItemAdapter(Context context, int resource, List<String> list) {
		// Copies the given list; the resource argument is replaced by pay_list_item.
		super(context, R.layout.pay_list_item, new ArrayList<String>(list));
	}
}
