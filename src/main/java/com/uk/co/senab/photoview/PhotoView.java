/*
 * An ImageView that builds a PhotoViewAttacher in its constructor and forwards single-tap
 * listeners to it. The attacher registers itself as the view's touch listener, so setting another
 * touch listener on this view stops tap reporting.
 */
package com.uk.co.senab.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 看大图用的 ImageView，单击由 PhotoViewAttacher 处理
 */
public class PhotoView extends ImageView {

	private final PhotoViewAttacher mAttacher;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mAttacher = new PhotoViewAttacher(this);
	}

	public void setOnSingleTouchListener(PhotoViewAttacher.OnSingleTouchListener listener) {
		mAttacher.setOnSingleTouchListener(listener);
	}
}
