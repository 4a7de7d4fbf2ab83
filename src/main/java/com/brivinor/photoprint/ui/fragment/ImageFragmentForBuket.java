/*
 * Shows a grid of the device's photos, either from one named gallery bucket or from all buckets
 * whose name lacks "temp", and lets the user toggle photos into the app-wide selection list
 * App.selectedMediaModelList. Each start queries MediaStore, and setAdapter turns existing files
 * into MediaModel rows and binds them to a GridViewAdapter once. Size radio buttons and a size
 * dialog set the static ChoosePhotosFragment.SIZE_CHOOSE_NOW, which is stamped onto each newly
 * toggled photo. A print dialog swaps the shown list for a subset of allModelList. The hosting
 * activity must implement OnImageSelectedListener, and a static listener can also be told which
 * size button was checked.
 */
package com.brivinor.photoprint.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.utils.UIHandler;

import com.brivinor.photoprint.R;
import com.brivinor.photoprint.adapter.GridViewAdapter;
import com.brivinor.photoprint.base.App;
import com.brivinor.photoprint.po.MediaModel;
import com.brivinor.photoprint.po.SizeBean;
import com.brivinor.photoprint.util.AppUtil;
import com.brivinor.photoprint.util.DateUtil;
import com.brivinor.photoprint.util.L;
import com.brivinor.photoprint.util.T;

import java.io.File;
import java.util.ArrayList;

public class ImageFragmentForBuket extends Fragment {
    private static final String TAG = "ImageFragmentForBuket";
    private GridView mImageGridView;

    private View mView;
    private GridViewAdapter<MediaModel> mImageAdapter;
    private ArrayList<MediaModel> mGalleryModelList;
    private Cursor mImageCursor;
    /**
     * The complete list built on the first load; the print filter dialog always filters from this
     * list, so the current filter never narrows later ones.
     */
    private ArrayList<MediaModel> allModelList;

    /**
     * Static, so one listener is shared by every instance of this fragment; it receives the index
     * of the checked size button.
     */
    public static BuketChooseSizeListener mCallbackForMain;

    RadioGroup change_rg;
    Button choose_size_bt;
    Button choose_print_bt;

    public interface OnImageSelectedListener {
        public void onImageSelected(int count, MediaModel mediaModel);
    }

    /**
     * Reports the child index of the checked size radio button, which equals its view id as set in
     * showSizes.
     */
    interface BuketChooseSizeListener {
        public void onBuketChooseSize(int position);

    }

    private OnImageSelectedListener mCallback;
    LayoutInflater mInflater;
    Dialog chooseSizeDialog;
    Dialog choosePrintDialog;

    public ImageFragmentForBuket() {
        super();
        // With the instance retained across configuration changes, mView and the adapter survive,
        // which is why onCreateView reuses the cached view.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflates and wires the layout only on the first call; later calls return the same view
        // tree.
        if (mView == null) {
            mInflater = inflater;
            mView = mInflater.inflate(R.layout.view_grid_layout_media_chooser,
                    container, false);
            setView();
            setLisListener();

        } else {
            // A view can have only one parent, so the cached view is detached from its old
            // container before being returned, otherwise adding it again would throw.
            if (mView.getParent() != null) {
                ((ViewGroup) mView.getParent()).removeView(mView);
            }
            // On re-creation no query runs here, so an empty or missing adapter is reported to the
            // user directly.
            if (mImageAdapter == null || mImageAdapter.getCount() == 0)
                Toast.makeText(getActivity(),
                        getActivity().getString(R.string.no_media_file_available), Toast.LENGTH_SHORT)
                        .show();
        }
        return mView;
    }

    private void setView() {

        change_rg = (RadioGroup) mView.findViewById(R.id.change_rg);
        mImageGridView = (GridView) mView.findViewById(R.id.gridViewFromMediaChooser);
        choose_size_bt = (Button) mView.findViewById(R.id.choose_size_bt);
        choose_print_bt = (Button) mView.findViewById(R.id.choose_print_bt);

        // The size buttons are built after a 100 ms delay; showSizes divides the radio group's
        // measured width, which is 0 until the group has been laid out.
        UIHandler.sendEmptyMessageDelayed(0, 100, new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                // With no size list, the radio group stays empty and the item click loop later
                // relabels nothing.
                if (App.sizeList != null) {
                    showSizes(App.sizeList);
                }
                return false;
            }
        });
    }

    /**
     * Builds one radio button per size. Each label shows the size value plus the number that
     * ImageFragment.getLengthBySize returns for the selection, e.g. value 6 with a result of 3
     * gives "6寸(3)".
     */
    private void showSizes(SizeBean[] modelAttributes) {

        // Clears earlier buttons so repeated calls don't append duplicates.
        change_rg.removeAllViews();
        for (int i = 0; i < modelAttributes.length; i++) {
            RadioButton rb = (RadioButton) getActivity().getLayoutInflater().inflate(
                    R.layout.radio_button_showphoto, null);
            int length = ImageFragment.getLengthBySize(App.selectedMediaModelList,
                    modelAttributes[i].getValue());
            rb.setText(modelAttributes[i].getValue() + "寸" + "(" + length + ")");
            rb.setTag(R.id.model_attribute_id, modelAttributes[i]);
            // The id is the loop index, so the change listener can look the button up with
            // getChildAt(checkedId).
            rb.setId(i);

            // Splits the usable width evenly; e.g. a 720 px group with 20 px left padding gives
            // 680, and two sizes give 340 px per button. The left padding is doubled, so the right
            // padding is taken to equal it.
            int gridWidth = change_rg.getWidth() - change_rg.getPaddingLeft() * 2;
            int itemWidth = gridWidth / modelAttributes.length;
            rb.setWidth(itemWidth);
            rb.setHeight(getResources().getDimensionPixelSize(R.dimen.height_80));
            change_rg.addView(rb);
            // Pre-checks the button matching the current global size. This runs before the change
            // listener is set, so it does not fire chooseSize or the main callback.
            if (modelAttributes[i].getValue() == ChoosePhotosFragment.SIZE_CHOOSE_NOW) {
                rb.setChecked(true);
            }
        }
        change_rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Reads the SizeBean stored in the button's tag rather than parsing the label
                // text.
                SizeBean size = (SizeBean) ((RadioButton) group.getChildAt(checkedId)).getTag(R.id.model_attribute_id);
                ImageFragmentForBuket.this.chooseSize(size.getValue());

                if (mCallbackForMain != null) {
                    mCallbackForMain.onBuketChooseSize(checkedId);
                }
            }
        });
    }

    /**
     * Offers only the values 4 and 6. Picking one sets the global size and redraws the grid, then
     * closes the dialog; touching outside cancels without a change.
     */
    public void showChooseDialog(Activity act) {
        View dialog_view = act.getLayoutInflater().inflate(
                R.layout.size_choose_alert, null);
        // A new dialog and view are made on each call, and the field always holds the latest one
        // so the click handlers dismiss the right dialog.
        chooseSizeDialog = new Dialog(act, R.style.transparentFrameWindowStyle);
        chooseSizeDialog.setContentView(dialog_view, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
        chooseSizeDialog.setCanceledOnTouchOutside(true);
        chooseSizeDialog.show();

        TextView four_tv = (TextView) dialog_view.findViewById(R.id.four_tv);
        TextView six_tv = (TextView) dialog_view.findViewById(R.id.six_tv);

        four_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseSize(4);
                chooseSizeDialog.dismiss();
            }
        });
        six_tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                chooseSize(6);
                chooseSizeDialog.dismiss();

            }
        });
    }

    /**
     * Changes only the size used for photos toggled from now on; already selected photos keep
     * their chooseSize. refresh redraws the cells so they can show the new state.
     */
    private void chooseSize(int size) {
        ChoosePhotosFragment.SIZE_CHOOSE_NOW = size;
        refresh();
    }

    private void setLisListener() {
        choose_size_bt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showChooseDialog(getActivity());
            }
        });
        choose_print_bt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showChoosePrintDialog(getActivity());
            }
        });

    }

    public static void setOnBuketChooseSizeListener(
            BuketChooseSizeListener listener) {
        mCallbackForMain = listener;
    }

    /**
     * Offers three views of the loaded photos: all of them, or the subsets
     * AppUtil.getPhotosByIsPrint returns for true and for false. Each choice replaces the grid's
     * list and closes the dialog.
     */
    public void showChoosePrintDialog(Activity act) {
        View dialog_view = act.getLayoutInflater().inflate(
                R.layout.print_choose_alert, null);
        choosePrintDialog = new Dialog(act, R.style.transparentFrameWindowStyle);
        choosePrintDialog.setContentView(dialog_view, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
        choosePrintDialog.setCanceledOnTouchOutside(true);
        choosePrintDialog.show();

        TextView all_tv = (TextView) dialog_view.findViewById(R.id.all_tv);
        TextView is_print_tv = (TextView) dialog_view.findViewById(R.id.is_print_tv);
        TextView not_print_tv = (TextView) dialog_view.findViewById(R.id.not_print_tv);

        all_tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                chooseAll(act, allModelList);
                choosePrintDialog.dismiss();
            }
        });
        is_print_tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                choosePrint(act, true, allModelList);
                choosePrintDialog.dismiss();
            }
        });
        not_print_tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                choosePrint(act, false, allModelList);
                choosePrintDialog.dismiss();
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();

        // A "name" argument limits the grid to that bucket; without one, every non-temp bucket is
        // shown. This runs on every start, but setAdapter rebuilds the list only when no list or
        // adapter exists yet.
        if (getArguments() != null
                && getArguments().getString("name") != null) {
            initPhoneImages(getArguments().getString("name"));
        } else {
            initPhoneImages();
        }
    }

    private void choosePrint(Context con, boolean isPrint, ArrayList<MediaModel> allList) {

        refresh(con, AppUtil.getPhotosByIsPrint(isPrint, allList));
    }

    /**
     * Redraws the cells with the current list; it does not reload from MediaStore.
     */
    public void refresh() {

        if (mImageAdapter != null && mGalleryModelList != null) {
            mImageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The list is stored even when no adapter exists yet, so item clicks read from the same list
     * the adapter was given and grid positions match list indices.
     */
    public void refresh(Context con, ArrayList<MediaModel> list) {
        mGalleryModelList = list;
        if (mImageAdapter == null) {
            return;
        }
        mImageAdapter.setmGalleryModelList(mGalleryModelList);

        mImageAdapter.notifyDataSetChanged();
    }

    private void chooseAll(Context con, ArrayList<MediaModel> list) {
        refresh(con, list);
    }

    /**
     * Queries images whose bucket display name equals the given name, passing it as a selection
     * argument, newest first by date taken.
     */
    private void initPhoneImages(String bucketName) {

        try {
            String bucket = bucketName;
            String searchParams = "bucket_display_name = ?";
            String[] columns = {MediaStore.MediaColumns.DATA,
                    MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_TAKEN};
            mImageCursor = getActivity().getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
                    searchParams, new String[]{bucket},
                    MediaStore.Images.Media.DATE_TAKEN + " DESC");
            // setAdapter copies everything it needs out of the cursor, so the cursor can be closed
            // in the finally block. A failed query is only printed, which leaves the grid as it
            // was.
            setAdapter(mImageCursor);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mImageCursor != null) {
                mImageCursor.close();
            }
        }
    }

    public void initPhoneImages() {

        try {
            String[] columns = {MediaStore.MediaColumns.DATA,
                    MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_TAKEN};
            // Leaves out buckets whose display name contains "temp"; no selection arguments are
            // needed.
            String searchParams = "bucket_display_name not like \"%temp%\"";

            mImageCursor = getActivity().getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
                    searchParams, null,
                    MediaStore.Images.Media.DATE_TAKEN + " DESC");

            setAdapter(mImageCursor);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mImageCursor != null) {
                mImageCursor.close();
            }
        }

    }

    /**
     * Restores a photo's selection state from the global list, matching by MediaModel.equals. When
     * a match is found, both status and chooseSize are copied from it. With an empty or null list,
     * status is forced to false. With a non-empty list and no match, the model keeps the status it
     * was built with.
     */
    public void checkAndSetMediaModelStatu(final MediaModel galleryModel) {

        if (App.selectedMediaModelList != null && App.selectedMediaModelList.size() > 0) {
            for (int i = 0; i < App.selectedMediaModelList.size(); i++) {
                if (App.selectedMediaModelList.get(i).equals(galleryModel)) {
                    galleryModel.status = App.selectedMediaModelList.get(i).status;
                    galleryModel.chooseSize = App.selectedMediaModelList.get(i).chooseSize;
                    break;
                }
            }
        } else {
            galleryModel.status = false;
        }

    }

    private void setAdapter(Cursor imagecursor) {
        if (null != imagecursor && imagecursor.getCount() > 0) {
            // The model list is built only once. While a list and adapter exist, a new cursor is
            // ignored and the cells are just redrawn, so photos added later do not show until a
            // new adapter is made.
            if (null == mGalleryModelList || null == mImageAdapter) {
                mGalleryModelList = new ArrayList<MediaModel>();
                for (int i = 0; i < imagecursor.getCount(); i++) {
                    imagecursor.moveToPosition(i);
                    int dataColumnIndex = imagecursor
                            .getColumnIndex(MediaStore.Images.Media.DATA);
                    int dateTakenColumnIndex = imagecursor
                            .getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
                    Long date = imagecursor.getLong(dateTakenColumnIndex);
                    MediaModel galleryModel = new MediaModel(imagecursor
                            .getString(dataColumnIndex).toString(), false);
                    // Rows whose file no longer exists on disk are skipped, so the list can be
                    // shorter than the cursor count.
                    File file = new File(galleryModel.old_url);
                    if (file.exists()) {
                        galleryModel.time = DateUtil.long2Str(date, "yyyy-MM-dd");
                        galleryModel.time = DateUtil.formatTimeString2(date);
                        // Stores the date taken as an eight-digit year-month-day number, so
                        // sorting by the numeric value sorts by day.
                        galleryModel.time_id = Long
                                .parseLong(DateUtil.long2Str(date, "yyyyMMdd"));

                        checkAndSetMediaModelStatu(galleryModel);
                        mGalleryModelList.add(galleryModel);
                    } else {
                        L.v(TAG, "文件不存在");
                    }

                }
                // The full list is kept as allModelList before any print filter replaces
                // mGalleryModelList.
                allModelList = mGalleryModelList;
                mImageAdapter = new GridViewAdapter<MediaModel>(getActivity(), 0,
                        mGalleryModelList, false);
                mImageGridView.setAdapter(mImageAdapter);
            } else {
                mImageAdapter.notifyDataSetChanged();
            }
        } else {
            // A null or empty cursor only shows a toast; any existing adapter and list are left in
            // place.
            Toast.makeText(getActivity(), getActivity().getString(R.string.no_media_file_available), Toast.LENGTH_SHORT).show();
        }

        // The listener is set on every call, including after an empty result, and replaces any
        // earlier one.
        mImageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                final MediaModel galleryModel = mGalleryModelList.get(position);
                // Photos that cannot be uploaded are never toggled; the user gets the cannot-print
                // message instead.
                if (galleryModel.isCanUpload()) {

                    // In a test build, selecting a new photo is refused once the global list holds
                    // App.count items. Deselecting still works, e.g. with App.count 20 and 20
                    // selected, tapping a selected photo removes it.
                    if (App.isTested && galleryModel.status == false
                            && App.selectedMediaModelList.size() >= App.count) {
                        T.showLong(getActivity(), "内测版本最多选择"
                                + App.count + "张照片");
                        return;

                    } else {
                        galleryModel.status = !galleryModel.status;
                        // Stamps the current global size on the photo on every toggle, including a
                        // deselect.
                        galleryModel.chooseSize = ChoosePhotosFragment.SIZE_CHOOSE_NOW;

                        // Keeps the global selection list in step with the toggle. Removal relies
                        // on MediaModel.equals, the same match checkAndSetMediaModelStatu uses.
                        if (galleryModel.status) {
                            App.selectedMediaModelList.add(galleryModel);
                        } else {
                            App.selectedMediaModelList.remove(galleryModel);
                        }
                        if (null != mCallback)
                            mCallback.onImageSelected(
                                    App.selectedMediaModelList.size(),
                                    galleryModel);
                        // Recomputes each size button's count label after the selection has
                        // changed, in the same format showSizes uses.
                        for (int i = 0; i < change_rg.getChildCount(); i++) {
                            RadioButton rb = (RadioButton) change_rg.getChildAt(i);
                            SizeBean sizeBean = (SizeBean) rb.getTag(R.id.model_attribute_id);
                            int length = ImageFragment.getLengthBySize(
                                    App.selectedMediaModelList,
                                    sizeBean.getValue());
                            rb.setText(sizeBean.getValue() + "寸" + "(" + length
                                    + ")");
                        }

                        mImageAdapter.notifyDataSetChanged();
                    }
                } else {
                    T.showShort(getActivity(), getResources()
                            .getString(R.string.canntprint));
                }
            }
        });

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The hosting activity must implement OnImageSelectedListener; otherwise attaching
            // fails with a ClassCastException that names the activity.
            mCallback = (OnImageSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnImageSelectedListener");
        }
    }

}
