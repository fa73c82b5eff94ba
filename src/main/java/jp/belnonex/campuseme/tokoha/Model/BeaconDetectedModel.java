/*
 * Holds one beacon detection as a mutable record: which beacon was seen (id plus UUID, major and
 * minor), when it was seen, and whether sending it is a retry. The no-argument constructor and the
 * setters let the record be filled field by field, while the full constructor sets all six values
 * at once.
 */
package jp.belnonex.campuseme.tokoha.Model;

/**
 * ビーコン検知情報<br>
 */
public class BeaconDetectedModel {
    private int beaconId; // ビーコンID
    private String uuid; // UUID
    private int major; // MAJOR
    private int minor; // MINOR
    /**
     * Kept as text with no format check, so whatever string is given here is returned unchanged by
     * getDetectDate.
     */
    private String detectDate; // 検知日時
    /**
     * A primitive boolean, so a record built with the empty constructor starts with this set to
     * false.
     */
    private boolean retryFlg; // リトライフラグ

    /**
     * Leaves uuid and detectDate null and every int at 0 until the setters are called.
     */
    public BeaconDetectedModel() {
    }

    /**
     * Arguments are assigned in the same order as the fields; uuid and detectDate are the only two
     * String parameters.
     */
    public BeaconDetectedModel(int beaconId, String uuid, int major, int minor, String detectDate, boolean retryFlg) {
        this.beaconId = beaconId;
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.detectDate = detectDate;
        this.retryFlg = retryFlg;
    }

    public int getBeaconId() {
        return beaconId;
    }

    public void setBeaconId(int beaconId) {
        this.beaconId = beaconId;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public String getDetectDate() {
        return detectDate;
    }

    public void setDetectDate(String detectDate) {
        this.detectDate = detectDate;
    }

    public boolean isRetryFlg() {
        return retryFlg;
    }

    public void setRetryFlg(boolean retryFlg) {
        this.retryFlg = retryFlg;
    }
}
