/*
 * Feeds every touch on the image view into a GestureDetector whose callbacks are this object. A
 * completed single tap becomes a call on the registered listener, if there is one.
 */
package com.uk.co.senab.photoview;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * 挂在 ImageView 上的触摸处理：单击时通知 OnSingleTouchListener
 */
public class PhotoViewAttacher extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

	public interface OnSingleTouchListener {
		void onSingleTouch();
	}

	private final GestureDetector mGestureDetector;
	private OnSingleTouchListener mSingleTouchListener;

	public PhotoViewAttacher(ImageView imageView) {
		mGestureDetector = new GestureDetector(imageView.getContext(), this);
		imageView.setOnTouchListener(this);
	}

	public void setOnSingleTouchListener(OnSingleTouchListener listener) {
		mSingleTouchListener = listener;
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		return mGestureDetector.onTouchEvent(ev);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Claiming the down event lets the detector see the rest of the gesture; returning false
		// here would mean onSingleTapUp never fires.
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (mSingleTouchListener != null) {
			mSingleTouchListener.onSingleTouch();
		}
		return true;
	}
}
