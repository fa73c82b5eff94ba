/*
 * Notice content sent with a beacon-received response: an id, body text and a link URL, readable
 * through getters only.
 */
package jp.belnonex.campuseme.tokoha.Model;

/**
 * ビーコン受信時のお知らせ情報<br>
 */
public class NoticeDetailModel {
    private int id; // お知らせID
    private String content; // 本文
    private String url; // リンクURL

    public int getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }
}
