/*
 * Shows the app-wide photo selection in a grid ordered by each photo's chooseSize. Unlike the
 * first screen, it keeps no list field of its own. Each refreshUI call replaces
 * App.selectedMediaModelList with a sorted copy and hands that copy to the adapter through
 * setList. Because onCreate does not bind the grid, the first refreshUI, called from onStart,
 * creates the adapter. Deleting a photo, a broadcast or a restart all lead back to
 * App.selectedMediaModelList and a rebind, and the next step opens ChooseModleActivity2.
 */
package com.brivinor.photoprint.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brivinor.photoprint.R;
import com.brivinor.photoprint.adapter.SelectedPhotoGridViewAdapter2;
import com.brivinor.photoprint.base.App;
import com.brivinor.photoprint.base.BaseActivity;
import com.brivinor.photoprint.po.MediaModel;
import com.brivinor.photoprint.util.AppUtil;
import com.brivinor.photoprint.util.T;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Implements the delete-dot callback of the second adapter type, so deletions act directly on
 * App.selectedMediaModelList.
 */
@ContentView(R.layout.photo_result_activity2)
public class PhotoResultActivity2 extends BaseActivity implements
        SelectedPhotoGridViewAdapter2.DeleteDotClickListener {
    @ViewInject(R.id.gridView)
    GridView gridView;
    @ViewInject(R.id.folderButton)
    Button folderButton;
    @ViewInject(R.id.hideDeleteButton)
    Button hideDeleteButton;
    @ViewInject(R.id.deleteBTShow)
    Button deleteBTShow;
    @ViewInject(R.id.deleteRLHide)
    RelativeLayout deleteRLHide;
    @ViewInject(R.id.myTitleText)
    TextView myTitleText;
    @ViewInject(R.id.ok_ib)
    TextView ok_ib;
    @ViewInject(R.id.title_bar)
    View title_bar;

    private SelectedPhotoGridViewAdapter2 mImageAdapter;

    ArrayList<MediaModel> deletePhotosList = new ArrayList<MediaModel>();
    BroadcastReceiver imageBroadcastReceiver;

    /**
     * Assigned at the end of onCreate, so it refers to the newest instance.
     */
    public static Activity act;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        App.initBar(this, title_bar, getResources().getString(R.string.PhotoResultActivity)+AppUtil.get3Num(App.selectedMediaModelList.size()),
                getResources().getString(R.string.next2), true, true);

        // getDate does nothing here; the receiver rebinds straight from the shared list without
        // sorting it.
        imageBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getDate(context, intent);

                setAdapter(App.selectedMediaModelList);
            }
        };

        IntentFilter imageIntentFilter = new IntentFilter("lNc_imageSelectedAction");
        // Paired with the unregister call in onDestroy.
        registerReceiver(imageBroadcastReceiver, imageIntentFilter);
        act = this;
    }

    @OnClick(R.id.open_bt_back)
    public void startChoosePhotoActivity(View view) {
        finish();
    }

    /**
     * Sorts and rebinds only when the shared list is non-empty; the title and the next control are
     * updated in every case.
     */
    public void refreshUI() {
        if (App.selectedMediaModelList != null && App.selectedMediaModelList.size() > 0) {
            // Reassigns the shared reference to a new sorted list, so code that still holds the
            // old list object no longer sees later edits.
            App.selectedMediaModelList = (ArrayList<MediaModel>) paixuTest(App.selectedMediaModelList);
            setAdapter(App.selectedMediaModelList);
        }

        // The count comes from the list as it stands after any re-sort, e.g. three photos give the
        // same count before and after sorting.
        myTitleText.setText(getResources().getString(R.string.PhotoResultActivity)+AppUtil.get3Num(App.selectedMediaModelList.size()));

        ok_ib.setEnabled(App.selectedMediaModelList.size() > 0);
    }


    @Override
    public void onStart() {
        super.onStart();
        // This is where the grid first gets its adapter, since onCreate does not bind one.
        refreshUI();
    }

    /**
     * Turns on delete mode: hides the two buttons, shows the delete panel and asks the adapter to
     * draw check marks.
     */
    @OnClick(R.id.folderButton)
    public void showDeleteRLHide(View view) {
        folderButton.setVisibility(Button.GONE);
        deleteBTShow.setVisibility(Button.GONE);
        deleteRLHide.setVisibility(RelativeLayout.VISIBLE);
        showCheckView(true);
    }


    @OnClick(R.id.hideDeleteButton)
    public void hideDeleteRLHide(View view) {
        folderButton.setVisibility(Button.VISIBLE);
        deleteBTShow.setVisibility(Button.VISIBLE);
        deleteRLHide.setVisibility(RelativeLayout.GONE);
        deleteBTShow.setVisibility(Button.VISIBLE);
        showCheckView(false);
    }

    private void showCheckView(boolean isShowCheck) {
        // Before the first non-empty bind there is no adapter, so toggling delete mode has no
        // effect.
        if (mImageAdapter == null) {
            return;
        }
        mImageAdapter.setmIsShowCheck(isShowCheck);
        mImageAdapter.notifyDataSetChanged();
    }

    private void getDate(Context context, Intent intent) {
    }

    @OnClick(R.id.test_bt)
    public void testUpload(View view) {
        gotoSeletModle();
    }

    private void gotoSeletModle() {
        // Checks the shared list directly, because this screen holds no alias to it.
        if (App.selectedMediaModelList == null || App.selectedMediaModelList.size() <= 0) {
            T.showShort(getApplicationContext(), "请选择图片");
            return;
        }

        // Opens ChooseModleActivity2, which reads the selection from App.
        Intent intent = new Intent(this, ChooseModleActivity2.class);
        startActivity(intent);
    }


    @Override
    protected void onDestroy() {
        unregisterReceiver(imageBroadcastReceiver);
        super.onDestroy();
    }

    //重新排序功能
    public static class CaseInsensitiveComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {//这个排序是由小到大的Integer类型
            MediaModel model1 = (MediaModel) o1;

            MediaModel model2 = (MediaModel) o2;

            // Orders by ascending chooseSize: with 3 and 1 the result is 2, which is positive, so
            // the photo with 1 is placed first.
            return model1.chooseSize - model2.chooseSize;

        }
    }

    /**
     * Builds a new sorted list from App.selectedMediaModelList and leaves the list it reads
     * unchanged.
     */
    public static List<MediaModel> paixuTest(List<MediaModel> mediaModelList) {
        CaseInsensitiveComparator comp = new CaseInsensitiveComparator();//创建比较类对象
        List<MediaModel> sortedList = new ArrayList<>();
        // Copying first means sorting never reorders the list that other code may still hold.
        sortedList.addAll(App.selectedMediaModelList);

        // Collections.sort is stable, so photos with equal chooseSize keep their relative order;
        // values 2, 0, 1 come out as 0, 1, 2.
        Collections.sort(sortedList, comp);
        return sortedList;
    }


    private void setAdapter(List<MediaModel> mediaModelList) {

        // An empty list only shows a toast and leaves any existing adapter as it was.
        if (mediaModelList.size() > 0) {

            if (mImageAdapter == null) {
                mImageAdapter = new SelectedPhotoGridViewAdapter2(PhotoResultActivity2.this, 0, mediaModelList,
                        false);
                gridView.setAdapter(mImageAdapter);
            } else {
                // Replaces the adapter's items with the given list, here the freshly sorted one.
                mImageAdapter.setList(mediaModelList);
                mImageAdapter.notifyDataSetChanged();
            }
        } else {
            Toast.makeText(PhotoResultActivity2.this, getString(R.string.no_media_file_available),
                    Toast.LENGTH_SHORT).show();
        }

        // Reinstalled on every bind; each position refers to the sorted order shown in the grid.
        gridView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent mainIntent = new Intent(PhotoResultActivity2.this, PhotoShowActivity.class);
                mainIntent.putExtra("nowpage", position);
                PhotoResultActivity2.this.startActivity(mainIntent);
            }
        });

    }

    @Override
    public void onDeleteDotClick(int index, MediaModel galleryModel) {

        // Removes the photo from the shared list; refreshUI then re-sorts and rebinds the
        // remaining photos and updates the count.
        App.selectedMediaModelList.remove(galleryModel);
        mImageAdapter.notifyDataSetChanged();
        refreshUI();

    }
}
