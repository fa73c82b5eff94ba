/*
 * Lesson details returned with a beacon-received response: the lesson id, start and end times,
 * course, period, teacher, the attendance, late and comment windows, and the list of clicker
 * questions. Its public methods are getters only. BeaconReceivedController checks getLessonId
 * before saving this object to the lesson_info and clicker tables.
 */
package jp.belnonex.campuseme.tokoha.Model;

import java.util.ArrayList;

/**
 * ビーコン受信時の授業情報<br>
 */
public class LessonActionDetailModel {
    /**
     * Null or empty means the response has no lesson; needSaveLessonInfo saves such a response
     * only when the screen is being refreshed.
     */
    private String lessonId; // 授業ID
    private String startDate; // 授業開始日時
    private String endDate; // 授業終了日時
    private String courseName; // 科目名
    private String lessonNumber; // コマ
    private String teacherName; // 教員名
    private String attendanceStartDate; // 出欠受付開始日時
    private String attendanceEndDate; // 出欠受付終了日時
    private String beLateStartDate; // 遅刻受付開始日時
    private String beLateEndDate; // 遅刻受付終了日時
    private String commentStartDate; // コメント受付開始日時
    private String commentEndDate; // コメント受付終了日時
    /**
     * Declared as ArrayList, not List, so callers receive the concrete list type.
     */
    private ArrayList<ClickerModel> clickerDetail; // クリッカー情報

    public String getLessonId() {
        return lessonId;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getCourseName() {
        return courseName;
    }

    public String getLessonNumber() {
        return lessonNumber;
    }

    public String getTeacherName() {
        return teacherName;
    }

    public String getAttendanceStartDate() {
        return attendanceStartDate;
    }

    public String getAttendanceEndDate() {
        return attendanceEndDate;
    }

    public String getBeLateStartDate() {
        return beLateStartDate;
    }

    public String getBeLateEndDate() {
        return beLateEndDate;
    }

    public String getCommentStartDate() {
        return commentStartDate;
    }

    public String getCommentEndDate() {
        return commentEndDate;
    }

    public ArrayList<ClickerModel> getClickerDetail() {
        return clickerDetail;
    }
}
