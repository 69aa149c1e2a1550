package com.velrano.bean;

/**
 * 上传图片完毕事件
 */
public class UploadImageCompletedEvent {
}
