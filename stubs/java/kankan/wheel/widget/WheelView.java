// Stand-in for android-wheel (kankan.wheel.widget): a column of the adapter's items around the current one (highlighted); a tap selects an item
package kankan.wheel.widget;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends LinearLayout {
	private WheelViewAdapter adapter;
	private int currentItem;
	private int visibleItems = 5;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelClickedListener> clickingListeners = new ArrayList<OnWheelClickedListener>();

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		this.adapter = adapter;
		refresh();
	}

	public WheelViewAdapter getViewAdapter() {
		return adapter;
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		refresh();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		if (adapter == null || index < 0 || index >= adapter.getItemsCount() || index == currentItem) {
			return;
		}
		int old = currentItem;
		currentItem = index;
		refresh();
		for (OnWheelChangedListener l : changingListeners) {
			l.onChanged(this, old, index);
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addClickingListener(OnWheelClickedListener listener) {
		clickingListeners.add(listener);
	}

	// 当前项居中，上下各约 visibleItems/2 项，越界处放空行
	private void refresh() {
		removeAllViews();
		if (adapter == null) {
			return;
		}
		int first = currentItem - visibleItems / 2;
		for (int i = first; i < first + visibleItems; i++) {
			View v;
			if (i >= 0 && i < adapter.getItemsCount()) {
				v = adapter.getItem(i);
				final int index = i;
				v.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// A tap here selects the item, then notifies; the library's wheel only
						// notifies click listeners on a tap and turns by dragging, which this view
						// doesn't support.
						setCurrentItem(index);
						for (OnWheelClickedListener l : clickingListeners) {
							l.onItemClicked(WheelView.this, index);
						}
					}
				});
				if (i == currentItem) {
					v.setBackgroundColor(0x22000000);
				}
			} else {
				v = adapter.getEmptyItem();
			}
			addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}
}
