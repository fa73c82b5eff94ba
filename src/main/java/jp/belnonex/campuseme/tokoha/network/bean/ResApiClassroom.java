/*
 * Holds the classroom list that Gson parses from the classroom-list result, returned unchanged by
 * its only getter.
 */
package jp.belnonex.campuseme.tokoha.network.bean;

import java.util.ArrayList;

import jp.belnonex.campuseme.tokoha.Model.ClassroomModel;

/**
 * 教室一覧(A0305)の応答<br>
 */
public class ResApiClassroom {
    private ArrayList<ClassroomModel> classroom; // 教室一覧

    public ArrayList<ClassroomModel> getClassroom() {
        return classroom;
    }
}
