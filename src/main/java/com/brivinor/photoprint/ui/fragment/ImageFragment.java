/*
 * Shows the phone's photos in a grid so the user can tick photos for printing, tag each one with
 * the current print size and filter the grid by print state. The photo list and its adapter are
 * static, so the static helpers here change the same models the grid draws. Selections are kept in
 * App.selectedMediaModelList and the current size in ChoosePhotosFragment.SIZE_CHOOSE_NOW.
 * onCreateView inflates once, then setView loads the photos and fetches sizes from the server,
 * which become radio buttons labelled with per-size selection counts. Each tap toggles a photo,
 * recounts the labels and reports the new count to any attached OnImageSelectedListener.
 */
package com.brivinor.photoprint.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brivinor.photoprint.R;
import com.brivinor.photoprint.adapter.GridViewAdapter;
import com.brivinor.photoprint.base.App;
import com.brivinor.photoprint.base.BaseFragment;
import com.brivinor.photoprint.base.Constants;
import com.brivinor.photoprint.entity.Result;
import com.brivinor.photoprint.po.MediaModel;
import com.brivinor.photoprint.po.ShoppingCart;
import com.brivinor.photoprint.po.SizeBean;
import com.brivinor.photoprint.service.MyRequestCallBack;
import com.brivinor.photoprint.util.AppUtil;
import com.brivinor.photoprint.util.JsonUtils;
import com.brivinor.photoprint.util.L;
import com.brivinor.photoprint.util.T;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The instance is retained across activity recreation, so mView and the grid built on first
 * creation are reused by later onCreateView calls.
 */
public class ImageFragment extends BaseFragment {
	protected static final String TAG = "ImageFragment";
	private View mView;
	/**
	 * Static so that static callers such as chooseOne, setIsprint and clearAll reach the models
	 * the grid shows; refresh(Context, list) swaps in a filtered list, so this may hold only part
	 * of App.mAllModelList.
	 */
	public static ArrayList<MediaModel> mGalleryModelList = new ArrayList<MediaModel>();
	/**
	 * Created only by setAdapter; chooseOne and refresh(Context, list) dereference it without a
	 * null check, so setAdapter must have run before they are called.
	 */
	public static GridViewAdapter<MediaModel> mImageAdapter;
	private GridView mImageGridView;
	/**
	 * Held in static fields so the static dialog builders' click listeners can dismiss the dialog
	 * they belong to.
	 */
	static Dialog chooseSizeDialog;
	static Dialog choosePrintDialog;
	private OnImageSelectedListener mCallback;// 相册界面回调
	/**
	 * Set in setLisListener to the fragment tagged "ChoosePhotosFragment" when one exists; it gets
	 * the selection count after each tap and after delNow.
	 */
	private OnImageSelectedListener mCallbackForFragment;// 分区界面回调
	Button choose_size_bt;
	Button choose_print_bt;
	Button delButton;
	private RadioGroup change_rg;
	LayoutInflater mInflater;

	public interface OnImageSelectedListener {
		public void onImageSelected(int size, MediaModel mediaModel);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/**
	 * Retaining the instance keeps mView alive, which is why onCreateView only inflates when mView
	 * is null.
	 */
	public ImageFragment() {
		super();
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// First creation: inflate, find views and wire listeners once; later calls skip this and
		// reuse the same view tree.
		if (mView == null) {
			mInflater = inflater;
			mView = mInflater.inflate(R.layout.view_grid_layout_media_chooser,
					container, false);
			setView();
			setLisListener();
		} else {
			// A reused view still belongs to the previous container; Android refuses to add a view
			// that already has a parent, so it is detached first.
			ViewGroup parent = (ViewGroup) mView.getParent();
			if (parent != null) {
				parent.removeView(mView);
			}
			// Warns the user when the reused grid has no photos to show.
			if (mImageAdapter == null || mImageAdapter.getCount() == 0) {
				Toast.makeText(getActivity(),
						getActivity().getString(R.string.no_media_file_available),
						Toast.LENGTH_SHORT).show();
			}
		}
		return mView;
	}

	/**
	 * 从后台获取所有尺寸
	 */
	public void getAllSizeFromNet(final Context context) {
		// The request shares App.preferencesCookieStore so the server sees the session cookies
		// kept elsewhere in the app.
		HttpUtils http = new HttpUtils();
		http.configCookieStore(App.preferencesCookieStore);
		http.send(HttpRequest.HttpMethod.POST, Constants.GET_INFO, null,
				new MyRequestCallBack(context, new RequestCallBack<String>() {
					@Override
					public void onStart() {
						// Before the request runs, sizes cached in the local database are loaded
						// into App.sizeList so onFailure still has something to show.
						try {
							List<SizeBean> findAll = App.dbUtils
									.findAll(SizeBean.class);
							if (findAll != null) {
								App.sizeList = findAll
										.toArray(new SizeBean[findAll.size()]);
							}
						} catch (DbException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						L.v(TAG, "responseInfo:" + responseInfo.result);
						Result resultBean = JsonUtils.readValue(
								responseInfo.result, Result.class);
						// The code string is parsed as an int; only 200 is handled, and any other
						// code leaves the radio group and the cache as they were.
						switch (Integer.valueOf(resultBean.getCode())) {
						case 200:
							// 更换尺寸
							Map<?, ?> map = resultBean.getResult();
							// The "list" entry of the result map is converted to SizeBean[] and
							// replaces the cached sizes.
							App.sizeList = JsonUtils.getObjectMapper()
									.convertValue(map.get("list"),
											SizeBean[].class);
							if (App.sizeList != null) {
								showSizes(App.sizeList);
							} else {
								T.showShort(getActivity(), "尺寸获取失败");
								// Leaving here skips the database rewrite, so a bad payload does
								// not wipe the stored sizes.
								break;
							}
							int length = App.sizeList.length;
							try {
								// All rows are deleted before the new sizes are saved, so the
								// table ends up matching the server list; a DbException is only
								// printed, while App.sizeList already holds the new values.
								App.dbUtils.deleteAll(SizeBean.class);
								for (int i = 0; i < length; i++) {
									App.dbUtils.saveOrUpdate(App.sizeList[i]);
								}
							} catch (DbException e) {
								e.printStackTrace();
							}
							break;
						default:
							break;
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// Network failure falls back to the sizes loaded from the database in
						// onStart, if there were any.
						if (App.sizeList != null) {
							showSizes(App.sizeList);
						} else {
							T.showShort(getActivity(), "尺寸获取失败");
						}
						L.v(TAG, msg);
					}
				}, false));
	}

	/**
	 * 初始化控件，延时加载照片并获取尺寸
	 */
	private void setView() {
		delButton = (Button) mView.findViewById(R.id.delButton);
		if (App.selectedMediaModelList.size() > 0) {
			delButton.setVisibility(View.GONE);
		} else {
			delButton.setVisibility(View.GONE);
		}
		choose_size_bt = (Button) mView.findViewById(R.id.choose_size_bt);
		choose_print_bt = (Button) mView.findViewById(R.id.choose_print_bt);
		change_rg = (RadioGroup) mView.findViewById(R.id.change_rg);
		if (mImageGridView == null) {
			mImageGridView = (GridView) mView
					.findViewById(R.id.gridViewFromMediaChooser);
		}
		// Reuses the loaded photos when the list is non-empty and the device photo count still
		// equals App.mAllModelList's size; otherwise the photos are reloaded and a new adapter is
		// built.
		UIHandler.sendMessageAtTime(new Message(), 1000, new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (ImageFragment.mGalleryModelList.size() > 0
						&& AppUtil.getPhotosSize(getActivity()) == App.mAllModelList
								.size()) {
					initPhoneImages();
				} else {
					AppUtil.initPhoneImages(getActivity());
					setAdapter();
				}
				return false;
			}
		});
		// The size fetch runs later through UIHandler, and getActivity() is read only when the
		// message is handled.
		UIHandler.sendEmptyMessageDelayed(0, 100, new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				getAllSizeFromNet(getActivity());
				return false;
			}
		});
	}

	/**
	 * 展示尺寸
	 * 
	 * @param modelAttributes
	 */
	private void showSizes(SizeBean[] modelAttributes) {
		// The group is looked up again and cleared, so repeated calls replace the buttons instead
		// of adding duplicates.
		change_rg = null;
		change_rg = (RadioGroup) mView.findViewById(R.id.change_rg);
		change_rg.removeAllViews();
		for (int i = 0; i < modelAttributes.length; i++) {
			RadioButton rb = (RadioButton) getActivity().getLayoutInflater()
					.inflate(R.layout.radio_button_showphoto, null);
			// Labels show the value and how many selected photos carry it; for example, value 6
			// with two selected photos of chooseSize 6 reads "6寸(2)".
			int length = getLengthBySize(App.selectedMediaModelList,
					modelAttributes[i].getValue());
			rb.setText(modelAttributes[i].getValue() + "寸" + "(" + length + ")");
			rb.setTag(R.id.model_attribute_id, modelAttributes[i]);
			// The button id equals its index, which lets onCheckedChanged and onChooseSize pass
			// checkedId straight to getChildAt.
			rb.setId(i);
			// The inner width is split evenly; a 720 px group with 20 px left padding and two
			// sizes gives (720 - 40) / 2 = 340 px per button.
			int gridWidth = change_rg.getWidth() - change_rg.getPaddingLeft()
					* 2;
			int itemWidth = gridWidth / modelAttributes.length;
			rb.setWidth(itemWidth);
			rb.setHeight(getResources().getDimensionPixelSize(
					R.dimen.height_80));
			rb.setCompoundDrawables(getResources().getDrawable(
					R.drawable.boder), null, null, null);
			// The button for the current size starts checked; the listener is attached only after
			// the loop, so this initial check does not call chooseSize.
			if (modelAttributes[i].getValue() == ChoosePhotosFragment.SIZE_CHOOSE_NOW) {
				rb.setChecked(true);
			}
			change_rg.addView(rb);
		}
		// 尺寸切换
		change_rg
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// checkedId is the child index because ids were set to the loop index.
						RadioButton rb = (RadioButton) change_rg
								.getChildAt(checkedId);
						if (rb == null) {
							T.showShort(getActivity(), "3获取尺寸失败");
						} else {
							SizeBean size = (SizeBean) rb
									.getTag(R.id.model_attribute_id);
							if (size == null) {
								T.showShort(getActivity(), "4获取尺寸失败");
							} else {
								chooseSize(size.getValue());
							}
						}
					}
				});
	}

	/**
	 * 设置监听
	 */
	@SuppressWarnings("unused")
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
		// 获取到对应的Fragment
		if (getFragmentManager().findFragmentByTag("ChoosePhotosFragment") != null) {
			try {
				mCallbackForFragment = (OnImageSelectedListener) getFragmentManager()
						.findFragmentByTag("ChoosePhotosFragment");
			} catch (ClassCastException e) {
				throw new ClassCastException(toString()
						+ " must implement OnImageSelectedListener");
			}
		}
		delButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAlertDialog();
			}
		});

		// 在这里配置回调接口，并在方法中绑定回调。
		ImageFragmentForBuket.BuketChooseSizeListener mCallbackForMain = new ImageFragmentForBuket.BuketChooseSizeListener() {

			@Override
			public void onBuketChooseSize(int checkedId) {
				onChooseSize(checkedId);
			}
		};
		ImageFragmentForBuket.setOnBuketChooseSizeListener(mCallbackForMain);
	}

	/**
	 * 删除时的提示框
	 */
	private void showAlertDialog() {
		// Confirmation before clearing every selection; only the confirm button calls delNow, and
		// the other one just closes the dialog.
		View dialog_view = getActivity().getLayoutInflater().inflate(
				R.layout.cancel_choose_alert, null);
		final Dialog mDialog = new Dialog(getActivity(),
				R.style.transparentFrameWindowStyle);
		mDialog.setContentView(dialog_view, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.show();
		TextView re_choose_bt = (TextView) dialog_view
				.findViewById(R.id.re_choose_bt);
		TextView sumbit_sure_bt = (TextView) dialog_view
				.findViewById(R.id.sumbit_sure_bt);
		re_choose_bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		sumbit_sure_bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				delNow();
				mDialog.dismiss();
			}
		});
	}

	/**
	 * 全部取消
	 */
	public void delNow() {
		// Statuses are reset and the grid redrawn before the global list is emptied; the fragment
		// callback then gets a count of 0 and a null model.
		clearAll();
		refresh();
		App.selectedMediaModelList.clear();
		delButton.setVisibility(View.GONE);
		if (mCallbackForFragment != null) {

			mCallbackForFragment.onImageSelected(
					App.selectedMediaModelList.size(), null);
		}
	}

	/**
	 * 每当Fragment对用户可见的时候调用,做刷新显示（哪些被选中了）
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Uses the same reuse test as setView: when the cached photos are still valid the grid is
		// only redrawn, otherwise photos are reloaded and a new adapter is built.
		if (mGalleryModelList.size() > 0
				&& AppUtil.getPhotosSize(getActivity()) == App.mAllModelList
						.size()) {
			mImageAdapter.notifyDataSetChanged();
		} else {
			UIHandler.sendMessageAtTime(new Message(), 1000, new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					AppUtil.initPhoneImages(getActivity());
					setAdapter();
					return false;
				}
			});
		}
		// Selections may have changed while this fragment was hidden, so every size label is
		// recounted.
		if (change_rg != null) {
			for (int i = 0; i < change_rg.getChildCount(); i++) {
				RadioButton rb = (RadioButton) change_rg.getChildAt(i);
				SizeBean sizeBean = (SizeBean) rb
						.getTag(R.id.model_attribute_id);
				int length = getLengthBySize(App.selectedMediaModelList,
						sizeBean.getValue());
				rb.setText(sizeBean.getValue() + "寸" + "(" + length + ")");
			}
		}
	}

	/**
	 * 重新选择的时候，需要刚才选定的出现 选定照片改变状态
	 * 
	 * @param galleryModel
	 */
	public static void chooseOne(MediaModel galleryModel) {
		// Every equal model in the grid list has its status toggled (not set) and takes the chosen
		// size from the passed model.
		for (MediaModel mMediaModel : mGalleryModelList) {
			if (mMediaModel.equals(galleryModel)) {
				mMediaModel.status = !mMediaModel.status;
				mMediaModel.chooseSize = galleryModel.chooseSize;
			}
		}
		mImageAdapter.notifyDataSetChanged();
	}

	/**
	 * 选择照片
	 */
	private void setOnItemClickListener() {
		mImageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position >= 0 && position <= mGalleryModelList.size()) {
					MediaModel galleryModel = mGalleryModelList.get(position);
					// Photos that cannot be uploaded show a toast and keep their state.
					if (galleryModel.isCanUpload() == false) {
						T.showShort(getActivity(),
								getResources().getString(R.string.canntprint));
						return;
					} else {
						// Normal builds put no limit on how many photos can be selected.
						if (!App.isTested) {
							// 如果不是内测版
							galleryModel.status = !galleryModel.status;
							// The tapped photo takes the current size whether it is being selected
							// or deselected.
							galleryModel.chooseSize = ChoosePhotosFragment.SIZE_CHOOSE_NOW;
							// 通过状态来判断是否属于已被选择的照片
							if (galleryModel.status) {
								App.selectedMediaModelList.add(galleryModel);
							} else {
								App.selectedMediaModelList.remove(galleryModel);
							}
							// 改变界面上的数字显示
							for (int i = 0; i < change_rg.getChildCount(); i++) {
								RadioButton rb = (RadioButton) change_rg
										.getChildAt(i);
								SizeBean sizeBean = (SizeBean) rb
										.getTag(R.id.model_attribute_id);
								int length = getLengthBySize(
										App.selectedMediaModelList,
										sizeBean.getValue());
								rb.setText(sizeBean.getValue() + "寸" + "("
										+ length + ")");
							}
							// 相册界面回调
							if (mCallback != null) {
								mCallback
										.onImageSelected(
												App.selectedMediaModelList
														.size(), galleryModel);
							}
							// 分区界面回调
							if (mCallbackForFragment != null) {
								mCallbackForFragment.onImageSelected(
										App.selectedMediaModelList.size(),
										galleryModel);
							}
							// The delete button stays hidden whatever the selection count is.
							if (App.selectedMediaModelList.size() > 0) {
								delButton.setVisibility(View.GONE);
							} else {
								delButton.setVisibility(View.GONE);
							}
							mImageAdapter.notifyDataSetChanged();
						} else {
							// 内测版：已选照片可取消，未达上限时才可再选
							if (galleryModel.status
									|| App.selectedMediaModelList.size() < App.count) {
								galleryModel.status = !galleryModel.status;
								galleryModel.chooseSize = ChoosePhotosFragment.SIZE_CHOOSE_NOW;
								if (galleryModel.status) {
									App.selectedMediaModelList
											.add(galleryModel);
								} else {
									App.selectedMediaModelList
											.remove(galleryModel);
								}
								for (int i = 0; i < change_rg.getChildCount(); i++) {
									RadioButton rb = (RadioButton) change_rg
											.getChildAt(i);
									SizeBean sizeBean = (SizeBean) rb
											.getTag(R.id.model_attribute_id);
									int length = getLengthBySize(
											App.selectedMediaModelList,
											sizeBean.getValue());
									rb.setText(sizeBean.getValue() + "寸" + "("
											+ length + ")");
								}
								if (mCallback != null) {
									mCallback.onImageSelected(
											App.selectedMediaModelList.size(),
											galleryModel);
								}
								if (mCallbackForFragment != null) {
									mCallbackForFragment.onImageSelected(
											App.selectedMediaModelList.size(),
											galleryModel);
								}
								if (App.selectedMediaModelList.size() > 0) {
									delButton.setVisibility(View.GONE);
								} else {
									delButton.setVisibility(View.GONE);
								}
								mImageAdapter.notifyDataSetChanged();
							} else {
								T.showLong(getActivity(), "内测版本最多选择"
										+ App.count + "张照片");
							}
						}
					}
				}
			}
		});
	}

	/**
	 * android照片获取和加载
	 */
	public void initPhoneImages() {
		try {
			// An existing adapter is reattached to the grid when the list, adapter and grid are
			// all present; otherwise setAdapter builds a new adapter.
			if (mGalleryModelList.size() > 0 && mImageAdapter != null
					&& mImageGridView != null) {
				mImageGridView.setAdapter(mImageAdapter);
				mImageAdapter.notifyDataSetChanged();
				setOnItemClickListener();
			} else {
				setAdapter();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 将列表中与传入照片相同的照片设为其尺寸和给定的选中状态
	 * 
	 * @param galleryModel
	 * @param status
	 */
	public static void checkAndSetMediaModelStatu(MediaModel galleryModel,
			boolean status) {
		// Unlike chooseOne this sets the status to the given value rather than toggling it, and it
		// does not notify the adapter, so callers must call refresh.
		for (MediaModel galleryModel2 : mGalleryModelList) {
			if (galleryModel2.equals(galleryModel)) {
				galleryModel2.chooseSize = galleryModel.chooseSize;
				galleryModel2.setStatus(status);
			}
		}
	}

	/**
	 * 标记购物车中包含的照片的打印状态
	 * 
	 * @param mShoppingCartList
	 */
	public static void setIsprint(List<ShoppingCart> mShoppingCartList,
			boolean isPrint) {
		// A photo is flagged when any cart's media list contains it; photos found in no cart keep
		// their previous flag, and the grid is not redrawn here.
		for (int i = 0; i < mGalleryModelList.size(); i++) {
			for (int j = 0; j < mShoppingCartList.size(); j++) {
				if (mShoppingCartList.get(j).getMedialist()
						.contains(mGalleryModelList.get(i))) {
					mGalleryModelList.get(i).setPrint(isPrint);
				}
			}
		}
	}

	/**
	 * 清除所有的照片的状态 修改照片的状态值为false
	 */
	public static void clearAll() {
		// Only status is reset; each photo's chooseSize and print flag stay as they were, and no
		// redraw happens.
		for (int i = 0; i < mGalleryModelList.size(); i++) {
			mGalleryModelList.get(i).setStatus(false);
		}
	}

	/**
	 * 刷新相册显示
	 */
	public static void refresh() {
		if (mImageAdapter != null && mGalleryModelList != null) {
			mImageAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 刷新当前界面并同时与所传递过来的数据绑定
	 * 
	 * @param context
	 * @param list
	 */
	@SuppressWarnings("static-access")
	public static void refresh(Context context, ArrayList<MediaModel> list) {
		// Replaces the static list reference, so later taps, chooseOne and clearAll act on the
		// filtered list until another call swaps it again.
		mGalleryModelList = list;
		mImageAdapter.setmGalleryModelList(list);
		mImageAdapter.notifyDataSetChanged();
	}

	/**
	 * 相册适配并创建照片存储对象
	 */
	private void setAdapter() {
		// The adapter wraps the current static list by reference, and the tap listener is attached
		// each time a new adapter is set.
		mImageAdapter = new GridViewAdapter<MediaModel>(getActivity(), 0,
				mGalleryModelList, false);
		mImageGridView.setAdapter(mImageAdapter);
		setOnItemClickListener();
	}

	/**
	 * Offers only the sizes 4 and 6, whatever size list the server returned.
	 */
	public static void showChooseDialog(final Activity activity) {
		View dialog_view = activity.getLayoutInflater().inflate(
				R.layout.size_choose_alert, null);
		chooseSizeDialog = new Dialog(activity,
				R.style.transparentFrameWindowStyle);
		chooseSizeDialog.setContentView(dialog_view, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		chooseSizeDialog.setCanceledOnTouchOutside(true);
		chooseSizeDialog.show();
		TextView four_tv = (TextView) dialog_view.findViewById(R.id.four_tv);
		TextView six_tv = (TextView) dialog_view.findViewById(R.id.six_tv);
		four_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Changes the size given to later taps and redraws the grid; photos already
				// selected keep their own chooseSize.
				ImageFragment.chooseSize(4);
				chooseSizeDialog.dismiss();
			}
		});
		six_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ImageFragment.chooseSize(6);
				chooseSizeDialog.dismiss();
			}
		});
	}

	public static void showChoosePrintDialog(final Activity activity) {
		View dialog_view = activity.getLayoutInflater().inflate(
				R.layout.print_choose_alert, null);
		choosePrintDialog = new Dialog(activity,
				R.style.transparentFrameWindowStyle);
		choosePrintDialog.setContentView(dialog_view, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		choosePrintDialog.setCanceledOnTouchOutside(true);
		choosePrintDialog.show();
		TextView all_tv = (TextView) dialog_view.findViewById(R.id.all_tv);
		TextView is_print_tv = (TextView) dialog_view
				.findViewById(R.id.is_print_tv);
		TextView not_print_tv = (TextView) dialog_view
				.findViewById(R.id.not_print_tv);
		// "All" shows every photo, while the other two options show only printed or only unprinted
		// photos, using AppUtil.getPhotosByIsPrint on App.mAllModelList.
		all_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				chooseAll(activity, App.mAllModelList);
				choosePrintDialog.dismiss();
			}
		});
		is_print_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				choosePrint(activity, true, App.mAllModelList);
				choosePrintDialog.dismiss();
			}
		});
		not_print_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				choosePrint(activity, false, App.mAllModelList);
				choosePrintDialog.dismiss();
			}
		});
	}

	/**
	 * 设置当前选择的尺寸并刷新
	 * 
	 * @param size
	 */
	private static void chooseSize(int size) {
		// The size is global, shared with ChoosePhotosFragment, and sets chooseSize for photos
		// tapped afterwards.
		ChoosePhotosFragment.SIZE_CHOOSE_NOW = size;
		refresh();
	}

	private static void choosePrint(Context context, boolean isPrint,
			ArrayList<MediaModel> allList) {
		refresh(context,
				AppUtil.getPhotosByIsPrint(isPrint,
						allList));
	}

	static private void chooseAll(Context context, ArrayList<MediaModel> list) {
		refresh(context, list);
	}

	/**
	 * Counts the models whose chooseSize equals size; an empty list gives 0.
	 */
	public static int getLengthBySize(List<MediaModel> list, int size) {
		int i = 0;
		for (MediaModel mMediaModel : list) {
			if (mMediaModel.chooseSize == size) {
				i++;
			}
		}
		return i;
	}

	// 回传 接口
	private ChooseSizeListener mCallback2;

	public interface ChooseSizeListener {
		public void onChooseSize(int checkedId);
	}

	/**
	 * The index is the button id set in showSizes; an index with no child gives null and is
	 * ignored, and checking a button fires the group listener, which calls chooseSize.
	 */
	public void onChooseSize(int checkedId) {
		RadioButton rb = (RadioButton) change_rg.getChildAt(checkedId);
		if (rb != null)
			rb.setChecked(true);
	}

}
