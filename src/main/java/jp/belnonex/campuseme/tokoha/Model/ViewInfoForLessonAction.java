/*
 * Gathers everything the lesson-action screen shows and records: the room, the lesson and its
 * acceptance windows, the current clicker question, the state of the three buttons, a caution
 * message, and the time, result and text of the user's last action. The class is a plain mutable
 * bean with a getter and setter for each field. It implements Serializable, and every field is a
 * primitive or a String, so an instance can be written out whole.
 */
package jp.belnonex.campuseme.tokoha.Model;

import java.io.Serializable;

/**
 * 授業アクション画面の表示情報<br>
 */
public class ViewInfoForLessonAction implements Serializable {
    // 授業のない教室では授業の項目が設定されないため、履歴の登録(bindString)や終了日時の比較に
    // そのまま渡される項目は空文字で始める
    private int beaconId; // ビーコンID
    /**
     * Room names have no default and stay null until they are set.
     */
    private String campusName; // キャンパス名
    private String buildingName; // 建物名
    private String classroomName; // 教室名
    /**
     * An empty-string default, one of four kept so that a room without a lesson still passes
     * non-null values.
     */
    private String lessonId = ""; // 授業ID
    /**
     * Unlike endDate, this field starts null rather than empty.
     */
    private String startDate; // 授業開始日時
    private String endDate = ""; // 授業終了日時
    private String courseName = ""; // 科目名
    /**
     * Period has no empty default and stays null for a room without a lesson.
     */
    private String lessonNumber; // コマ
    private String teacherName = ""; // 教員名
    /**
     * The six window boundaries default to null; code that compares them must allow for a lesson
     * that never set them.
     */
    private String attendanceStartDate; // 出欠受付開始日時
    private String attendanceEndDate; // 出欠受付終了日時
    private String beLateStartDate; // 遅刻受付開始日時
    private String beLateEndDate; // 遅刻受付終了日時
    private String commentStartDate; // コメント受付開始日時
    private String commentEndDate; // コメント受付終了日時
    /**
     * The clicker window comes from the current question rather than from the lesson's fixed
     * windows.
     */
    private String clickerStartDate; // クリッカー回答開始日時
    private String clickerEndDate; // クリッカー回答終了日時
    private String questionNo; // 設問番号
    /**
     * Defaults to 0 when no clicker question is set.
     */
    private int answerCount; // 選択肢数
    /**
     * The three button states are ints that default to 0 until they are set.
     */
    private int attendanceButtonStatus; // 出欠ボタン状態
    private int commentButtonStatus; // コメントボタン状態
    private int clickerButtonStatus; // クリッカーボタン状態
    /**
     * Null until a caution message is set.
     */
    private String cautionMsg; // 注意メッセージ
    /**
     * Time of the user's last action, held as text like the other dates.
     */
    private String actionDate; // 操作日時
    /**
     * Result of that action, an int that defaults to 0.
     */
    private int actionStatus; // 操作結果
    /**
     * Comment and answer stay null until the user sends one.
     */
    private String comment; // コメント
    private String answer; // 回答

    public int getBeaconId() {
        return beaconId;
    }

    public void setBeaconId(int beaconId) {
        this.beaconId = beaconId;
    }

    public String getCampusName() {
        return campusName;
    }

    public void setCampusName(String campusName) {
        this.campusName = campusName;
    }

    public String getBuildingName() {
        return buildingName;
    }

    public void setBuildingName(String buildingName) {
        this.buildingName = buildingName;
    }

    public String getClassroomName() {
        return classroomName;
    }

    public void setClassroomName(String classroomName) {
        this.classroomName = classroomName;
    }

    public String getLessonId() {
        return lessonId;
    }

    /**
     * Passing null here replaces the empty-string default that history registration relies on, so
     * callers should pass "" when there is no lesson.
     */
    public void setLessonId(String lessonId) {
        this.lessonId = lessonId;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    /**
     * Same rule as setLessonId: a null here undoes the empty default used when comparing end
     * times.
     */
    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getCourseName() {
        return courseName;
    }

    /**
     * Keep this empty rather than null when the room has no lesson.
     */
    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public String getLessonNumber() {
        return lessonNumber;
    }

    public void setLessonNumber(String lessonNumber) {
        this.lessonNumber = lessonNumber;
    }

    public String getTeacherName() {
        return teacherName;
    }

    /**
     * Same empty-not-null rule as the other three lesson fields.
     */
    public void setTeacherName(String teacherName) {
        this.teacherName = teacherName;
    }

    public String getAttendanceStartDate() {
        return attendanceStartDate;
    }

    public void setAttendanceStartDate(String attendanceStartDate) {
        this.attendanceStartDate = attendanceStartDate;
    }

    public String getAttendanceEndDate() {
        return attendanceEndDate;
    }

    public void setAttendanceEndDate(String attendanceEndDate) {
        this.attendanceEndDate = attendanceEndDate;
    }

    public String getBeLateStartDate() {
        return beLateStartDate;
    }

    public void setBeLateStartDate(String beLateStartDate) {
        this.beLateStartDate = beLateStartDate;
    }

    public String getBeLateEndDate() {
        return beLateEndDate;
    }

    public void setBeLateEndDate(String beLateEndDate) {
        this.beLateEndDate = beLateEndDate;
    }

    public String getCommentStartDate() {
        return commentStartDate;
    }

    public void setCommentStartDate(String commentStartDate) {
        this.commentStartDate = commentStartDate;
    }

    public String getCommentEndDate() {
        return commentEndDate;
    }

    public void setCommentEndDate(String commentEndDate) {
        this.commentEndDate = commentEndDate;
    }

    public String getClickerStartDate() {
        return clickerStartDate;
    }

    public void setClickerStartDate(String clickerStartDate) {
        this.clickerStartDate = clickerStartDate;
    }

    public String getClickerEndDate() {
        return clickerEndDate;
    }

    public void setClickerEndDate(String clickerEndDate) {
        this.clickerEndDate = clickerEndDate;
    }

    public String getQuestionNo() {
        return questionNo;
    }

    public void setQuestionNo(String questionNo) {
        this.questionNo = questionNo;
    }

    public int getAnswerCount() {
        return answerCount;
    }

    public void setAnswerCount(int answerCount) {
        this.answerCount = answerCount;
    }

    public int getAttendanceButtonStatus() {
        return attendanceButtonStatus;
    }

    public void setAttendanceButtonStatus(int attendanceButtonStatus) {
        this.attendanceButtonStatus = attendanceButtonStatus;
    }

    public int getCommentButtonStatus() {
        return commentButtonStatus;
    }

    public void setCommentButtonStatus(int commentButtonStatus) {
        this.commentButtonStatus = commentButtonStatus;
    }

    public int getClickerButtonStatus() {
        return clickerButtonStatus;
    }

    public void setClickerButtonStatus(int clickerButtonStatus) {
        this.clickerButtonStatus = clickerButtonStatus;
    }

    public String getCautionMsg() {
        return cautionMsg;
    }

    public void setCautionMsg(String cautionMsg) {
        this.cautionMsg = cautionMsg;
    }

    public String getActionDate() {
        return actionDate;
    }

    public void setActionDate(String actionDate) {
        this.actionDate = actionDate;
    }

    public int getActionStatus() {
        return actionStatus;
    }

    public void setActionStatus(int actionStatus) {
        this.actionStatus = actionStatus;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }
}
