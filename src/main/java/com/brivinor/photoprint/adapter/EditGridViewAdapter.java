/*
 * Shows a grid of photo thumbnails, one per MediaModel in the list given to setsDrawablePaths.
 * Each item's old_url is loaded through a shared xUtils BitmapUtils instance. The constructor sets
 * that loader's placeholder, colour format, auto-rotation and maximum decode size. getView asks
 * the loader to display each image, and a callback fades the finished bitmap in. The list must be
 * set before the adapter is asked for its count or items.
 */
package com.brivinor.photoprint.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.brivinor.photoprint.R;
import com.brivinor.photoprint.po.MediaModel;
import com.brivinor.photoprint.util.BitmapHelp;

import java.util.ArrayList;

public class EditGridViewAdapter extends BaseAdapter {

	Context mContext;
	private static final ColorDrawable TRANSPARENT_DRAWABLE = new ColorDrawable(Color.TRANSPARENT);
	private ArrayList<MediaModel> sDrawablePaths;
	/**
	 * Static, so every adapter instance shares one loader, and each new adapter reapplies the
	 * defaults below to it.
	 */
	public static BitmapUtils bitmapUtils;

	public EditGridViewAdapter(Context con) {
		super();
		this.mContext = con;
		bitmapUtils = BitmapHelp.getBitmapUtils(mContext.getApplicationContext());
		bitmapUtils.configDefaultLoadingImage(R.drawable.loading_default);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.loading_default);
		// RGB_565 stores two bytes per pixel with no alpha channel, half the memory of ARGB_8888.
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
		bitmapUtils.configDefaultAutoRotation(true);
		// Decoded bitmaps are capped at the screen size scaled down by three, so thumbnails are
		// not decoded at full resolution.
		bitmapUtils.configDefaultBitmapMaxSize(BitmapCommonUtils.getScreenSize(mContext).scaleDown(3));
	}

	public int getCount() {
		return this.sDrawablePaths.size();
	}

	public ArrayList<MediaModel> getsDrawablePaths() {
		return this.sDrawablePaths;
	}

	public void setsDrawablePaths(final ArrayList<MediaModel> sDrawablePaths) {
		this.sDrawablePaths = sDrawablePaths;
	}

	public Object getItem(int position) {
		return this.sDrawablePaths.get(position);
	}

	public long getItemId(int position) {
		// The row id is the item's time_id, not its position.
		return this.sDrawablePaths.get(position).time_id;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View photoView = LayoutInflater.from(mContext).inflate(R.layout.edit_grid_item, null);
		ImageView imageView = (ImageView) photoView.findViewById(R.id.show_img);
		// With an empty or unset list, the row is returned without any image being requested.
		if (this.sDrawablePaths != null && this.sDrawablePaths.size() > 0) {
			bitmapUtils.display(imageView, this.sDrawablePaths.get(position).old_url, new CustomBitmapLoadCallBack(imageView));
		}
		return photoView;
	}

	public class CustomBitmapLoadCallBack extends DefaultBitmapLoadCallBack<ImageView> {
		private final ImageView iView;
		public CustomBitmapLoadCallBack(ImageView iv) {
			this.iView = iv;
        }
		@Override
		public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
			// Replaces the loader's own display of the bitmap with the fade below.
			fadeInDisplay(container, bitmap);
		}
		@Override
		public void onLoading(ImageView container, String uri, BitmapDisplayConfig config, long total, long current) {
		}
	}

	private void fadeInDisplay(ImageView imageView, Bitmap bitmap) {
		// Cross-fades over 500 ms from a transparent layer to the loaded bitmap, so the image
		// appears gradually instead of all at once.
		final TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[] {
		TRANSPARENT_DRAWABLE, new BitmapDrawable(imageView.getResources(), bitmap) });
		imageView.setImageDrawable(transitionDrawable);
		transitionDrawable.startTransition(500);
	}

}
