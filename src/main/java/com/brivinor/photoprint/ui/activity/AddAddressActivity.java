/*
 * Edits one delivery address (name, phone, postcode, region, street) and saves or deletes it,
 * either only in the local database or through the server and then locally. onCreate fills the
 * fields from an optional parcelled UserAddress, then wires three cascading wheels (province,
 * city, district) that write the chosen region and its postcode into the form. saveAddress
 * validates the fields and branches on whether App.user has id -1: if so it writes straight to
 * App.dbUtils; otherwise it posts to the server and mirrors the change locally only when the reply
 * code is 200. The delete button opens a confirmation dialog that follows the same local-or-server
 * split.
 */
package com.brivinor.photoprint.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brivinor.photoprint.R;
import com.brivinor.photoprint.base.App;
import com.brivinor.photoprint.base.BaseActivity;
import com.brivinor.photoprint.base.Constants;
import com.brivinor.photoprint.entity.Result;
import com.brivinor.photoprint.po.UserAddress;
import com.brivinor.photoprint.service.MyRequestCallBack;
import com.brivinor.photoprint.service.MyRequestParams;
import com.brivinor.photoprint.util.JsonUtils;
import com.brivinor.photoprint.util.L;
import com.brivinor.photoprint.util.T;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * Serves as the listener for wheel changes, wheel taps and the delete button, so the callbacks
 * below tell their source apart by comparing the wheel or reading the view id.
 */
public class AddAddressActivity extends BaseActivity implements OnWheelChangedListener, OnClickListener,OnWheelClickedListener {
	protected static final String TAG = "AddAddressActivity";
	@ViewInject(R.id.title_bar)
	View title_bar;
	@ViewInject(R.id.ok_ib)
	TextView ok_ib;
	@ViewInject(R.id.city_rl)
	RelativeLayout city_rl;
	@ViewInject(R.id.piovince_wl)
	WheelView mViewProvince;
	@ViewInject(R.id.city_wl)
	WheelView mViewCity;
	@ViewInject(R.id.district_wl)
	WheelView mViewDistrict;
	@ViewInject(R.id.name_et)
	EditText name_et;
	@ViewInject(R.id.tel_et)
	EditText tel_et;
	@ViewInject(R.id.address_et)
	EditText address_et;
	@ViewInject(R.id.del_bt)
	Button del_bt;
	@ViewInject(R.id.del_ll)
	LinearLayout del_ll;
	
	EditText postcode_et,city_et;
	Dialog mDialog;
	/**
	 * The address being edited; null when the intent carries none, and an id of 0 means it has not
	 * been stored yet.
	 */
	UserAddress userAddress;
	
	public static interface ChooseAddressFragmentNeedRefreshListener{
		public void refreshChooseAddressFragment();
	}
	
	ChooseAddressFragmentNeedRefreshListener mChooseAddressFragmentNeedRefreshListener;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_address_activity);
		ViewUtils.inject(this); //注入view和事件
		postcode_et=(EditText) findViewById(R.id.postcode_et);
		city_et = (EditText) findViewById(R.id.city_et);
		
		// The isAdd extra picks the title and sets isFirstIn, which decides whether the first
		// focus on the region field fills in a default region.
		if (getIntent().getBooleanExtra("isAdd",false)) {
			App.initBar(this, title_bar, getResources().getString(R.string.addAddress),getResources().getString(R.string.ok),true,true);
			isFirstIn = true;
		}else{
			App.initBar(this, title_bar, getResources().getString(R.string.AddressDetail),getResources().getString(R.string.ok),true,true);
			isFirstIn = false;
		}
		
		// The order matters: showView fills the fields first, and setUpData's wheel set-up updates
		// only the current names without calling showSelectedResult, so the prefilled region and
		// postcode stay until the user moves a wheel.
		showView();
		setUpListener();
		setUpData();
	}
	
	private void showView() {
		userAddress= getIntent().getParcelableExtra("userAddress");
		if (userAddress != null) {
			name_et.setText(userAddress.getName());
			tel_et.setText(userAddress.getTel());
			postcode_et.setText(userAddress.getPostCode());
			city_et.setText(userAddress.getCity());
			address_et.setText(userAddress.getAddress());
			del_ll.setVisibility(View.VISIBLE);
		}else{
			del_ll.setVisibility(View.GONE);
		}
		
		// The wheel panel starts hidden and is shown only while the region field has focus.
		city_rl.setVisibility(View.GONE);
		del_bt.setOnClickListener(this);
		
	}
	
	/**
	 * Checks the fields in form order; the first empty one shows a toast naming it, and the method
	 * returns without saving.
	 */
	@OnClick(R.id.ok_ib)
	private void saveAddress(View v) {
		String name = name_et.getText().toString();
		String tel = tel_et.getText().toString();
		String postcode = postcode_et.getText().toString();
		String city = city_et.getText().toString();
		String address = address_et.getText().toString();
		if (name.isEmpty()) {
			T.showShort(getApplicationContext(), getString(R.string.send_to_name)+ getString(R.string.nonull));
			return;
		}
		if (tel.isEmpty()) {
			T.showShort(getApplicationContext(), getString(R.string.tel)+ getString(R.string.nonull));
			return;
		}
		if (postcode.isEmpty()) {
			T.showShort(getApplicationContext(), getString(R.string.postcode)+ getString(R.string.nonull));
			return;
		}
		if (city.isEmpty()) {
			T.showShort(getApplicationContext(), getString(R.string.city)+ getString(R.string.nonull));
			return;
		}
		if (address.isEmpty()) {
			T.showShort(getApplicationContext(), getString(R.string.address)+ getString(R.string.nonull));
			return;
		}
		// With user id -1 nothing goes to the server; the address is written only to the local
		// database.
		if (App.user.getId() == -1) {
			try {
				if (userAddress==null || userAddress.getId()==0) {
					userAddress = 
							new UserAddress(name, tel, postcode, city, address, false, App.user);
					
					// A new local record is inserted; otherwise the existing row with the same id
					// is overwritten with the edited fields.
					App.dbUtils.saveBindingId(userAddress);
				} else {
					userAddress.setName(name);
					userAddress.setTel(tel);
					userAddress.setPostCode(postcode);
					userAddress.setCity(city);
					userAddress.setAddress(address);
					userAddress.setUser(App.user);
					
					App.dbUtils.update(userAddress,WhereBuilder.b("id", "=", userAddress.getId()));
				}
				// Closes only after the database write returns; on DbException the trace is
				// printed and the screen stays open.
				finish();
			} catch (DbException e) {
				e.printStackTrace();
			}
		} else {
			if (userAddress==null || userAddress.getId()==0) {// 没有 id 的是还没存上的新地址
				userAddress = 
						new UserAddress(name, tel, postcode, city, address, false, App.user);
				
				// The server is sent the raw field values; the row stored locally is the address
				// object the server returns, not the one built above.
				saveNewAddress(name,tel,postcode,city,address);
			} else {
				userAddress.setName(name);
				userAddress.setTel(tel);
				userAddress.setPostCode(postcode);
				userAddress.setCity(city);
				userAddress.setAddress(address);
				userAddress.setUser(App.user);
				
				updateAddress();
			}
		}
		
	}

	/**
	 * Posts the already edited userAddress with its id; the local row is updated only when the
	 * reply code is 200, and any other code or a network failure just logs and keeps the screen
	 * open.
	 */
	private void updateAddress() {
		HttpUtils http = new HttpUtils();
		http.configCookieStore(App.preferencesCookieStore);
		
		MyRequestParams params = new MyRequestParams();
		params.addBodyParameter("id",String.valueOf(userAddress.getId()));
		params.addBodyParameter("city",userAddress.getCity());
		params.addBodyParameter("address",userAddress.getAddress());
		params.addBodyParameter("name",userAddress.getName());
		params.addBodyParameter("tel",userAddress.getTel());
		params.addBodyParameter("post",userAddress.getPostCode());
		// Each request reuses the shared cookie store and sends App.token with the body.
		params.addBodyParameter("token", App.token);

		http.send(HttpMethod.POST, Constants.UPDATE_NEW_ADDRESS,params,new MyRequestCallBack(this, new RequestCallBack<String>() {
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				L.v(TAG, "responseInfo:"+responseInfo.result);
				Result resultBean = JsonUtils.readValue(responseInfo.result, Result.class);
				// The code arrives as a string and is parsed to an int; only 200 has a case, so
				// other codes do nothing.
				switch (Integer.valueOf(resultBean.getCode())) {
				case 200:
					try {
						App.dbUtils.update(userAddress,WhereBuilder.b("id", "=", userAddress.getId()));
						T.showShort(getApplicationContext(), "保存成功");
						finish();
					} catch (DbException e) {
						e.printStackTrace();
					}
				break;
				}
				
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				Log.v(TAG, msg);
			}
		}));
	}

	private void saveNewAddress(String name,String tel,
			String postcode,String city,
			String address) {
		HttpUtils http = new HttpUtils();
		http.configCookieStore(App.preferencesCookieStore);
		
		MyRequestParams params = new MyRequestParams();
		params.addBodyParameter("userId",String.valueOf(App.user.getId()));
		params.addBodyParameter("city",city);
		params.addBodyParameter("address",address);
		params.addBodyParameter("name",name);
		params.addBodyParameter("tel",tel);
		params.addBodyParameter("post",postcode);
		params.addBodyParameter("token", App.token);

		http.send(HttpMethod.POST, Constants.ADD_NEW_ADDRESS,params,new MyRequestCallBack(this, new RequestCallBack<String>() {
			
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				L.v(TAG, "responseInfo:"+responseInfo.result);
				Result resultBean = JsonUtils.readValue(responseInfo.result, Result.class);
				switch (Integer.valueOf(resultBean.getCode())) {
				case 200:
					try {
						// The reply's result map holds the saved record under "address";
						// converting it with the Jackson mapper and using saveOrUpdate stores it
						// locally under the id the server gave it.
						Map<?,?> map = resultBean.getResult();
						UserAddress userAddress = JsonUtils.getObjectMapper().convertValue(map.get("address"), UserAddress.class);
						
						App.dbUtils.saveOrUpdate(userAddress);
						T.showShort(getApplicationContext(), "保存成功");
						finish();
					} catch (DbException e) {
						e.printStackTrace();
					}
				break;
				}
				
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				Log.v(TAG, msg);
			}
		}));
	}
	
	/**
	 * id is final so the callback can use it to remove the same row locally after the server
	 * confirms.
	 */
	private void delAddress(final int id) {
		HttpUtils http = new HttpUtils();
		http.configCookieStore(App.preferencesCookieStore);
		
		MyRequestParams params = new MyRequestParams();
		params.addBodyParameter("id",String.valueOf(id));
		params.addBodyParameter("token", App.token);

		http.send(HttpMethod.POST, Constants.DELETE_ADDRESS,params,new MyRequestCallBack(this, new RequestCallBack<String>() {
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				L.v(TAG, "responseInfo:"+responseInfo.result);
				Result resultBean = JsonUtils.readValue(responseInfo.result, Result.class);
				switch (Integer.valueOf(resultBean.getCode())) {
				case 200:
					try {
						App.dbUtils.delete(UserAddress.class,WhereBuilder.b("id", "=", id));
						T.showShort(getApplicationContext(), "删除成功");
						finish();
					} catch (DbException e) {
						e.printStackTrace();
					}
				break;
				}
				
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				Log.v(TAG, msg);
			}
		}));
	}
	
	/**
	 * Sets up listeners
	 */
	private void setUpListener() {
		// Wheel changed listener
		mViewProvince.addChangingListener(this);
		mViewCity.addChangingListener(this);
		mViewDistrict.addChangingListener(this);
		mViewProvince.addClickingListener(this);
		mViewCity.addClickingListener(this);
		mViewDistrict.addClickingListener(this);
		
		// With no input type the keyboard stays down and the field acts as a trigger for the wheel
		// panel.
		city_et.setInputType(InputType.TYPE_NULL);//阻止键盘弹出
		city_et.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					// Only in add mode, and only on the first focus, the field gets a fixed
					// default region and postcode; clearing the flag keeps later focuses from
					// overwriting what the user chose.
					if (isFirstIn) {
						city_et.setText("安徽省安庆市枞阳县");
						postcode_et.setText("246000");
						isFirstIn = false;
					}
					
					city_rl.setVisibility(View.VISIBLE);
					InputMethodManager imm =  (InputMethodManager)AddAddressActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides any keyboard already showing so it does not cover the wheels.
					imm.hideSoftInputFromWindow(v.getWindowToken(),0);
				}else{
					city_rl.setVisibility(View.GONE);
				}
				
			}
		});
		
	}
	
	/**
	 * Sets up initial data
	 */
	private void setUpData() {
		// The province array must be loaded before the province adapter is built and before
		// updateCities indexes into it.
		initProvinceDatas();
		mViewProvince.setViewAdapter(new ArrayWheelAdapter<String>(this, mProvinceDatas));
		// 设置可见条目数量
		mViewProvince.setVisibleItems(7);
		mViewCity.setVisibleItems(7);
		mViewDistrict.setVisibleItems(7);
		// updateCities already ends by calling updateAreas, so the next call repeats the district
		// set-up for the same city.
		updateCities();
		updateAreas();
	}
	/**
	 * Callback method to be invoked when current item changed
	 */
	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		// Changes cascade downward: a new province rebuilds the city and district wheels, a new
		// city rebuilds districts, and a new district only updates its name and postcode; every
		// branch then rewrites the two form fields.
		if (wheel == mViewProvince) {
			updateCities();
		} else if (wheel == mViewCity) {
			updateAreas();
		} else if (wheel == mViewDistrict) {
			mCurrentDistrictName = mDistrictDatasMap.get(mCurrentCityName)[newValue];
			// Postcodes are keyed by city name followed by district name, so the same district
			// name under two cities can map to different codes.
			mCurrentZipCode = mZipcodeDatasMap.get(mCurrentCityName + mCurrentDistrictName);
		}
		showSelectedResult();
	}
	
	/**
	 * Updates the district wheel
	 */
	private void updateAreas() {
		// The city index is read against the city list of the province chosen last, so
		// updateCities must have set mCurrentProviceName before this runs.
		int pCurrent = mViewCity.getCurrentItem();
		mCurrentCityName = mCitisDatasMap.get(mCurrentProviceName)[pCurrent];
		String[] areas = mDistrictDatasMap.get(mCurrentCityName);

		// A city without districts gets one blank entry so the wheel still has an item to show.
		if (areas == null) {
			areas = new String[] { "" };
		}
		mViewDistrict.setViewAdapter(new ArrayWheelAdapter<String>(this, areas));
		mViewDistrict.setCurrentItem(0);
		
		//获取县地点以及邮编
		mCurrentDistrictName = mDistrictDatasMap.get(mCurrentCityName)[0];
		mCurrentZipCode = mZipcodeDatasMap.get(mCurrentCityName + mCurrentDistrictName);
	}

	/**
	 * Updates the city wheel
	 */
	private void updateCities() {
		// Resets the city wheel to its first entry for the chosen province, then rebuilds
		// districts from that city.
		int pCurrent = mViewProvince.getCurrentItem();
		mCurrentProviceName = mProvinceDatas[pCurrent];
		String[] cities = mCitisDatasMap.get(mCurrentProviceName);
		if (cities == null) {
			cities = new String[] { "" };
		}
		mViewCity.setViewAdapter(new ArrayWheelAdapter<String>(this, cities));
		mViewCity.setCurrentItem(0);
		updateAreas();
	}
	
	

	/**
	 * True only between opening in add mode and the first focus on the region field.
	 */
	private boolean isFirstIn = false;
	/**
	 * Displays results
	 */
	private void showSelectedResult() {
		String city_et_str = null;
		//对省市进行组合，除去省市重复出现的现象
		Pattern p = Pattern.compile(".*市");
		Matcher m = p.matcher(mCurrentProviceName);
		boolean b = m.matches(); 
		if (b) {
			city_et_str = mCurrentCityName + mCurrentDistrictName;
		}else{
			city_et_str = mCurrentProviceName + mCurrentCityName+ mCurrentDistrictName;
		}
		postcode_et.setText(mCurrentZipCode);
		city_et.setText(city_et_str);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.del_bt:
			View dialog_view = getLayoutInflater().inflate(R.layout.cancel_choose_alert, null);
			mDialog = new Dialog(AddAddressActivity.this, R.style.transparentFrameWindowStyle);
			mDialog.setContentView(dialog_view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			mDialog.setCanceledOnTouchOutside(true);
			mDialog.show();
			
			// The first button just closes the dialog; the second performs the delete.
			TextView re_choose_bt = (TextView) dialog_view.findViewById(R.id.re_choose_bt);
			TextView sumbit_sure_bt = (TextView) dialog_view.findViewById(R.id.sumbit_sure_bt);
			re_choose_bt.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
				}
			});
			sumbit_sure_bt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Uses the same split as saving: a local delete with user id -1, else a server
					// request whose callback removes the local row and closes the screen. The
					// dialog is closed at once either way.
					if (App.user.getId() == -1) {
						try {
							App.dbUtils.delete(UserAddress.class,WhereBuilder.b("id", "=", userAddress.getId()));
							T.showShort(getApplicationContext(), "删除成功");
							finish();
						} catch (DbException e) {
							e.printStackTrace();
						}
					} else {
						delAddress(userAddress.getId());
					}
					
					mDialog.dismiss();
				}
			});
			break;			
			
		default:
			break;
		}

	}
	
	
	@Override
	public void onItemClicked(WheelView wheel, int itemIndex) {
		switch (wheel.getId()) {
		case R.id.piovince_wl:
			mViewProvince.setCurrentItem(itemIndex);
			break;
		
		case R.id.city_wl:
			mViewCity.setCurrentItem(itemIndex);

			break;
		
		case R.id.district_wl:
			mViewDistrict.setCurrentItem(itemIndex);
			break;
			
		default:
			break;
		}
		
	}
}
