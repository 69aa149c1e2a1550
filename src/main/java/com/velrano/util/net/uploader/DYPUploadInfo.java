/*
 * Carries everything one post needs: the temporary id, image paths, location, tags, text and flags
 * that DYPUploadTask sends.
 */
package com.velrano.util.net.uploader;

import java.util.ArrayList;

/**
 * 用于存放上传所需的信息的类
 */
public class DYPUploadInfo {

    public long tmpShowID;

    public ArrayList<String> imgPathList;

    public String imgPath;
    public int imgCount;

    public double longitude;
    public double latitude;
    public ArrayList<String> tagList;
    public String fisheryDes;
    public boolean isHideLocation;
    public boolean isApply4Fishery;

    public boolean isShop2=false;
    public boolean isSimi=false;
    public String activityid="";

    public DYPUploadInfo() {

    }

    /**
     * Joins tags with '|': the list a, b builds "|a|b", and dropping the first character gives
     * "a|b". A null or empty list returns at once.
     */
    public String getTags() {
        if (tagList == null)
        {
            return "";
        }
        if (tagList.size() == 0)
        {
            return "";
        }
        String result = "";
        for (String str : tagList) {
            result += "|" + str;
        }
        return result.substring(1);
    }
}
