/*
 * Holds one notice as stored for display: when it was received, how long the app should show it,
 * its category, its text and link, its icon code, and its read and favorite flags. Only the
 * favorite flag can change after construction.
 */
package jp.belnonex.campuseme.tokoha.Model;

/**
 * お知らせ情報<br>
 */
public class NoticeModel {
    private int id; // お知らせID
    private String receivedDate; // 受信日時
    private String appDisplayLimitDate; // アプリ表示期限
    private String categoryName; // 分類名
    private String content; // 本文
    private String linkTitle; // リンクタイトル
    private String linkUrl; // リンクURL
    /**
     * An int code, not an image; the picture itself is held separately as Base64 in
     * NoticeIconModel.
     */
    private int iconCode; // アイコンコード
    /**
     * Read and favorite are int flags rather than booleans; only favoriteFlg has a setter.
     */
    private int readFlg; // 既読フラグ
    private int favoriteFlg; // お気に入りフラグ

    public NoticeModel(int id, String receivedDate, String appDisplayLimitDate, String categoryName, String content, String linkTitle, String linkUrl, int iconCode, int readFlg, int favoriteFlg) {
        this.id = id;
        this.receivedDate = receivedDate;
        this.appDisplayLimitDate = appDisplayLimitDate;
        this.categoryName = categoryName;
        this.content = content;
        this.linkTitle = linkTitle;
        this.linkUrl = linkUrl;
        this.iconCode = iconCode;
        this.readFlg = readFlg;
        this.favoriteFlg = favoriteFlg;
    }

    public int getId() {
        return id;
    }

    public String getReceivedDate() {
        return receivedDate;
    }

    public String getAppDisplayLimitDate() {
        return appDisplayLimitDate;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getContent() {
        return content;
    }

    public String getLinkTitle() {
        return linkTitle;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public int getIconCode() {
        return iconCode;
    }

    public int getReadFlg() {
        return readFlg;
    }

    public int getFavoriteFlg() {
        return favoriteFlg;
    }

    /**
     * Changes only this in-memory object; any stored copy of the notice is untouched by this call.
     */
    public void setFavoriteFlg(int favoriteFlg) {
        this.favoriteFlg = favoriteFlg;
    }
}
