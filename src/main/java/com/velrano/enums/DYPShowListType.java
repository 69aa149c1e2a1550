/*
 * Declares eleven show list kinds as plain constants with no fields or methods. Each is identified
 * only by name and ordinal, so reordering the constants changes their ordinal values.
 */
package com.velrano.enums;

public enum DYPShowListType {
    /**
     * 所有的秀
     */
    ShowListType_ALL,
    /**
     * 本地的秀
     */
    ShowListType_Local,
    /**
     * 活动的秀
     */
    ShowListType_Act,
    /**
     * 活动的秀详情item展示
     */
    ShowListType_Act_SHOW,
    /**
     * 装备
     */
    ShowListType_Shop2,
    /**
     * 私密
     */
    ShowListType_SiMi,
    /**
     * 晒家
     */
    ShowListType_Square,
    /**
     * 晒家二级页面
     */
    ShowListType_Square_detail,
    /**
     * 我发布的点评
     */
    ShowListType_MyComment,
    /**
     * 我的收藏
     */
    ShowLIstType_MyFav,
    /**
     * 他们也来过
     */
    ShowListType_TheyCome
}
