/*
 * Holds what the server sends back for a received beacon: one lesson detail and a list of notices,
 * both parsed by Gson and null when absent from the result.
 */
package jp.belnonex.campuseme.tokoha.network.bean;

import java.util.ArrayList;

import jp.belnonex.campuseme.tokoha.Model.LessonActionDetailModel;
import jp.belnonex.campuseme.tokoha.Model.NoticeDetailModel;

/**
 * ビーコン受信(A9901)の応答<br>
 */
public class ResApiBeaconReceived {
    private LessonActionDetailModel lessonInfo; // 授業情報
    private ArrayList<NoticeDetailModel> notice; // お知らせ一覧

    public LessonActionDetailModel getLessonInfo() {
        return lessonInfo;
    }

    public ArrayList<NoticeDetailModel> getNotice() {
        return notice;
    }
}
