/*
 * Reuses the selected-photo grid unchanged for the photos of one cart item; every argument passes
 * straight to the parent constructor.
 */
package com.brivinor.photoprint.adapter;

import android.content.Context;

import com.brivinor.photoprint.po.MediaModel;

import java.util.List;

/**
 * 购物车商品详情里的照片网格，与已选照片网格相同
 */
public class ShoppingCarPhotoGridViewAdapter extends SelectedPhotoGridViewAdapter {

	public ShoppingCarPhotoGridViewAdapter(Context context, int resource, List<MediaModel> list, boolean isShowCheck) {
		super(context, resource, list, isShowCheck);
	}
}
