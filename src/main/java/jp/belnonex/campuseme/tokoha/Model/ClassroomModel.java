/*
 * Ties a beacon id to the campus, building and classroom names of the room it belongs to. The
 * values are fixed at construction, and these are the same three names that
 * ViewInfoForLessonAction carries for display.
 */
package jp.belnonex.campuseme.tokoha.Model;

/**
 * 教室情報<br>
 */
public class ClassroomModel {
    /**
     * The link back to a beacon; the other three fields are display text only.
     */
    private int beaconId; // ビーコンID
    private String campusName; // キャンパス名
    private String buildingName; // 建物名
    private String classroomName; // 教室名

    public ClassroomModel(int beaconId, String campusName, String buildingName, String classroomName) {
        this.beaconId = beaconId;
        this.campusName = campusName;
        this.buildingName = buildingName;
        this.classroomName = classroomName;
    }

    public int getBeaconId() {
        return beaconId;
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
}
