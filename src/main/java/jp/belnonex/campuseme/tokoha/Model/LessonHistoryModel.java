/*
 * Holds one lesson-history entry as sent by the server: the action type and time, the room, the
 * lesson, and, depending on the action, a comment or a clicker question and answer, plus the
 * beacon id. Only the lesson number and the teacher name can be changed after the object is
 * filled.
 */
package jp.belnonex.campuseme.tokoha.Model;

/**
 * 受講履歴情報(サーバ)<br>
 */
public class LessonHistoryModel {
    /**
     * Action type code, kept as a String.
     */
    private String actionTypeCd; // アクション種別
    private String lessonId; // 授業ID
    private String actionDate; // アクション日時
    private String campusName; // キャンパス名
    private String buildingName; // 建物名
    private String classroomName; // 教室名
    private String courseName; // 科目名
    private String lessonNumber; // コマ
    private String teacherName; // 教員名
    private String comment; // コメント
    private String questionNo; // 設問番号
    private String answer; // 回答
    /**
     * A primitive int, so it reads 0 when no value was set.
     */
    private int beaconId; // ビーコンID

    public String getActionTypeCd() {
        return actionTypeCd;
    }

    public String getLessonId() {
        return lessonId;
    }

    public String getActionDate() {
        return actionDate;
    }

    public String getCampusName() {
        return campusName;
    }

    public String getBuildingName() {
        return buildingName;
    }

    public String getClassroomName() {
        return classroomName;
    }

    public String getCourseName() {
        return courseName;
    }

    public String getLessonNumber() {
        return lessonNumber;
    }

    /**
     * Along with setTeacherName, one of only two setters, so these two fields alone can be
     * overwritten after the entry is filled.
     */
    public void setLessonNumber(String lessonNumber) {
        this.lessonNumber = lessonNumber;
    }

    public String getTeacherName() {
        return teacherName;
    }

    public void setTeacherName(String teacherName) {
        this.teacherName = teacherName;
    }

    public String getComment() {
        return comment;
    }

    public String getQuestionNo() {
        return questionNo;
    }

    public String getAnswer() {
        return answer;
    }

    public int getBeaconId() {
        return beaconId;
    }
}
