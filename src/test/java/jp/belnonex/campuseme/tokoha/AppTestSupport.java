package jp.belnonex.campuseme.tokoha;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.Callable;

import campusstub.CampusServer;
import jp.belnonex.campuseme.tokoha.activity.LoginActivity;
import jp.belnonex.campuseme.tokoha.activity.MainActivity;
import jp.belnonex.campuseme.tokoha.application.ObiconApplication;
import jp.belnonex.campuseme.tokoha.db.DBAdapter;
import jp.belnonex.campuseme.tokoha.receiver.RefreshLessonHistory;
import jp.belnonex.campuseme.tokoha.utils.SharedPreferenceUtil;

/**
 * Base of the job tests: a fresh replacement campus server on the app's port (the server_url
 * setting) for every test, the app as Android starts it, and helpers that wait for the app's
 * background calls while running the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    protected CampusServer server;

    @Before
    public void startServer() throws Exception {
        server = CampusServer.start(serverPort());
        Robolectric.setupContentProvider(InitializationProvider.class,
                "jp.belnonex.campuseme.tokoha.androidx-startup");
    }

    /**
     * Each test is a fresh app process: the singletons that hold the previous test's application
     * (the DB adapter, the history resend chain, AltBeacon's manager) are dropped.
     */
    @Before
    public void dropSingletons() throws Exception {
        for (Object[] singleton : new Object[][]{{DBAdapter.class, "dbAdapter"},
                {RefreshLessonHistory.class, "refreshLessonHistory"}, {BeaconManager.class, "sInstance"}}) {
            Field field = ((Class<?>) singleton[0]).getDeclaredField((String) singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The port of the app's server_url setting, where the stub listens. */
    protected static int serverPort() {
        return Uri.parse(app().getString(R.string.server_url)).getPort();
    }

    protected static ObiconApplication app() {
        return ObiconApplication.getInstance();
    }

    /** Runs the main looper until the condition holds (background calls run on real threads). */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("timed out waiting for " + what, false);
    }

    /** The next activity that the given one started, or null. */
    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Logs in through the launcher screen as a user would (policy already accepted) and waits for
     * the import chain to open the main screen; returns that started intent.
     */
    protected Intent logIn(String id, String password) throws Exception {
        SharedPreferenceUtil.storeBool(app(), "userPolicyOkFlg", true);
        final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(activity, R.id.user_id_edit_text, id);
        type(activity, R.id.password_edit_text, password);
        click(activity, R.id.ok_button);
        return waitForScreen(activity, MainActivity.class);
    }

    /** Waits until the given screen starts that screen (passing over other started intents). */
    public static Intent waitForScreen(final Activity activity, final Class<?> screen) throws Exception {
        final Intent[] started = new Intent[1];
        waitUntil(screen.getSimpleName(), () -> {
            Intent next = nextStarted(activity);
            if (next != null && next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        return started[0];
    }

    /** The seeded classroom beacons' UUID and its monitored region. */
    protected static final String BEACON_UUID = "4a6f2d3b-1c8e-4f0a-9b7d-2e5c8a1f6d30";
    protected static final Region BEACON_REGION = new Region(BEACON_UUID, Identifier.parse(BEACON_UUID), null, null);

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The message of the dialog on screen (an AppCompat or platform AlertDialog), or null. */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE...) of the dialog on screen. */
    public static void clickDialog(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Logs in and opens the main screen with location permitted, GPS on and the Bluetooth request
     * answered OK, so the app starts beacon scanning as it does on a device.
     */
    protected ActivityController<MainActivity> startScanning(String id, String password) throws Exception {
        Intent main = logIn(id, password);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, main).setup();
        MainActivity activity = controller.get();
        shadowOf(activity).receiveResult(nextStarted(activity), Activity.RESULT_OK, null);
        return controller;
    }

    /** Plays the beacon radio: hands one ranged beacon to the range notifiers the app registered. */
    public static void rangeBeacon(int major, int minor, int rssi) {
        Beacon beacon = new Beacon.Builder().setId1(BEACON_UUID).setId2(String.valueOf(major))
                .setId3(String.valueOf(minor)).setRssi(rssi).setTxPower(-59).build();
        for (RangeNotifier notifier : BeaconManager.getInstanceForApplication(app()).getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon), BEACON_REGION);
        }
    }
}
