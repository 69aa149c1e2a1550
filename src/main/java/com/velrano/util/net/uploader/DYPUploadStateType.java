package com.velrano.util.net.uploader;

/**
 * 用于标识上传状态的类型
 */
public enum DYPUploadStateType {
    /**
     * A task moves on to its next image after a photo succeeds only while in this state.
     */
    UploadState_Uploading,      //上传中,上传中可以改变为暂停或取消
    UploadState_Cancel,         //取消上传
    UploadState_Pause,          //暂停上传
    UploadState_Submit,         //提交返回中
    UploadState_Finish,         //上传完成
    UploadState_Fail,           //上传失败
    UploadState_Submit_Fail,    //最后提交失败
}
