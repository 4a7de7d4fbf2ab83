/*
 * Same selected-photo grid as its parent, but lets the whole photo list be replaced and redrawn in
 * one call.
 */
package com.brivinor.photoprint.adapter;

import android.content.Context;

import com.brivinor.photoprint.po.MediaModel;

import java.util.List;

/**
 * 已选照片网格（按尺寸排序的那一版）：列表会整个换掉，见 setList
 */
public class SelectedPhotoGridViewAdapter2 extends SelectedPhotoGridViewAdapter {

	public SelectedPhotoGridViewAdapter2(Context context, int resource, List<MediaModel> list, boolean isShowCheck) {
		super(context, resource, list, isShowCheck);
	}

	public void setList(List<MediaModel> list) {
		// mList is the inherited field; the new list is held by reference, not copied, and
		// notifyDataSetChanged redraws at once.
		mList = list;
		notifyDataSetChanged();
	}
}
