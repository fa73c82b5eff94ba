/*
 * Pairs an icon code with its image, stored as Base64 text; both are fixed once built.
 */
package jp.belnonex.campuseme.tokoha.Model;

/**
 * お知らせアイコン情報<br>
 */
public class NoticeIconModel {
    private int code; // アイコンコード
    private String image; // 画像(Base64)

    public NoticeIconModel(int code, String image) {
        this.code = code;
        this.image = image;
    }

    public int getCode() {
        return code;
    }

    public String getImage() {
        return image;
    }
}
