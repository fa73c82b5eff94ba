/*
 * Lesson details tied to a specific beacon: the same lesson, time and acceptance-window fields as
 * the response model, but with beaconId added and without the clicker list. Every value is set
 * through one constructor, and there are no setters afterward.
 */
package jp.belnonex.campuseme.tokoha.Model;

/**
 * 授業情報<br>
 */
public class LessonInfoModel {
    /**
     * Only this field ties the lesson to the beacon; it has no getter, so it cannot be read back
     * through this class.
     */
    private int beaconId; // ビーコンID
    private String lessonId; // 授業ID
    private String startDate; // 授業開始日時
    private String endDate; // 授業終了日時
    private String courseName; // 科目名
    private String lessonNumber; // コマ
    private String teacherName; // 教員名
    /**
     * The attendance, late and comment windows are each held as a start string and an end string,
     * with no check that start comes before end.
     */
    private String attendanceStartDate; // 出欠受付開始日時
    private String attendanceEndDate; // 出欠受付終了日時
    private String beLateStartDate; // 遅刻受付開始日時
    private String beLateEndDate; // 遅刻受付終了日時
    private String commentStartDate; // コメント受付開始日時
    private String commentEndDate; // コメント受付終了日時

    /**
     * Takes thirteen positional arguments, twelve of them adjacent Strings, so swapping two dates
     * or two names still compiles and silently stores the wrong value; keep the call sites in the
     * same order as the fields.
     */
    public LessonInfoModel(int beaconId, String lessonId, String startDate, String endDate, String courseName, String lessonNumber, String teacherName, String attendanceStartDate, String attendanceEndDate, String beLateStartDate, String beLateEndDate, String commentStartDate, String commentEndDate) {
        this.beaconId = beaconId;
        this.lessonId = lessonId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.courseName = courseName;
        this.lessonNumber = lessonNumber;
        this.teacherName = teacherName;
        this.attendanceStartDate = attendanceStartDate;
        this.attendanceEndDate = attendanceEndDate;
        this.beLateStartDate = beLateStartDate;
        this.beLateEndDate = beLateEndDate;
        this.commentStartDate = commentStartDate;
        this.commentEndDate = commentEndDate;
    }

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
}
