/*
 * Contract for a gesture detector that consumes MotionEvents, reports whether scaling, and
 * notifies a listener.
 */
package com.uk.co.senab.photoview.gestures;

import android.view.MotionEvent;

public interface GestureDetector {
	
	public abstract boolean onTouchEvent(MotionEvent ev);
	
	public abstract boolean isScaling();
	
	public abstract void setOnGestureListener(OnGestureListener listener);
	
}
