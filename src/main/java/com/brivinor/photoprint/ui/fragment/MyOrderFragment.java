/*
 * Shows the order screen, a titled page whose ViewPager is filled by OrderPagerAdapter and bound
 * to a tab strip that setTabsValue styles. onCreateView inflates a fresh view on each call, wires
 * the pager to the tabs and then asks MainActivity.act to hide its progress indicator. The dm
 * field must be set before setTabsValue runs, because every size conversion there goes through it.
 */
package com.brivinor.photoprint.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.brivinor.photoprint.R;
import com.brivinor.photoprint.adapter.OrderPagerAdapter;
import com.brivinor.photoprint.ui.activity.MainActivity;

public class MyOrderFragment extends Fragment{
	
	 private PagerSlidingTabStrip tabs;
	 private ViewPager viewPager;
	 private DisplayMetrics dm;
	 private OrderPagerAdapter orderPagerAdapter;
	 TextView myTitleText;
	 
	 View view;
	 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.my_order_page_layout, container, false);
		 dm = getResources().getDisplayMetrics();
		viewPager = (ViewPager) view.findViewById(R.id.pager);
	    tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
	    myTitleText = (TextView) view.findViewById(R.id.myTitleText);
	    myTitleText.setText(getResources().getString(R.string.my_order));
	    orderPagerAdapter = new OrderPagerAdapter(getFragmentManager());
	    viewPager.setAdapter(orderPagerAdapter);
	    // With saving turned off, the pager does not restore its previous page, so a recreated
	    // view starts on the adapter's default page.
	    viewPager.setSaveEnabled(false);
	    // The tabs must be linked only after the adapter is set, because the strip builds its tabs
	    // from the pager's adapter.
	    tabs.setViewPager(viewPager);
	    setTabsValue();
	    // This call goes through the static MainActivity.act, so it depends on that field pointing
	    // to a live activity.
	    MainActivity.act.hideProgress();
		return view;
	} 
	 /**
	  * Each dp or sp size is converted to pixels and then truncated to an int. At density 3.0, the
	  * 0.5dp underline becomes 1.5 and then 1 pixel, but at density 1.0 it becomes 0.5 and then 0,
	  * which hides the underline. Text size in sp also follows the user's font scale.
	  * setShouldExpand stretches the tabs to fill the strip's width.
	  */
	 private void setTabsValue() {
		        tabs.setShouldExpand(true);
		        tabs.setDividerColor(Color.TRANSPARENT);
		        tabs.setUnderlineColor(Color.parseColor("#cfcece"));
		        tabs.setUnderlineHeight((int) TypedValue.applyDimension(
		                TypedValue.COMPLEX_UNIT_DIP, 0.5f, dm));
		        tabs.setIndicatorHeight((int) TypedValue.applyDimension(
		                TypedValue.COMPLEX_UNIT_DIP, 3, dm));
		        tabs.setTextSize((int) TypedValue.applyDimension(
		                TypedValue.COMPLEX_UNIT_SP, 12, dm));
		        tabs.setTextColor(getResources().getColor(R.color.tabunclick));
		        tabs.setIndicatorColor(getResources().getColor(R.color.total_price));
		        tabs.setSelectedTextColor(Color.parseColor("#ff4081"));
		        tabs.setTabBackground(0);
		    }
		

}
