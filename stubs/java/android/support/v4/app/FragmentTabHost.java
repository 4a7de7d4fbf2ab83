// Stand-in for android.support.v4.app.FragmentTabHost (absent from the served support-v4 r7): a TabHost whose current tab's fragment shows in a container
package android.support.v4.app;

import java.util.ArrayList;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

public class FragmentTabHost extends TabHost implements TabHost.OnTabChangeListener {
	private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
	private Context mContext;
	private FragmentManager mManager;
	private int mContainerId;
	private OnTabChangeListener mOnTabChangeListener;
	private TabInfo mLastTab;

	private static final class TabInfo {
		final String tag;
		final Class<?> clss;
		final Bundle args;
		Fragment fragment;

		TabInfo(String tag, Class<?> clss, Bundle args) {
			this.tag = tag;
			this.clss = clss;
			this.args = args;
		}
	}

	public FragmentTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 布局里要有 @android:id/tabs 和 @android:id/tabcontent（TabHost.setup 的要求） */
	public void setup(Context context, FragmentManager manager, int containerId) {
		super.setup();
		mContext = context;
		mManager = manager;
		mContainerId = containerId;
		super.setOnTabChangedListener(this);
	}

	@Override
	public void setOnTabChangedListener(OnTabChangeListener l) {
		mOnTabChangeListener = l;
	}

	public void addTab(TabSpec tabSpec, Class<?> clss, Bundle args) {
		tabSpec.setContent(new TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				return new View(mContext);
			}
		});
		mTabs.add(new TabInfo(tabSpec.getTag(), clss, args));
		int children = getChildCount();
		super.addTab(tabSpec);
		// Robolectric 的 ShadowTabHost 把标签视图直接加在 TabHost 上、也不选中第一页：移进 TabWidget，自己显示第一页
		if (getChildCount() > children) {
			View indicator = getChildAt(children);
			removeView(indicator);
			getTabWidget().addView(indicator);
		}
		if (mLastTab == null) {
			onTabChanged(tabSpec.getTag());
		}
	}

	@Override
	public void onTabChanged(String tabId) {
		TabInfo tab = null;
		for (TabInfo t : mTabs) {
			if (t.tag.equals(tabId)) {
				tab = t;
			}
		}
		if (tab != mLastTab) {
			// Fragments are swapped here at once, whether or not the host is attached to a window;
			// the real FragmentTabHost waits until it is attached.
			FragmentTransaction ft = mManager.beginTransaction();
			if (mLastTab != null && mLastTab.fragment != null) {
				ft.detach(mLastTab.fragment);
			}
			// After a tab has been shown, an unknown tabId arrives here as null and throws
			// NullPointerException; the real class throws IllegalStateException.
			if (tab.fragment == null) {
				tab.fragment = mManager.findFragmentByTag(tab.tag); // 重建时由 FragmentManager 恢复的
			}
			if (tab.fragment == null) {
				tab.fragment = Fragment.instantiate(mContext, tab.clss.getName(), tab.args);
				ft.add(mContainerId, tab.fragment, tab.tag);
			} else {
				ft.attach(tab.fragment);
			}
			mLastTab = tab;
			ft.commit();
		}
		if (mOnTabChangeListener != null) {
			mOnTabChangeListener.onTabChanged(tabId);
		}
	}
}
