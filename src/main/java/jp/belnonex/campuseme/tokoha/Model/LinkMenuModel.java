/*
 * Holds one link-menu entry: an int code, a title, an image as Base64 text, a target URL and a
 * sort number, all fixed at construction.
 */
package jp.belnonex.campuseme.tokoha.Model;

/**
 * リンクメニュー情報<br>
 */
public class LinkMenuModel {
    private int code; // メニューコード
    private String title; // タイトル
    /**
     * Base64 text of the image, which must be decoded before it can be displayed.
     */
    private String image; // 画像(Base64)
    private String linkUrl; // リンクURL
    /**
     * Ordering key for the menu, separate from code.
     */
    private int sortNo; // 並び順

    public LinkMenuModel(int code, String title, String image, String linkUrl, int sortNo) {
        this.code = code;
        this.title = title;
        this.image = image;
        this.linkUrl = linkUrl;
        this.sortNo = sortNo;
    }

    public int getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public int getSortNo() {
        return sortNo;
    }
}
