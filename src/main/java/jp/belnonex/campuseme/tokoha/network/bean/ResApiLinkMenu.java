/*
 * Holds the link menu entries that Gson parses from the link-menu result, returned as is.
 */
package jp.belnonex.campuseme.tokoha.network.bean;

import java.util.ArrayList;

import jp.belnonex.campuseme.tokoha.Model.LinkMenuModel;

/**
 * リンクメニュー一覧(A9902)の応答<br>
 */
public class ResApiLinkMenu {
    private ArrayList<LinkMenuModel> list; // リンクメニュー一覧

    public ArrayList<LinkMenuModel> getList() {
        return list;
    }
}
