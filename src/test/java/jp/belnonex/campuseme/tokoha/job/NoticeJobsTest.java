/*
 * Robolectric tests of the notice screens: the list with its filters, search and pull-to-refresh,
 * favourites, the detail's paging and read marking, mark-all-read and the category switches.
 * openNotices must run first; it sets main, notices and pushedDetail, which the helpers use.
 * listed, stored and serverReadFlags read the same notices from the list adapter, the local
 * database and a direct A0101 call. Comparing these three sources shows where a change took
 * effect. row scrolls a list so a position has a view before star or toggle reach into it.
 */
package jp.belnonex.campuseme.tokoha.job;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.belnonex.campuseme.tokoha.AppTestSupport;
import jp.belnonex.campuseme.tokoha.Model.NoticeCategoryModel;
import jp.belnonex.campuseme.tokoha.Model.NoticeModel;
import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.activity.MainActivity;
import jp.belnonex.campuseme.tokoha.activity.NoticeActivity;
import jp.belnonex.campuseme.tokoha.activity.NoticeCategoryActivity;
import jp.belnonex.campuseme.tokoha.activity.NoticeDetailActivity;
import jp.belnonex.campuseme.tokoha.db.DBAdapter;
import jp.belnonex.campuseme.tokoha.network.api.A0101NoticeListCallable;

/** Notice list, favourites, detail, mark all read, categories; and the rules they rest on. */
public class NoticeJobsTest extends AppTestSupport {

    /**
     * A display limit in the past; giving a notice this limit through the test server makes the
     * next reload treat it as expired.
     */
    private static final String EXPIRED = "2020-03-31 23:59:59";

    /**
     * main and notices are set by openNotices, so each test calls it before using them.
     */
    private MainActivity main;
    private NoticeActivity notices;
    /** The detail screen the list opened for the pushed notice. */
    private Intent pushedDetail;

    /**
     * Logs in, then opens the notice list the way the main screen does: a tapped push for notice
     * pushId left its id in the app (NotificationTapListenerService), the main screen opens the
     * list, and the list opens that notice's detail.
     */
    private void openNotices(int pushId) throws Exception {
        Intent mainIntent = logIn("s0001", "pass0001");
        // Stored before the main screen is created, so the main screen finds the pushed notice's
        // id and opens the list for it.
        app().setPushNoticeId(pushId);
        main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        // waitForScreen returns the intent that started the given screen class, which is then
        // built into a live activity.
        notices = Robolectric.buildActivity(NoticeActivity.class, waitForScreen(main, NoticeActivity.class)).setup().get();
        waitUntil("notice list", () -> !visible(notices, R.id.wait_view));
        pushedDetail = waitForScreen(notices, NoticeDetailActivity.class);
    }

    private List<Integer> listed() {
        ListView list = notices.findViewById(R.id.notice_list_view);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter's items are NoticeModel rows, listed in display order.
            ids.add(((NoticeModel) list.getAdapter().getItem(i)).getId());
        }
        return ids;
    }

    private static View row(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        shadowOf(Looper.getMainLooper()).idle();
        // ListView only has views for visible rows. A position past the last visible one is
        // scrolled to first, and getChildAt needs an index relative to the first visible row.
        if (position > list.getLastVisiblePosition()) {
            list.setSelection(position); // scrolled to, as a finger would
            shadowOf(Looper.getMainLooper()).idle();
        }
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private ImageButton star(int position) {
        return row(notices, R.id.notice_list_view, position).findViewById(R.id.favorite_button);
    }

    private static boolean yellow(ImageButton star) {
        // Reads which drawable resource the star was created from; the yellow star means
        // favourite.
        return shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.ic_star_yellow_24dp;
    }

    private static NoticeModel stored(int id) {
        ArrayList<NoticeModel> rows = DBAdapter.getInstance().getNotice(
                new ArrayList<>(asList("ID = ?")), new ArrayList<>(asList(String.valueOf(id))));
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Pulls the list down as a finger would, and waits for the reload. */
    private void pull() throws Exception {
        View swipe = notices.findViewById(R.id.swipe_layout);
        long t = SystemClock.uptimeMillis();
        // Presses at y 10 and moves down in 30-px steps to 1200 before releasing, far enough to
        // trigger the refresh.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 1200; y += 30) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, 100, 1200, 0));
        // The pull leaves the spinner refreshing; its move-to-place animation, whose end tells the
        // screen to refresh, only ends on a drawn display, so end it as a frame would.
        assertTrue(((SwipeRefreshLayout) swipe).isRefreshing());
        Field end = SwipeRefreshLayout.class.getDeclaredField("mRefreshListener");
        end.setAccessible(true);
        ((Animation.AnimationListener) end.get(swipe)).onAnimationEnd(null);
        waitUntil("reloaded list", () -> !visible(notices, R.id.wait_view));
    }

    private void search(String words) {
        TextView field = notices.findViewById(R.id.free_word_edit_text);
        // Enter is dispatched on the focused field. Searching "" clears the words for the next
        // step.
        field.requestFocus();
        field.setText(words);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void category(String name) {
        Spinner spinner = notices.findViewById(R.id.category_spinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Selects the entry whose text equals the name, then idles so the list refilters.
            if (spinner.getItemAtPosition(i).equals(name)) {
                spinner.setSelection(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the app's own next A0101 call hears from the server. */
    private static List<String> serverReadFlags() throws Exception {
        List<String> flags = new ArrayList<>();
        // Calls A0101 directly, outside any screen, and reduces the answer to sorted "id:flag"
        // strings.
        for (NoticeModel n : new A0101NoticeListCallable(app()).call().getData().getNotice()) {
            flags.add(n.getId() + ":" + n.getReadFlg());
        }
        Collections.sort(flags);
        return flags;
    }

    @Test
    public void noticeListFiltersSearchesAndRefreshes() throws Exception {
        openNotices(3);
        // newest first; the expired notice 4 (not a favourite) is not kept
        assertEquals(asList(3, 2, 1), listed());
        // Only three rows are stored, so the expired notice 4 never reached the database.
        assertEquals(3, DBAdapter.getInstance().getNotice(null, null).size());

        click(notices, R.id.button_favorite);
        assertEquals(asList(), listed());
        assertTrue(visible(notices, R.id.no_result_view));
        // The unread button replaces the favourite filter. All three show because in this test the
        // pushed detail is only captured, so nothing has been read.
        click(notices, R.id.button_unread);
        assertEquals(asList(3, 2, 1), listed());

        category("休講・補講");
        assertEquals(asList(2), listed());
        category(notices.getString(R.string.all_category));
        search("学園祭");
        assertEquals(asList(3), listed());
        search("");

        // Notice 1 gets a past display limit on the server; after the pull it disappears from the
        // list.
        server.setNoticeDisplayLimit(1, EXPIRED);
        pull();
        assertEquals(asList(3, 2), listed());
    }

    @Test
    public void favouriteFromListAndDetail() throws Exception {
        openNotices(3);
        // Position 1 of [3, 2, 1] is notice 2; the star stores the flag and turns yellow.
        star(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, stored(2).getFavoriteFlg());
        assertTrue(yellow(star(1)));
        click(notices, R.id.button_favorite);
        assertEquals(asList(2), listed());

        // Building the captured intent opens notice 3's detail, whose star marks notice 3 as well.
        NoticeDetailActivity detail = Robolectric.buildActivity(NoticeDetailActivity.class, pushedDetail).setup().get();
        ImageButton detailStar = detail.findViewById(R.id.favorite_button);
        detailStar.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(yellow(detailStar));
        assertEquals(1, stored(3).getFavoriteFlg());
    }

    /** Flings across the detail's scroll view: right pages to the next notice, left to the one before. */
    private static void swipe(NoticeDetailActivity detail, boolean right) {
        View view = detail.findViewById(R.id.scroll_view);
        // A 250-px horizontal move at y 100 within 40 ms. Left to right (right = true) pages to
        // the next notice, right to left to the one before.
        float from = right ? 50 : 300;
        float to = right ? 300 : 50;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, to, 100, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String shown(NoticeDetailActivity detail) {
        return ((TextView) detail.findViewById(R.id.content_view)).getText().toString();
    }

    private static void waitRead(NoticeDetailActivity detail, int id) throws Exception {
        // Both conditions are required: the spinner hidden and the database showing the notice as
        // read.
        waitUntil("notice " + id + " read", () -> !visible(detail, R.id.wait_view) && stored(id).getReadFlg() == 1);
    }

    @Test
    public void detailShowsPagesMarksReadAndOpensLink() throws Exception {
        openNotices(3);
        NoticeDetailActivity detail = Robolectric.buildActivity(NoticeDetailActivity.class, pushedDetail).setup().get();
        assertEquals("春の学園祭の実行委員を募集しています。", shown(detail));
        assertEquals("イベント", ((TextView) detail.findViewById(R.id.category_name_view)).getText().toString());
        assertEquals("募集要項", ((TextView) detail.findViewById(R.id.link_title_view)).getText().toString());
        assertTrue(visible(detail, R.id.link_icon_view));
        assertTrue(((android.widget.ImageView) detail.findViewById(R.id.link_icon_view)).getDrawable() != null);
        // first of [3, 2, 1]: nothing is next, the older ones come before
        assertTrue(!visible(detail, R.id.chevron_next_button) && visible(detail, R.id.chevron_before_button));
        waitRead(detail, 3);
        // The server now reports notice 3 read.
        assertEquals(asList("3:1"), serverReadFlags());

        // The before chevron goes to notice 2, which has no link, so the link area is hidden.
        click(detail, R.id.chevron_before_button);
        assertEquals(stored(2).getContent(), shown(detail));
        assertTrue(!visible(detail, R.id.layout_link));
        waitRead(detail, 2);
        swipe(detail, false);
        assertEquals(stored(1).getContent(), shown(detail));
        // Notice 1 is the oldest, so the before chevron is hidden.
        assertTrue(!visible(detail, R.id.chevron_before_button));
        waitRead(detail, 1);
        swipe(detail, true);
        // Two right swipes page from notice 1 through 2 back to 3.
        swipe(detail, true);
        assertEquals(stored(3).getContent(), shown(detail));

        detail.findViewById(R.id.link_click_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No Custom Tabs browser is registered in this test, so the link asks with EF99016, and
        // confirming starts a VIEW intent for the link's URL.
        assertEquals(main.getString(R.string.EF99016), dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://www.example.com/festival", nextStarted(main).getDataString());
    }

    @Test
    public void markAllReadFromMenu() throws Exception {
        openNotices(3);
        // The unread filter shows all three, so the list emptying later proves all were marked
        // read.
        click(notices, R.id.button_unread);
        assertEquals(asList(3, 2, 1), listed());
        shadowOf(notices).clickMenuItem(R.id.action_all_read);
        waitUntil("all read", () -> !visible(notices, R.id.wait_view) && listed().isEmpty());
        assertTrue(visible(notices, R.id.no_result_view));
        for (int id : new int[]{1, 2, 3}) {
            assertEquals(1, stored(id).getReadFlg());
        }
        // The server now reports all three notices read.
        assertEquals(asList("1:1", "2:1", "3:1"), serverReadFlags());
    }

    private NoticeCategoryActivity openCategories() throws Exception {
        // The category screen is opened from the list's menu and is ready once its spinner is
        // hidden.
        shadowOf(notices).clickMenuItem(R.id.action_notice_category);
        NoticeCategoryActivity categories = Robolectric.buildActivity(NoticeCategoryActivity.class,
                waitForScreen(notices, NoticeCategoryActivity.class)).setup().get();
        waitUntil("category list", () -> !visible(categories, R.id.wait_view));
        return categories;
    }

    private static Switch toggle(NoticeCategoryActivity categories, int position) {
        return row(categories, R.id.category_list_view, position).findViewById(R.id.switch_button);
    }

    private static NoticeCategoryModel storedCategory(int code) {
        for (NoticeCategoryModel c : DBAdapter.getInstance().getNoticeCategory(null, null)) {
            if (c.getCode() == code) {
                return c;
            }
        }
        return null;
    }

    @Test
    public void noticeCategoriesListAndSwitch() throws Exception {
        openNotices(3);
        NoticeCategoryActivity categories = openCategories();
        ListView list = categories.findViewById(R.id.category_list_view);
        assertEquals(4, list.getAdapter().getCount()); // three categories and the notes row
        assertEquals("イベント", ((TextView) row(categories, R.id.category_list_view, 2)
                .findViewById(R.id.category_name_view)).getText().toString());
        // the required category is covered so its switch cannot be turned off
        assertEquals(View.VISIBLE, row(categories, R.id.category_list_view, 0).findViewById(R.id.enable_view).getVisibility());
        assertEquals(View.GONE, row(categories, R.id.category_list_view, 1).findViewById(R.id.enable_view).getVisibility());
        // Initial switch states: categories at rows 0 and 1 on, row 2 off.
        assertTrue(toggle(categories, 0).isChecked() && toggle(categories, 1).isChecked() && !toggle(categories, 2).isChecked());

        toggle(categories, 2).performClick();
        // Row 2 is category code 3; its new flag is waited for in the database.
        waitUntil("flag stored", () -> storedCategory(3).getReceivedFlg() == 1);
        // the server kept it: the next visit lists it from A0102 switched on
        categories = openCategories();
        assertTrue(toggle(categories, 2).isChecked());

        // an answer neither 200 nor 500 ends the wait too: the message and the stored list
        server.setAnswerStatus("/api/notice/category/list", "502");
        categories = openCategories();
        assertEquals(app().getString(R.string.EF99011), dialogMessage());
        assertEquals(app().getString(R.string.IF01002), text(categories, R.id.message_view));
        // The stored list still has the flag switched on earlier.
        assertTrue(toggle(categories, 2).isChecked());
    }

    // ---- rules the jobs rest on ----------------------------------------------------------------

    @Test
    public void searchWordsAndFiltersCombine() throws Exception {
        openNotices(3);
        search("ガイダンス　講堂"); // a full-width space separates words; every word must be in the content
        assertEquals(asList(1), listed());
        search("ガイダンス 学園祭");
        assertEquals(asList(), listed());
        search("ガイダンス  学園祭"); // two spaces still part two words
        assertEquals(asList(), listed());
        search("2024/04/10 休講"); // any word found in the received date is enough ("/" reads as "-")
        assertEquals(asList(3), listed());

        search("休講");
        assertEquals(asList(2), listed());
        category("イベント");
        assertEquals(asList(), listed());
        category(notices.getString(R.string.all_category));
        // Only notice 2 is listed under the "休講" search, so star 0 is notice 2.
        star(0).performClick();
        click(notices, R.id.button_favorite);
        assertEquals(asList(2), listed());
        search("");
        // Notice 2 is in 休講・補講, so the favourite filter combined with this category lists nothing.
        category("大学からのお知らせ");
        assertEquals(asList(), listed());
    }

    @Test
    public void expiredFavouriteAsksBeforeItIsRemoved() throws Exception {
        openNotices(3);
        // Position 2 of [3, 2, 1] is notice 1, which becomes a favourite before both 1 and 2
        // expire.
        star(2).performClick();
        assertEquals(1, stored(1).getFavoriteFlg());
        server.setNoticeDisplayLimit(1, EXPIRED);
        server.setNoticeDisplayLimit(2, EXPIRED);
        pull();
        // past their display limit the favourite is kept, the other one goes
        assertEquals(asList(3, 1), listed());

        // In [3, 1] position 1 is notice 1. Unstarring an expired favourite asks with IF01001, and
        // the negative answer keeps the flag and the yellow star.
        star(1).performClick();
        waitUntil("IF01001", () -> notices.getString(R.string.IF01001).equals(dialogMessage()));
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, stored(1).getFavoriteFlg());
        assertTrue(yellow(star(1)));

        // Opens notice 1's detail from its row and waits until it is marked read.
        row(notices, R.id.notice_list_view, 1).findViewById(R.id.click_view).performClick();
        NoticeDetailActivity detail = Robolectric.buildActivity(NoticeDetailActivity.class,
                waitForScreen(notices, NoticeDetailActivity.class)).setup().get();
        waitRead(detail, 1);
        detail.findViewById(R.id.favorite_button).performClick();
        waitUntil("IF01001", () -> detail.getString(R.string.IF01001).equals(dialogMessage()));
        // Confirming in the detail clears the favourite. The next pull then drops the expired
        // notice.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, stored(1).getFavoriteFlg());
        assertTrue(!yellow(detail.findViewById(R.id.favorite_button)));
        pull();
        assertEquals(asList(3), listed());
    }

    @Test
    public void requiredAndVanishedCategories() throws Exception {
        openNotices(3);
        NoticeCategoryActivity categories = openCategories();
        toggle(categories, 0).performClick(); // the required category cannot be turned off
        waitUntil("EF01001", () -> categories.getString(R.string.EF01001).equals(dialogMessage()));
        assertTrue(toggle(categories, 0).isChecked());
        assertEquals(1, storedCategory(1).getReceivedFlg());

        // Category 2 is removed on the server only. The toggle that follows is answered with
        // EF01003, the category leaves the database, and the list goes from 4 rows to 3.
        server.removeNoticeCategory(2);
        toggle(categories, 1).performClick(); // a category the server no longer has is dropped
        waitUntil("EF01003", () -> categories.getString(R.string.EF01003).equals(dialogMessage()));
        assertEquals(null, storedCategory(2));
        assertEquals(3, ((ListView) categories.findViewById(R.id.category_list_view)).getAdapter().getCount());
    }
}
