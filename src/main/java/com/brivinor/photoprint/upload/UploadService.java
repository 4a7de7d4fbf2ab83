/*
 * Runs uploads as an Android service and gives static access to a single shared UploadManager plus
 * one status-bar notification. Callers go through getUploadManager, which starts the service if it
 * is not running and lazily creates the manager. The notification helpers act only when the
 * manager holds at least one upload entry. When the service is destroyed it clears the success
 * callbacks, stops all transfers and saves the upload list.
 */
package com.brivinor.photoprint.upload;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.util.LogUtils;
import com.brivinor.photoprint.service.receiver.ConnectionChangeReceiver;
import com.brivinor.photoprint.ui.activity.UploadNotification2;
import com.brivinor.photoprint.util.L;

import java.util.List;

public class UploadService extends Service {
	
	/**
	 * Process-wide manager, created lazily in getUploadManager and not cleared in onDestroy, so it
	 * outlives a stopped service.
	 */
	private static UploadManager DOWNLOAD_MANAGER;
	private static UploadNotification2 un;

	ConnectionChangeReceiver myReceiver;
	

	/**
	 * Checks the service before the manager, so the manager can exist even if the start request
	 * has not yet run. The manager keeps the context from its first call.
	 */
	public static UploadManager getUploadManager(Context appContext) {
        //判断服务是否在运行中
		if(!isServiceRunning(appContext)){
            //没在运行中就启动
			Intent downloadSvr = new Intent("upload.service.action").setPackage("com.brivinor.photoprint");
			appContext.startService(downloadSvr);
		}
		if(DOWNLOAD_MANAGER==null){
			DOWNLOAD_MANAGER=new UploadManager(appContext);
		}
		return DOWNLOAD_MANAGER;
		
	}
	
	
	/**
	 * 停止上传服务
	 * @param appContext
	 */
	public static void stopThis(Context appContext){
		L.v("UploadService","stopThis");
		appContext.stopService(new Intent("upload.service.action").setPackage("com.brivinor.photoprint"));
		hideNotify();
	}

	/**
	 * 显示状态栏通知并开始上传图片到服务器
	 * @param con
	 */
	public static void showNotifyAndResumeAll(Context con) {
		UploadManager uploadManager = UploadService.getUploadManager(con);
		// With an empty list nothing is shown and nothing is resumed.
		if(uploadManager.getUploadInfoListCount()!=0){
			if(un==null){
				un=new UploadNotification2(con);
			}
			un.showNotify("图片正在上传");
			try {
				// The field is already set by the getUploadManager call above. On a DbException
				// the trace is printed and the notification stays visible.
				DOWNLOAD_MANAGER.resumeAll(null);
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void showNotify(Context con,String text) {
		UploadManager uploadManager = UploadService.getUploadManager(con);
		if(uploadManager.getUploadInfoListCount()!=0){
			if(un==null){
				un=new UploadNotification2(con);
			}
			un.showNotify(text);
		}
	}
	
	/**
	 * 检查是否有失败或暂停的图片
	 * @param con
	 * @return
	 */
	public static boolean hasSomeNeedUpDate(Context con) {
		List<UploadInfo> listInfos = UploadService.getUploadManager(con).getUploadInfoList();
		boolean flag=false;
		// Stops at the first FAILURE or CANCELLED entry. For example, [SUCCESS, CANCELLED] returns
		// true on the second item. An empty list returns false.
		for (UploadInfo uploadInfo : listInfos) {
			if (uploadInfo.getState().equals(HttpHandler.State.FAILURE) ||
					uploadInfo.getState().equals(HttpHandler.State.CANCELLED)) {
				flag = true;
				break;
			}
		}
		return flag;
	}
	
	/**
	 * 隐藏状态栏通知显示消息
	 */
	public static void hideNotify(){
		if(un!=null){
			un.cancelNotify();
		}
	}

	/**
	 * Both callbacks only log, so binding through this connection has no effect on upload state.
	 */
	public static ServiceConnection mConnection=new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d("ServiceConnection", "Activity ->Disconnected the LocalService");
			
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d("ServiceConnection", "Activity ->Connected the Service");
			
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		Log.d("UploadService", "onBind");
		// Returning null refuses binding, so the service is only driven by startService and
		// stopService.
		return null;
	}
	public boolean onUnbind(Intent intent){
		Log.d("UploadService", "onUnbind");
		return super.onUnbind(intent);
	}
    
    public void onCreate(){
        super.onCreate();
    }
    public void onStart(Intent intent,int startid){
        super.onStart(intent, startid);
    }
    public void onDestroy(){
		Log.d("UploadService","onDestroy");
        // Callbacks are dropped before transfers stop, so no success listener runs during
        // shutdown.
        if (UploadManager.mSuccessCallBackList != null) {
        	UploadManager.mSuccessCallBackList.clear();
        }
        if (DOWNLOAD_MANAGER != null) {
            try {
            	// If stopping throws, the backup below is skipped. Either error is only logged,
            	// and super.onDestroy still runs.
            	DOWNLOAD_MANAGER.stopAllDownload();
            	DOWNLOAD_MANAGER.backupUploadInfoList();
            } catch (DbException e) {
                LogUtils.e(e.getMessage(), e);
            }
        }
        super.onDestroy();
    }
    

 

	/**
	 * 检测服务是否在运行中
	 * @param context
	 * @return
	 */
    public static boolean isServiceRunning(Context context) {
    	boolean isRunning =false;
    	ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
    	// Integer.MAX_VALUE asks for every running service. The match is by class name only.
    	List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
    	if(serviceList==null||serviceList.size()==0){
    		return false;
    	}
    	for(int i=0;i<serviceList.size();i++){
    		if(serviceList.get(i).service.getClassName().equals(UploadService.class.getName())){
    			isRunning=true;
    			break;
    		}
    	}
    	return isRunning;
    }

	public static UploadNotification2 getUn(Context con) {
		// Creates the notification lazily, as showNotify does, so callers always get a non-null
		// instance.
		if(un==null){
			un=new UploadNotification2(con);
		}
		return un;
	}

	public static void setUn(UploadNotification2 un) {
		UploadService.un = un;
	}

}
