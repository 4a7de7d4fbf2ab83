/*
 * Feeds a grid of chosen photos: each cell loads its thumbnail from the model's upload URL through
 * a shared BitmapUtils, shows the chosen size with an inch suffix, and shows or hides a delete dot
 * according to one mode flag. The list passed in is held by reference, so addAll and outside edits
 * change what the grid shows once its owner refreshes it. Delete taps go back to the hosting
 * context with the cell's position and model.
 */
package com.brivinor.photoprint.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.brivinor.photoprint.R;
import com.brivinor.photoprint.po.MediaModel;
import com.brivinor.photoprint.util.BitmapHelp;

import java.util.List;

/**
 * 已选照片网格：缩略图和尺寸；删除模式下显示删除点，点击交给实现 DeleteDotClickListener 的页面
 */
public class SelectedPhotoGridViewAdapter extends BaseAdapter {

	public interface DeleteDotClickListener {
		public void onDeleteDotClick(int index, MediaModel m);
	}

	private Context mContext;
	/**
	 * Held by reference, not copied; getCount and getView read it live on every call.
	 */
	protected List<MediaModel> mList;
	private boolean mIsShowCheck;
	private BitmapUtils bitmapUtils;

	/** context 是实现了 DeleteDotClickListener 的页面；resource 不用；isShowCheck 为是否一开始就处于删除模式 */
	public SelectedPhotoGridViewAdapter(Context context, int resource, List<MediaModel> list, boolean isShowCheck) {
		mContext = context;
		mList = list;
		mIsShowCheck = isShowCheck;
		bitmapUtils = BitmapHelp.getBitmapUtils(context.getApplicationContext());
	}

	public void setmIsShowCheck(boolean isShowCheck) {
		mIsShowCheck = isShowCheck;
	}

	public void addAll(List<MediaModel> list) {
		// Skips adding the list to itself, which would otherwise double every entry.
		if (list != mList) {
			mList.addAll(list);
		}
	}

	public int getCount() {
		return mList.size();
	}

	public Object getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.selected_photo_grid_item, parent, false);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.selected_img);
			holder.size = (TextView) convertView.findViewById(R.id.selected_size_tv);
			holder.deleteDot = convertView.findViewById(R.id.selected_delete_dot);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final MediaModel m = mList.get(position);
		bitmapUtils.display(holder.image, m.getUploadUrl());
		holder.size.setText(m.chooseSize + "寸");
		holder.deleteDot.setVisibility(mIsShowCheck ? View.VISIBLE : View.GONE);
		// A new listener is set on every bind so a recycled cell reports its current position and
		// model; the cast to DeleteDotClickListener happens only when the dot is tapped.
		holder.deleteDot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((DeleteDotClickListener) mContext).onDeleteDotClick(position, m);
			}
		});
		return convertView;
	}

	private final class ViewHolder {
		ImageView image;
		TextView size;
		View deleteDot;
	}
}
