// Stand-in for android-wheel (kankan.wheel.widget.adapters): the items a WheelView shows
package kankan.wheel.widget.adapters;

import android.view.View;

public interface WheelViewAdapter {
	int getItemsCount();

	View getItem(int index);

	/** 填补首尾之外的空位 */
	View getEmptyItem();
}
