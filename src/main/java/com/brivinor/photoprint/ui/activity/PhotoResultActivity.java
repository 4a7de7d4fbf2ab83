/*
 * Shows the photos currently held in App.selectedMediaModelList in a grid. From there the user can
 * open one photo full-screen, switch a delete mode on or off, remove photos, or go on to
 * ChooseModleActivity. The activity keeps no copy of the selection: selectedPhotosList is the same
 * list object as App.selectedMediaModelList, so removals here change the app-wide selection. Each
 * time the screen starts or gets a refresh intent, the title count and the enabled state of the
 * next control are recomputed from that shared list.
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
import com.brivinor.photoprint.adapter.SelectedPhotoGridViewAdapter;
import com.brivinor.photoprint.base.App;
import com.brivinor.photoprint.base.BaseActivity;
import com.brivinor.photoprint.po.MediaModel;
import com.brivinor.photoprint.util.AppUtil;
import com.brivinor.photoprint.util.T;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the adapter's delete-dot callback, so tapping a thumbnail's dot removes that photo
 * from the shared selection.
 */
@ContentView(R.layout.photo_result_activity)
public class PhotoResultActivity extends BaseActivity implements
        SelectedPhotoGridViewAdapter.DeleteDotClickListener {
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

    private SelectedPhotoGridViewAdapter mImageAdapter;

    /**
     * Set by getDate to the very object in App.selectedMediaModelList, not a copy, and null until
     * getDate has run.
     */
    ArrayList<MediaModel> selectedPhotosList;
    ArrayList<MediaModel> deletePhotosList = new ArrayList<MediaModel>();
    BroadcastReceiver imageBroadcastReceiver;

    /**
     * Holds the most recently created instance; it is assigned at the end of onCreate.
     */
    public static Activity act;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        // The count in the title is fixed at creation; refreshUI rewrites the same text later
        // whenever the selection changes.
        App.initBar(this, title_bar, getResources().getString(R.string.PhotoResultActivity)+AppUtil.get3Num(App.selectedMediaModelList.size()),
                getResources().getString(R.string.next2), true, true);

        // On each broadcast, re-reads the shared list and rebinds the grid with it.
        imageBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getDate(context, intent);
                setAdapter(selectedPhotosList);
            }
        };

        IntentFilter imageIntentFilter = new IntentFilter("lNc_imageSelectedAction");
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // this activity instance.
        registerReceiver(imageBroadcastReceiver, imageIntentFilter);
        Intent intent = getIntent();
        // The grid is bound only when the shared list exists; with no adapter yet, delete-mode
        // toggles do nothing.
        if (App.selectedMediaModelList != null) {
            getDate(this, intent);
            setAdapter(selectedPhotosList);
        }
        act = this;
    }

    //返回到上一个页面（图片选择页面）
    @OnClick(R.id.open_bt_back)
    public void startChoosePhotoActivity(View view) {
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getExtras() != null) {
            // getBoolean yields false when the key is absent, so only an intent that explicitly
            // sets needRefresh to true triggers a redraw.
            if (intent.getExtras().getBoolean("needRefresh")) {
                refreshUI();
            }
        }
    }

    /**
     * Redraws the grid from the shared list and recomputes the title count, so it must run after
     * any change to App.selectedMediaModelList.
     */
    public void refreshUI() {
        if (mImageAdapter != null) {
            mImageAdapter.notifyDataSetChanged();
        }

        myTitleText.setText(getResources().getString(R.string.PhotoResultActivity)+AppUtil.get3Num(App.selectedMediaModelList.size()));
        // The next control is enabled only while at least one photo is selected, e.g. false after
        // the last one is deleted.
        ok_ib.setEnabled(App.selectedMediaModelList.size() > 0);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, including a return from PhotoShowActivity or ChooseModleActivity,
        // so changes made on those screens show up here.
        refreshUI();
    }

    /**
     * Enters delete mode: swaps the two buttons for the delete panel and makes the adapter draw
     * its check marks.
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

    /**
     * Returns early while no adapter exists, which is the case when the shared list was null or
     * empty at bind time.
     */
    private void showCheckView(boolean isShowCheck) {
        if (mImageAdapter == null) {
            return;
        }
        mImageAdapter.setmIsShowCheck(isShowCheck);
        mImageAdapter.notifyDataSetChanged();
    }

    private void getDate(Context context, Intent intent) {
        // Aliases the field to the shared list; the context and intent play no part.
        selectedPhotosList = App.selectedMediaModelList;
    }

    @OnClick(R.id.test_bt)
    public void testUpload(View view) {
        gotoSeletModle();
    }

    private void gotoSeletModle() {
        // Blocks navigation with a short prompt when nothing is selected, covering both a null and
        // an empty list.
        if (selectedPhotosList == null || selectedPhotosList.size() <= 0) {
            T.showShort(getApplicationContext(), "请选择图片");
            return;
        }

        Intent intent = new Intent(this, ChooseModleActivity.class);
        startActivity(intent);
    }


    @Override
    protected void onDestroy() {
        unregisterReceiver(imageBroadcastReceiver);
        super.onDestroy();
    }

    private void setAdapter(List<MediaModel> mediaModelList) {

        // With an empty list no adapter is created or changed; only a toast appears.
        if (mediaModelList.size() > 0) {

            if (mImageAdapter == null) {
                mImageAdapter = new SelectedPhotoGridViewAdapter(PhotoResultActivity.this, 0, mediaModelList,
                        false);
                gridView.setAdapter(mImageAdapter);
            } else {
                // With an adapter already in place, the given list is appended to the items the
                // adapter already holds.
                mImageAdapter.addAll(mediaModelList);
                mImageAdapter.notifyDataSetChanged();
            }

        } else {
            Toast.makeText(PhotoResultActivity.this, getString(R.string.no_media_file_available),
                    Toast.LENGTH_SHORT).show();
        }

        // The listener is installed again on every call, so the newest one always handles item
        // taps.
        gridView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent mainIntent = new Intent(PhotoResultActivity.this, PhotoShowActivity.class);
                // The grid position is passed as nowpage; position 0 is the first photo in the
                // shared list.
                mainIntent.putExtra("nowpage", position);
                PhotoResultActivity.this.startActivity(mainIntent);
            }
        });

    }

    @Override
    public void onDeleteDotClick(int index, MediaModel galleryModel) {

        // Removing through the alias shrinks App.selectedMediaModelList itself; refreshUI then
        // updates the count and the next control.
        selectedPhotosList.remove(galleryModel);
        mImageAdapter.notifyDataSetChanged();
        refreshUI();

    }
}
