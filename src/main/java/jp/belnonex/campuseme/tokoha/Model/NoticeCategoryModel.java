/*
 * Carries one notice category as a code, a name, two int flags and a sort position, all set by the
 * constructor and each exposed through a getter and setter. Being Serializable, instances can
 * travel through Java serialization, and nothing limits the flags to 0 or 1.
 */
package jp.belnonex.campuseme.tokoha.Model;

import java.io.Serializable;

public class NoticeCategoryModel implements Serializable {
    private int code; // 分類コード
    private String name; // 分類名
    private int requiredFlg; // 必須フラグ
    private int receivedFlg; // 受信フラグ
    private int sortNo; // 並び順

    /**
     * Takes values by position in field order; code, requiredFlg, receivedFlg and sortNo are all
     * ints, so swapping any two of them still compiles.
     */
    public NoticeCategoryModel(int code, String name, int requiredFlg, int receivedFlg, int sortNo) {
        this.code = code;
        this.name = name;
        this.requiredFlg = requiredFlg;
        this.receivedFlg = receivedFlg;
        this.sortNo = sortNo;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRequiredFlg() {
        return requiredFlg;
    }

    public void setRequiredFlg(int requiredFlg) {
        this.requiredFlg = requiredFlg;
    }

    public int getReceivedFlg() {
        return receivedFlg;
    }

    public void setReceivedFlg(int receivedFlg) {
        this.receivedFlg = receivedFlg;
    }

    public int getSortNo() {
        return sortNo;
    }

    public void setSortNo(int sortNo) {
        this.sortNo = sortNo;
    }
}
