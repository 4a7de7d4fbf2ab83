/*
 * Fills the photo grid from a list of MediaModel. Each cell loads the thumbnail from old_url
 * through one BitmapUtils obtained for the application context. It dims photos that can't be
 * uploaded, marks printed ones, and shows the chosen size on selected ones. The list can be
 * swapped for another subset with setmGalleryModelList, and the adapter only reads the models,
 * never changing them.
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

import java.util.ArrayList;

/**
 * 相册网格：缩略图，已选照片显示所选尺寸，已加入购物车的照片标“已冲印”，像素不够的照片变暗
 */
public class GridViewAdapter<T extends MediaModel> extends BaseAdapter {

	private Context mContext;
	/**
	 * Wildcard type, so setmGalleryModelList can take a plain MediaModel list whatever T is.
	 */
	private ArrayList<? extends MediaModel> mGalleryModelList;
	private BitmapUtils bitmapUtils;

	/** resource 与 isVideo 不用（调用方传 0 和 false） */
	public GridViewAdapter(Context context, int resource, ArrayList<T> list, boolean isVideo) {
		mContext = context;
		mGalleryModelList = list;
		bitmapUtils = BitmapHelp.getBitmapUtils(context.getApplicationContext());
	}

	/** 换成另一组照片（全部/已冲印/未冲印） */
	public void setmGalleryModelList(ArrayList<MediaModel> list) {
		// Does not notify; call notifyDataSetChanged after swapping so the grid redraws.
		mGalleryModelList = list;
	}

	public int getCount() {
		return mGalleryModelList.size();
	}

	public Object getItem(int position) {
		return mGalleryModelList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// ViewHolder caches the three child views on the cell's tag, so reused cells skip
		// findViewById.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.gallery_grid_item, parent, false);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.gallery_img);
			holder.printed = (TextView) convertView.findViewById(R.id.gallery_printed_tv);
			holder.check = (TextView) convertView.findViewById(R.id.gallery_check_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		MediaModel m = mGalleryModelList.get(position);
		bitmapUtils.display(holder.image, m.old_url);
		// Alpha, both label visibilities and the size text are set on every call, so a recycled
		// cell never keeps another photo's state; 0.4 marks a photo too small for any print size.
		holder.image.setAlpha(m.isCanUpload() ? 1f : 0.4f);
		holder.printed.setVisibility(m.isPrint() ? View.VISIBLE : View.GONE);
		holder.check.setVisibility(m.status ? View.VISIBLE : View.GONE);
		// Text is set even when the label is hidden; e.g. chooseSize 6 gives "✔ 6寸".
		holder.check.setText("✔ " + m.chooseSize + "寸");
		return convertView;
	}

	private final class ViewHolder {
		ImageView image;
		TextView printed;
		TextView check;
	}
}
