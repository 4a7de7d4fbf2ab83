/*
 * Shows the photos of a ShoppingCart from the "car" extra in a grid, along with its size and photo
 * count. Tapping a photo opens ShoppingCarPhotoShowActivity at that position. The static act field
 * points to the live instance until that instance is destroyed.
 */
package com.brivinor.photoprint.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brivinor.photoprint.R;
import com.brivinor.photoprint.adapter.ShoppingCarPhotoGridViewAdapter;
import com.brivinor.photoprint.base.App;
import com.brivinor.photoprint.base.BaseFragmentActivity;
import com.brivinor.photoprint.po.MediaModel;
import com.brivinor.photoprint.po.ShoppingCart;

import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.shopping_car_detail_activity)
public class ShoppingCarDetailActivity extends BaseFragmentActivity implements ShoppingCarPhotoGridViewAdapter.DeleteDotClickListener{
	ShoppingCart car;
	@ViewInject(R.id.photo_size)
	TextView photoSize;
	@ViewInject(R.id.photo_count)
	TextView photoCount;
	@ViewInject(R.id.gridView)
	GridView gridView;
	@ViewInject(R.id.myTitleText)
	TextView myTitleText;
	@ViewInject(R.id.title_bar)
	View title_bar;
	@ViewInject(R.id.ok_ib)
	TextView ok_ib;
	/**
	 * Static reference to the current instance. onDestroy clears it only while it still points to
	 * that same instance, so a newer instance stays reachable.
	 */
	public static Activity act;
	
	private ShoppingCarPhotoGridViewAdapter mImageAdapter;
	/**
	 * Copy of the cart's media list; this list is handed to the adapter.
	 */
	ArrayList<MediaModel> selectedPhotosList = new ArrayList<MediaModel>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		App.initBar(ShoppingCarDetailActivity.this, title_bar, getResources().getString(R.string.PhotoResultActivity), getResources().getString(R.string.next2), true, false);
		// The "car" extra is required: its media list and size are read without a null check.
		car = getIntent().getParcelableExtra("car");
		selectedPhotosList.addAll(car.getMedialist());
		setAdapter(selectedPhotosList);		
		// Shows the size value followed by the unit "寸", for example "5寸".
		photoSize.setText(car.getSize().getValue() + "寸");
		photoCount.setText("照片信息(" + car.getMedialist().size() + "张)");
		act = ShoppingCarDetailActivity.this;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		refreshUI();
	}
	
	/**
	 * Called from onStart and onNewIntent. It sets the title to goods_detail, which replaces the
	 * title set by App.initBar.
	 */
	public void refreshUI() {
		if (mImageAdapter != null) // 没有照片时不建适配器
			mImageAdapter.notifyDataSetChanged();
		myTitleText.setText(getResources().getString(R.string.goods_detail));
	}
	
	@Override  
    public void onStart() {
        super.onStart();
        refreshUI();
    }
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        if (act == this) act = null;
    }
	
	/**
	 * With an empty list, it only shows a toast, leaving the grid without an adapter or click
	 * listener. The adapter is created once; later calls add the list to the existing adapter.
	 */
	private void setAdapter(List<MediaModel> mediaModelList) {
		if (mediaModelList.size() > 0) {
			if (mImageAdapter == null) {
				mImageAdapter = new ShoppingCarPhotoGridViewAdapter(this, 0,
						mediaModelList, false);
				gridView.setAdapter(mImageAdapter);
			} else {
				
				mImageAdapter.addAll(mediaModelList);
				mImageAdapter.notifyDataSetChanged();
			}
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent mainIntent = new Intent(
							ShoppingCarDetailActivity.this,
							ShoppingCarPhotoShowActivity.class);
					// Passes the whole cart plus the tapped grid position as "nowpage".
					mainIntent.putExtra("mShoppingCar", car);
					mainIntent.putExtra("nowpage", position);
					ShoppingCarDetailActivity.this.startActivity(mainIntent);
				}
			});
		} else {
			Toast.makeText(this, getString(R.string.no_media_file_available),
					Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public void onDeleteDotClick(int index, MediaModel galleryModel) {
		
	}
}
