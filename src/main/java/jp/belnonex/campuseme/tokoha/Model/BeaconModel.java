/*
 * Holds one beacon's identity (id, UUID, major, minor), its measured-power threshold and a delete
 * flag. The fields are private and have no setters, so an instance is fixed once built. Lists of
 * these come from the beacon-list response and are handed whole to the beacon table replace.
 */
package jp.belnonex.campuseme.tokoha.Model;

/**
 * ビーコン情報<br>
 */
public class BeaconModel {
    private int id; // ビーコンID
    private String uuid; // UUID
    private int major; // MAJOR
    private int minor; // MINOR
    /**
     * Threshold of signal strength for this beacon, kept as a plain int.
     */
    private int measuredPower; // 電波強度の閾値
    /**
     * An int rather than a boolean, so callers compare it against numeric values.
     */
    private int deleteFlg; // 削除フラグ

    public BeaconModel(int id, String uuid, int major, int minor, int measuredPower, int deleteFlg) {
        this.id = id;
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.measuredPower = measuredPower;
        this.deleteFlg = deleteFlg;
    }

    public int getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getMeasuredPower() {
        return measuredPower;
    }

    public int getDeleteFlg() {
        return deleteFlg;
    }
}
