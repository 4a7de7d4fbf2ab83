/*
 * Feeds a side-menu list whose first row is a header showing the login state and whose other rows
 * come from a list of LeftMemuBean entries. Positions are shifted by one, so position p shows bean
 * p - 1. Each row stores a string under R.id.fragment_id: "SelfInfoFragment" for the header and
 * the bean's tag for every other row.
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
import com.brivinor.photoprint.base.App;
import com.brivinor.photoprint.entity.LeftMemuBean;

import java.util.List;

public class MenuLeftItemAdapter extends BaseAdapter {

	private static final int HEADER = 0;
	private static final int NORMAL = 1;
	private LayoutInflater mInflater;
	private List<LeftMemuBean> mDatas;

	public MenuLeftItemAdapter(Context context, List<LeftMemuBean> mDatas) {
		mInflater = LayoutInflater.from(context);
		this.mDatas = mDatas;
	}

	public int getCount() {
		// One extra row is added for the header; with three beans the count is 4, and position 2
		// shows bean 1.
		return mDatas.size() + 1;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public int getViewTypeCount() {
		// Two view types stop the list from handing a header view back to a bean row, which
		// expects a ViewHolder tag.
		return 2;
	}

	public int getItemViewType(int position) {

		return position == 0 ? HEADER : NORMAL;
	}

	public View getView(int position, View view, ViewGroup viewgroup) {
		ViewHolder holder = null;
		HeadViewHolder headHolder = null;

		int viewType = getItemViewType(position);
		switch (viewType) {
		case HEADER:
			// The header is inflated anew on every call, so it always reflects the current
			// App.isLogin state. A logged-in user is shown by name after a third-party login and
			// by phone number otherwise.
			if (App.isLogin) {
				view = mInflater.inflate(R.layout.selfinfo_header_view, null);
				headHolder = new HeadViewHolder();
				headHolder.name = (TextView) view.findViewById(R.id.name);
				view.setTag(headHolder);
				view.setTag(R.id.fragment_id, "SelfInfoFragment");
				if (App.isLoginByThird) {
					headHolder.name.setText(App.user.getName());
				} else {
					headHolder.name.setText(App.user.getTel());
				}
			} else {
				view = mInflater.inflate(R.layout.selfinfo_header_unlogin_view,
						null);
				view.setTag(headHolder);
				view.setTag(R.id.fragment_id, "SelfInfoFragment");
			}
			break;
		case NORMAL:
			if (view == null) {
				view = mInflater.inflate(R.layout.selfinfo_listview_item, null);
				holder = new ViewHolder();
				holder.tipIcon = (ImageView) view.findViewById(R.id.icon);
				holder.title = (TextView) view.findViewById(R.id.tip);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			view.setTag(R.id.fragment_id, mDatas.get(position - 1).getTag());
			holder.tipIcon.setBackgroundResource(mDatas.get(position - 1).getUrl());
			holder.title.setText(mDatas.get(position - 1).getText());
			break;
		}
		return view;
	}

	class ViewHolder {
		ImageView tipIcon;
		TextView title;
	}

	class HeadViewHolder {
		ImageView headIcon;
		TextView name;
	}
}
