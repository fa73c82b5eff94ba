/*
 * Holds one campus as a code, a display name and a sort number, all fixed once the object is
 * constructed.
 */
package jp.belnonex.campuseme.tokoha.Model;

/**
 * キャンパス情報<br>
 */
public class CampusModel {
    private String code; // キャンパスコード
    private String name; // キャンパス名
    /**
     * Ordering key, kept separate from the code and the name.
     */
    private int sortNo; // 並び順

    public CampusModel(String code, String name, int sortNo) {
        this.code = code;
        this.name = name;
        this.sortNo = sortNo;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public int getSortNo() {
        return sortNo;
    }
}
