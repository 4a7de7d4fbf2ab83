// Stand-in for PagerSlidingTabStrip (com.astuetz), with the fork's setSelectedTextColor: a row of title tabs bound to a ViewPager, an indicator under the selected one
package com.astuetz;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PagerSlidingTabStrip extends HorizontalScrollView {
	private final LinearLayout tabsContainer;
	private final Paint paint = new Paint();
	private ViewPager pager;
	private int currentPosition;
	private boolean shouldExpand;
	private int textColor = 0xFF666666, selectedTextColor = 0xFF666666;
	private int indicatorColor = 0xFF666666, underlineColor = 0x1A000000, dividerColor = 0x1A000000;
	/**
	 * tabBackgroundResId starts at 0, so tabs have no background until setTabBackground is called;
	 * the real strip uses its own tab background drawable by default.
	 */
	private int textSize, indicatorHeight, underlineHeight, tabBackgroundResId;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFillViewport(true);
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);
		float density = getResources().getDisplayMetrics().density;
		textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
		indicatorHeight = (int) (8 * density);
		underlineHeight = (int) (2 * density);
		tabsContainer = new LinearLayout(context);
		addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currentPosition = position;
				updateTabStyles();
			}

			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		currentPosition = pager.getCurrentItem();
		tabsContainer.removeAllViews();
		int pad = (int) (12 * getResources().getDisplayMetrics().density);
		// A pager without an adapter fails here with a NullPointerException; the real strip throws
		// IllegalStateException.
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			TextView tab = new TextView(getContext());
			tab.setText(pager.getAdapter().getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setPadding(pad, 0, pad, 0);
			final int position = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					PagerSlidingTabStrip.this.pager.setCurrentItem(position);
				}
			});
			tabsContainer.addView(tab);
		}
		updateTabStyles();
	}

	public void setShouldExpand(boolean shouldExpand) {
		this.shouldExpand = shouldExpand;
		updateTabStyles();
	}

	public void setTextSize(int textSizePx) {
		textSize = textSizePx;
		updateTabStyles();
	}

	public void setTextColor(int color) {
		textColor = color;
		updateTabStyles();
	}

	public void setSelectedTextColor(int color) {
		selectedTextColor = color;
		updateTabStyles();
	}

	/** 0 = 无背景 */
	public void setTabBackground(int resId) {
		tabBackgroundResId = resId;
		updateTabStyles();
	}

	public void setIndicatorColor(int color) {
		indicatorColor = color;
		invalidate();
	}

	public void setIndicatorHeight(int heightPx) {
		indicatorHeight = heightPx;
		invalidate();
	}

	public void setUnderlineColor(int color) {
		underlineColor = color;
		invalidate();
	}

	public void setUnderlineHeight(int heightPx) {
		underlineHeight = heightPx;
		invalidate();
	}

	public void setDividerColor(int color) {
		dividerColor = color;
		invalidate();
	}

	private void updateTabStyles() {
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			TextView tab = (TextView) tabsContainer.getChildAt(i);
			tab.setLayoutParams(shouldExpand ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
					: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			tab.setTextColor(i == currentPosition ? selectedTextColor : textColor);
			tab.setBackgroundResource(tabBackgroundResId);
		}
		invalidate();
	}

	// 底线、选中页下的指示条、各页之间的分隔线
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = tabsContainer.getChildCount();
		if (count == 0) {
			return;
		}
		int h = getHeight();
		paint.setColor(underlineColor);
		canvas.drawRect(0, h - underlineHeight, tabsContainer.getWidth(), h, paint);
		View current = tabsContainer.getChildAt(Math.min(currentPosition, count - 1));
		paint.setColor(indicatorColor);
		canvas.drawRect(current.getLeft(), h - indicatorHeight, current.getRight(), h, paint);
		paint.setColor(dividerColor);
		for (int i = 0; i < count - 1; i++) {
			int x = tabsContainer.getChildAt(i).getRight();
			canvas.drawRect(x, h / 4, x + 1, h - h / 4, paint);
		}
	}
}
