/*
 * Feeds a two-page ViewPager: page 0 shows an ImageFragment and page 1 a BucketImageFragment. Each
 * fragment is created on first request and cached in a field for reuse. The title array sets both
 * the page count and the tab labels.
 */
package com.brivinor.photoprint.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.brivinor.photoprint.ui.fragment.BucketImageFragment;
import com.brivinor.photoprint.ui.fragment.ImageFragment;

public class ChoosePhotosPagerAdapter extends FragmentStatePagerAdapter {

	private ImageFragment mImageFragment;
	private BucketImageFragment mBucketImageFragment;
	/**
	 * The array reference is final but its entries are not, so setPageTitle can overwrite them;
	 * valid positions are 0 and 1.
	 */
	private final String[] title = {"照片", "文件夹"};

	public ChoosePhotosPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		// Any position other than 0 or 1 falls through and returns null.
		switch (position) {
		case 0:
			if (mImageFragment == null) {
				mImageFragment = new ImageFragment();
			}
			fragment = mImageFragment;
			break;
		case 1:
			if (mBucketImageFragment == null) {
				mBucketImageFragment = new BucketImageFragment();
			}
			fragment = mBucketImageFragment;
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
		return title[position];
	}
	
	public void setPageTitle(int position, String pageTitle){
		// Writing past index 1 throws ArrayIndexOutOfBoundsException.
		title[position] = pageTitle;
	}
	
	@Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged, so
        // new titles appear.
        return POSITION_NONE;
    }

}
