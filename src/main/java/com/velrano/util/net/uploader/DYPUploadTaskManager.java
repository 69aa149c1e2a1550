/*
 * Keeps the list of upload tasks and relays each task's events to one DYPUploadMgrCallback as the
 * state Fail, Uploading or Finish. addTask registers a task, makes the manager its listener and
 * starts it. Access to the list is guarded by the list's own lock.
 */
package com.velrano.util.net.uploader;

import android.content.Context;

import com.velrano.callback.DYPUploadMgrCallback;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 作为中转站实现了DYPUploadTaskCallback,接收task中的上传信息转发给Mgr的调用者,
 */
public class DYPUploadTaskManager implements DYPUploadTaskCallback {
    private static Context mContext;

    private static DYPUploadTaskManager singleton = null;

    public DYPUploadMgrCallback callback;
    private ArrayList<DYPUploadTask> taskArray;

    public static DYPUploadTaskManager getSingleton() {
        if (singleton == null)
            singleton = new DYPUploadTaskManager();
        return singleton;
    }

    /**
     * Replaces the instance with a new one, so tasks and the callback held by an earlier instance
     * can no longer be reached through getSingleton.
     */
    public static void init(Context context) {
        mContext = context;
        singleton = new DYPUploadTaskManager();
    }

    private DYPUploadTaskManager() {
        taskArray = new ArrayList<>(5);
    }

    /**
     * setListern must come before start, because the task counts image progress only while a
     * listener is set.
     */
    public void addTask(DYPUploadTask uploadTakst) {
        synchronized (taskArray) {
            taskArray.add(uploadTakst);
            uploadTakst.setListern(this);
            uploadTakst.start();
        }
    }

    /**
     * Cancels before removing, so an image upload in flight does not go on to start the next one.
     */
    public void removeTask(DYPUploadTask uploadTask) {
        synchronized (taskArray) {
            uploadTask.cancel();
            taskArray.remove(uploadTask);
        }
    }

    /**
     * Collects first and removes afterwards, because removing from taskArray inside its for-each
     * would throw ConcurrentModificationException.
     */
    public void removeFinish() {
        synchronized (taskArray) {
            ArrayList<DYPUploadTask> finishArray = new ArrayList<>();
            for (DYPUploadTask t : taskArray) {
                if (t.uploadType == DYPUploadStateType.UploadState_Finish) {
                    finishArray.add(t);
                }
            }

            for (DYPUploadTask task : finishArray) {
                taskArray.remove(task);
            }
            finishArray.clear();
        }
    }

    public void pauseTask(DYPUploadTask uploadTask) {
        synchronized (taskArray) {
            uploadTask.pause();
        }
    }

    public void bindTask(Object obj, DYPUploadTask uploadTask) {

    }

    /**
     * Returns the manager's own list, not a copy; the lock covers only the return.
     */
    public ArrayList<DYPUploadTask> getTaskList() {
        synchronized (taskArray) {
            return taskArray;
        }
    }

    /**
     * Linear search by tmpShowID: the first match wins, and null means no task has that id.
     */
    public DYPUploadTask getTaskById(long id) {
        synchronized (taskArray) {
            for (int i = 0; i < taskArray.size(); i++) {
                if (taskArray.get(i).uploadInfos.tmpShowID == id) {
                    return taskArray.get(i);
                }
            }
        }
        return null;
    }

    @Override
    public void uploadImgFail(DYPUploadTask uploadTask, int index, int total, JSONObject resultJson) {
        if (callback != null) {
            callback.uploadStateChanged(uploadTask, DYPUploadStateType.UploadState_Fail, index, total, resultJson);
        }
    }

    @Override
    public void uploadImgSuccess(DYPUploadTask uploadTask, int index, int total, JSONObject resultJson) {
        if (callback != null) {
            callback.uploadStateChanged(uploadTask, DYPUploadStateType.UploadState_Uploading, index, total, resultJson);
        }
    }

    /**
     * Clears the task's listener first, so any later event from the task is dropped; total is
     * passed as both index and total.
     */
    @Override
    public void uploadImgFinish(DYPUploadTask uploadTask, int total, JSONObject resultJson) {
        uploadTask.setListern(null);
        if (callback != null) {
            callback.uploadStateChanged(uploadTask, DYPUploadStateType.UploadState_Finish, total, total, resultJson);
        }
    }

}
