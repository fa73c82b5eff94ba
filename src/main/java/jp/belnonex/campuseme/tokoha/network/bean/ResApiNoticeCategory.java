/*
 * Holds the notice category list that Gson parses from the category-list result. The getter
 * returns that list itself.
 */
package jp.belnonex.campuseme.tokoha.network.bean;

import java.util.ArrayList;

import jp.belnonex.campuseme.tokoha.Model.NoticeCategoryModel;

/**
 * お知らせ分類一覧(A0102)の応答<br>
 */
public class ResApiNoticeCategory {
    private ArrayList<NoticeCategoryModel> noticeCategory; // お知らせ分類一覧

    public ArrayList<NoticeCategoryModel> getNoticeCategory() {
        return noticeCategory;
    }
}
