/*
 * Holds the notice icon list that Gson parses from the icon-list result, returned unchanged.
 */
package jp.belnonex.campuseme.tokoha.network.bean;

import java.util.ArrayList;

import jp.belnonex.campuseme.tokoha.Model.NoticeIconModel;

/**
 * お知らせアイコン一覧(A0105)の応答<br>
 */
public class ResApiNoticeIcon {
    private ArrayList<NoticeIconModel> list; // アイコン一覧

    public ArrayList<NoticeIconModel> getList() {
        return list;
    }
}
