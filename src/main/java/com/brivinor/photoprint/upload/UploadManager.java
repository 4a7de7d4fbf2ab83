/*
 * Tracks the current user's photo uploads, persists each one as an UploadInfo row through the
 * shared xUtils DbUtils, and keeps the in-memory list in step with the database as requests start,
 * progress, fail, succeed or are cancelled. Public methods start, resume or stop uploads by
 * sending POST requests through UploadHttpUtils. Each request is wrapped in a ManagerCallBack,
 * which writes every state change back to the row before forwarding it to the caller's callback.
 * On success or failure, uploadSuccess and uploadFaile re-scan the whole list and notify the
 * static SuccessCallBack listeners when the batch as a whole has succeeded, failed or partly
 * failed.
 */
package com.brivinor.photoprint.upload;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.converter.ColumnConverter;
import com.lidroid.xutils.db.converter.ColumnConverterFactory;
import com.lidroid.xutils.db.sqlite.ColumnDbType;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.brivinor.photoprint.base.App;
import com.brivinor.photoprint.base.Constants;
import com.brivinor.photoprint.entity.Result;
import com.brivinor.photoprint.service.MyRequestCallBack;
import com.brivinor.photoprint.service.MyRequestParams;
import com.brivinor.photoprint.ui.activity.LoginActivity;
import com.brivinor.photoprint.util.AppUtil;
import com.brivinor.photoprint.util.JsonUtils;
import com.brivinor.photoprint.util.L;
import com.brivinor.photoprint.util.T;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UploadManager {

    private DbUtils db;
    /**
     * Passed to configRequestThreadPoolSize on each new UploadHttpUtils, so a change only affects
     * requests sent afterwards.
     */
    private int maxDownloadThread = 1;
    private List<UploadInfo> uploadInfoList;
    /**
     * Static, so listeners added through any instance are shared and survive until removed; it
     * stays null until the first addSuccessCallBack.
     */
    public static List<SuccessCallBack> mSuccessCallBackList;
    private Context mContext;
    
    /**
     * Registers the converter before the query so stored State columns are read back as
     * HttpHandler.State. Only rows whose userId equals the logged-in user's id are loaded; on a
     * DbException or null result the list starts empty, so later methods can iterate without null
     * checks.
     */
    @SuppressWarnings("unchecked")
    UploadManager(Context appContext) {
        ColumnConverterFactory.registerColumnConverter(HttpHandler.State.class, new HttpHandlerStateConverter());
        mContext = appContext;
        db = App.dbUtils;
        //读取当前用户的上传记录
        try {
            uploadInfoList = db.findAll(Selector.from(UploadInfo.class).where("userId", "=", Integer.valueOf(App.user.getId())));
        } catch (DbException e) {
            LogUtils.e(e.getMessage(), e);
        }
        if (uploadInfoList == null) {
            uploadInfoList = new ArrayList<UploadInfo>();
        }
    }

    public void addSuccessCallBack(SuccessCallBack mSuccessCallBack) {
        if (mSuccessCallBackList == null) {
            mSuccessCallBackList = new ArrayList<SuccessCallBack>();
        }
        mSuccessCallBackList.add(mSuccessCallBack);
    }

    public void removeSuccessCallBack(SuccessCallBack mSuccessCallBack) {
        if (mSuccessCallBackList != null) {
            mSuccessCallBackList.remove(mSuccessCallBack);
        }
    }

    public int getUploadInfoListCount() {
        return uploadInfoList.size();
    }


    /**
     * True only when no entry is CANCELLED, FAILURE, LOADING, STARTED or WAITING. With an empty
     * list the loop never runs, so the result is true.
     */
    public boolean hasAllUpload() {
        boolean flag = true;
        for (UploadInfo uploadInfo : uploadInfoList) {
            if (uploadInfo.getState().equals(HttpHandler.State.CANCELLED) ||
                    uploadInfo.getState().equals(HttpHandler.State.FAILURE) ||
                    uploadInfo.getState().equals(HttpHandler.State.LOADING) ||
                    uploadInfo.getState().equals(HttpHandler.State.STARTED) ||
                    uploadInfo.getState().equals(HttpHandler.State.WAITING)) {
                flag = false;
                break;
            }
        }
        return flag;
    }

    /**
     * 是否有失败的
     */
    public boolean hasSomeFailed() {
        // Stops at the first FAILURE found; an empty list gives false.
        boolean flag = false;
        for (UploadInfo uploadInfo : uploadInfoList) {
            if (uploadInfo.getState().equals(HttpHandler.State.FAILURE)) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * 是否有某个正在上传的
     */
    public boolean hasSomeLoading() {
        boolean flag = false;
        for (UploadInfo uploadInfo : uploadInfoList) {
            if (uploadInfo.getState().equals(HttpHandler.State.LOADING)) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * 是否全部失败
     */
    public boolean hasAllFailed() {
        // Despite the name, this needs just one failure and no upload in LOADING. For example,
        // states SUCCESS, FAILURE and WAITING give true, because none is LOADING and one is
        // FAILURE.
        boolean flag = false;
        if (!hasSomeLoading() && hasSomeFailed()) {
            flag = true;
        }
        return flag;
    }

    public UploadInfo getUploadInfo(int index) {
        return uploadInfoList.get(index);
    }

    /**
     * 增加新的上传
     */
    public synchronized void addNewUpload(String downloadUrl, String userId, String param1, String param2, String
            fileSavePath, String fileSavePath2,
                                          RequestParams params,
                                          boolean autoResume, boolean autoRename,
                                          RequestCallBack callback) throws DbException {
        //构造uploadinfo 实例  
        UploadInfo uploadInfo = new UploadInfo();
        //设置下载路径 用户id 是否重命名 手机图片保存位置
        uploadInfo.setDownloadUrl(downloadUrl);
        // The user id, params and both paths are stored so that resumeDownload can later rebuild
        // the request from the record alone.
        uploadInfo.setUserId(userId);
        uploadInfo.setAutoRename(autoRename);
        uploadInfo.setParam1(param1);
        uploadInfo.setParam2(param2);

        uploadInfo.setFileSavePath(fileSavePath);
        uploadInfo.setFileSavePath2(fileSavePath2);
        // A new UploadHttpUtils is made for every upload, and send starts the request at once. The
        // handler is only stored afterwards, which is why the ManagerCallBack methods check for a
        // null handler.
        UploadHttpUtils http = new UploadHttpUtils();
        http.configRequestThreadPoolSize(maxDownloadThread);
        HttpHandler<String> handler = http.send(HttpRequest.HttpMethod.POST, downloadUrl, params, new ManagerCallBack
                (uploadInfo, callback));
        
        uploadInfo.setHandler(handler);
        // saveBindingId writes the new row and binds its id to uploadInfo, so the later
        // saveOrUpdate calls update this row rather than inserting a new one.
        uploadInfo.setState(handler.getState());
        //添加到集合中
        uploadInfoList.add(uploadInfo);
        //加入数据库
        db.saveBindingId(uploadInfo);
    }

    /**
     * 继续下载
     */
    public void resumeDownload(int index, final RequestCallBack<String> callback) throws DbException {
        // start downloading
        UploadInfo uploadInfo = uploadInfoList.get(index);
        // The index must be valid for uploadInfoList, or get throws IndexOutOfBoundsException.
        resumeDownload(uploadInfo, callback);
    }

    private void gotoLogin() {
        Intent intent=new Intent(mContext,LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Sets the App flag that LoginActivity can read; FLAG_ACTIVITY_NEW_TASK is needed because
        // mContext is the application context, not an Activity.
        App.NO_LONGIN_ACTION = "default";
        mContext.startActivity(intent);
    }
    /**
     * 继续上传
     */
    public void resumeDownload(UploadInfo uploadInfo, final RequestCallBack<String> callback) throws DbException {

        // When the session is no longer valid, no request is sent: the stored user info is cleared
        // and the login screen is opened, leaving the record's state unchanged.
        if (!App.isLogin) {
            T.showShort(mContext, "登录失效，请重新登录");
            MyRequestCallBack.clearUserInfo(mContext);
            gotoLogin();
        } else {

            UploadHttpUtils http = new UploadHttpUtils();
            http.configRequestThreadPoolSize(maxDownloadThread);
            MyRequestParams params = new MyRequestParams();
            // The request is rebuilt from the stored record and sent to Constants.UPLOAD_PHOTO,
            // not to the record's downloadUrl.
            params.addQueryStringParameter("goodsId", uploadInfo.getParam1());
            params.addQueryStringParameter("orderCode", uploadInfo.getParam2());
            params.addQueryStringParameter("token", App.token);
            params.addQueryStringParameter("filePath", uploadInfo.getFileSavePath());
            // The multipart part name is the file path with every slash removed, so
            // "/sdcard/p/a.jpg" becomes "sdcardp.a.jpg"-style text such as "sdcardpa.jpg".
            params.addBodyParameter(uploadInfo.getFileSavePath().replace("/", ""), new File(uploadInfo.getFileSavePath()));
            HttpHandler<String> handler = http.send(HttpRequest.HttpMethod.POST,
                    Constants.UPLOAD_PHOTO,
                    params,
                    new ManagerCallBack(uploadInfo, callback));
            uploadInfo.setHandler(handler);
            uploadInfo.setState(handler.getState());
            db.saveOrUpdate(uploadInfo);
        }
    }


    /**
     * Retries every entry in FAILURE, CANCELLED or WAITING. With a non-null callback, the callback
     * already attached to the old handler is reused when one exists, so earlier listeners keep
     * receiving events. A null callback resumes with no callback at all.
     */
    public void resumeAll(RequestCallBack callback) throws DbException {
        boolean flag = false;
        for (int i = 0; i < uploadInfoList.size(); i++) {
            UploadInfo uploadInfo = uploadInfoList.get(i);
            if (uploadInfo.getState().equals(HttpHandler.State.FAILURE) ||
                    uploadInfo.getState().equals(HttpHandler.State.CANCELLED) ||
                    uploadInfo.getState().equals(HttpHandler.State.WAITING)) {
                flag = true;
                if (callback == null) {
                    resumeDownload(uploadInfo, null);
                } else {
                    if (uploadInfo.getHandler() != null && uploadInfo.getHandler().getRequestCallBack() != null) {
                        resumeDownload(uploadInfo, uploadInfo.getHandler().getRequestCallBack());
                    } else {
                        resumeDownload(uploadInfo, callback);
                    }
                }
                // If login was lost, the first resumeDownload has already redirected to login.
                // Returning here avoids repeating that redirect for each remaining entry, and it
                // also skips the toast.
                if (!App.isLogin) {
                    return;
                }
                if (mSuccessCallBackList != null) {
                    for (int j = 0; j < mSuccessCallBackList.size(); j++) {
                        SuccessCallBack mSuccessCallBack = mSuccessCallBackList.get(j);
                        if (mSuccessCallBack != null) {
                            mSuccessCallBack.onSomeResume(uploadInfo);
                        }
                    }
                }
            }
        }
        if (flag) {
            T.showShort(mContext, "重新开始上传图片");
        }
    }

    /**
     * Cancels each live handler and deletes each row before emptying the list, so nothing from
     * this batch is reloaded on the next construction.
     */
    public void removeAllDownload() throws DbException {

        for (UploadInfo uploadInfo : uploadInfoList) {
            HttpHandler<File> handler = uploadInfo.getHandler();
            if (handler != null && !handler.isCancelled()) {
                handler.cancel();
            }
            db.delete(uploadInfo);
        }
        uploadInfoList.clear();
    }

    /**
     * 停止上传 图片
     */
    public void stopDownload(int index) throws DbException {
        // stop downloading
        UploadInfo uploadInfo = uploadInfoList.get(index);
        stopDownload(uploadInfo);
    }

    public void stopDownload(UploadInfo uploadInfo) throws DbException {
        HttpHandler<File> handler = uploadInfo.getHandler();
        // A live handler is cancelled and its state is left to the handler and onCancelled. Only
        // when there is no handler, or it was already cancelled, is CANCELLED set directly so the
        // record still shows as stopped.
        if (handler != null && !handler.isCancelled()) {
            handler.cancel();
        } else {
            uploadInfo.setState(HttpHandler.State.CANCELLED);
        }
        db.saveOrUpdate(uploadInfo);
    }

    public void stopAllDownload() throws DbException {
        // Finished uploads are skipped so their SUCCESS state is not overwritten. All entries are
        // then written in one saveOrUpdateAll call instead of once per entry.
        if (uploadInfoList != null && uploadInfoList.size() > 0) {

            for (UploadInfo uploadInfo : uploadInfoList) {

                //  已上传完的跳过
                if (uploadInfo.getState().equals(HttpHandler.State.SUCCESS)) {
                    continue;
                }

                HttpHandler<File> handler = uploadInfo.getHandler();
                if (handler != null && !handler.isCancelled()) {


                    handler.cancel();
                } else {
                    uploadInfo.setState(HttpHandler.State.CANCELLED);
                }
            }
            db.saveOrUpdateAll(uploadInfoList);
        }

    }

    /**
     * save upload info states
     */
    public void backupUploadInfoList() throws DbException {
        // Copies each live handler's state into its record before saving, so the next constructor
        // reads up-to-date states; records without a handler keep their stored state.
        for (UploadInfo uploadInfo : uploadInfoList) {
            HttpHandler<File> handler = uploadInfo.getHandler();
            if (handler != null) {
                uploadInfo.setState(handler.getState());
            }
        }
        db.saveOrUpdateAll(uploadInfoList);
    }

    /**
     * HttpHandler State <==> Sqlite State
     */
    private class HttpHandlerStateConverter implements ColumnConverter<HttpHandler.State> {

        /**
         * States are stored as their integer value(), matching getColumnDbType INTEGER, and read
         * back with State.valueOf(int).
         */
        @Override
        public HttpHandler.State getFieldValue(Cursor cursor, int index) {
            return HttpHandler.State.valueOf(cursor.getInt(index));
        }

        @Override
        public HttpHandler.State getFieldValue(String fieldStringValue) {
            // The string form is resolved by enum constant name; a null string stays null instead
            // of throwing.
            if (fieldStringValue == null) return null;
            return HttpHandler.State.valueOf(fieldStringValue);
        }

        @Override
        public Object fieldValue2ColumnValue(HttpHandler.State fieldValue) {
            return fieldValue.value();
        }

        @Override
        public ColumnDbType getColumnDbType() {
            return ColumnDbType.INTEGER;
        }
    }

    /**
     * Wraps the caller's callback. Each event first updates and saves uploadInfo and then forwards
     * to baseCallBack when it is non-null. The constructor is private, so only UploadManager
     * creates these.
     */
    public class ManagerCallBack extends RequestCallBack<String> {

        private static final String TAG = "ManagerCallBack";
        private RequestCallBack<String> baseCallBack;
        private UploadInfo uploadInfo;

        public RequestCallBack<String> getBaseCallBack() {
            return baseCallBack;
        }

        public void setBaseCallBack(RequestCallBack<String> baseCallBack) {
            this.baseCallBack = baseCallBack;
        }

        private ManagerCallBack(UploadInfo uploadInfo, RequestCallBack<String> baseCallBack) {
            this.baseCallBack = baseCallBack;
            this.uploadInfo = uploadInfo;
        }

        @Override
        public Object getUserTag() {
            // The user tag lives on the wrapped callback; with no wrapped callback the getter
            // returns null and the setter does nothing.
            return baseCallBack == null ? null : baseCallBack.getUserTag();
        }

        @Override
        public void setUserTag(Object userTag) {
            if (baseCallBack == null) return;
            baseCallBack.setUserTag(userTag);
        }

        @Override
        public void onStart() {

            // When getNetState reports no network, only a toast is shown: the state is not saved
            // and baseCallBack.onStart is not called.
            if (MyRequestCallBack.getNetState(mContext)) {
                HttpHandler<File> handler = uploadInfo.getHandler();
                if (handler != null) {
                    uploadInfo.setState(handler.getState());
                }
                try {
                    db.saveOrUpdate(uploadInfo);
                } catch (DbException e) {
                    LogUtils.e(e.getMessage(), e);
                }
                if (baseCallBack != null) {
                    baseCallBack.onStart();
                }
            } else {
                T.showShort(mContext, "请检查你的网络");
            }
        }

        @Override

        public void onCancelled() {
            // Stores whatever state the handler now reports, normally the cancelled state, so the
            // stopped upload survives a restart.
            HttpHandler<File> handler = uploadInfo.getHandler();
            if (handler != null) {
                uploadInfo.setState(handler.getState());
            }
            try {
                db.saveOrUpdate(uploadInfo);
            } catch (DbException e) {
                LogUtils.e(e.getMessage(), e);
            }

            if (baseCallBack != null) {
                baseCallBack.onCancelled();
            }
        }

        @Override

        public void onLoading(long total, long current, boolean isUploading) {
            HttpHandler<File> handler = uploadInfo.getHandler();
            if (handler != null) {
                uploadInfo.setState(handler.getState());
            }
            // Total and current bytes are saved on every progress event, so a record always holds
            // the last reported progress.
            uploadInfo.setFileLength(total);
            uploadInfo.setProgress(current);
            try {

                db.saveOrUpdate(uploadInfo);
            } catch (DbException e) {
                LogUtils.e(e.getMessage(), e);
            }
            if (baseCallBack != null) {
                baseCallBack.onLoading(total, current, isUploading);

            }
        }


        @Override

        public void onSuccess(ResponseInfo<String> stringResponseInfo) {

            L.v(TAG, stringResponseInfo.result.toString());
            // A completed HTTP request is not yet a success: the JSON body's code decides. 200 and
            // 201 count as success; 403 also marks the app as logged out, so the next resume goes
            // to login; 500 and any other code are reported as failures. For example, code "404"
            // fails with message "上传失败:404".
            Result resultBean = JsonUtils.readValue(stringResponseInfo.result, Result.class);
            resultBean.getResult();
            L.v(TAG, resultBean.getCode());
            // The code is parsed as a decimal string.
            switch (Integer.valueOf(resultBean.getCode())) {
                case 200:
                    uploadSuccess(uploadInfo, baseCallBack, stringResponseInfo);
                    break;
                case 201:
                    uploadSuccess(uploadInfo, baseCallBack, stringResponseInfo);
                    break;
                case 403:
                    App.isLogin = false;
                    uploadFaile(uploadInfo, baseCallBack, new HttpException(), "登录失效");
                    break;
                case 500:
                    uploadFaile(uploadInfo, baseCallBack, new HttpException(), "服务器异常失败");
                    break;
                default:
                    uploadFaile(uploadInfo, baseCallBack, new HttpException(), "上传失败:" + resultBean.getCode());
                    break;

            }
        }


        @Override

        public void onFailure(HttpException error, String msg) {
            L.v("onFailure", msg);
            // Transport-level failures take the same path as server-reported ones, with the
            // library's own error and message.
            uploadFaile(uploadInfo, baseCallBack, error, msg);
        }

    }


    /**
     * 上传失败
     */
    private void uploadFaile(UploadInfo uploadInfo, RequestCallBack<String>

            baseCallBack, HttpException error, String msg) {

        //获得当前handler
        HttpHandler<String> handler = uploadInfo.getHandler();
        //标记为失败
        if (handler != null) {
            // FAILURE is set only when a handler is attached; a record without one is saved with
            // its old state. After forwarding the failure, hasAllFailed is checked across the
            // whole list, so one failure with nothing loading is enough to set
            // App.hasAllFailedFlag and notify onAllFailed.
            uploadInfo.setState(HttpHandler.State.FAILURE);
        }
        try {
            db.saveOrUpdate(uploadInfo);
        } catch (DbException e) {
            LogUtils.e(e.getMessage(), e);
        }
        if (baseCallBack != null) {
            baseCallBack.onFailure(error, msg);
        }
        if (hasAllFailed()) {
            App.hasAllFailedFlag = true;
            if (mSuccessCallBackList != null) {
                for (int i = 0; i < mSuccessCallBackList.size(); i++) {
                    SuccessCallBack mSuccessCallBack = mSuccessCallBackList.get(i);
                    if (mSuccessCallBack != null) {
                        mSuccessCallBack.onAllFailed(uploadInfo);
                    }
                }
            }
        }
    }


    /**
     * 上传成功
     */
    private void uploadSuccess(UploadInfo uploadInfo, RequestCallBack<String> baseCallBack, ResponseInfo<String>
            stringResponseInfo) {
        // Copies the handler's state before saving, which lets hasAllUpload count this entry as
        // finished.
        HttpHandler<File> handler = uploadInfo.getHandler();
        if (handler != null) {
            uploadInfo.setState(handler.getState());
        }
        try {
            db.saveOrUpdate(uploadInfo);
        } catch (DbException e) {
            LogUtils.e(e.getMessage(), e);
        }
        try {
            if (uploadInfo.getFileSavePath2() != null) {
                //服务器压缩图删除
                AppUtil.deleteFile(uploadInfo.getFileSavePath2());
            }
            // Builds the per-goods temp folder under the app's external Pictures dir. For param1
            // "12" this is ".../Pictures/" + UPLOAD_PATH + "/12_temp".
            String path = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + Constants.UPLOAD_PATH + "/" +
                    uploadInfo.getParam1() + "_temp";
            if (!AppUtil.hasImageInFile(path)) {
                //目录中已没有图片时删除该目录
                AppUtil.deleteFile(path);
            }
            // The row is deleted even though the entry stays in uploadInfoList, so a completed
            // upload is not reloaded on the next construction.
            db.delete(uploadInfo);
        } catch (DbException e) {
            e.printStackTrace();
        }
        if (baseCallBack != null) {
            baseCallBack.onSuccess(stringResponseInfo);
        }

        // The list is cleared only when no entry is still pending or failed. onAllSuccess then
        // runs and hasAllFailedFlag is reset.
        if (hasAllUpload()) {
            App.hasAllFailedFlag = false;
            uploadInfoList.clear();
            if (mSuccessCallBackList != null) {
                for (int i = 0; i < mSuccessCallBackList.size(); i++) {
                    SuccessCallBack mSuccessCallBack = mSuccessCallBackList.get(i);
                    if (mSuccessCallBack != null) {
                        mSuccessCallBack.onAllSuccess();
                    }
                }
            }
        }
        // Checked after a possible clear, so a fully successful batch never reaches onSomeFailed.
        // Otherwise, any remaining FAILURE entry reports this successful entry to onSomeFailed.
        if (hasSomeFailed()) {
            if (mSuccessCallBackList != null) {
                for (int i = 0; i < mSuccessCallBackList.size(); i++) {
                    SuccessCallBack mSuccessCallBack = mSuccessCallBackList.get(i);
                    if (mSuccessCallBack != null) {
                        mSuccessCallBack.onSomeFailed(uploadInfo);
                    }
                }
            }
        }
    }


    /**
     * Batch-level listener notified by resumeAll, uploadSuccess and uploadFaile; each method gets
     * the UploadInfo that triggered the event where one applies.
     */
    public interface SuccessCallBack {
        void onAllSuccess();

        void onAllFailed(UploadInfo mUploadInfo);

        void onSomeCancelled();

        void onSomeFailed(UploadInfo mUploadInfo);

        void onSomeResume(UploadInfo mUploadInfo);
    }

    public List<UploadInfo> getUploadInfoList() {

        // Returns the live list itself, so changes made by callers change what this manager
        // tracks.
        return uploadInfoList;
    }

  

    public void setUploadInfoList(List<UploadInfo> uploadInfoList) {
        // The new list must not be null: most methods iterate it without checking.
        this.uploadInfoList = uploadInfoList;
    }

    public int getMaxDownloadThread() {
        return maxDownloadThread;
    }

    public void setMaxDownloadThread(int maxDownloadThread) {
        this.maxDownloadThread = maxDownloadThread;
    }
}
