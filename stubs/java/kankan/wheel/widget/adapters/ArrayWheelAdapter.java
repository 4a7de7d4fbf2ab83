// Stand-in for android-wheel (kankan.wheel.widget.adapters): an array's items as centred text rows
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class ArrayWheelAdapter<T> implements WheelViewAdapter {
	private final Context context;
	private final T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	public View getItem(int index) {
		// An index outside the array throws here, where the library's adapter returns null.
		return text(String.valueOf(items[index]));
	}

	@Override
	public View getEmptyItem() {
		return text("");
	}

	private TextView text(String s) {
		TextView tv = new TextView(context);
		tv.setText(s);
		tv.setGravity(Gravity.CENTER);
		tv.setSingleLine();
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		tv.setTextColor(0xFF333333);
		tv.setPadding(0, 12, 0, 12);
		return tv;
	}
}
