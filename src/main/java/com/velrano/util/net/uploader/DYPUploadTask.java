/*
 * Runs one post through its steps: images go up one at a time, each by a DYPUploadImageUnit on a
 * new thread, and once all are done submitShow sends the post's details in one request. index
 * counts accepted images and uploadType holds the state. start either uploads image number index
 * or, when index equals total, submits. Successful image replies are moved to the main thread
 * before index changes. Results go to the DYPUploadTaskCallback given to setListern, which must be
 * set for index to advance.
 */
package com.velrano.util.net.uploader;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.velrano.callback.DYPUploadImageUnitCallback;
import com.velrano.local.UserInfo;
import com.velrano.util.DebugLog;
import com.velrano.util.ToastMaker;
import com.velrano.util.net.DYPRequstParams;
import com.velrano.util.net.METHOD;
import com.velrano.util.net.RequestCallBackDelegate;
import com.velrano.util.net.RequestHelper;
import com.velrano.util.net.RequestKey;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.File;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class DYPUploadTask implements RequestCallBackDelegate, DYPUploadImageUnitCallback {

    private DYPUploadTaskCallback callback;     //刷新状态以及图片完成提交的回调
    public DYPUploadInfo uploadInfos;           //保持本次上传的信息
    public int index;                           //当前已经完成上传的图片数
    public int total;                           //本次上传图片总数
    public DYPUploadStateType uploadType;       //本次上传所处的状态

    private Context mContext;

    /**
     * imgPathList must be non-null, since total is taken from its size; with zero paths, start
     * submits at once.
     */
    public DYPUploadTask(Context context, DYPUploadInfo info) {
        this.uploadInfos = info;
        this.mContext = context;
        index = 0;
        total = uploadInfos.imgPathList.size();
    }

    public void setListern(DYPUploadTaskCallback callback) {
        this.callback = callback;
    }

    /*开始上传一张图*/
    public void uploadOneImage(String path) {

        // photoId is index + 1: with two images done, the third is sent as photo 3.
        DYPUploadImageUnit unit = new DYPUploadImageUnit(uploadInfos.tmpShowID,
                index+1,
                path,
                this);

        Thread t = new Thread(unit);
        t.start();
    }

    /*最后提交*/
    public void submitShow() {
        // The last image's upload ends on its own thread: the submit is made from the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new android.os.Handler(Looper.getMainLooper()).post(new Runnable() { public void run() { submitShow(); } });
            return;
        }

        // The temporary image files are deleted before the submit is sent, whatever its result; a
        // later start after a submit failure comes straight back here, because index already
        // equals total.
        for (String path : uploadInfos.imgPathList) {
            File file = new File(path);
            file.delete();  //把临时图片删除了
        }

        // Made on the main thread, so these handlers run on the main thread. Key 7 is the submit
        // entry in URLManager.
        JsonHttpResponseHandler resHandler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                DYPUploadTask.this.requestSuccess(7, json);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorStr, Throwable e) {
                DYPUploadTask.this.requestFail(7, errorStr);
            }
        };

        RequestHelper submitHelper = new RequestHelper(mContext, RequestKey.REQUEST_SUBMIT_SHOW, this, resHandler);
        submitHelper.reqMethod = METHOD.POST;
        // The submit reply sets Finish or Submit_Fail without checking the state, so a pause or
        // cancel during the submit is overwritten.
        uploadType = DYPUploadStateType.UploadState_Submit;

        DYPRequstParams params = new DYPRequstParams();
        params.put("uid", UserInfo.getSingleton().getUserID());
        params.put("sid", UserInfo.getSingleton().getsId());
        params.put("tmp_showid", String.valueOf(uploadInfos.tmpShowID));
        params.put("longitude", String.valueOf(uploadInfos.longitude));
        params.put("latitude", String.valueOf(uploadInfos.latitude));
        params.put("photo_count", uploadInfos.imgPathList.size() + "");
        params.put("title", uploadInfos.fisheryDes);
        params.put("tags", uploadInfos.getTags());

        if(uploadInfos.isShop2){
            params.put("plaza_type", "20000");
        }
        if(uploadInfos.isSimi){
            params.put("plaza_type", "20001");
        }


        if (uploadInfos.isHideLocation)
            params.put("hide_local", "1");
        else
            params.put("hide_local", "0");

        if (uploadInfos.isApply4Fishery) {
            params.put("fishery_description", "申请成为钓点");
        } else {
            params.put("fishery_description", "");
        }

        if(!TextUtils.isEmpty(uploadInfos.activityid)){
            params.put("owner_activityid", uploadInfos.activityid);
        }

        params.put("coordtype", "bd09");
        submitHelper.requestWithParam(params);
    }

    public DYPUploadStateType getState() {
        return uploadType;
    }

    public void start() {
        // Also the resume point: after a pause or failure, calling start again continues with
        // image number index, since index only moves on success.
        if (index == total) {
            uploadType = DYPUploadStateType.UploadState_Submit;
            submitShow();
            return;
        }

        uploadType = DYPUploadStateType.UploadState_Uploading;
        uploadOneImage(uploadInfos.imgPathList.get(index));

    }

    /**
     * cancel and pause only record the state; an image upload already running still completes, and
     * uploadSuccess then starts no next image because the state is no longer Uploading.
     */
    public void cancel() {
        uploadType = DYPUploadStateType.UploadState_Cancel;
    }

    public void pause() {
        uploadType = DYPUploadStateType.UploadState_Pause;
    }

    /**
     * Reports against the current index, which is the number of images already accepted; for
     * example 2/5 when the third image failed. Nothing is recorded when no listener is set.
     */
    @Override
    public void requestFail(int requestKey, String error) {
        if (requestKey == RequestKey.REQUEST_UPLOAD_PHOTO) {
            if (callback != null) {
                uploadType = DYPUploadStateType.UploadState_Fail;
                callback.uploadImgFail(this, index, total, null);
                DebugLog.d("UploadState_Fail",index+"/"+total);
            }
        } else if (requestKey == RequestKey.REQUEST_SUBMIT_SHOW) {
            if (callback != null) {
                uploadType = DYPUploadStateType.UploadState_Submit_Fail;
                callback.uploadImgFail(this, index, total, null);
                DebugLog.d("UploadState_Submit_Fail",index+"/"+total);
            }
        }
    }

    @Override
    public void requestSuccess(int requestKey, JSONObject resultJson) {
        // ret stays -1 when the reply lacks it, and -1 falls to the generic branch that calls
        // requestFail.
        int ret = -1;
        try {
            ret = resultJson.getInt("ret");
        } catch (JSONException e) {
        }
        // ret 12 only adds a toast; the value is then checked again below and, being non-zero,
        // ends in requestFail.
        if (ret == 12) {
            ToastMaker.showToastLong(mContext, "" + resultJson.optString("msg"));

        }
        // ret 6 on the submit request is treated as success
        if (ret != 0 && !(requestKey == RequestKey.REQUEST_SUBMIT_SHOW && ret == 6)) {
            // For ret 7 on a key other than the submit key, and for ret 9 on any key, at most a
            // message is shown: no callback runs and uploadType keeps its value.
            if(ret == 7 ){
                if(requestKey == RequestKey.REQUEST_SUBMIT_SHOW){
                    try {
                        ToastMaker.showToastLong(mContext, resultJson.getString("msg"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            else if (ret == 9) {
                try {
                    ToastMaker.showToastLong(mContext, resultJson.getString("msg"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                DebugLog.d("UPLOAD_ERROR", resultJson.toString());
                requestFail(requestKey, "");
            }
        } else {
            // Works like uploadSuccess for the photo key: index advances inside the listener
            // check, and the next image starts only while the state is Uploading.
            if (requestKey == RequestKey.REQUEST_UPLOAD_PHOTO) {
                if (callback != null) {
                    index++;
                    callback.uploadImgSuccess(this, index, total, resultJson);
                    DebugLog.d("UploadState_Uploading",index+"/"+total);
                }
                if (uploadType == DYPUploadStateType.UploadState_Uploading) {
                    start();
                }
            } else if (requestKey == RequestKey.REQUEST_SUBMIT_SHOW) {
                if (callback != null) {
                    uploadType = DYPUploadStateType.UploadState_Finish;
                    callback.uploadImgFinish(this, total, resultJson);
                    DebugLog.d("UploadState_Finish",index+"/"+total);
                }
            }
        }
    }

    @Override
    public void uploadSuccess(JSONObject resultJson) {
        // The image upload ends on its own thread: index and state are updated on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            final JSONObject json = resultJson;
            new android.os.Handler(Looper.getMainLooper()).post(new Runnable() { public void run() { uploadSuccess(json); } });
            return;
        }

        // On the main thread, index advances only when a listener is set, and start then runs only
        // while the state is still Uploading; with index 4 of total 4, that start submits.
        if (callback != null) {
            index++;
            callback.uploadImgSuccess(this, index, total, resultJson);
            DebugLog.d("UploadState_Uploading",index+"/"+total);
        }

        if (uploadType == DYPUploadStateType.UploadState_Uploading) {
            start();
        }
    }

    @Override
    public void uploadFail(JSONObject resultJson) {
        // Runs on the image unit's worker thread without being reposted; the state becomes Fail
        // only when a listener is set.
        if (callback != null) {
            uploadType = DYPUploadStateType.UploadState_Fail;
            callback.uploadImgFail(this, index, total, resultJson);
            DebugLog.d("UploadState_Fail",index+"/"+total);
        }
    }

}
