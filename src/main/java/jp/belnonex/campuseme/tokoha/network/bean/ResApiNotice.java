/*
 * Holds the notice list plus the fetch date the server reports. The getter getGetDate is named
 * after the getDate field.
 */
package jp.belnonex.campuseme.tokoha.network.bean;

import java.util.ArrayList;

import jp.belnonex.campuseme.tokoha.Model.NoticeModel;

/**
 * お知らせ一覧(A0101)の応答<br>
 */
public class ResApiNotice {
    private ArrayList<NoticeModel> notice; // お知らせ一覧
    private String getDate; // 取得日時

    public ArrayList<NoticeModel> getNotice() {
        return notice;
    }

    public String getGetDate() {
        return getDate;
    }
}
