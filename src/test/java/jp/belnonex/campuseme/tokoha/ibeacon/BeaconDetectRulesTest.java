/*
 * Logs in, starts scanning as the app does on a device, and feeds sightings through rangeBeacon;
 * it then reads the stored detections back from DBAdapter to see which sightings were recorded.
 * detectedAgainAfter rewinds the stored detection and ranges the same beacon again, so the
 * re-detection intervals are tested without waiting for them. The other tests call CommonUtil's
 * window and date helpers directly, or rerun the application's onCreate with the scan notification
 * still shown.
 */
package jp.belnonex.campuseme.tokoha.ibeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.service.notification.StatusBarNotification;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Date;

import jp.belnonex.campuseme.tokoha.AppTestSupport;
import jp.belnonex.campuseme.tokoha.Model.BeaconDetectedModel;
import jp.belnonex.campuseme.tokoha.db.DBAdapter;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;

/**
 * The rules beacon detection and the lesson windows rest on: a beacon counts only at or above its
 * measured power, the same beacon again only after 10 minutes, or after 1 minute when the last
 * A9901 call failed; windows include both edges.
 */
public class BeaconDetectRulesTest extends AppTestSupport {

    /**
     * All stored detections, unfiltered. The tests range only beacon 100/1, so index 0 is its row.
     */
    private static ArrayList<BeaconDetectedModel> detections() {
        return DBAdapter.getInstance().getBeaconDetect(null, null, null);
    }

    /** Moves the stored detection of beacon 100/1 back by the seconds and ranges it again. */
    private static boolean detectedAgainAfter(int seconds) {
        // Returns true when ranging wrote a fresh detect date over the rewound one, meaning the
        // sighting counted.
        BeaconDetectedModel stored = detections().get(0);
        String before = CommonUtil.dateToString(new Date(System.currentTimeMillis() - seconds * 1000L), "yyyy-MM-dd HH:mm:ss");
        stored.setDetectDate(before);
        DBAdapter.getInstance().replaceBeaconDetect(stored);
        rangeBeacon(100, 1, -59);
        return !detections().get(0).getDetectDate().equals(before);
    }

    @Test
    public void sameBeaconCountsAgainAfterTenMinutesOrOneAfterAFailedCall() throws Exception {
        startScanning("s0001", "pass0001");
        // beacon 100/1 is registered with measured power -59
        rangeBeacon(100, 1, -60);
        assertTrue(detections().isEmpty());

        // With the server offline the sighting is still stored. The failing A9901 call then marks
        // the row for retry off the main thread, which is why the test waits.
        server.setOffline(true);
        rangeBeacon(100, 1, -59);
        assertEquals(1, detections().size());
        waitUntil("A9901 failed, retry marked", () -> detections().get(0).isRetryFlg());
        server.setOffline(false);
        // After a failed call, 30 seconds is too soon and 60 seconds counts; the call that then
        // succeeds clears the retry mark.
        assertFalse(detectedAgainAfter(30));
        assertTrue(detectedAgainAfter(60));
        assertFalse(detections().get(0).isRetryFlg());

        // With the retry mark cleared, the normal rule applies: 9 minutes 58 seconds is too soon
        // and 10 minutes counts.
        assertFalse(detectedAgainAfter(9 * 60 + 58));
        assertTrue(detectedAgainAfter(10 * 60));
    }

    @Test
    public void windowsIncludeBothEdges() {
        String from = "2024-04-08 09:00:00";
        String to = "2024-04-08 09:15:00";
        // Both edges are inside and one second beyond either edge is outside. An empty end gives
        // no window.
        assertTrue(CommonUtil.isTimeIn(from, from, to));
        assertTrue(CommonUtil.isTimeIn(to, from, to));
        assertFalse(CommonUtil.isTimeIn("2024-04-08 08:59:59", from, to));
        assertFalse(CommonUtil.isTimeIn("2024-04-08 09:15:01", from, to));
        assertFalse(CommonUtil.isTimeIn(from, from, ""));
    }

    @Test
    public void datesThatDoNotParseGiveNoWindowNoLimitAndNoText() {
        String from = "2024-04-08 09:00:00";
        // A time without seconds or a date with slashes does not parse. The result is no window,
        // no limit and an empty formatted string.
        assertFalse(CommonUtil.isTimeIn(from, "2024-04-08 09:15"));
        assertFalse(CommonUtil.isTimeIn("2024-04-08 09:05:00", from, "2024-04-08 09:15"));
        assertFalse(CommonUtil.isDateIn("2099/12/31"));
        assertEquals("", CommonUtil.strFormatYmdEHms("2024-04-08"));
    }

    @Test
    public void aNewDetectionAwayFromTheLessonScreenPostsTheUsersNotices() throws Exception {
        startScanning("s0001", "pass0001");
        rangeBeacon(100, 1, -59);
        // notices are posted from id 3 on
        waitUntil("notices posted", () -> {
            // Passes on the first active notification with id 3 or above. Lower ids, such as the
            // id 1 used for the scan notification in the next test, do not count.
            for (StatusBarNotification posted : app().getNotificationManager().getActiveNotifications()) {
                if (posted.getId() >= 3) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void aStartWithTheScanNotificationShownAndLocationPermittedResumesScanning() {
        // Sets up what a restart would find: location permission granted and notification 1 built
        // from the "obicon_background" template. onCreate then runs again on the same application
        // and must leave region monitoring on.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        app().getNotificationManager().notify(1, CommonUtil.getNotificationTemplate(app(), "obicon_background").build());
        // the process starts again while the scan's notification is still shown
        app().onCreate();
        assertTrue(app().isMonitoringRegion());
    }
}
