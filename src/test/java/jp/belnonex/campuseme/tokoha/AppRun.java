/*
 * Each next screen is built from the intent the current activity started, so no real back stack is
 * involved. The run branches on whether the launcher starts the policy screen, and ends either on
 * the main screen or by printing the message of whichever dialog appears. Screens are printed by a
 * recursive walk of the decor view that lists visible text and edit fields.
 */
package jp.belnonex.campuseme.tokoha;

import static jp.belnonex.campuseme.tokoha.AppTestSupport.click;
import static jp.belnonex.campuseme.tokoha.AppTestSupport.nextStarted;
import static jp.belnonex.campuseme.tokoha.AppTestSupport.type;
import static jp.belnonex.campuseme.tokoha.AppTestSupport.waitUntil;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.belnonex.campuseme.tokoha.activity.LoginActivity;
import jp.belnonex.campuseme.tokoha.activity.MainActivity;
import jp.belnonex.campuseme.tokoha.activity.UserPolicyActivity;

/**
 * Runs the app (not a test: surefire's default includes skip it) against the campus server the
 * README's stub command starts: the launcher screen, the policy, a login with -Dapp.id and
 * -Dapp.password, the main screen. Prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        // The androidx startup provider is set up before any activity, so the initializers it runs
        // are in place when LoginActivity is created.
        Robolectric.setupContentProvider(InitializationProvider.class, "jp.belnonex.campuseme.tokoha.androidx-startup");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent next = nextStarted(login);
        // When the policy screen is started, login is replaced by the LoginActivity built from the
        // intent the policy screen starts after OK.
        if (next != null && UserPolicyActivity.class.getName().equals(next.getComponent().getClassName())) {
            UserPolicyActivity policy = Robolectric.buildActivity(UserPolicyActivity.class, next).setup().get();
            show(policy);
            click(policy, R.id.ok_button);
            login = Robolectric.buildActivity(LoginActivity.class, nextStarted(policy)).setup().get();
        }
        show(login);
        // Both fields fall back to built-in values when the system properties are not set.
        type(login, R.id.user_id_edit_text, System.getProperty("app.id", "s0001"));
        type(login, R.id.password_edit_text, System.getProperty("app.password", "pass0001"));
        click(login, R.id.ok_button);

        // from copies login and main is a one-element array because the lambda may only capture
        // effectively final locals. login is reassigned above, and main must be set from inside
        // the lambda.
        final LoginActivity from = login;
        final Intent[] main = new Intent[1];
        waitUntil("the main screen or a message", () -> {
            Intent started = nextStarted(from);
            if (started != null && MainActivity.class.getName().equals(started.getComponent().getClassName())) {
                main[0] = started;
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Polling stops once MainActivity has been started or any dialog is showing. What
            // happens on timeout is decided by waitUntil.
            return main[0] != null || (dialog != null && dialog.isShowing());
        });
        if (main[0] == null) {
            // A showing dialog means the login did not reach MainActivity. Its
            // android.R.id.message view holds the alert text.
            System.out.println("== dialog: " + ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText());
            return;
        }
        show(Robolectric.buildActivity(MainActivity.class, main[0]).setup().get());
    }

    private static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Views that are not VISIBLE are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText is checked before TextView because EditText is a TextView. A field prints its
        // hint in brackets, then its text, even when empty. Other TextViews print only non-empty
        // text. Groups are walked child by child.
        if (view instanceof EditText) {
            System.out.println("   [" + ((EditText) view).getHint() + "] " + ((EditText) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
