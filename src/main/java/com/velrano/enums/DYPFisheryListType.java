/*
 * Declares six fishery list kinds as plain constants with no fields or methods, so each is
 * identified only by its name and ordinal.
 */
package com.velrano.enums;

public enum  DYPFisheryListType {
    /**
     * 热门钓场
     */
    FisheryListType_Hot,
    /**
     * 附近的约钓
     */
    FisheryListType_Distance,
    /**
     * 免费钓场
     */
    FisheryListType_Free,
    /*
    * 所有钓场
    * */
    FisheryListType_ALL,
    /*
    * 我的收藏
    * */
    FisheryLIstType_MyFav,
    /*
    * 我发布的点评
    * */
    FisheryListType_MyComment
}
