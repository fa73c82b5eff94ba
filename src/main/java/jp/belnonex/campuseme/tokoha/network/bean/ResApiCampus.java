/*
 * Holds the campus list that Gson parses from the campus-list result, returned as is by its
 * getter.
 */
package jp.belnonex.campuseme.tokoha.network.bean;

import java.util.ArrayList;

import jp.belnonex.campuseme.tokoha.Model.CampusModel;

/**
 * キャンパス一覧(A9904)の応答<br>
 */
public class ResApiCampus {
    private ArrayList<CampusModel> campus; // キャンパス一覧

    public ArrayList<CampusModel> getCampus() {
        return campus;
    }
}
