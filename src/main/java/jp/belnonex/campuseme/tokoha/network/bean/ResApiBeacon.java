/*
 * Holds the beacon list that Gson parses from the beacon-list result. The getter returns that same
 * list.
 */
package jp.belnonex.campuseme.tokoha.network.bean;

import java.util.ArrayList;

import jp.belnonex.campuseme.tokoha.Model.BeaconModel;

/**
 * ビーコン一覧(A9903)の応答<br>
 */
public class ResApiBeacon {
    private ArrayList<BeaconModel> list; // ビーコン一覧

    public ArrayList<BeaconModel> getList() {
        return list;
    }
}
