/*
 * Holds one lesson action record as plain values. The constructor fills every field at once, and
 * each field can then be read or changed through its own getter and setter pair. The class is
 * Serializable but declares no serialVersionUID, so the runtime derives one from the class shape.
 * Adding, removing or retyping a field therefore makes earlier serialized copies unreadable. No
 * method validates or converts anything: nulls, empty strings and any int are stored and returned
 * as given.
 */
package jp.belnonex.campuseme.tokoha.Model;

import java.io.Serializable;

public class LessonHistoryModelForApp implements Serializable {
    private int id;
    private String actionTypeCd;
    private String lessonId;
    private int sendFlg;
    /**
     * actionDate is kept as a String and never parsed here, so its format is fixed only by whoever
     * builds the record.
     */
    private String actionDate;
    private String campusName;
    private String buildingName;
    private String classroomName;
    private String courseName;
    /**
     * lessonNumber and questionNo are Strings, unlike the int id and beaconId, so text such as
     * leading zeros is kept unchanged.
     */
    private String lessonNumber;
    private String teacherName;
    private String comment;
    private String questionNo;
    private String answer;
    private int beaconId;
    private int errorFlg;

    /**
     * Arguments bind by position, and twelve of them are Strings, so swapping two neighbours such
     * as courseName and lessonNumber still compiles and silently stores each value in the other
     * field. The order here (campus, building, classroom, then course) also differs from the
     * getter order below, so check callers against this signature rather than the getters.
     */
    public LessonHistoryModelForApp(int id, String actionTypeCd, String lessonId, int sendFlg, String actionDate, String campusName, String buildingName,
                                    String classroomName, String courseName, String lessonNumber, String teacherName, String comment, String questionNo,
                                    String answer, int beaconId, int errorFlg) {
        this.id = id;
        this.actionTypeCd = actionTypeCd;
        this.lessonId = lessonId;
        this.sendFlg = sendFlg;
        this.actionDate = actionDate;
        this.campusName = campusName;
        this.buildingName = buildingName;
        this.classroomName = classroomName;
        this.courseName = courseName;
        this.lessonNumber = lessonNumber;
        this.teacherName = teacherName;
        this.comment = comment;
        this.questionNo = questionNo;
        this.answer = answer;
        this.beaconId = beaconId;
        this.errorFlg = errorFlg;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getActionTypeCd() {
        return actionTypeCd;
    }

    public void setActionTypeCd(String actionTypeCd) {
        this.actionTypeCd = actionTypeCd;
    }

    public String getLessonId() {
        return lessonId;
    }

    public void setLessonId(String lessonId) {
        this.lessonId = lessonId;
    }

    public int getSendFlg() {
        return sendFlg;
    }

    public void setSendFlg(int sendFlg) {
        this.sendFlg = sendFlg;
    }

    public String getActionDate() {
        return actionDate;
    }

    public void setActionDate(String actionDate) {
        this.actionDate = actionDate;
    }

    public String getCourseName() {
        return courseName;
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public String getLessonNumber() {
        return lessonNumber;
    }

    public void setLessonNumber(String lessonNumber) {
        this.lessonNumber = lessonNumber;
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

    public String getTeacherName() {
        return teacherName;
    }

    public void setTeacherName(String teacherName) {
        this.teacherName = teacherName;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getQuestionNo() {
        return questionNo;
    }

    public void setQuestionNo(String questionNo) {
        this.questionNo = questionNo;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public int getBeaconId() {
        return beaconId;
    }

    public void setBeaconId(int beaconId) {
        this.beaconId = beaconId;
    }

    public int getErrorFlg() {
        return errorFlg;
    }

    public void setErrorFlg(int errorFlg) {
        this.errorFlg = errorFlg;
    }
}
