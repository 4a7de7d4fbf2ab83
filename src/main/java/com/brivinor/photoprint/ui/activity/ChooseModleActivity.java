/*
 * Lets the user pick a print size, paper and finish for the photos in App.selectedMediaModelList,
 * then either add them to the shopping cart or order them at once. On creation it posts to the
 * info endpoint and fills the size group from the returned list; the paper and finish groups come
 * from fixed one-entry arrays. Both action buttons need a logged-in user and a checked size, and
 * they may first show a confirmation dialog. getOneGood registers the item with the server and
 * builds a ShoppingCart from the returned id. SaveShoppingCartTask then compresses each photo into
 * a per-cart folder, stores the cart and its media in the database, and opens either the new-order
 * screen or the cart.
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
import com.brivinor.photoprint.service.MyRequestParams;
import com.brivinor.photoprint.ui.fragment.ImageFragment;
import com.brivinor.photoprint.util.AppUtil;
import com.brivinor.photoprint.util.JsonUtils;
import com.brivinor.photoprint.util.L;
import com.brivinor.photoprint.util.T;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@ContentView(R.layout.choose_modle_activity)
public class ChooseModleActivity extends BaseActivity   {
	 protected static final String TAG = "ChooseModleActivity";
	 @ViewInject(R.id.title_bar)
     View title_bar;
	 @ViewInject(R.id.sizeGP)
     RadioGroup sizeGP;
	 @ViewInject(R.id.papeGP)
     RadioGroup papeGP;
	 @ViewInject(R.id.materialGP)
     RadioGroup materialGP;
	 Dialog mDialog;
	 
	 /**
	  * Holds the most recently created instance; checkingSavePics and saveOnePic resolve the
	  * external pictures folder through it, so onCreate must have set it first.
	  */
	 public static Activity act;
	 
     /**
      * The paper and finish choices each have a single option; no listener is attached to their
      * groups, so the prop text built later uses mPageBean and mMaterialBean as created here.
      */
     PageBean[] pageList = new PageBean[]{new PageBean("柯达金彩","1.0")};
     PageBean mPageBean = new PageBean("柯达金彩","1.0");
     MaterialBean[] materialList = new MaterialBean[]{new MaterialBean("光面","1.0")};
     MaterialBean mMaterialBean = new MaterialBean("光面","1.0");
     SizeBean[] sizeList;
     /**
      * Stays null until the user checks a size; both order buttons refuse to go on while it is
      * null.
      */
     SizeBean mSize;
     /**
      * Built in getOneGood's success path and read by SaveShoppingCartTask and gotoNewOrder.
      */
     ShoppingCart mShoppingCart;
     List<ShoppingCart> mShoppingCartList;
     
	@Override  
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState); 
    	// Assigned before anything else so that static lookups through act work in later
    	// callbacks.
    	act = this;
    	ViewUtils.inject(this);
    	App.initBar(this, title_bar, getResources().getString(R.string.SelectModleActivity), "购物车", true,true,R.drawable.ic_goodscart_top_right_48);
    	// The request is asynchronous; the size buttons appear only when the response arrives.
    	// Attaching the listener to the group now still works, because it also covers buttons
    	// added later.
    	getAllSizeFromNet();
    	setListeners();
    }  
    
    private void setListeners() {
    	sizeGP.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {     
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
			   // checkedId is used as a child index. This holds because showSizes gives each
			   // button the id i and adds the buttons in order, so the third size has id 2 and
			   // sits at child 2.
			   mSize = (SizeBean)((RadioButton)group.getChildAt(checkedId)).getTag(R.id.model_attribute_id);
			}
		});     
	}

	@OnClick(R.id.btn_submitOrder)  
    public void submitOrder(View view){
		// An id of -1 means no one is logged in; NO_LONGIN_ACTION tells the login screen where to
		// return.
		if(App.user.getId() == -1){
  	    	Intent intent = new Intent(ChooseModleActivity.this,LoginActivity.class);
  	        App.NO_LONGIN_ACTION="isToChooseModleActivity";
  	        startActivity(intent);
  	    }else{
	    	if(mSize==null){
	    		T.showShort(getApplicationContext(), "请选择尺寸");
	    		
	    	}else{
	    		//最小尺寸为4寸且所选尺寸不同时,先弹框确认
	    		int size = AppUtil.getMinSize(App.selectedMediaModelList);
	    		// Only a smallest selected photo size of 4 can trigger the dialog. Example:
	    		// minimum 4 with 4 chosen orders directly, minimum 4 with 6 chosen asks first, and
	    		// minimum 5 orders directly whatever size is chosen.
	    		if(size == 4){
	    			if(mSize.getValue()==size){
	    				getOneGood("submitOrder");
	    			}else{
	    				showAlertDialog(size,"submitOrder");
	    			}
	    		}else{
	    			getOneGood("submitOrder");
	    		}
		    	
	    	}
  	    }
    }
    
    @OnClick(R.id.btn_gotoShoppingCart)  
    public void gotoShoppingCart(View view){
    	if(App.user.getId() == -1){
  	    	Intent intent = new Intent(ChooseModleActivity.this,LoginActivity.class);
  	        App.NO_LONGIN_ACTION="isToShoppingCarActivity";
  	        startActivity(intent);
  	    }else{
  	    	Intent intent = new Intent(ChooseModleActivity.this,ShoppingCarActivity.class);
	        // The flag is set before the cart screen starts, so that screen can see it came from
	        // here.
	        App.isFromChooseModel = true;
  	    	startActivity(intent);
  	    }
    }
	
    /**
     * "Re-choose" only closes the dialog and leaves the current selection open for change.
     * "Confirm" runs getOneGood with the same action the button passed in.
     */
    private void  showAlertDialog(int size,final String action){
    	View dialog_view = getLayoutInflater().inflate(R.layout.choose_modle_alert,null);
		mDialog = new Dialog(ChooseModleActivity.this,R.style.transparentFrameWindowStyle);
		mDialog.setContentView(dialog_view, new LinearLayout.LayoutParams(
		android.view.ViewGroup.LayoutParams.FILL_PARENT,
		android.view.ViewGroup.LayoutParams.FILL_PARENT));
		// Tapping outside behaves like choosing again: nothing is submitted.
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.show();
		
		TextView re_choose_bt = (TextView) dialog_view.findViewById(R.id.re_choose_bt); 
		TextView sumbit_sure_bt = (TextView) dialog_view.findViewById(R.id.sumbit_sure_bt); 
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


	private void getAllSizeFromNet(){
    	
    	HttpUtils http = new HttpUtils();
    	http.configCookieStore(App.preferencesCookieStore);
    	// Posts with no parameters; the shared cookie store carries the session.
    	http.send(HttpRequest.HttpMethod.POST,	Constants.GET_INFO, null,  
                new MyRequestCallBack(ChooseModleActivity.this,new RequestCallBack<String>(){

        			@Override
        			public void onStart() {
        				showProgress();
        			}
        			
        			@Override
        			public void onSuccess(ResponseInfo<String> responseInfo) {
        				L.v(TAG,"responseInfo:"+responseInfo.result);
        				hideProgress();
        				Result resultBean = JsonUtils.readValue(responseInfo.result, Result.class);
        				// Only code 200 builds the option groups. With any other code the screen
        				// shows no options, so no size can be checked.
        				switch(Integer.valueOf(resultBean.getCode())){
        				case 200:
        					Map<?, ?> map = resultBean.getResult();
        					// Jackson converts the "list" entry of the result map straight into a
        					// SizeBean array.
        					sizeList = JsonUtils.getObjectMapper().convertValue(map.get("list"), SizeBean[].class);
        					L.v(TAG,sizeList.length+"");
        					showSizes(sizeList);
        					// Paper and finish are shown only once the sizes have loaded
        					// successfully.
        					showPages(pageList);
        					showMaterials(materialList);
        					break;
        				default:
        	            	break;
        				}
        			}
        			
        			@Override
        			public void onFailure(HttpException error, String msg) {
        			}
                }));
    }
    
    /**
     * The layout is chosen by position, not by size value. Position 0 uses the four-inch layout,
     * position 1 the six-inch layout, and positions 2 to 14 the default layout.
     */
    private void showSizes(SizeBean[] sizes) {
    	//xml档
    	int[] layoutIds = new int[] {R.layout.radio_button_size_four,
    		R.layout.radio_button_size_six,
    		R.layout.radio_button_size_defalut,
    		R.layout.radio_button_size_defalut,
    		R.layout.radio_button_size_defalut,
    		R.layout.radio_button_size_defalut,
    		R.layout.radio_button_size_defalut,
    		R.layout.radio_button_size_defalut,
    		R.layout.radio_button_size_defalut,
    		R.layout.radio_button_size_defalut,
    		R.layout.radio_button_size_defalut,
    		R.layout.radio_button_size_defalut,
    		R.layout.radio_button_size_defalut,
    		R.layout.radio_button_size_defalut,
    		R.layout.radio_button_size_defalut};
    	for (int i=0;i<sizes.length;i++) {
    		
    		RadioButton rb = (RadioButton) getLayoutInflater().inflate(layoutIds[i], null);
    		rb.setText(sizes[i].getValue()+"寸(￥"+sizes[i].getPrice()+")" );
    		rb.setTag(R.id.model_attribute_id, sizes[i]);
		    rb.setId(i);
		    // Splits the group's inner width evenly. Example: width 1080 with left padding 20
		    // gives 1040, so four sizes get 260 each. Right padding is assumed to equal the left.
		    int gridWidth = sizeGP.getWidth() - sizeGP.getPaddingLeft() * 2; 
		    int itemWidth = gridWidth / sizes.length;
		    rb.setWidth(itemWidth);
		    rb.setHeight(getResources().getDimensionPixelSize(R.dimen.height_300));
		    sizeGP.addView(rb);
		    
		    try {
				// Each size is cached in the database. A database error is only logged, and the
				// button is still shown.
				App.dbUtils.saveOrUpdate(sizes[i]);
			} catch (DbException e) {
				e.printStackTrace();
			}
    	}
	}
    
    /**
     * Converts dp to pixels, rounding to nearest: 7dp at density 1.5 gives 10.5 + 0.5 = 11.
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    } 
    
    private void showPages(PageBean[] pages) {
    	for (int i=0;i<pages.length;i++) {
    		RadioButton rb = (RadioButton) getLayoutInflater().inflate(R.layout.radio_button, null);
    		rb.setText(pages[i].getValue());
    		rb.setTag(R.id.model_attribute_id, pages[i]);
    		rb.setId(i);
    		int gridWidth = papeGP.getWidth() - papeGP.getPaddingLeft() * 2; 
    		// Each button takes a third of the width whatever the count, so up to three fit on a
    		// row.
    		int itemWidth = gridWidth / 3;
    		rb.setWidth(itemWidth);
    		rb.setHeight(getResources().getDimensionPixelSize(R.dimen.height_80));
    		// Every button is checked; with the single fixed entry, that one option shows as
    		// chosen.
    		rb.setChecked(true);
    		papeGP.addView(rb);
    	}
    	// Also marks the first child as selected, a view state separate from checked, for any
    	// selected-state styling.
    	papeGP.getChildAt(0).setSelected(true);
    }
    
    private void showMaterials(MaterialBean[] materials) {
    	for (int i=0;i<materials.length;i++) {
    		RadioButton rb = (RadioButton) getLayoutInflater().inflate(R.layout.radio_button, null);
    		rb.setText(materials[i].getValue());
    		rb.setTag(R.id.model_attribute_id, materials[i]);
    		rb.setId(i);
    		// The width is measured on the paper group, so the finish buttons match the paper
    		// buttons in size.
    		int gridWidth = papeGP.getWidth() - papeGP.getPaddingLeft() * 2; 
    		int itemWidth = gridWidth / 3;
    		rb.setWidth(itemWidth);
    		rb.setHeight(getResources().getDimensionPixelSize(R.dimen.height_80));
    		rb.setChecked(true);
    		materialGP.addView(rb);
    	}
    	materialGP.getChildAt(0).setSelected(true);
    }
    
    /**
     * Follows the same login, size and dialog checks as submitOrder; only the action string passed
     * on differs.
     */
    @OnClick(R.id.btn_addInShoppingCart)  
	private void addInShoppingCart(View v) {
    	 //1.判断用户是否登录,如果没登录,提示去登录
    	//2.如果登录添加商品到购物车
    	if(App.user.getId() == -1){
    		Intent intent = new Intent(ChooseModleActivity.this,LoginActivity.class);
		    App.NO_LONGIN_ACTION="isToChooseModleActivity";
		    startActivity(intent);
    	}else{
	    	if(mSize==null){
	    		T.showShort(getApplicationContext(), "请选择尺寸");
	    		
	    	}else{
	    		//最小尺寸为4寸且所选尺寸不同时,先弹框确认
	    		int size = AppUtil.getMinSize(App.selectedMediaModelList);
	    		if(size == 4){
	    			if(mSize.getValue()==size){
	    				getOneGood("addInShoppingCart");
	    			}else{
	    				showAlertDialog(size,"addInShoppingCart");
	    			}
	    		}else{
	    			getOneGood("addInShoppingCart");
	    		}
		    	
	    	}
    	}
	}
    
    /**
     * Runs on the task's background thread after every photo has been compressed.
     */
    private void saveShoppingCart() throws DbException{
    	// Stale files are removed before the rows are rewritten.
    	checkingSavePics();
    	App.dbUtils.saveOrUpdate(mShoppingCart);
    	// Deleting the media rows of this cart id first means saving the same cart again does not
    	// duplicate them.
    	App.dbUtils.delete(MediaModel.class, WhereBuilder.b("shopping_cart_id", "=", mShoppingCart.getShoppingCartId()));
    	for (MediaModel mMediaModel : App.selectedMediaModelList) {
    		// Each media row is bound to the stored cart row when one exists, falling back to the
    		// in-memory cart, before saveBindingId writes it.
    		ShoppingCart mShoppingCartDB = App.dbUtils.findFirst(Selector.from(ShoppingCart.class).where("shopping_cart_id", "=",mShoppingCart.getShoppingCartId()));
    		if(mShoppingCartDB==null){
    			mMediaModel.uploadInfo = mShoppingCart;
    		}else{
    			mMediaModel.uploadInfo = mShoppingCartDB;
    		}
			App.dbUtils.saveBindingId(mMediaModel);
		}
    	
    }

    /**
     * Deletes leftover files from this cart's temp folder, but only when the folder's file count
     * differs from the cart's media count.
     */
    private  void checkingSavePics() {
		boolean flag = true;
		String filePath = act.getExternalFilesDir(Environment.DIRECTORY_PICTURES)+"/"+Constants.UPLOAD_PATH+"/"+mShoppingCart.getShoppingCartId()+"_temp";
		File dirFile = new File(filePath);
		if(dirFile.exists()&&dirFile.isDirectory()){
			String[] picNames = dirFile.list();
			if(picNames.length != mShoppingCart.getMedialist().size()){
				List<MediaModel> mediaList = mShoppingCart.getMedialist();
				// A file is kept if its full path equals some media upload URL. Example: the
				// folder holds a.jpg, b.jpg and c.jpg, and the media point to a.jpg and b.jpg, so
				// c.jpg is deleted.
				for (String picName : picNames) {
					String hasSavePath = filePath+"/"+picName;
					// The inner loop sets the flag false on each mismatch and true with a break on
					// the first match, so after the loop it is true only when some media matched.
					for (MediaModel mMediaModel : mediaList) {
						if (hasSavePath.equals(mMediaModel.getUploadUrl())) {
							flag = true;
							break;
						} else {
							flag = false;
						}
					}
					if (!flag) {
						AppUtil.deleteFile(hasSavePath);
					}
				}
			}
		}
    }
    
    /**
     * Compresses one photo into "<pictures>/<UPLOAD_PATH>/<cartId>_temp". The file name is the
     * last path segment of old_url, so "/x/y/a.jpg" for cart 42 becomes ".../42_temp/a.jpg".
     */
    private  void saveOnePic(ShoppingCart shoppingCart, MediaModel mm){
    	Bitmap mBitmap = null;
		try {
			String url = mm.old_url;
			String mFileName = url.split("/")[url.split("/").length-1];
			String mFilePath = act.getExternalFilesDir(Environment.DIRECTORY_PICTURES)+"/"+Constants.UPLOAD_PATH+"/"+shoppingCart.getShoppingCartId()+"_temp";
			// new_url is set before the check, so AppUtil.isSaved can test the target path and
			// skip work already done.
			mm.new_url = mFilePath + "/" + mFileName;
			
			if( !AppUtil.isSaved(mm)){
				L.v(TAG, "还没有压缩过图片");
				// Passes 1024 and 768 to AppUtil.getImage. The bitmap is recycled right after
				// saving, since it is not used again.
				mBitmap = AppUtil.getImage(url, 1024f, 768f);
				AppUtil.saveFile(mBitmap, mFilePath, mFileName);
				mBitmap.recycle();
			}else{
				L.v(TAG, "图片已经压缩过,不必重复压缩");
			}
			
		} catch (IOException e) {
			// A failed write clears new_url, so the media carries no compressed path.
			mm.new_url = null;
			e.printStackTrace();
		}
    }
    
	/**
	 * onPreExecute sizes the progress dialog to the media count. doInBackground compresses each
	 * photo, reports progress and saves to the database. onPostExecute branches on the action
	 * string given to execute.
	 */
	private class SaveShoppingCartTask extends AsyncTask<String, Integer, String>{
		Dialog mProgressDialog;
	    TextView title_tv;
	    TextView progress_tv;
	    ProgressBar progressbar_updown;
	    int fileSize;
	    String action = "";
		
		private void showProgressDialog() {
			View dialog_view = getLayoutInflater().inflate(R.layout.progress_alert,null);
			mProgressDialog = new Dialog(ChooseModleActivity.this,R.style.transparentFrameWindowStyle);
			mProgressDialog.setContentView(dialog_view, new LinearLayout.LayoutParams(
			android.view.ViewGroup.LayoutParams.FILL_PARENT,
			android.view.ViewGroup.LayoutParams.FILL_PARENT));
			// The dialog cannot be dismissed by touch, and the key listener blocks Back, so the
			// user waits for all photos.
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setOnKeyListener(keylistener);
			mProgressDialog.show();
			
			title_tv = (TextView) dialog_view.findViewById(R.id.title_tv); 
			progress_tv = (TextView) dialog_view.findViewById(R.id.progress_tv);
			progressbar_updown = (ProgressBar) dialog_view.findViewById(R.id.progressbar_updown);
			progressbar_updown.setMax(fileSize);
			progress_tv.setText("0"+"/"+fileSize);  
		}
		
		DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
				// Only the first Back press is consumed; repeated key events return false and go
				// through.
				if (keyCode == KeyEvent.KEYCODE_BACK&& event.getRepeatCount() == 0) {
					return true;
				}
				return false;
			}
		};
		
		/**
		 * The counter is increased on the background thread and read in onProgressUpdate; the
		 * values passed to publishProgress are ignored there.
		 */
		int downLoadFileSize = 0;
		@Override
		protected void onPreExecute() {
			fileSize = mShoppingCart.getMedialist().size();
			showProgressDialog();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			progressbar_updown.setProgress(downLoadFileSize);
			String result = downLoadFileSize+"/"+fileSize;
			progress_tv.setText(result);
		}
		
		@Override
		protected String doInBackground(String... params) {
			try {
				action = params[0];
				// Publishing the cart globally lets a later getOneGood resend the same cart id.
				// The add-to-cart path clears it afterwards, while the order path keeps it.
				App.mShoppingCart = mShoppingCart;
				ShoppingCart shoppingCart = App.mShoppingCart;
				for (MediaModel mm : shoppingCart.getMedialist()) {
					saveOnePic(shoppingCart, mm);
					publishProgress(++downLoadFileSize);
				}
				saveShoppingCart();
            } catch (DbException e) {
                e.printStackTrace();
            }
			return null;
		}
		
		@Override
		protected void onCancelled() {
			try {
				App.dbUtils.delete(mShoppingCart);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				App.dbUtils.delete(MediaModel.class, WhereBuilder.b("shopping_cart_id", "=", mShoppingCart.getShoppingCartId()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			for (MediaModel mMediaModel : mShoppingCart.getMedialist()) {
				try {
					AppUtil.deleteFile(mMediaModel.getNew_url());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mProgressDialog.dismiss();
			// For "submitOrder" the selection is kept and a one-cart list goes to the new-order
			// screen. Any other action clears the selection and the fragment, opens the cart and
			// closes the photo screens.
			if(action.equals("submitOrder")){
				mShoppingCartList = new ArrayList<ShoppingCart>();
				mShoppingCartList.add(mShoppingCart);
				gotoNewOrder();
			}else{
				// 清空已选择的MediaModel
				App.selectedMediaModelList.clear();
				App.mShoppingCart = null;
				ImageFragment.clearAll();
				ImageFragment.refresh();
				// The user is logged in at this point, so this opens the cart screen; the view
				// argument is not used.
				gotoShoppingCart(null);
				if(PhotoResultActivity.act!=null){
					PhotoResultActivity.act.finish();
	    		}
				if(PhotoShowActivity.act!=null){
					PhotoShowActivity.act.finish();
	    		}
				if(PhotoResultActivity2.act!=null) PhotoResultActivity2.act.finish();
				finish();
			}
		}
	}
	
	/**
	 * Login is checked again because the confirmation dialog can also reach this method.
	 */
	private void getOneGood(final String action){
    	HttpUtils http = new HttpUtils();
    	http.configCookieStore(App.preferencesCookieStore);
    	MyRequestParams params = new MyRequestParams();

     	if(App.user.getId() == -1){
	    	Intent intent = new Intent(ChooseModleActivity.this,LoginActivity.class);
	        App.NO_LONGIN_ACTION="isToChooseModleActivity";
	        startActivity(intent);
	    }else {
	    	// Sends the existing cart id when there is one, otherwise an empty id.
	    	if(App.mShoppingCart!=null && App.mShoppingCart.getShoppingCartId()!=null){
	    		params.addBodyParameter("id", App.mShoppingCart.getShoppingCartId());
	    	}else{
	    		params.addBodyParameter("id", "");
	    	}
	    	params.addBodyParameter("token", App.token);
	    	params.addBodyParameter("size",mSize.getValue()+"");
	    	// Example: size 6 gives "6寸" followed by the paper value, the material value and "照片".
	    	params.addBodyParameter("prop",mSize.getValue()+"寸"+mPageBean.getValue()+mMaterialBean.getValue()+"照片");
			params.addBodyParameter("price",mSize.getPrice());
			params.addBodyParameter("photoCount", App.selectedMediaModelList.size()+"");

	    	http.send(HttpRequest.HttpMethod.POST,	Constants.GET_ONE_GOOD, params,  
	                new MyRequestCallBack(ChooseModleActivity.this,new RequestCallBack<String>(){
	        			@Override
	        			public void onStart() {
	        				showProgress();
	        			}
	        			@Override
	        			public void onSuccess(ResponseInfo<String> responseInfo) {
	        				L.v(TAG,"responseInfo:"+responseInfo.result);
	        				Result resultBean = JsonUtils.readValue(responseInfo.result, Result.class);
	        				switch(Integer.valueOf(resultBean.getCode())){
	        				case 200:
	        					try {
	        						Map<?, ?> map = resultBean.getResult();
	        						// A reply with no id only shows a toast, and no cart is built.
	        						if(map.get("id")!=null){
	        							String shoppingCartId =null;
	        							if(map.get("id")!=null){
	        								shoppingCartId = map.get("id").toString();
	        							}else{
	        								shoppingCartId = "";
	        							}
	        							
		        						// The cart is built from the current selection, the user,
		        						// the chosen size and the photo count.
		        						mShoppingCart = new ShoppingCart(App.selectedMediaModelList, App.user, 0, mSize, App.selectedMediaModelList.size());
		        					    
		        					    mShoppingCart.setShoppingCartId(shoppingCartId);//服务器返回的购物车id
		        						mShoppingCart.setProp(mSize.getValue()+"寸"+mPageBean.getValue()+mMaterialBean.getValue()+"照片");
		        					    // The progress indicator is hidden before the task starts,
		        					    // so the task's own dialog takes over.
		        					    hideProgress();
		        						
		        						new SaveShoppingCartTask().execute(action);
	        						}else{
	        							hideProgress();
	        							T.showShort(getApplicationContext(), "服务器返回商品号为null");
	        						}
	        					} catch (Exception e) {
	        						e.printStackTrace();
	        						hideProgress();
	        					} 
	        					break;
	        				default:
	        					hideProgress();
	        	            	break;
	        				}
	        			}
	        			
	        			@Override
	        			public void onFailure(HttpException error, String msg) {
	        			}
	                }));
	    }
    
    }
	
	private void gotoNewOrder() {
		Intent intent = new Intent(ChooseModleActivity.this,NewOrderActivity.class);
		// The cast holds because onPostExecute builds mShoppingCartList as an ArrayList just
		// before calling this.
		intent.putParcelableArrayListExtra("mShoppingCartList", (ArrayList<ShoppingCart>) mShoppingCartList);
		startActivity(intent);
	}
	 
   
}
