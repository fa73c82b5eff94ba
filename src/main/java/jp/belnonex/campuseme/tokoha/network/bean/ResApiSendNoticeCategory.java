/*
 * Holds the one category code returned after sending category settings.
 */
package jp.belnonex.campuseme.tokoha.network.bean;

/**
 * お知らせ分類設定送信(A0103)の応答<br>
 */
public class ResApiSendNoticeCategory {
    private String categoryCode; // 分類コード

    public String getCategoryCode() {
        return categoryCode;
    }
}
