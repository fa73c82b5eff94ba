/*
 * Pairs a table name with the date it was last updated; only the update date can be read back.
 */
package jp.belnonex.campuseme.tokoha.Model;

/**
 * テーブル更新日時情報<br>
 */
public class TableDateModel {
    private String tableName; // テーブル名
    private String updateDate; // 更新日時

    public TableDateModel(String tableName, String updateDate) {
        this.tableName = tableName;
        this.updateDate = updateDate;
    }

    public String getUpdateDate() {
        return updateDate;
    }
}
