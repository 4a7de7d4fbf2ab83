/*
 * Shows the images of one album folder by hosting ImageFragmentForBuket in fragment_container. The
 * folder name and isFromBucket flag from the launching intent are passed to the fragment, and the
 * name also becomes the title. Each image the fragment reports as selected is forwarded to
 * ImageFragment.chooseOne, and the OK button only closes the screen.
 */
package com.brivinor.photoprint.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brivinor.photoprint.R;
import com.brivinor.photoprint.base.App;
import com.brivinor.photoprint.po.MediaModel;
import com.brivinor.photoprint.ui.fragment.ImageFragment;
import com.brivinor.photoprint.ui.fragment.ImageFragmentForBuket;

/**
 * 点击相册文件夹选择图片
 */
@ContentView(R.layout.choose_from_folder_activity)
public class ChooseFormFolderActivity extends FragmentActivity  implements ImageFragmentForBuket.OnImageSelectedListener{
	ImageFragmentForBuket mImageFragment;
	@ViewInject(R.id.title_bar)
	View title_bar;
	@ViewInject(R.id.ok_ib)
	TextView ok_ib;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		// getExtras() is dereferenced without a check, so the launching intent must carry extras.
		App.initBar(this, title_bar,getIntent().getExtras().getString("name"),
				getResources().getString(R.string.ok), true, false);
		mImageFragment = new ImageFragmentForBuket();
		Bundle args = new Bundle();
		//是否从相册过来的
		args.putString("name",getIntent().getExtras().getString("name"));
		args.putBoolean("isFromBucket",getIntent().getExtras().getBoolean("isFromBucket"));
		mImageFragment.setArguments(args);
		getSupportFragmentManager().beginTransaction()
				.add(R.id.fragment_container, mImageFragment).commit();
	}
	
	@OnClick(R.id.ok_ib)
	private void selecetedOK(View view) {
		// Selections were already forwarded as they happened, so confirming only finishes the
		// activity.
		finish();

	}

	@Override
	public void onImageSelected(int count, MediaModel galleryModel) {
		// The count argument is unused; only the selected model is forwarded.
		ImageFragment.chooseOne(galleryModel);
	}
}
