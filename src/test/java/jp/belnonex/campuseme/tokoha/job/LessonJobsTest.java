/*
 * Robolectric tests that drive the lesson screen end to end against the test server: beacon
 * detection, automatic and manual attendance, comment, clicker, history and resending unsent rows.
 * Most tests start with enterRoom, which goes through lessonScreenInRoom (log in, open the lesson
 * tile, report region entry, range a beacon) and then waits for the automatic attendance. The
 * outcome is checked in two places: on screen through text and visibility, and in the history
 * table through rows, which reduces lesson 1001's rows for one send flag to a sorted list of
 * action type codes. started and open link one screen to the next by waiting for the started
 * intent and building its activity. The lessonScreen field keeps the lesson screen's controller so
 * later steps can move it through its lifecycle.
 */
package jp.belnonex.campuseme.tokoha.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.MonitorNotifier;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import jp.belnonex.campuseme.tokoha.AppTestSupport;
import jp.belnonex.campuseme.tokoha.Model.LessonHistoryModelForApp;
import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.activity.AttendanceResultActivity;
import jp.belnonex.campuseme.tokoha.activity.ClickerAcceptActivity;
import jp.belnonex.campuseme.tokoha.activity.ClickerResultActivity;
import jp.belnonex.campuseme.tokoha.activity.CommentAcceptActivity;
import jp.belnonex.campuseme.tokoha.activity.CommentResultActivity;
import jp.belnonex.campuseme.tokoha.activity.LessonActionActivity;
import jp.belnonex.campuseme.tokoha.activity.LessonHistoryActivity;
import jp.belnonex.campuseme.tokoha.activity.MainActivity;
import jp.belnonex.campuseme.tokoha.db.DBAdapter;
import jp.belnonex.campuseme.tokoha.db.DBCommon;
import jp.belnonex.campuseme.tokoha.network.api.A9906LogoutCallable;
import jp.belnonex.campuseme.tokoha.receiver.RefreshLessonHistory;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;
import jp.belnonex.campuseme.tokoha.utils.SharedPreferenceUtil;

/**
 * Lesson jobs: beacon detection and the lesson screen, attendance, comment, clicker, lesson history
 * and the resend when the network comes back. s0001 walks into room A101 (beacon 100/1), where the
 * seeded lesson 1001 runs all day with every window open.
 */
public class LessonJobsTest extends AppTestSupport {

    /**
     * Set by lessonScreenInRoom, so it is only usable after that call. The clicker test restarts
     * the screen through it to make it reread the database, and the logged-out resend test
     * destroys it so that no screen is left to show a dialog.
     */
    private ActivityController<LessonActionActivity> lessonScreen;

    /**
     * Walks into room A101 with the lesson screen open and waits for the screen's automatic
     * attendance. With noNetworkForAutoSend the lesson is fetched, then the network drops before
     * the screen sends.
     */
    private LessonActionActivity enterRoom(boolean noNetworkForAutoSend) throws Exception {
        LessonActionActivity lesson = lessonScreenInRoom(100, 1);
        // The offline case waits for the lesson row before dropping the network. That way the
        // A9901 fetch still succeeds and only the attendance send meets the dropped network.
        if (noNetworkForAutoSend) {
            awaitLessonStored();
            server.setOffline(true);
        }
        // Both cases wait for the same IF03006 text. In the offline case the tests then find the
        // attendance row with send flag 0, so this text alone does not show that the server
        // received it.
        waitUntil("automatic attendance", () -> text(lesson, R.id.text_attendance_state).equals(app().getString(R.string.IF03006)));
        // Runs in both cases, so every caller continues with a reachable server. It has no effect
        // when the server was never set offline.
        server.setOffline(false);
        return lesson;
    }

    /** Waits until A9901 has answered and stored the lesson; the screen hears of it on the main looper. */
    private static void awaitLessonStored() throws InterruptedException {
        // The deadline is 20 s of wall-clock time, polled every 20 ms. On timeout the loop simply
        // ends without failing, so a test that needed the lesson fails later at its own check.
        long end = System.currentTimeMillis() + 20000;
        while (count("lesson_info") == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /** Opens the lesson screen from the main screen's tile, enters the region and ranges a beacon. */
    private LessonActionActivity lessonScreenInRoom(int major, int minor) throws Exception {
        // Logs in as s0001 and starts scanning. The click on the menu button is what starts the
        // lesson screen's intent.
        MainActivity main = startScanning("s0001", "pass0001").get();
        click(main, R.id.menu_button);
        // Building from the intent the main screen started gives the lesson screen whatever extras
        // that tap put in.
        lessonScreen = Robolectric.buildActivity(LessonActionActivity.class, nextStarted(main)).setup();
        LessonActionActivity lesson = lessonScreen.get();
        // With no beacon seen yet the campus name shows the IF03001 placeholder. Later tests wait
        // for this same text to tell that the screen was cleared.
        assertEquals(app().getString(R.string.IF03001), text(lesson, R.id.campus_name_view));

        // Region entry is reported before the beacon is ranged. In these tests 100/1 is room A101
        // with lesson 1001, and 200/1 is room C301 with no lesson.
        app().didDetermineStateForRegion(MonitorNotifier.INSIDE, BEACON_REGION);
        rangeBeacon(major, minor, -50);
        return lesson;
    }

    private static long count(String table) {
        // A null selection and null arguments count every row of the table.
        return DBAdapter.getInstance().getCount(table, null, null);
    }

    /** Lesson 1001's history rows with the send flag, sorted; a resend refused as registered is marked. */
    private static String rows(String sendFlg) {
        // Rows of other lessons are skipped. A row with error flag 1 gets " C0000-01" appended;
        // for example, one sent attendance plus one resend refused as registered gives "[C01, C01
        // C0000-01]".
        ArrayList<String> rows = new ArrayList<>();
        for (LessonHistoryModelForApp row : DBCommon.exeGetLessonHistory(sendFlg)) {
            if (row.getLessonId().equals("1001")) {
                rows.add(row.getActionTypeCd() + (row.getErrorFlg() == 1 ? " C0000-01" : ""));
            }
        }
        // Sorting makes the result independent of the order in which rows were stored.
        Collections.sort(rows);
        return rows.toString();
    }

    private static Intent started(Activity from, Class<?> screen) throws Exception {
        // A one-element array lets the lambda keep the intent it polled, because a lambda cannot
        // assign a local variable.
        Intent[] next = new Intent[1];
        waitUntil(screen.getSimpleName(), () -> (next[0] = nextStarted(from)) != null);
        // Fails unless the first started intent targets the expected screen class.
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup runs the activity through create, start and resume, so its views are drawn and
        // ready to query.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted before the caller's next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void detectionShowsTheLessonRefreshesAndClearsOnLeaving() throws Exception {
        // The network stays up, so the automatic attendance reaches the server.
        LessonActionActivity lesson = enterRoom(false);
        assertEquals("静岡草薙キャンパス", text(lesson, R.id.campus_name_view));
        assertEquals("A101教室", text(lesson, R.id.classroom_name_view));
        assertEquals("3限", text(lesson, R.id.lesson_number_view));
        assertEquals("情報リテラシー", text(lesson, R.id.course_name_view));
        assertEquals("担当：草薙 一郎", text(lesson, R.id.teacher_name_view));
        // The seeded attendance window covers the whole day, so the test passes at any time it
        // runs.
        assertEquals("00:00〜23:59", text(lesson, R.id.attendance_time_view));
        assertTrue(visible(lesson, R.id.detect_beacon_view));

        // refresh asks A9901 again, which stores the lesson anew
        DBAdapter.getInstance().allDelete("lesson_info");
        click(lesson, R.id.button_refresh);
        waitUntil("lesson fetched again", () -> count("lesson_info") == 1);

        // leaving the room checks out and clears the screen
        app().didDetermineStateForRegion(MonitorNotifier.OUTSIDE, BEACON_REGION);
        waitUntil("screen cleared", () -> text(lesson, R.id.campus_name_view).equals(app().getString(R.string.IF03001)));
        // Leaving empties both the detection table and the lesson table, not just the screen.
        assertEquals(0, count("beacon_detect"));
        assertEquals(0, count("lesson_info"));
        assertFalse(visible(lesson, R.id.course_name_view));
        assertFalse(visible(lesson, R.id.button_refresh));

        // beacon reset stops scanning and starts it again 4 s later
        click(lesson, R.id.button_beacon_reset);
        assertEquals(app().getString(R.string.IF99011), dialogMessage());
        confirmDialog();
        // Monitoring stops as soon as the dialog is confirmed; the IF03023 caution then stands
        // until the restart.
        assertFalse(app().isMonitoringRegion());
        assertEquals(app().getString(R.string.IF03023), text(lesson, R.id.caution_view));
        // Four seconds of virtual main-looper time let the delayed restart run without a real
        // wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(app().isMonitoringRegion());
        // Exactly one ranging notifier after the restart, so stopping and starting again does not
        // leave a second notifier registered.
        assertEquals(1, BeaconManager.getInstanceForApplication(app()).getRangingNotifiers().size());
        assertTrue(visible(lesson, R.id.detect_beacon_view));
    }

    @Test
    public void tokenErrorOnTheAutomaticSendLeavesTheScreenRefreshable() throws Exception {
        LessonActionActivity lesson = lessonScreenInRoom(100, 1);
        awaitLessonStored();
        // The token is replaced only after the lesson is stored, so the fetch succeeds and the
        // automatic attendance send is the call refused with EF99002.
        SharedPreferenceUtil.storeStr(app(), "accessToken", "expired");
        waitUntil("EF99002", () -> app().getString(R.string.EF99002).equals(dialogMessage()));
        // Dismissing with the negative button leaves the room name showing until the next refresh.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("A101教室", text(lesson, R.id.classroom_name_view));

        // the token error took the detection history: refresh redraws the screen with no room
        click(lesson, R.id.button_refresh);
        // Idles 1.5 s of main-looper time for the refresh to redraw; the spinner must be hidden
        // afterwards, so the refresh does not hang.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(app().getString(R.string.IF03001), text(lesson, R.id.campus_name_view));
        assertFalse(visible(lesson, R.id.wait_view));
    }

    @Test
    public void attendanceButtonSendsWhatTheAutomaticSendCouldNot() throws Exception {
        LessonActionActivity lesson = enterRoom(true);
        // IF03035 tells the user that the automatic send failed; its attendance row stays with
        // send flag 0.
        assertEquals(app().getString(R.string.IF03035), text(lesson, R.id.caution_view));
        assertEquals("[C01]", rows("0"));

        click(lesson, R.id.button_attendance);
        AttendanceResultActivity result = open(AttendanceResultActivity.class, started(lesson, AttendanceResultActivity.class));
        assertEquals(app().getString(R.string.IF03006), text(result, R.id.result_msg_view));
        assertFalse(visible(result, R.id.caution_view1));
        assertEquals("A101教室", text(result, R.id.classroom_name_view));
        // The unsent row is still there and a separate sent C01 row appears, so the manual send
        // stores its own row instead of updating the old one.
        assertEquals("[C01]", rows("0"));
        assertEquals("[C01]", rows("1"));
    }

    @Test
    public void attendanceWhereNoLessonRunsIsSentByHandOnly() throws Exception {
        // Room C301 (200/1) has no lesson, so the screen shows IF03002 instead of a period and
        // hides the attendance state: no automatic send happens.
        LessonActionActivity lesson = lessonScreenInRoom(200, 1);
        waitUntil("room C301", () -> text(lesson, R.id.classroom_name_view).equals("C301教室"));
        assertEquals(app().getString(R.string.IF03002), text(lesson, R.id.lesson_number_view));
        assertFalse(visible(lesson, R.id.text_attendance_state));

        click(lesson, R.id.button_attendance);
        AttendanceResultActivity result = open(AttendanceResultActivity.class, started(lesson, AttendanceResultActivity.class));
        // The manual send is answered with IF03008 and caution IF03011, both differing from the
        // in-lesson result.
        assertEquals(app().getString(R.string.IF03008), text(result, R.id.result_msg_view));
        assertEquals(app().getString(R.string.IF03011), text(result, R.id.caution_view1));
    }

    @Test
    public void commentIsCheckedSentAndShown() throws Exception {
        LessonActionActivity lesson = enterRoom(false);
        assertFalse(visible(lesson, R.id.view_comment));
        assertTrue(visible(lesson, R.id.button_comment));
        click(lesson, R.id.button_comment);
        CommentAcceptActivity accept = open(CommentAcceptActivity.class, nextStarted(lesson));
        assertEquals("受付時間：00:00〜23:59", text(accept, R.id.comment_time_view));
        assertEquals("情報リテラシー", text(accept, R.id.course_name_view));

        // An empty comment is stopped by a validation dialog; no confirmation is shown.
        click(accept, R.id.answer_button);
        assertEquals("コメントを入力してください。", dialogMessage());
        type(accept, R.id.comment_text, "課題の締切はいつですか");
        click(accept, R.id.answer_button);
        // A non-empty comment asks for confirmation with IF03014 first; nothing is sent until
        // confirmDialog presses the positive button.
        assertEquals(app().getString(R.string.IF03014), dialogMessage());
        confirmDialog();

        CommentResultActivity result = open(CommentResultActivity.class, started(accept, CommentResultActivity.class));
        assertEquals(app().getString(R.string.IF03015), text(result, R.id.result_msg_view));
        assertEquals("課題の締切はいつですか", text(result, R.id.comment_view));
        // The sent rows are the automatic attendance (C01) and the comment (C03).
        assertEquals("[C01, C03]", rows("1"));
    }

    @Test
    public void clickerAnswerIsSentInsideTheWindowOnly() throws Exception {
        LessonActionActivity lesson = enterRoom(false);
        assertTrue(visible(lesson, R.id.button_clicker));
        click(lesson, R.id.button_clicker);
        ClickerAcceptActivity accept = open(ClickerAcceptActivity.class, nextStarted(lesson));
        assertEquals("問1", text(accept, R.id.question_no_view));
        Spinner answers = accept.findViewById(R.id.clicker_spinner);
        // The question offers four answers. Selection index 2 is the third answer, which the
        // result screen shows as 3.
        assertEquals(4, answers.getAdapter().getCount());
        answers.setSelection(2);
        click(accept, R.id.answer_button);

        ClickerResultActivity result = open(ClickerResultActivity.class, started(accept, ClickerResultActivity.class));
        assertEquals("問1回答：3", text(result, R.id.question_anwer_view));
        // The sent rows are the automatic attendance (C01) and the clicker answer (C02).
        assertEquals("[C01, C02]", rows("1"));

        // back on the lesson screen the question closes 2 s from now; a tap after that is refused
        String end = CommonUtil.dateToString(new Date(System.currentTimeMillis() + 2000), "yyyy-MM-dd HH:mm:ss");
        // Writes the clicker table in tokoha.db directly. The lesson screen does not notice until
        // its lifecycle is cycled below.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("tokoha.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("UPDATE clicker SET clicker_end_date = ?", new Object[]{end});
        db.close();
        lessonScreen.pause().stop().restart().start().resume();
        waitUntil("lesson screen redrawn", () -> visible(lesson, R.id.text_clicker_state));
        // Waits in real time until the app's current time string passes the new end.
        waitUntil("question closed", () -> CommonUtil.getStrNowDateTime().compareTo(end) > 0);
        click(lesson, R.id.button_clicker);
        assertEquals(app().getString(R.string.EF03001), dialogMessage());
        // After the refusal dialog no screen is started.
        assertEquals(null, nextStarted(lesson));
    }

    @Test
    public void historyListsFiltersAndResendsUnsentRows() throws Exception {
        LessonActionActivity lesson = enterRoom(false);
        // pressed again after the automatic send: the server has it already (C0000-01)
        click(lesson, R.id.button_attendance);
        AttendanceResultActivity result = open(AttendanceResultActivity.class, started(lesson, AttendanceResultActivity.class));
        assertEquals(app().getString(R.string.IF03009), text(result, R.id.result_msg_view));
        assertEquals(app().getString(R.string.IF03012), text(result, R.id.caution_view1));

        click(lesson, R.id.lesson_history_button);
        LessonHistoryActivity history = open(LessonHistoryActivity.class, nextStarted(lesson));
        ExpandableListView list = history.findViewById(R.id.history_list_view);
        // groups lists each section header followed by its rows: the refused second attendance is
        // unsent, and the first is sent.
        assertEquals("[unsent, C01, sent, C01]", groups(list.getExpandableListAdapter()));

        shadowOf(history).clickMenuItem(R.id.action_search);
        assertTrue(visible(history, R.id.search_history_layout));
        ((CheckBox) history.findViewById(R.id.attendance_check_box)).setChecked(false);
        click(history, R.id.filter_button);
        assertEquals("[]", groups(list.getExpandableListAdapter()));
        assertTrue(visible(history, R.id.no_result_view));
        ((CheckBox) history.findViewById(R.id.attendance_check_box)).setChecked(true);
        // The course name filter matches part of the course name: "経営" finds nothing, and "リテラシー"
        // matches 情報リテラシー.
        type(history, R.id.course_name_text, "経営");
        click(history, R.id.filter_button);
        assertEquals("[]", groups(list.getExpandableListAdapter()));
        type(history, R.id.course_name_text, "リテラシー");
        click(history, R.id.filter_button);
        assertEquals("[unsent, C01, sent, C01]", groups(list.getExpandableListAdapter()));

        // the unsent header's refresh icon resends; C0000-01 means registered, so it moves to sent
        list.getChildAt(0).findViewById(R.id.action_refresh).performClick();
        // After the resend the unsent section disappears, and both rows sit under one sent header.
        waitUntil("resent", () -> groups(list.getExpandableListAdapter()).equals("[sent, C01, C01]"));
        // The resent row keeps error flag 1, which rows shows as C0000-01.
        assertEquals("[C01, C01 C0000-01]", rows("1"));
    }

    /** The list's groups: section names and the action type of each row. */
    @SuppressWarnings("unchecked")
    private static String groups(ExpandableListAdapter adapter) {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            Map<String, String> group = (Map<String, String>) adapter.getGroup(i);
            // A header group carries a "section" key; a row group carries only its
            // summaryActionType.
            names.add(group.containsKey("section") ? group.get("section") : group.get("summaryActionType"));
        }
        return names.toString();
    }

    /** The network drops and comes back, as the device reports it. */
    private static void regainNetwork() {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The device first reports Wi-Fi disconnected and broadcasts CONNECTIVITY_ACTION. Idling
        // in between lets the receiver handle the drop before the connected state arrives.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // This second broadcast is the one reporting the restored connection; the tests then poll
        // for its effect.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void networkRegainedResendsUnsentHistory() throws Exception {
        enterRoom(true);
        assertEquals("[C01]", rows("0"));

        regainNetwork();

        // The resend runs asynchronously, so the test polls until no unsent row of lesson 1001 is
        // left.
        waitUntil("unsent row resent", () -> rows("0").equals("[]"));
        assertEquals("[C01]", rows("1"));
    }

    @Test
    public void resendRefusedForALoggedOutTokenWithNoScreenShownKeepsTheRow() throws Exception {
        enterRoom(true);
        // Destroying the only screen leaves no display context, so the refusal cannot be shown in
        // a dialog.
        lessonScreen.pause().stop().destroy();
        assertNull(app().getDisplayContext());
        // the same token logged out on the server (e.g. from another device)
        new A9906LogoutCallable(app()).call();

        regainNetwork();

        // The private static tryRefresh flag is read by reflection; getBoolean(null) works because
        // the field is static. The wait ends once the flag is false after the attempt.
        Field running = RefreshLessonHistory.class.getDeclaredField("tryRefresh");
        running.setAccessible(true);
        waitUntil("resend refused", () -> !running.getBoolean(null));
        // The refused resend leaves the attendance row unsent.
        assertEquals("[C01]", rows("0"));
    }
}
