/*
 * Single-method callback that receives the View passed to onXScrolling.
 */
package me.maxwin.view;

import android.view.View;

public interface IXScrollListener {
	void onXScrolling(View view);
}
