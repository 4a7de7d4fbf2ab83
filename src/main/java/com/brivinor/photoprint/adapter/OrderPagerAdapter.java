/*
 * Feeds a five-tab order pager: all orders, to pay, to post, to receive and received. getItem maps
 * each position to one fragment type, creates it on first request and caches it in a field, so
 * later calls return the same instance. The title array fixes both the page count and the labels
 * returned by getPageTitle.
 */
package com.brivinor.photoprint.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.brivinor.photoprint.ui.fragment.AllOrderFragment;
import com.brivinor.photoprint.ui.fragment.ShoppingCarFragment;
import com.brivinor.photoprint.ui.fragment.ToHasReceivedOrderFragment;
import com.brivinor.photoprint.ui.fragment.ToPayOrderFragment;
import com.brivinor.photoprint.ui.fragment.ToPostOrderFragment;
import com.brivinor.photoprint.ui.fragment.ToReceiveOrderFragment;

public class OrderPagerAdapter extends FragmentStatePagerAdapter {

	private AllOrderFragment allOrderFragment;
	private ToPayOrderFragment toPayFragment;
	private ToPostOrderFragment toPostFragment;
	private ToReceiveOrderFragment toReceiveFragment;
	private ToHasReceivedOrderFragment toHasReceivedOrderFragment;
	private ShoppingCarFragment shoppingCarFragment;
	/**
	 * getCount returns this length, so the pager only asks for positions 0 to 4, matching the
	 * switch cases in getItem.
	 */
	private final String[] title = {"全部", "待付款", "待发货", "待收货", "已收货"};

	public OrderPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		// Each case builds its fragment only while the field is null. Any other position leaves
		// fragment null and returns it.
		switch (position) {
		case 0:
			if (allOrderFragment == null) {
				allOrderFragment = new AllOrderFragment();
			}
			fragment = allOrderFragment;
			break;
		case 1:
			if (toPayFragment == null) {
				toPayFragment = new ToPayOrderFragment();
			}
			fragment = toPayFragment;
			break;
		case 2:
			if (toPostFragment == null) {
				toPostFragment = new ToPostOrderFragment();
			}
			fragment = toPostFragment;
			break;
		case 3:
			if (toReceiveFragment == null) {
				toReceiveFragment = new ToReceiveOrderFragment();
			}
			fragment = toReceiveFragment;
			break;
		case 4:
			if (toHasReceivedOrderFragment == null) {
				toHasReceivedOrderFragment = new ToHasReceivedOrderFragment();
			}
			fragment = toHasReceivedOrderFragment;
			break;
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return title.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// No bounds check: a position outside 0 to 4 throws ArrayIndexOutOfBoundsException.
		return title[position];
	}

	@Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE tells the pager on each notifyDataSetChanged that every page has
        // changed, so it rebuilds all pages.
        return POSITION_NONE;
    }
	
}
