/*
 * Shows ShoppingCarFragment in fragment_container. It reuses a fragment found in the saved state,
 * or else creates one. The fragment is attached after a half-second delay while a progress
 * indicator is shown.
 */
package com.brivinor.photoprint.ui.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Window;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.brivinor.photoprint.R;
import com.brivinor.photoprint.base.BaseFragmentActivity;
import com.brivinor.photoprint.ui.fragment.ShoppingCarFragment;

@ContentView(R.layout.main_activity)
public class ShoppingCarActivity extends BaseFragmentActivity  {
	
	protected static final String TAG = "ShoppingCarActivity";
	private Fragment mContent;
	
	@Override  
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ViewUtils.inject(this); // 注入view和事件
		
		// Looks up a fragment stored under the key "mContent". If none is found, mContent stays
		// null and the next check creates a new one.
		if (savedInstanceState != null) {  
            mContent = getSupportFragmentManager().getFragment(  
                    savedInstanceState, "mContent");  
        }  
  
        if (mContent == null) {  
            mContent = new ShoppingCarFragment();  
        }  
        // mContent is set before the task starts, and onPostExecute reads it on the UI thread
        // after the delay.
        new ShowViewTask().execute();
    }
	 
	@Override  
    public void onStart() {
        super.onStart();
		
    }
	
	// Shows a progress indicator briefly before attaching the fragment
	private class ShowViewTask extends AsyncTask<String, Integer, String> {  
        /**
         * Runs on the UI thread before the background work, so the progress indicator appears at
         * once.
         */
        @Override  
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }  
  
        @Override  
        protected String doInBackground(String... params) {
            try {  
                // Only waits 500 ms on the background thread; the task produces no result.
                Thread.sleep(500);
            } catch (InterruptedException e) {  
                e.printStackTrace();
            }
            return null;  
        }  
  
        @Override  
        protected void onPostExecute(String result) {  
            // replace removes any fragment already in the container, so it holds only this one.
            getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.fragment_container,
							mContent)
					.commitAllowingStateLoss();// 延时中界面可能已保存状态
            // Hidden only after the transaction is committed.
            hideProgress();
            super.onPostExecute(result);  
        }  
    } 
}
