// Stand-in for SlidingMenu (com.jeremyfeinstein.slidingmenu.lib): the content above a menu behind it; showing the menu moves the content right, leaving the behind offset of it in view
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int TOUCHMODE_MARGIN = 0;

	private final FrameLayout behind, above;
	private int behindOffset, shadowWidth, touchModeAbove = TOUCHMODE_MARGIN;
	private Drawable shadow;
	private boolean menuShowing;
	private float downX;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		above = new FrameLayout(context);
		behind.setVisibility(GONE);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setContent(View view) {
		above.removeAllViews();
		above.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View view) {
		behind.removeAllViews();
		behind.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** 菜单宽度 = 屏宽 - offset */
	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		((LayoutParams) behind.getLayoutParams()).rightMargin = behindOffset;
		requestLayout();
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		shadow = getContext().getDrawable(resId);
		invalidate();
	}

	/** 没有滑动动画：渐变只在滑动中途可见，这里无处体现 */
	public void setFadeDegree(float degree) {
	}

	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void showMenu() {
		setMenuShowing(true);
	}

	public void showContent() {
		setMenuShowing(false);
	}

	public void toggle() {
		setMenuShowing(!menuShowing);
	}

	private void setMenuShowing(boolean show) {
		// The content jumps straight to its end position; the real SlidingMenu animates the slide.
		menuShowing = show;
		behind.setVisibility(show ? VISIBLE : GONE);
		above.setTranslationX(show ? getWidth() - behindOffset : 0);
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		above.setTranslationX(menuShowing ? getWidth() - behindOffset : 0);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (menuShowing && shadow != null) {
			int x = (int) above.getX();
			shadow.setBounds(x - shadowWidth, 0, x, getHeight());
			shadow.draw(canvas);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
		}
		return opensOrCloses(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			return opensOrCloses(ev) || !menuShowing && downX <= edge();
		}
		// Only the down and up positions count: the content doesn't follow the finger as it does
		// in the real SlidingMenu, and the menu toggles only when the finger lifts.
		if (ev.getAction() == MotionEvent.ACTION_UP && opensOrCloses(ev)) {
			toggle();
		}
		return true;
	}

	// 菜单开着：在内容一侧点一下关闭；关着：从左边缘（TOUCHMODE_MARGIN，否则任意处）右滑打开
	private boolean opensOrCloses(MotionEvent ev) {
		return menuShowing ? downX >= above.getX() : downX <= edge() && ev.getX() - downX > margin();
	}

	private float margin() {
		return 48 * getResources().getDisplayMetrics().density;
	}

	private float edge() {
		return touchModeAbove == TOUCHMODE_MARGIN ? margin() : getWidth();
	}
}
