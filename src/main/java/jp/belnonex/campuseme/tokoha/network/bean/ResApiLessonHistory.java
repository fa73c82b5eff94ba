/*
 * Holds the lesson history entries that Gson parses from the history-list result. The getter hands
 * back that same list.
 */
package jp.belnonex.campuseme.tokoha.network.bean;

import java.util.ArrayList;

import jp.belnonex.campuseme.tokoha.Model.LessonHistoryModel;

/**
 * 授業履歴一覧(A0304)の応答<br>
 */
public class ResApiLessonHistory {
    private ArrayList<LessonHistoryModel> lessonHistory; // 授業履歴一覧

    public ArrayList<LessonHistoryModel> getLessonHistory() {
        return lessonHistory;
    }
}
