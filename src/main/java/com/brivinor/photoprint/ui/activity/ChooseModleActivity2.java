/*
 * Builds the print-option screen. It fetches the available print sizes from the server and groups
 * the globally selected photos into one shopping cart per size. It then shows a row for each cart
 * and saves the carts and their photos to the local database before opening a new order or the
 * cart screen. The success callback of the size request sets the order: it fills sizeList, creates
 * the single paper and material options, builds the carts, and then renders them. Carts are also
 * cached in App.mShoppingCartList, keyed by size value, so a later visit reuses their ids and only
 * refreshes their photo lists.
 */
package com.brivinor.photoprint.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brivinor.photoprint.R;
import com.brivinor.photoprint.base.App;
import com.brivinor.photoprint.base.BaseActivity;
import com.brivinor.photoprint.base.Constants;
import com.brivinor.photoprint.entity.Result;
import com.brivinor.photoprint.po.MaterialBean;
import com.brivinor.photoprint.po.MediaModel;
import com.brivinor.photoprint.po.PageBean;
import com.brivinor.photoprint.po.ShoppingCart;
import com.brivinor.photoprint.po.SizeBean;
import com.brivinor.photoprint.service.MyRequestCallBack;
import com.brivinor.photoprint.ui.fragment.ImageFragment;
import com.brivinor.photoprint.util.AppUtil;
import com.brivinor.photoprint.util.JsonUtils;
import com.brivinor.photoprint.util.L;
import com.brivinor.photoprint.util.T;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@ContentView(R.layout.choose_modle_activity2)
public class ChooseModleActivity2 extends BaseActivity {
	protected static final String TAG = "ChooseModleActivity";
	/**
	 * Static reference to the latest instance, set in onCreate; the size-failure toast and
	 * saveOnePic use it as their Context.
	 */
	public static Activity act;

	/**
	 * Set only by a successful GET_INFO response; while it is null, getShoppingCarList builds no
	 * carts and shows a toast instead.
	 */
	SizeBean[] sizeList;// 尺寸

	/**
	 * One-element arrays that onSuccess fills with a default paper and material whose second value
	 * is "0.0"; those entries become mPageBean and mMaterialBean.
	 */
	PageBean[] pageList = new PageBean[1];// 纸张

	MaterialBean[] materialList = new MaterialBean[1];// 材质
	@ViewInject(R.id.sizeLL)
	LinearLayout sizeLL;
	@ViewInject(R.id.papeGP)
	RadioGroup papeGP;
	@ViewInject(R.id.materialGP)
	RadioGroup materialGP;
	@ViewInject(R.id.title_bar)
	View title_bar;

	Dialog mDialog;

	/**
	 * Current paper and material choices; getShoppingCarList reads both for the cart description,
	 * so they must be set before it runs, as onSuccess does.
	 */
	PageBean mPageBean;

	MaterialBean mMaterialBean;

	/**
	 * Photos written by the last saveShoppingCartList call; the list is replaced by a new one on
	 * every save.
	 */
	List<MediaModel> allMediaModels;
	/**
	 * Carts built for this screen, at most one per size that has selected photos; passed to
	 * NewOrderActivity as a parcelable list.
	 */
	List<ShoppingCart> mShoppingCartList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before the content view is set, and ViewUtils.inject
		// sets it from the @ContentView annotation on the line after the next one.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		act = this;
		ViewUtils.inject(this);
		// 显示标题栏
		App.initBar(this, title_bar,
				getResources().getString(R.string.SelectModleActivity), "购物车",
				true, true, R.drawable.ic_goodscart_top_right_48);
		// The rest of the screen is built from the size list this request returns, inside its
		// success callback.
		getAllSizeFromNet();
	}

	private void getView() {
	}

	/**
	 * Inflates one shoppingcart_in_order row per cart into sizeLL, showing the description, unit
	 * price and photo count. A row whose data throws is reported by toast and not added. The
	 * progress indicator is hidden afterwards, even when there are no carts.
	 */
	private void showShoppingCarView() {
		if (mShoppingCartList != null) {
			for (ShoppingCart mShoppingCart : mShoppingCartList) {
				ViewHolder vh = new ViewHolder();
				View v = ChooseModleActivity2.this.getLayoutInflater().inflate(
						R.layout.shoppingcart_in_order, null);
				ViewUtils.inject(vh, v);
				try {
					vh.sizeView.setText(mShoppingCart.getProp());
					vh.priceView.setText("￥" + mShoppingCart.getSize().getPrice()+"/张");
					vh.selectTV.setText( mShoppingCart.getMedialist().size() + "张");
					sizeLL.addView(v);
				} catch (Exception e) {
					T.showShort(ChooseModleActivity2.this, "显示商品信息出错" + e.getMessage());
				}
			}
		}
		hideProgress();

	}

	/**
	 * Holds the views that ViewUtils.inject(vh, v) binds inside one inflated cart row.
	 */
	private class ViewHolder {
		@ViewInject(R.id.size_img)
		ImageView size_img;
		@ViewInject(R.id.sizeView)
		TextView sizeView;
		@ViewInject(R.id.priceView)
		TextView priceView;
		@ViewInject(R.id.selectTV)
		TextView selectTV;
	}

	/**
	 * Rebuilds mShoppingCartList from scratch and skips sizes with no selected photos. A size
	 * without a cached cart gets a new cart with a fresh id from AppUtil.getID(), its photo count
	 * and a description. A cached cart keeps its id and description and only has its photo list
	 * replaced. In both cases the cart is stored back in App.mShoppingCartList under the size
	 * value.
	 */
	private void getShoppingCarList() {
		mShoppingCartList = new ArrayList<ShoppingCart>();
		if (sizeList != null) {
			for (int i = 0; i < sizeList.length; i++) {
				List<MediaModel> mlist = getShoppingCarMediaModelListBysize(sizeList[i]
						.getValue());
				if (mlist.size() > 0) {
					if (App.mShoppingCartList == null
							|| App.mShoppingCartList.get(sizeList[i].getValue()) == null) {
						ShoppingCart mShoppingCart = new ShoppingCart(mlist, App.user,
								0, sizeList[i],
								getShoppingCarMediaModelListBysize(sizeList[i]
										.getValue()).size());
						String mShoppingCartId = AppUtil.getID();
						mShoppingCart.setShoppingCartId(mShoppingCartId);
						// For size value 6 with paper text P and material text M, this gives
						// "6寸PM照片".
						mShoppingCart.setProp(sizeList[i].getValue() + "寸"
								+ mPageBean.getValue() + mMaterialBean.getValue()
								+ "照片");
						mShoppingCartList.add(mShoppingCart);
						App.mShoppingCartList.put(sizeList[i].getValue(),
								mShoppingCart);
					} else {
						ShoppingCart mShoppingCart = App.mShoppingCartList
								.get(sizeList[i].getValue());
						mShoppingCart
								.setMedialist(getShoppingCarMediaModelListBysize(sizeList[i]
										.getValue()));
						mShoppingCartList.add(mShoppingCart);
						App.mShoppingCartList.put(sizeList[i].getValue(),
								mShoppingCart);
					}
				}
			}
		} else {
			T.showShort(act, "获取尺寸失败");
		}
		
		
	}

	/**
	 * Filters the global selection by chooseSize and returns a new list, which may be empty but is
	 * never null, so callers can test size() directly.
	 */
	public ArrayList<MediaModel> getShoppingCarMediaModelListBysize(int size) {
		ArrayList<MediaModel> mMediaModelList = new ArrayList<MediaModel>();
		for (MediaModel mediaModel : App.selectedMediaModelList) {
			if (mediaModel.chooseSize == size) {
				mMediaModelList.add(mediaModel);
			}
		}
		return mMediaModelList;
	}

	/**
	 * Users with id -1 are sent to login, with NO_LONGIN_ACTION recording where to return;
	 * otherwise the task saves the carts and then opens a new order.
	 */
	@OnClick(R.id.save_order_bt)
	public void submitOrder(View view) {
		if (App.user.getId() == -1) {
			Intent intent = new Intent(this, LoginActivity.class);
			App.NO_LONGIN_ACTION = "isToChooseModleActivity";
			startActivity(intent);
		} else {
			new SaveShoppingCartTask().execute("submitOrder");
		}
	}

	/**
	 * Same login gate as submitOrder. isFromChooseModel is raised before the cart screen opens and
	 * lowered again in onStart when this screen becomes visible.
	 */
	@OnClick(R.id.bt_preview_cart)
	public void gotoShoppingCart(View view) {
		if (App.user.getId() == -1) {
			Intent intent = new Intent(this, LoginActivity.class);
			App.NO_LONGIN_ACTION = "isToShoppingCarActivity";
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, ShoppingCarActivity.class);
			App.isFromChooseModel = true;
			startActivity(intent);
		}
	}

	/**
	 * Confirmation dialog: the re-choose button only dismisses it, while the confirm button calls
	 * getOneGood with the given action and then dismisses.
	 */
	private void showAlertDialog(int size, final String action) {
		View dialog_view = getLayoutInflater().inflate(
				R.layout.choose_modle_alert, null);
		mDialog = new Dialog(this, R.style.transparentFrameWindowStyle);
		mDialog.setContentView(dialog_view, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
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
				getOneGood(action);
				mDialog.dismiss();
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		App.isFromChooseModel = false;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Posts to GET_INFO using App's shared cookie store, with the inner callback wrapped by
	 * MyRequestCallBack. On code 200, the "list" entry of the result map is converted to
	 * SizeBean[] and shared through App.sizeList. The options and carts are then built in the
	 * order their data depends on. Any other code only hides the progress indicator.
	 */
	private void getAllSizeFromNet() {
		HttpUtils http = new HttpUtils();
		http.configCookieStore(App.preferencesCookieStore);
		http.send(HttpRequest.HttpMethod.POST, Constants.GET_INFO, null,
				new MyRequestCallBack(this, new RequestCallBack<String>() {

					@Override
					public void onStart() {
						showProgress();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						L.v(TAG, "responseInfo:" + responseInfo.result);
						hideProgress();
						Result resultBean = JsonUtils.readValue(
								responseInfo.result, Result.class);
						switch (Integer.valueOf(resultBean.getCode())) {
						case 200:
							Map<?, ?> map = resultBean.getResult();
							sizeList = JsonUtils.getObjectMapper()
									.convertValue(map.get("list"),
											SizeBean[].class);
							App.sizeList = sizeList;
							L.v(TAG, sizeList.length + "");

							// The paper and material options come from string resources, not from
							// the response.
							pageList[0] = new PageBean(getResources()
									.getString(R.string.photo_paper), "0.0");
							materialList[0] = new MaterialBean(getResources()
									.getString(R.string.photo_mat), "0.0");
							mPageBean = pageList[0];
							mMaterialBean = materialList[0];
							showPages(pageList);
							showMaterials(materialList);
							// Must follow the assignment of mPageBean and mMaterialBean above,
							// because the cart descriptions read them.
							getShoppingCarList();
							showShoppingCarView();
							break;

						default:
							break;
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {
					}
				}, true));
	}

	private void showSizes(SizeBean[] entitys) {

	}

	/**
	 * Converts dp to pixels using screen density, rounded to nearest: 10dp at density 1.5 gives
	 * (int)(15 + 0.5) = 15.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	// 显示纸张
	private void showPages(PageBean[] pageList) {
		for (int i = 0; i < pageList.length; i++) {
			RadioButton rb = (RadioButton) getLayoutInflater().inflate(
					R.layout.radio_button, null);
			rb.setText(pageList[i].getValue());
			rb.setTag(R.id.model_attribute_id, pageList[i]);
			rb.setId(i);
			int gridWidth = papeGP.getWidth() - papeGP.getPaddingLeft() * 2;
			int itemWidth = gridWidth / 3;
			rb.setWidth(itemWidth);
			rb.setHeight(getResources().getDimensionPixelSize(
					R.dimen.height_80));
			rb.setChecked(true);
			papeGP.addView(rb);
		}
		papeGP.getChildAt(0).setSelected(true);
	}

	// 显示材质
	private void showMaterials(MaterialBean[] materialList) {
		for (int i = 0; i < materialList.length; i++) {
			RadioButton rb = (RadioButton) getLayoutInflater().inflate(
					R.layout.radio_button, null);
			rb.setText(materialList[i].getValue());
			rb.setTag(R.id.model_attribute_id, materialList[i]);
			rb.setId(i);
			int gridWidth = papeGP.getWidth() - papeGP.getPaddingLeft() * 2;
			int itemWidth = gridWidth / 3;
			rb.setWidth(itemWidth);
			rb.setHeight(getResources().getDimensionPixelSize(
					R.dimen.height_80));
			rb.setChecked(true);
			materialGP.addView(rb);
		}
		materialGP.getChildAt(0).setSelected(true);
	}

	/**
	 * Same login gate as submitOrder; after a successful save, the task clears the selection and
	 * goes to the cart screen.
	 */
	@OnClick(R.id.addInShoppingCart_bt)
	private void addInShoppingCart(View v) {
		if (App.user.getId() == -1) {
			Intent intent = new Intent(this, LoginActivity.class);
			App.NO_LONGIN_ACTION = "isToChooseModleActivity";
			startActivity(intent);
		} else {
			new SaveShoppingCartTask().execute("addInShoppingCart");
		}
	}

	/**
	 * Saves the carts in onPreExecute, which runs on the UI thread before doInBackground.
	 * doInBackground only records the action, and onPostExecute branches on it.
	 */
	private class SaveShoppingCartTask extends AsyncTask<String, Integer, String> {
		/**
		 * fileSize sets the progress bar maximum and the "0/n" counter text in showProgressDialog.
		 */
		int fileSize;
		Dialog mProgressDialog;
		TextView title_tv;
		TextView progress_tv;
		ProgressBar progressbar_updown;
		String action = "";
		int downLoadFileSize = 0;

		/**
		 * Consumes the first back-key event so back cannot dismiss the dialog; repeated presses
		 * and other keys are passed on.
		 */
		DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getRepeatCount() == 0) {
					return true;
				} else {
					return false;
				}
			}
		};

		/**
		 * Full-screen progress dialog that ignores outside touches and the back key; its child
		 * views are looked up from the inflated layout after show().
		 */
		private void showProgressDialog() {
			View dialog_view = ChooseModleActivity2.this.getLayoutInflater()
					.inflate(R.layout.progress_alert, null);
			mProgressDialog = new Dialog(ChooseModleActivity2.this,
					R.style.transparentFrameWindowStyle);
			mProgressDialog.setContentView(dialog_view,
					new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.MATCH_PARENT));
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setOnKeyListener(keylistener);
			mProgressDialog.show();

			title_tv = (TextView) dialog_view.findViewById(R.id.title_tv);
			progress_tv = (TextView) dialog_view.findViewById(R.id.progress_tv);
			progressbar_updown = (ProgressBar) dialog_view
					.findViewById(R.id.progressbar_updown);
			progressbar_updown.setMax(fileSize);
			progress_tv.setText("0/" + fileSize);
		}

		/**
		 * Database errors are printed and swallowed, so onPostExecute still navigates even if
		 * saving failed.
		 */
		@Override
		protected void onPreExecute() {
			try {
				saveShoppingCartList();
			} catch (DbException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected String doInBackground(String... params) {
			// The action is stored for onPostExecute; the null result is not read there.
			action = params[0];
			return null;
		}

		/**
		 * Removes each cart and its photo rows from the database.
		 */
		@Override
		protected void onCancelled() {
			for (ShoppingCart mShoppingCart : mShoppingCartList) {
				deleteShoppingCarList(mShoppingCart);
			}
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Any action other than "submitOrder" takes the add-to-cart path.
			if (action.equals("submitOrder")) {
				gotoNewOrder();
			} else {
				// Clearing both the selection and the cart cache means the next visit to this
				// screen builds carts with new ids.
				App.selectedMediaModelList.clear(); // 选择完照片后确定后清除数据
				App.mShoppingCartList.clear();
				ImageFragment.clearAll(); // 选择完照片后确定后清除数据,清楚掉不需要的集合

				ImageFragment.refresh();
				// Passing null is fine, since gotoShoppingCart never reads its view argument; the
				// other photo screens and this one are then finished through their static act
				// references.
				gotoShoppingCart(null);
				if (PhotoResultActivity.act != null) {
					PhotoResultActivity.act.finish();
				}

				if (PhotoShowActivity.act != null) {
					PhotoShowActivity.act.finish();
				}
				if (PhotoResultActivity2.act != null) {
					PhotoResultActivity2.act.finish();
				}

				finish();
			}
		}
	}

	/**
	 * Saves every cart and gathers all saved photos into a new allMediaModels; a null cart list
	 * saves nothing.
	 */
	private void saveShoppingCartList() throws DbException {
		allMediaModels = new ArrayList<MediaModel>();
		if (mShoppingCartList != null) {
			for (ShoppingCart mShoppingCart : mShoppingCartList) {
				saveShoppingCart(mShoppingCart);
			}
		}
	}

	/**
	 * saveOrUpdate writes the cart row, then every photo row with its id is deleted, so the
	 * current photo list replaces what was stored. Each photo's uploadInfo points at the database
	 * copy of the cart when one is found, otherwise at the in-memory cart. saveBindingId then
	 * saves the photo with that binding.
	 */
	private void saveShoppingCart(ShoppingCart mShoppingCart)
			throws DbException {
		App.dbUtils.saveOrUpdate(mShoppingCart);

		App.dbUtils.delete(MediaModel.class, WhereBuilder.b("shopping_cart_id",
				"=", mShoppingCart.getShoppingCartId()));
		for (MediaModel mediaModel : mShoppingCart.getMedialist()) {
			ShoppingCart mShoppingCartDB = App.dbUtils.findFirst(Selector.from(ShoppingCart.class).where(
					"shopping_cart_id", "=", mShoppingCart.getShoppingCartId()));
			if (mShoppingCartDB == null) {
				mediaModel.uploadInfo = mShoppingCart;
			} else {
				mediaModel.uploadInfo = mShoppingCartDB;
			}
			App.dbUtils.saveBindingId(mediaModel);

			allMediaModels.add(mediaModel);

		}
	}

	/**
	 * Builds a copy path under the app's external Pictures directory as
	 * UPLOAD_PATH/<cartId>_temp/<name>, where the name is the last "/" segment of old_url. For
	 * example, /a/b/c.jpg with cart id X gives .../UPLOAD_PATH/X_temp/c.jpg. The image is loaded
	 * through AppUtil.getImage(url, 1024, 768), saved and recycled only when AppUtil.isSaved
	 * returns false. On IOException, new_url is reset to null.
	 */
	private void saveOnePic(MediaModel mm) {
		try {
			String url = mm.old_url;
			String mFileName = url.split("/")[url.split("/").length - 1];
			String mFilePath = act.getExternalFilesDir(
					Environment.DIRECTORY_PICTURES)
					+ "/"
					+ Constants.UPLOAD_PATH
					+ "/"
					+ mm.uploadInfo.getShoppingCartId() + "_temp";
			mm.new_url = mFilePath + "/" + mFileName;
			if (!AppUtil.isSaved(mm)) {
				L.v(TAG, "还没有压缩过图片");
				Bitmap mBitmap = AppUtil.getImage(url,
						1024.0f, 768.0f);
				AppUtil.saveFile(mBitmap, mFilePath, mFileName);
				mBitmap.recycle();
			} else {
				L.v(TAG, "图片已经压缩过,不必重复压缩");
			}
		} catch (IOException e) {
			mm.new_url = null;
			e.printStackTrace();
		}
	}

	private void getOneGood(String action) {
	}

	/**
	 * Each delete has its own try, so a failure removing the cart row still lets its photo rows be
	 * removed.
	 */
	private void deleteShoppingCarList(ShoppingCart mShoppingCart) {
		try {
			App.dbUtils.delete(mShoppingCart);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			App.dbUtils.delete(MediaModel.class, WhereBuilder.b(
					"shopping_cart_id", "=", mShoppingCart.getShoppingCartId()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The raw ArrayList cast matches how getShoppingCarList creates mShoppingCartList.
	 */
	private void gotoNewOrder() {
		Intent intent = new Intent(this, NewOrderActivity.class);
		intent.putParcelableArrayListExtra("mShoppingCartList",
				(ArrayList) mShoppingCartList);
		startActivity(intent);
	}

}
