/*
 * Extends ListView with a pull-to-refresh header as row 0 and a footer row for load-more text.
 * dispatchTouchEvent tracks vertical drags while a refresh listener is set and no refresh is
 * running, stretches the header's top padding with the drag, and on release either starts a
 * refresh or resets the header. Callers end a refresh with stopRefresh, which also turns drag
 * tracking back on.
 */
package me.maxwin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brivinor.photoprint.R;

/**
 * 下拉刷新的 ListView：第 0 行是刷新头（下拉刷新/松开刷新/正在刷新 和最近更新时间），最后一行是加载更多的尾部（默认隐藏）
 */
public class XListView extends ListView {

	private final View mHeader;
	private final View mHeaderContent;
	private final TextView mHeaderHint;
	private final TextView mHeaderTime;
	private final View mFooterContent;
	private final TextView mFooterHint;
	private final float mPullDistance;
	private IXListViewRefreshListener mRefreshListener;
	private boolean mRefreshing;
	private boolean mReady;
	private float mDownY;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		mHeader = inflater.inflate(R.layout.xlistview_header, this, false);
		mHeaderContent = mHeader.findViewById(R.id.xlistview_header_content);
		mHeaderHint = (TextView) mHeader.findViewById(R.id.xlistview_header_hint);
		mHeaderTime = (TextView) mHeader.findViewById(R.id.xlistview_header_time);
		// Added as non-selectable, so taps on the header give no item click; it also shifts data
		// positions by one.
		addHeaderView(mHeader, null, false);
		View footer = inflater.inflate(R.layout.xlistview_footer, this, false);
		mFooterContent = footer.findViewById(R.id.xlistview_footer_content);
		mFooterHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint);
		addFooterView(footer, null, false);
		// 120 dp converted to pixels: at density 2.0 a pull must go past 240 px to arm the
		// refresh.
		mPullDistance = 120 * getResources().getDisplayMetrics().density;
	}

	public void setPullRefreshEnable(IXListViewRefreshListener listener) {
		mRefreshListener = listener;
	}

	public void disablePullRefreash() {
		mRefreshListener = null;
	}

	public void disablePullLoad() {
		mFooterContent.setVisibility(View.GONE);
	}

	/** 不在开始时显示刷新状态 */
	public void NotRefreshAtBegin() {
		stopRefresh();
	}

	/** 显示正在刷新并回调 onRefresh */
	public void startRefresh() {
		if (mRefreshListener == null) {
			return;
		}
		// Set before onRefresh so drags are ignored until stopRefresh clears it.
		mRefreshing = true;
		mHeader.setPadding(0, 0, 0, 0);
		mHeaderContent.setVisibility(View.VISIBLE);
		mHeaderHint.setText("正在刷新");
		setSelection(0);
		mRefreshListener.onRefresh();
	}

	public void stopRefresh() {
		mRefreshing = false;
		mHeader.setPadding(0, 0, 0, 0);
		mHeaderContent.setVisibility(View.GONE);
		mHeaderHint.setText("下拉刷新");
	}

	public void stopLoadMore() {
		mFooterHint.setText("加载更多");
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Events always reach super below, so the list still scrolls normally while the header is
		// being tracked.
		if (mRefreshListener != null && !mRefreshing) {
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				float dy = ev.getY() - mDownY;
				if (getFirstVisiblePosition() == 0 && dy > 0) {
					// dy is measured from the ACTION_DOWN point; a pull that drops back under the
					// threshold before release is disarmed.
					mReady = dy > mPullDistance;
					mHeaderContent.setVisibility(View.VISIBLE);
					mHeaderHint.setText(mReady ? "松开刷新" : "下拉刷新");
					// The header grows a third as fast as the finger: a 300 px drag gives 100 px
					// of top padding.
					mHeader.setPadding(0, (int) (dy / 3), 0, 0);
				} else {
					mReady = false;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mReady) {
					startRefresh();
				} else {
					stopRefresh();
				}
				mReady = false;
				break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
