/*
 * Shows every photo in App.selectedMediaModelList in a swipeable pager of zoomable views and lets
 * the user pick a print size for each photo or delete the current one. The index nowpage is the
 * shared cursor. It is set from the launching intent, moved by page swipes and deletions, and read
 * by the title counter, the size buttons and changeSize. Whether the title and bottom bars are
 * currently hidden is stored in default SharedPreferences under "fullScreen". Each call to
 * fullScreenChange reads that flag, shows or hides the bars, then flips it. A single tap on a
 * photo toggles the bars, and three seconds after start they are hidden automatically.
 */
package com.brivinor.photoprint.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.sharesdk.framework.utils.UIHandler;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brivinor.photoprint.R;
import com.brivinor.photoprint.base.App;
import com.brivinor.photoprint.base.BaseActivity;
import com.brivinor.photoprint.po.MediaModel;
import com.brivinor.photoprint.po.SizeBean;
import com.brivinor.photoprint.ui.fragment.ImageFragment;
import com.brivinor.photoprint.util.BitmapHelp;
import com.brivinor.photoprint.util.L;
import com.brivinor.photoprint.util.MyAnimationUtil;
import com.brivinor.photoprint.util.T;
import com.brivinor.photoprint.view.HackyViewPager;
import com.uk.co.senab.photoview.PhotoView;
import com.uk.co.senab.photoview.PhotoViewAttacher;

import java.util.ArrayList;

@ContentView(R.layout.activity_view_pager)
public class PhotoShowActivity extends BaseActivity
{

    /**
     * The pager whose adapter is rebuilt by every showView call.
     */
    @ViewInject(R.id.view_pager)
    private HackyViewPager mViewPager;

    @ViewInject(R.id.delButton)
    View delButton;

    @ViewInject(R.id.leftContainer)
    View leftContainer;

    @ViewInject(R.id.myTitleText)
    TextView myTitleText;

    @ViewInject(R.id.change_rg)
    RadioGroup change_rg;

    @ViewInject(R.id.title_bar)
    View title_bar;

    @ViewInject(R.id.bottom_rl)
    View bottom_rl;

    @ViewInject(R.id.con_rl)
    ViewGroup con_rl;

    /**
     * Replaced by a new instance each time showView runs, including after a deletion.
     */
    SamplePagerAdapter mSamplePagerAdapter;

    /**
     * The first layer of the fade-in transition, so a loaded bitmap fades up from nothing.
     */
    private static final ColorDrawable TRANSPARENT_DRAWABLE = new ColorDrawable(Color.TRANSPARENT);

    /**
     * Static and shared; assigned and configured inside the SamplePagerAdapter constructor, so it
     * is null until the first adapter exists.
     */
    public static BitmapUtils bitmapUtils;
    /**
     * Index into App.selectedMediaModelList of the photo on screen; it must stay within the list
     * bounds because every size and delete operation uses it.
     */
    int nowpage = 0;

    /**
     * Static reference to the running instance, set in onCreate and used by the delayed hide
     * callback.
     */
    public static Activity act;

    String TAG = "PhotoShowActivity";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ViewUtils.inject(this);
        // The launching intent must carry an extras bundle. Bundle.getInt returns 0 when "nowpage"
        // is absent, so the pager then opens on the first photo.
        nowpage = this.getIntent().getExtras().getInt("nowpage");
        // The title is the string resource followed by the counter from getNowInAll, e.g. "(1/5)".
        App.initBar(this, title_bar, getResources().getString(R.string.PhotoShowActivity)+getNowInAll(), getResources()
                .getString(R.string.next2), true, false);

        act = this;

        // Full-screen flags are set at start-up; fullScreenChange sets them again whenever the
        // bars are hidden.
        WindowManager.LayoutParams params = act.getWindow().getAttributes();
        params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        act.getWindow().setAttributes(params);
        act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        // Builds the adapter and pager before the delayed size buttons, because setChageRG reads
        // the entry at nowpage.
        showView();

        // 显示尺寸，隐藏标题
        UIHandler.sendEmptyMessageDelayed(0, 100, new Handler.Callback()
        {

            @Override
            public boolean handleMessage(Message msg)
            {
                // Runs 100 ms after onCreate and fills the size buttons from App.sizeList.
                showSizes(App.sizeList);
                return false;
            }
        });

        UIHandler.sendEmptyMessageDelayed(1, 3000, new Handler.Callback()
        {

            @Override
            public boolean handleMessage(Message msg)
            {
                // hideTitle stores false, so fullScreenChange takes its hide branch: the bars
                // disappear and the flag becomes true, so the next tap shows them again.
                hideTitle(act);
                return false;
            }
        });

    }

    private void showSizes(SizeBean[] modleAttributes)
    {
        // Clears earlier buttons so a repeated call does not stack duplicates.
        change_rg.removeAllViews();
        for (int i = 0; i < modleAttributes.length; i++)
        {
            RadioButton rb = (RadioButton) getLayoutInflater().inflate(R.layout.radio_button_showphoto2, null);
            // The label is the size value followed by the inch unit character.
            rb.setText(modleAttributes[i].getValue() + "寸");
            // The SizeBean rides on the button as a tag so the listener and setChageRG can read it
            // back.
            rb.setTag(R.id.model_attribute_id, modleAttributes[i]);
            // The id equals the child index. The checked-change listener relies on this when it
            // passes checkedId straight to getChildAt.
            rb.setId(i);
            rb.setWidth(getResources().getDimensionPixelSize(R.dimen.height_108));
            rb.setHeight(getResources().getDimensionPixelSize(R.dimen.height_80));
            change_rg.addView(rb);
        }

        // 设置尺寸选择框状态
        setChageRG();

        // 实现radioGroup选择事件
        change_rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // 获取被选中的单选按钮
                SizeBean ma = (SizeBean) ((RadioButton) group.getChildAt(checkedId)).getTag(R.id.model_attribute_id);
                // When setChageRG checks a button after this listener is attached, the same stored
                // value is written back, so the model is unchanged.
                changeSize(ma.getValue());
            }
        });
    }

    /**
     * 设置尺寸选择框状态
     */
    private void setChageRG()
    {

        // First pass: checks the button whose value equals the chooseSize stored on the current
        // photo.
        for (int i = 0; i < change_rg.getChildCount(); i++)
        {
            SizeBean ma = (SizeBean) ((RadioButton) change_rg.getChildAt(i)).getTag(R.id.model_attribute_id);

            if (App.selectedMediaModelList.get(nowpage) != null)
            {
                if (ma.getValue() == App.selectedMediaModelList.get(nowpage).chooseSize)
                    ((RadioButton) change_rg.getChildAt(i)).setChecked(true);
            }
        }

        // 根据像素值判断是否可以打印某种尺寸
        for (int i = 0; i < change_rg.getChildCount(); i++)
        {
            SizeBean ma = (SizeBean) ((RadioButton) change_rg.getChildAt(i)).getTag(R.id.model_attribute_id);
            // Second pass: a size larger than the photo's dimension is disabled. For example, with
            // dimension 6 and sizes 5, 6 and 7, only the 7 button is disabled.
            if (ma.getValue() > App.selectedMediaModelList.get(nowpage).dimension)
                ((RadioButton) change_rg.getChildAt(i)).setEnabled(false);
            else
                ((RadioButton) change_rg.getChildAt(i)).setEnabled(true);
        }
    }

    private void changeSize(int size)
    {
        // Stores the choice on the shared model object, so it persists when the user swipes away
        // and back.
        App.selectedMediaModelList.get(nowpage).chooseSize = size;
    }

    public String getNowInAll()
    {
        // One-based counter. With nowpage 2 and five photos it gives "(3/5)".
        return "(" + (nowpage + 1) + "/" + App.selectedMediaModelList.size() + ")";
    }

    @OnClick(R.id.next)
    public void next(View view)
    {

        gotoSeletModle();

    }

    /**
     * 进入选择样式页面
     */
    private void gotoSeletModle()
    {
        // Moves on only when at least one photo is selected; otherwise a toast asks the user to
        // choose pictures.
        if (App.selectedMediaModelList != null && App.selectedMediaModelList.size() > 0)
        {
            Intent intent = new Intent(PhotoShowActivity.this, ChooseModleActivity.class);
            startActivity(intent);
        }
        else
        {
            T.showShort(getApplicationContext(), "请选择图片");
            return;
        }
    }

    @OnClick(R.id.delButton)
    public void delPhoto(View view)
    {
        View dialog_view = getLayoutInflater().inflate(R.layout.cancel_choose_alert, null);
        // The dialog fills the window. Tapping outside it, or the re-choose button, dismisses it
        // without deleting.
        final Dialog mDialog = new Dialog(PhotoShowActivity.this, R.style.transparentFrameWindowStyle);
        mDialog.setContentView(dialog_view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        mDialog.setCanceledOnTouchOutside(true);

        TextView re_choose_bt = (TextView) dialog_view.findViewById(R.id.re_choose_bt);
        TextView sumbit_sure_bt = (TextView) dialog_view.findViewById(R.id.sumbit_sure_bt);
        TextView tip_tv = (TextView) dialog_view.findViewById(R.id.tip_tv);
        tip_tv.setText(getResources().getString(R.string.isCancelOne));

        re_choose_bt.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                mDialog.dismiss();
            }
        });
        sumbit_sure_bt.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Deletes before dismissing. When the last photo is removed, delNow also finishes
                // this activity.
                delNow();
                mDialog.dismiss();
            }
        });

        mDialog.show();

    }

    /**
     * 删除当前照片
     */
    private void delNow()
    {
        // Kept before removal so the removed model can still be passed to ImageFragment
        // afterwards.
        MediaModel galleryModel = App.selectedMediaModelList.get(nowpage);
        int newPageNum = 0;
        // Removing the only photo empties the list, so both this screen and PhotoResultActivity2's
        // instance are finished instead of showing an empty pager.
        if (App.selectedMediaModelList.size() == 1)
        {
            App.selectedMediaModelList.remove(0);
            T.showShort(PhotoShowActivity.this, "没有图片了，请重新选择图片");
            PhotoResultActivity2.act.finish();
            finish();
        }
        else
        {
            // When the deleted photo is not the last one, the next photo slides into the same
            // index. With five photos and nowpage 2, the index stays 2.
            if (App.selectedMediaModelList.size() > nowpage + 1) // 表示当前删除不是最后一个
            {
                newPageNum = nowpage;
            }
            else
            // 表示当前删除的是最后一个
            {
                // When the last photo is deleted, the cursor steps back one. With five photos and
                // nowpage 4, it becomes 3.
                if (App.selectedMediaModelList.size() == nowpage + 1 && nowpage > 0)
                {
                    newPageNum = nowpage - 1;
                }

            }

            App.selectedMediaModelList.remove(nowpage);
            nowpage = newPageNum;
            // Rebuilds the adapter over the shortened list and moves to the new index, then
            // refreshes the size buttons for the photo now shown.
            showView();
            setChageRG();
        }

        // Runs in both branches, after the list has already been shortened.
        ImageFragment.checkAndSetMediaModelStatu(galleryModel, false);
        ImageFragment.refresh();
    }

    /**
     * 显示view
     */
    private void showView()
    {
        myTitleText.setText(getResources().getString(R.string.PhotoShowActivity)+getNowInAll());
        // The adapter keeps a reference to App.selectedMediaModelList itself, not a copy, so its
        // count follows the shared list.
        mSamplePagerAdapter = new SamplePagerAdapter(PhotoShowActivity.this);
        mSamplePagerAdapter.setsDrawablePaths(App.selectedMediaModelList);
        mViewPager.setAdapter(mSamplePagerAdapter);
        // Must come after setAdapter so the index is valid for the new page count.
        mViewPager.setCurrentItem(nowpage);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {

            @Override
            public void onPageSelected(int position)
            {
                // The cursor is updated at once; the title and size buttons are refreshed through
                // a posted message.
                nowpage = position;

                UIHandler.sendEmptyMessage(0, new Handler.Callback()
                {

                    @Override
                    public boolean handleMessage(Message msg)
                    {
                        myTitleText.setText(getResources().getString(R.string.PhotoShowActivity)+getNowInAll());
                        // 设置尺寸选择框状态
                        setChageRG();
                        return false;
                    }
                });
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2)
            {

            }

            @Override
            public void onPageScrollStateChanged(int arg0)
            {

            }
        });
    }

    class SamplePagerAdapter extends PagerAdapter
    {

        private ArrayList<MediaModel> sDrawablePaths;
        Context mContext;

        public SamplePagerAdapter(Context con)
        {
            this.mContext = con;
            // Configures the shared loader: a default placeholder for loading and failure, RGB_565
            // to halve memory per pixel, EXIF-based auto rotation, and a maximum size scaled down
            // by 3 from the screen size.
            bitmapUtils = BitmapHelp.getBitmapUtils(mContext.getApplicationContext());

            bitmapUtils.configDefaultLoadingImage(R.drawable.loading_default);
            bitmapUtils.configDefaultLoadFailedImage(R.drawable.loading_default);
            bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
            bitmapUtils.configDefaultAutoRotation(true);
            bitmapUtils.configDefaultBitmapMaxSize(BitmapCommonUtils.getScreenSize(mContext).scaleDown(3));
        }

        @Override
        public int getCount()
        {
            // setsDrawablePaths must be called before the adapter is attached, or this throws on a
            // null list.
            return sDrawablePaths.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position)
        {
            PhotoView photoView = new PhotoView(container.getContext());

            // Loads the photo's old_url; the callback fades the bitmap in once it is ready.
            bitmapUtils.display(photoView, sDrawablePaths.get(position).old_url, new CustomBitmapLoadCallBack(photoView));

            // Now just add PhotoView to ViewPager and return it
            container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            photoView.setOnSingleTouchListener(new PhotoViewAttacher.OnSingleTouchListener()
            {

                @Override
                public void onSingleTouch()
                {
                    // A single tap toggles the title and bottom bars.
                    fullScreenChange(PhotoShowActivity.this);
                }
            });
            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // instantiateItem returns the PhotoView itself as the page key, so identity comparison
            // is enough.
            return view == object;
        }

        public ArrayList<MediaModel> getsDrawablePaths()
        {
            return sDrawablePaths;
        }

        public void setsDrawablePaths(ArrayList<MediaModel> sDrawablePaths)
        {
            this.sDrawablePaths = sDrawablePaths;
        }

    }

    public class CustomBitmapLoadCallBack extends DefaultBitmapLoadCallBack<ImageView>
    {

        private final PhotoView photoView;

        public CustomBitmapLoadCallBack(PhotoView photoView)
        {
            this.photoView = photoView;
        }

        /**
         * Progress updates are ignored.
         */
        @Override
        public void onLoading(ImageView container, String uri, BitmapDisplayConfig config, long total, long current)
        {
        }

        @Override
        public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap, BitmapDisplayConfig config,
                BitmapLoadFrom from)
        {
            // Replaces the loader's display with a 500 ms fade from transparent.
            fadeInDisplay(container, bitmap);
        }

    }

    private void fadeInDisplay(ImageView imageView, Bitmap bitmap)
    {
        final TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[] { TRANSPARENT_DRAWABLE,
                new BitmapDrawable(imageView.getResources(), bitmap) });
        imageView.setImageDrawable(transitionDrawable);
        transitionDrawable.startTransition(500);
    }

    public void hideTitle(Activity act)
    {
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(act);
        // Writing false makes the following fullScreenChange hide the bars.
        mPreferences.edit().putBoolean("fullScreen", false).commit();
        fullScreenChange(act);
    }

    public void showTitle(Activity act)
    {
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(act);
        // Writing true makes the following fullScreenChange show the bars.
        mPreferences.edit().putBoolean("fullScreen", true).commit();
        fullScreenChange(act);
    }

    public void fullScreenChange(Activity act)
    {
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(act);
        // The stored value means the bars are currently hidden. It defaults to false, so the first
        // tap hides them.
        boolean fullScreen = mPreferences.getBoolean("fullScreen", false);
        WindowManager.LayoutParams params = act.getWindow().getAttributes();
        L.v(TAG, "fullScreen的值:" + fullScreen);
        if (fullScreen)
        {
            // The views are made visible first so the show animation has something to draw.
            if (title_bar.getVisibility() != View.VISIBLE)
            {
                title_bar.setVisibility(View.VISIBLE);
                bottom_rl.setVisibility(View.VISIBLE);
            }
            // Flipped so the next call hides the bars.
            mPreferences.edit().putBoolean("fullScreen", false).commit();
            MyAnimationUtil am = new MyAnimationUtil();
            am.showView(act, title_bar, 2);
            am.showView(act, bottom_rl, 2);
        }
        else
        {
            // Re-applies the full-screen window flags before hiding the bars.
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            act.getWindow().setAttributes(params);
            act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            if (title_bar.getVisibility() == View.VISIBLE)
            {
                title_bar.setVisibility(View.GONE);
                bottom_rl.setVisibility(View.GONE);
            }
            MyAnimationUtil am = new MyAnimationUtil();
            am.hideView(act, title_bar, 2);
            am.hideView(act, bottom_rl, 2);
            // Flipped so the next call shows the bars again.
            mPreferences.edit().putBoolean("fullScreen", true).commit();
        }
    }

}
