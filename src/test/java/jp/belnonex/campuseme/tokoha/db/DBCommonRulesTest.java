/*
 * Checks DBCommon's read-side rules against rows written through DBAdapter into the app's SQLite,
 * with each test starting from the fresh app that AppTestSupport sets up. Table stamps are written
 * with updateTableDate and read back as absent, present but not today, or today. Notices and
 * lesson history are seeded with dates relative to the clock through now, so the expected
 * survivors of deleteNotice and exeDeleteLessonHistory hold on whatever day the tests run. The
 * windowed count uses fixed timestamps instead, because only their order matters there.
 */
package jp.belnonex.campuseme.tokoha.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import jp.belnonex.campuseme.tokoha.AppTestSupport;
import jp.belnonex.campuseme.tokoha.Model.LessonHistoryModelForApp;
import jp.belnonex.campuseme.tokoha.Model.NoticeModel;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;

/**
 * The rules of DBCommon on the app's own SQLite, written through DBAdapter's write methods: table
 * dates never / not today / today, which notices deleteNotice removes, how lesson history is
 * filtered, aged out and counted in a time window.
 */
public class DBCommonRulesTest extends AppTestSupport {

    /**
     * Looked up on every call instead of kept in a static field, because the base class clears the
     * adapter singleton before each test.
     */
    private static DBAdapter db() {
        return DBAdapter.getInstance();
    }

    /** Now moved by the given field and amount, as "yyyy-MM-dd HH:mm:ss". */
    private static String now(int field, int amount) {
        // Uses the default time zone. For example, now(Calendar.DATE, -1) gives the same clock
        // time one day earlier, and now(Calendar.SECOND, 0) is simply the current time.
        Calendar calendar = Calendar.getInstance();
        calendar.add(field, amount);
        return CommonUtil.dateToString(calendar.getTime(), "yyyy-MM-dd HH:mm:ss");
    }

    @Test
    public void tableDatesAreNeverNotTodayOrToday() {
        // With no stamp written yet, the empty name asks whether any table has a date at all and
        // gets false. An unstamped table reads back as an empty string, not null.
        assertFalse(DBCommon.existTableDate(""));
        assertFalse(DBCommon.existTableDate("beacon"));
        assertFalse(DBCommon.existTodayTableDate("beacon"));
        assertEquals("", DBCommon.getTableUpdateDate("beacon"));

        // A stamp far in the past counts for existTableDate but not for existTodayTableDate, and
        // it is read back unchanged.
        db().updateTableDate("beacon", "2000-01-01 00:00:00");
        assertTrue(DBCommon.existTableDate(""));
        assertTrue(DBCommon.existTableDate("beacon"));
        assertFalse(DBCommon.existTableDate("campus"));
        assertFalse(DBCommon.existTodayTableDate("beacon"));
        assertEquals("2000-01-01 00:00:00", DBCommon.getTableUpdateDate("beacon"));

        // The current time counts as today. Stamping campus leaves the older beacon stamp still
        // not today.
        db().updateTableDate("campus", now(Calendar.SECOND, 0));
        assertTrue(DBCommon.existTodayTableDate("campus"));
        assertFalse(DBCommon.existTodayTableDate("beacon"));
    }

    @Test
    public void deleteNoticeRemovesOnlyExpiredNonFavourites() {
        // Six notices with ids 1 to 6 and limits of yesterday, yesterday, midnight today, empty,
        // null and tomorrow. Only id 2 gets the last constructor argument 1, which
        // exeGetFavoriteFlg later reads back as its favourite flag.
        String yesterday = now(Calendar.DATE, -1);
        // The first ten characters "yyyy-MM-dd" of the current time plus midnight. This limit has
        // already passed, yet id 3 is expected to survive.
        String earlierToday = now(Calendar.SECOND, 0).substring(0, 10) + " 00:00:00";
        ArrayList<NoticeModel> notices = new ArrayList<>();
        String[] limits = {yesterday, yesterday, earlierToday, "", null, now(Calendar.DATE, 1)};
        for (int id = 1; id <= limits.length; id++) {
            notices.add(new NoticeModel(id, "2024-04-01 09:00:00", limits[id - 1], "大学", "お知らせ" + id, "", "", 1, 0, id == 2 ? 1 : 0));
        }
        assertTrue(db().insNoticeAndTableDate(notices, "2024-04-01 09:00:00"));

        // Only id 1 is removed. Id 2 has the same past limit but is a favourite, and the empty,
        // null and tomorrow limits are all kept.
        DBCommon.deleteNotice();
        ArrayList<Integer> kept = new ArrayList<>();
        for (NoticeModel notice : db().getNotice(null, null)) {
            kept.add(notice.getId());
        }
        // Sorted so that the order getNotice returns rows in plays no part in the check.
        kept.sort(null);
        assertEquals(Arrays.asList(2, 3, 4, 5, 6), kept);

        assertEquals(1, DBCommon.exeGetFavoriteFlg("2"));
        assertEquals(0, DBCommon.exeGetFavoriteFlg("3"));
        assertEquals(0, DBCommon.exeGetFavoriteFlg("1"));
        // updateNotice(id, flag) sets the favourite flag. exeGetFavoriteFlg takes the id as a
        // string and gives 0 for a deleted row such as id 1.
        db().updateNotice(3, 1);
        assertEquals(1, DBCommon.exeGetFavoriteFlg("3"));
    }

    /**
     * Stores one app-side history row with the given action type, lesson id, send flag, date and
     * course; the place and remaining fields are fixed. The insert must report success.
     */
    private static void history(String type, String lessonId, int sendFlg, String date, String course) {
        assertTrue(db().insertLessonHistoryFromApp(new LessonHistoryModelForApp(0, type, lessonId, sendFlg, date,
                "本校", "1号館", "101", course, "", "", "", "", "", 1, 0)));
    }

    /** Action type and course of each row, newest first. */
    private static String rows(ArrayList<LessonHistoryModelForApp> list) {
        // Joins each row's action type and course, for example "[C01 情報リテラシー, C03 情報リテラシー]", so
        // that content and order are checked in one string.
        ArrayList<String> rows = new ArrayList<>();
        for (LessonHistoryModelForApp row : list) {
            rows.add(row.getActionTypeCd() + " " + row.getCourseName());
        }
        return rows.toString();
    }

    @Test
    public void lessonHistoryIsFilteredBySendFlagTypeAndCourseAndAgesOut() {
        // Two unsent rows of one course and two sent rows of another, spaced an hour apart to fix
        // the newest-first order. Then two old sent rows: one 364 days back and one 367 days back,
        // on either side of a year.
        history("C01", "1001", 0, now(Calendar.HOUR, -1), "情報リテラシー");
        history("C03", "1001", 0, now(Calendar.HOUR, -2), "情報リテラシー");
        history("C02", "1002", 1, now(Calendar.HOUR, -3), "経営学入門");
        history("C01", "1002", 1, now(Calendar.HOUR, -4), "経営学入門");
        history("C03", "1003", 1, now(Calendar.DATE, -364), "古い科目");
        history("C01", "1003", 1, now(Calendar.DATE, -367), "古い科目");

        // The string overload filters by send flag alone. The numeric one adds one flag per action
        // type in the order C01, C03, C02, plus a course filter where empty or null means no
        // filter.
        assertEquals("[C01 情報リテラシー, C03 情報リテラシー]", rows(DBCommon.exeGetLessonHistory("0")));
        assertEquals("[C01 情報リテラシー]", rows(DBCommon.exeGetLessonHistory(0, new boolean[]{true, false, false}, "")));
        assertEquals("[C03 情報リテラシー]", rows(DBCommon.exeGetLessonHistory(0, new boolean[]{false, true, false}, null)));
        assertEquals("[C02 経営学入門]", rows(DBCommon.exeGetLessonHistory(1, new boolean[]{false, false, true}, "")));
        // The course filter matches part of a name: "経営" finds 経営学入門, but only among rows with the
        // requested send flag.
        assertEquals("[C02 経営学入門, C01 経営学入門]", rows(DBCommon.exeGetLessonHistory(1, new boolean[]{true, true, true}, "経営")));
        assertEquals("[]", rows(DBCommon.exeGetLessonHistory(0, new boolean[]{true, true, true}, "経営")));
        // With every type switched off, nothing is returned rather than every row.
        assertEquals("[]", rows(DBCommon.exeGetLessonHistory(1, new boolean[]{false, false, false}, "")));

        // Only the 367-day row ages out. The 364-day row stays, and the two unsent rows are
        // untouched.
        DBCommon.exeDeleteLessonHistory();
        assertEquals("[C02 経営学入門, C01 経営学入門, C03 古い科目]", rows(DBCommon.exeGetLessonHistory("1")));
        assertEquals(2, DBCommon.exeGetLessonHistory("0").size());
    }

    @Test
    public void historyCountInTimeIncludesBothEdgesOfItsLessonAndType() {
        // Two lesson 1001 C01 rows sit exactly on the window's edges, one sent and one unsent. A
        // C03 row of the same lesson and a C01 row of lesson 1002 fall inside the window.
        history("C01", "1001", 1, "2024-04-08 09:00:00", "情報リテラシー");
        history("C01", "1001", 0, "2024-04-08 09:15:00", "情報リテラシー");
        history("C03", "1001", 1, "2024-04-08 09:10:00", "情報リテラシー");
        history("C01", "1002", 1, "2024-04-08 09:05:00", "経営学入門");

        // Both edges count and the send flag is ignored, giving 2. Moving each edge in by one
        // second leaves neither row, so the window is closed at both ends.
        assertEquals(2, count("1001", "C01", "2024-04-08 09:00:00", "2024-04-08 09:15:00"));
        assertEquals(0, count("1001", "C01", "2024-04-08 09:00:01", "2024-04-08 09:14:59"));
        assertEquals(1, count("1001", "C03", "2024-04-08 09:00:00", "2024-04-08 09:15:00"));
        assertEquals(1, count("1002", "C01", "2024-04-08 09:00:00", "2024-04-08 09:15:00"));
        assertEquals(0, count("1001", "C02", "2024-04-08 09:00:00", "2024-04-08 09:15:00"));
    }

    /**
     * Packs lesson id, action type, from and to, in that order, into the list that
     * exeCountLessonHistoryInTime reads.
     */
    private static long count(String... args) {
        return DBCommon.exeCountLessonHistoryInTime(new ArrayList<>(Arrays.asList(args)));
    }
}
