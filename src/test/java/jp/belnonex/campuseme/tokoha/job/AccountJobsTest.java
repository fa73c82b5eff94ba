/*
 * Runs the account screens end to end against the stub server that AppTestSupport starts for each
 * test: consent, login and its error dialogs, the master import chain and its retry prompts,
 * auto-login from a stored token, guest registration, password change, logout and the about
 * screen. Each screen is built with Robolectric from the intent the previous one started, so the
 * tests follow the path a user takes. Background work is awaited with waitDialog and
 * waitForScreen, which poll while idling the main looper; press idles it again and checks that the
 * dialog closed. Server answers are altered per path, or the server is stopped, before the action
 * that calls it.
 */
package jp.belnonex.campuseme.tokoha.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import campusstub.CampusServer;
import jp.belnonex.campuseme.tokoha.AppTestSupport;
import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.activity.AddGuestUserActivity;
import jp.belnonex.campuseme.tokoha.activity.ChangePasswordActivity;
import jp.belnonex.campuseme.tokoha.activity.LoginActivity;
import jp.belnonex.campuseme.tokoha.activity.MainActivity;
import jp.belnonex.campuseme.tokoha.activity.OpenSourceLicenseActivity;
import jp.belnonex.campuseme.tokoha.activity.OverviewActivity;
import jp.belnonex.campuseme.tokoha.activity.UserPolicyActivity;
import jp.belnonex.campuseme.tokoha.db.DBAdapter;
import jp.belnonex.campuseme.tokoha.db.DBCommon;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;
import jp.belnonex.campuseme.tokoha.utils.SharedPreferenceUtil;

/**
 * Consent, log in, auto-login, guest user, password change, logout, about screen.
 */
public class AccountJobsTest extends AppTestSupport {

    /**
     * Every table the login chain stamps with today's date, lesson history included.
     */
    private static final String[] MASTER_TABLES =
            {"beacon", "classroom", "campus", "lesson_history", "notice_category", "link_menu", "notice_icon"};
    /** The tables the chain fetches again when their stamp is not today's (lesson history: once). */
    private static final String[] DAILY_TABLES = {"beacon", "classroom", "campus", "link_menu", "notice_icon"};

    @Test
    public void firstRunShowsPolicyAndStoresConsent() throws Exception {
        // With no consent stored, the login screen starts the policy screen at once.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent policy = nextStarted(login);
        assertEquals(UserPolicyActivity.class.getName(), policy.getComponent().getClassName());

        // Built from the started intent; before consent the OK button row is shown.
        UserPolicyActivity activity = Robolectric.buildActivity(UserPolicyActivity.class, policy).setup().get();
        assertTrue(visible(activity, R.id.layout_ok_button));
        click(activity, R.id.ok_button);
        // Accepting stores userPolicyOkFlg and returns to login, which then starts nothing and
        // shows its own OK button.
        assertTrue(SharedPreferenceUtil.readBool(app(), "userPolicyOkFlg"));
        Intent back = nextStarted(activity);
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
        assertNull(nextStarted(again));
        assertTrue(visible(again, R.id.ok_button));
    }

    @Test
    public void logInSavesUserImportsMastersAndOpensMain() throws Exception {
        // a new install: no table stamped yet, so the chain's end check must not yet see data
        assertFalse(DBCommon.existTableDate(""));
        Intent main = logIn("s0001", "pass0001");

        // The user's id, group and name and a non-empty access token are stored in shared
        // preferences.
        assertEquals("s0001", SharedPreferenceUtil.readStr(app(), "userId"));
        assertEquals("10", SharedPreferenceUtil.readStr(app(), "userGroup"));
        assertEquals("常葉 太郎", SharedPreferenceUtil.readStr(app(), "userName"));
        assertFalse(SharedPreferenceUtil.readStr(app(), "accessToken").isEmpty());
        for (String table : MASTER_TABLES) {
            assertTrue(table, DBCommon.existTodayTableDate(table));
        }
        // Three beacon rows are imported, and afterwards the any-table check sees data.
        assertEquals(3, DBAdapter.getInstance().getCount("beacon", null, null));
        assertTrue(DBCommon.existTableDate(""));
        // The main screen must set up from the started intent without throwing.
        Robolectric.buildActivity(MainActivity.class, main).setup();
    }

    @Test
    public void logInErrorsShowTheirMessages() throws Exception {
        SharedPreferenceUtil.storeBool(app(), "userPolicyOkFlg", true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // An empty user id is rejected with EF99005 filled in with the user id hint. The id
        // entered next has spaces around it and still moves on to the password check.
        click(login, R.id.ok_button);
        okDialog(CommonUtil.msgFormat(app().getString(R.string.EF99005), app().getString(R.string.hint_user_id)));
        type(login, R.id.user_id_edit_text, " s0001 ");
        click(login, R.id.ok_button);
        okDialog(CommonUtil.msgFormat(app().getString(R.string.EF99005), app().getString(R.string.hint_password)));
        // The wait view stays hidden after a validation error.
        assertFalse(visible(login, R.id.wait_view));

        // A wrong password shows that literal message and stores no token.
        type(login, R.id.password_edit_text, "wrong");
        click(login, R.id.ok_button);
        okDialog("IDまたはパスワードが正しくありません。");
        assertFalse(visible(login, R.id.wait_view));
        assertFalse(SharedPreferenceUtil.contain(app(), "accessToken"));

        // an answer with no status at all
        server.setAnswerStatus("/api/oauth/app-auth", "");
        // A reply with an empty status is reported as EF99011, not as the network error.
        type(login, R.id.password_edit_text, "pass0001");
        click(login, R.id.ok_button);
        okDialog(app().getString(R.string.EF99011));
        assertFalse(visible(login, R.id.wait_view));

        // With the server stopped the call fails, EF99009 is shown and no screen is started.
        server.stop();
        type(login, R.id.password_edit_text, "pass0001");
        click(login, R.id.ok_button);
        okDialog(app().getString(R.string.EF99009));
        assertNull(nextStarted(login));
    }

    @Test
    public void masterImportsOfferRetryForAnswersNeither200Nor500() throws Exception {
        // Every master import answers 502, which is neither 200 nor 500, so each import in turn
        // stops at a retry dialog.
        String[] paths = {"/api/beacon/list", "/api/classroom/list", "/api/campus/list", "/api/menu/list", "/api/notice/icon"};
        for (String path : paths) {
            server.setAnswerStatus(path, "502");
        }
        SharedPreferenceUtil.storeBool(app(), "userPolicyOkFlg", true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.user_id_edit_text, "s0001");
        type(login, R.id.password_edit_text, "pass0001");
        click(login, R.id.ok_button);
        // each import in turn: nothing stored yet, so retry is offered, and the retry goes on
        for (String path : paths) {
            // The forced status is cleared before pressing, so the retried call succeeds and the
            // chain moves on.
            AlertDialog retry = waitDialog(app().getString(R.string.EF99009));
            server.setAnswerStatus(path, null);
            press(retry);
        }
        // Once all five imports pass, the chain ends on the main screen.
        waitForScreen(login, MainActivity.class);
    }

    @Test
    public void autoLoginRunsTheChainWithTheStoredToken() throws Exception {
        // A first login stores the token; then every stamp is set far in the past so that the next
        // launch must fetch again.
        logIn("s0001", "pass0001");
        String token = SharedPreferenceUtil.readStr(app(), "accessToken");
        for (String table : MASTER_TABLES) {
            DBAdapter.getInstance().updateTableDate(table, "2000-01-01 00:00:00");
        }

        // A launch with a stored token shows the wait view and runs the chain without the login
        // form, and the token stays the same.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(visible(login, R.id.wait_view));
        waitForScreen(login, MainActivity.class);
        assertEquals(token, SharedPreferenceUtil.readStr(app(), "accessToken"));
        for (String table : DAILY_TABLES) {
            assertTrue(table, DBCommon.existTodayTableDate(table));
        }
    }

    @Test
    public void autoLoginOfferingRetryWhenTheServerIsUnreachable() throws Exception {
        // A made-up token with the server stopped: auto-login cannot reach the server, so it
        // offers a retry while the wait view stays up.
        SharedPreferenceUtil.storeBool(app(), "userPolicyOkFlg", true);
        SharedPreferenceUtil.storeStr(app(), "accessToken", "unknown");
        SharedPreferenceUtil.storeStr(app(), "accessTokenSecret", "unknown");
        server.stop();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AlertDialog retry = waitDialog(app().getString(R.string.EF99009));
        // Here the positive button reads btn_retry, unlike the btn_ok of plain error dialogs.
        assertEquals(app().getString(R.string.btn_retry), retry.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertTrue(visible(login, R.id.wait_view));

        // back on line, the retried beacon call reaches the server, which no longer knows the token
        server = CampusServer.start(serverPort());
        press(retry);
        // The unknown token ends in EF99004: the stored token is removed and the wait view hides.
        okDialog(app().getString(R.string.EF99004));
        assertFalse(SharedPreferenceUtil.contain(app(), "accessToken"));
        assertFalse(visible(login, R.id.wait_view));
    }

    @Test
    public void addGuestUserOpensMain() throws Exception {
        SharedPreferenceUtil.storeBool(app(), "userPolicyOkFlg", true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Guest registration is reached from the login screen's button.
        click(login, R.id.add_guest_user_button);
        AddGuestUserActivity guest = Robolectric.buildActivity(AddGuestUserActivity.class, nextStarted(login)).setup().get();

        type(guest, R.id.user_id_edit_text, "guest01");
        type(guest, R.id.password_edit_text, "secret1");
        // A password and check that differ give EF99006, naming both fields.
        type(guest, R.id.password_check_edit_text, "secret2");
        click(guest, R.id.add_button);
        okDialog(CommonUtil.msgFormat(app().getString(R.string.EF99006),
                app().getString(R.string.hint_password), app().getString(R.string.hint_password_check)));

        type(guest, R.id.password_check_edit_text, "secret1");
        click(guest, R.id.add_button);
        // The guest gets group 12 and the fixed guest name string. The chain still runs, as the
        // notice_icon stamp shows.
        waitForScreen(guest, MainActivity.class);
        assertEquals("guest01", SharedPreferenceUtil.readStr(app(), "userId"));
        assertEquals("12", SharedPreferenceUtil.readStr(app(), "userGroup"));
        assertEquals(app().getString(R.string.name_guest_user), SharedPreferenceUtil.readStr(app(), "userName"));
        assertTrue(DBCommon.existTodayTableDate("notice_icon"));
        // waitForScreen already took the main intent, so null here means the main screen was
        // started only once.
        assertNull("main screen opened once", nextStarted(guest));
    }

    @Test
    public void changePasswordThenLogInWithTheNewOne() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, logIn("s0001", "pass0001")).setup().get();
        // The menu starts the change screen; screen skips intents with no component, such as the
        // permission request.
        shadowOf(main).clickMenuItem(R.id.action_change_password);
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, screen(main)).setup().get();
        type(change, R.id.password_before_edit_text, "pass0001");
        type(change, R.id.password_after_edit_text, "newpass1");
        type(change, R.id.password_after_check_edit_text, "newpass1");
        // Success shows IF99001 with the change_password label and returns to main.
        click(change, R.id.change_button);
        okDialog(CommonUtil.msgFormat(app().getString(R.string.IF99001), app().getString(R.string.change_password)));
        assertEquals(MainActivity.class.getName(), nextStarted(change).getComponent().getClassName());

        assertNull("nothing else started", screen(main));
        // Clearing the stored login sends logIn through the form again, and the new password must
        // reach main.
        CommonUtil.clearSpForLogout();
        logIn("s0001", "newpass1");
    }

    @Test
    public void logoutClearsTheUserAndTheAlarm() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, logIn("s0001", "pass0001")).setup().get();
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // Login leaves exactly one alarm scheduled, and logout must cancel it.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        shadowOf(main).clickMenuItem(R.id.action_logout);
        // Confirming the logout dialog returns to login and clears the token, the name and the
        // alarm.
        okDialog(CommonUtil.msgFormat(app().getString(R.string.IF99001), app().getString(R.string.logout)));
        assertEquals(LoginActivity.class.getName(), screen(main).getComponent().getClassName());
        assertFalse(SharedPreferenceUtil.contain(app(), "accessToken"));
        assertFalse(SharedPreferenceUtil.contain(app(), "userName"));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void removeDropsEmptyAndNonTextValues() {
        // An empty string stored under userGroup must be gone after clearSpForLogout, and remove
        // must also drop a boolean key.
        SharedPreferenceUtil.storeStr(app(), "userGroup", "");
        CommonUtil.clearSpForLogout();
        SharedPreferenceUtil.storeBool(app(), "startBeaconFlg", true);
        SharedPreferenceUtil.remove(app(), "startBeaconFlg");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).contains("userGroup"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).contains("startBeaconFlg"));
    }

    @Test
    public void aboutScreenShowsUserVersionAndLinks() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, logIn("s0001", "pass0001")).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_overview);
        OverviewActivity about = Robolectric.buildActivity(OverviewActivity.class, screen(main)).setup().get();
        // The name and id shown are the logged-in user's. The version view equals the package's
        // versionName and is not empty.
        assertEquals("常葉 太郎", text(about, R.id.user_name_view));
        assertEquals("s0001", text(about, R.id.user_id_view));
        assertEquals(app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionName,
                text(about, R.id.version_view));
        assertFalse(text(about, R.id.version_view).isEmpty());

        // Opened from the about screen after consent, the policy screen hides its OK row.
        click(about, R.id.layout_user_policy);
        UserPolicyActivity policy = Robolectric.buildActivity(UserPolicyActivity.class, nextStarted(about)).setup().get();
        assertFalse("read-only once agreed", visible(policy, R.id.layout_ok_button));
        // The licence screen must be started and must set up without throwing.
        click(about, R.id.layout_open_source_license);
        Intent licence = nextStarted(about);
        assertEquals(OpenSourceLicenseActivity.class.getName(), licence.getComponent().getClassName());
        Robolectric.buildActivity(OpenSourceLicenseActivity.class, licence).setup();
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** The next screen started (skipping the system's permission request the beacon screen makes). */
    private static Intent screen(Activity activity) {
        // Takes started intents until one names a component; intents without one, such as the
        // permission request, are dropped. Null means none are left.
        Intent next = nextStarted(activity);
        while (next != null && next.getComponent() == null) {
            next = nextStarted(activity);
        }
        return next;
    }

    /** Waits for a shown dialog with this message and returns it. */
    private static AlertDialog waitDialog(String message) throws Exception {
        // A one-element array lets the lambda hand the found dialog back out.
        final AlertDialog[] found = new AlertDialog[1];
        waitUntil("dialog " + message, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Only a showing AppCompat AlertDialog whose message matches exactly counts. Any other
            // dialog keeps the wait going until the 20-second limit fails the test.
            if (d instanceof AlertDialog && d.isShowing()) {
                TextView view = d.findViewById(android.R.id.message);
                if (view != null && message.equals(view.getText().toString())) {
                    found[0] = (AlertDialog) d;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Waits for the dialog with this message and presses its OK button. */
    private static void okDialog(String message) throws Exception {
        AlertDialog dialog = waitDialog(message);
        // The positive button of error and info dialogs must be labelled btn_ok.
        assertEquals(app().getString(R.string.btn_ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        press(dialog);
    }

    private static void press(AlertDialog dialog) {
        // Idling the main looper runs the work the click posted, so the dialog must be closed
        // afterwards.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
