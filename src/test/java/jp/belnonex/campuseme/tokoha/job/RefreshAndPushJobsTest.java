/*
 * Drives the daily refresh alarm and push notifications from end to end, through the app's real
 * receiver and services. mainScreenWithOldMasters logs in and backdates every master table.
 * fireRefreshAlarm then checks that exactly one wake-up alarm is set for just after midnight
 * tomorrow, fires it and runs the AlarmIntentService it starts by hand. For pushes, receivePush
 * gives FCMService a data message and returns the notification it posted, and tap sends that
 * notification's PendingIntent and runs the tap service. waitForStarted consumes the queue of
 * started activities, so each test has to wait for its screens in the order the app opens them.
 */
package jp.belnonex.campuseme.tokoha.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.List;

import jp.belnonex.campuseme.tokoha.AppTestSupport;
import jp.belnonex.campuseme.tokoha.Model.BeaconDetectedModel;
import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.activity.LoginActivity;
import jp.belnonex.campuseme.tokoha.activity.MainActivity;
import jp.belnonex.campuseme.tokoha.activity.NoticeActivity;
import jp.belnonex.campuseme.tokoha.activity.NoticeDetailActivity;
import jp.belnonex.campuseme.tokoha.db.DBAdapter;
import jp.belnonex.campuseme.tokoha.db.DBCommon;
import jp.belnonex.campuseme.tokoha.network.api.A9906LogoutCallable;
import jp.belnonex.campuseme.tokoha.receiver.AlarmIntentService;
import jp.belnonex.campuseme.tokoha.receiver.FCMService;
import jp.belnonex.campuseme.tokoha.receiver.NotificationTapListenerService;
import jp.belnonex.campuseme.tokoha.utils.SharedPreferenceUtil;

/**
 * The daily refresh alarm and push notifications, through the real receiver and
 * services, with AlarmManager and Firebase played by Robolectric's shadows and the test.
 */
public class RefreshAndPushJobsTest extends AppTestSupport {

    /**
     * The master tables that are backdated before each refresh and then checked for today's fetch
     * date.
     */
    private static final String[] MASTERS = {"beacon", "classroom", "campus", "link_menu", "notice_icon"};

    /** Logs in and shows the main screen, with every master last fetched on an earlier day. */
    private void mainScreenWithOldMasters() throws Exception {
        Robolectric.buildActivity(MainActivity.class, logIn("s0001", "pass0001")).setup();
        for (String table : MASTERS) {
            // Dating every table to an earlier day means a passing existTodayTableDate check
            // afterwards can only come from the refresh rewriting that table.
            DBAdapter.getInstance().updateTableDate(table, "2020-01-01 10:00:00");
        }
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** The one scheduled alarm goes to AlarmReceiver tomorrow between 00:00:00 and 00:29:59. */
    private static ShadowAlarmManager.ScheduledAlarm assertRefreshAlarmTomorrow() {
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(1, scheduled.size());
        ShadowAlarmManager.ScheduledAlarm alarm = scheduled.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals("jp.belnonex.campuseme.tokoha.receiver.AlarmReceiver",
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // This builds midnight at the start of tomorrow in local time. For example, a trigger at
        // 00:12:00 tomorrow gives an offset of 720,000 ms.
        Calendar from = Calendar.getInstance();
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);
        from.set(Calendar.MILLISECOND, 0);
        from.add(Calendar.DAY_OF_MONTH, 1);
        long offset = alarm.getTriggerAtMs() - from.getTimeInMillis();
        // The window is 30 * 60 * 1000 = 1,800,000 ms. A negative offset means the alarm is set
        // before midnight, and 00:30:00 or later falls outside the window.
        assertTrue("alarm at " + alarm.getTriggerAtMs(), offset >= 0 && offset < 30 * 60 * 1000);
        return alarm;
    }

    /** Fires the alarm as AlarmManager would and runs the service that AlarmReceiver starts. */
    private static void fireRefreshAlarm() {
        // This first asserts that there is exactly one alarm, then delivers its PendingIntent as
        // AlarmManager would.
        alarms().fireAlarm(assertRefreshAlarmTomorrow());
        // Idling lets AlarmReceiver run and queue its service start.
        ShadowLooper.idleMainLooper();
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(AlarmIntentService.class.getName(), service.getComponent().getClassName());
        // The shadow only records started services, so the test builds the service from the saved
        // intent and runs its handler directly.
        Robolectric.buildIntentService(AlarmIntentService.class, service).create().handleIntent();
        ShadowLooper.idleMainLooper();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Waits until the app starts the given screen, passing over other started intents. */
    private static Intent waitForStarted(final Class<?> screen) throws Exception {
        // A one-element array lets the lambda record its result, since the lambda can only capture
        // effectively final locals.
        final Intent[] found = new Intent[1];
        waitUntil(screen.getSimpleName(), () -> {
            // This consumes started activities until the wanted one turns up or the queue is
            // empty. Implicit intents with no component, and intents for other screens, are
            // dropped, so a later call cannot see them.
            for (Intent next; found[0] == null && (next = shadowOf(app()).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                }
            }
            // Returning false makes waitUntil poll again, which covers screens the app starts
            // later from a background thread.
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void dailyRefreshReimportsTheMastersAndSchedulesTheNextDay() throws Exception {
        mainScreenWithOldMasters();
        // A recorded beacon detection, which the refresh is expected to clear (the check at 124
        // expects zero rows).
        DBAdapter.getInstance().replaceBeaconDetect(new BeaconDetectedModel(1,
                "4a6f2d3b-1c8e-4f0a-9b7d-2e5c8a1f6d30", 100, 1, "2020-01-01 10:00:00", false));
        // Region monitoring runs before the alarm, so the checks can tell whether the refresh
        // keeps it running or stops it.
        app().startBeacon();

        fireRefreshAlarm();

        assertEquals(0, DBAdapter.getInstance().getCount("beacon_detect", null, null));
        for (String table : MASTERS) {
            assertTrue(table, DBCommon.existTodayTableDate(table));
        }
        assertTrue(app().isMonitoringRegion());
        assertNull(ShadowDialog.getLatestDialog());
        assertRefreshAlarmTomorrow();
    }

    @Test
    public void dailyRefreshWithoutTheServerGoesThroughTheChainAndWarns() throws Exception {
        mainScreenWithOldMasters();
        app().startBeacon();
        // With the server down, every call in the refresh chain fails. The refresh still ends with
        // the EF99010 dialog and the alarm for the next day.
        server.stop();

        fireRefreshAlarm();

        assertEquals(app().getString(R.string.EF99010), message((AlertDialog) ShadowDialog.getLatestDialog()));
        assertTrue(app().isMonitoringRegion());
        assertRefreshAlarmTomorrow();
    }

    @Test
    public void dailyRefreshEndsWithTheTokenDialogWhenTheTokenWasLoggedOut() throws Exception {
        mainScreenWithOldMasters();
        app().startBeacon();
        // the same token logged out on the server (e.g. from another device)
        new A9906LogoutCallable(app()).call();

        fireRefreshAlarm();

        // Because the server rejects the token, no master gets today's date and beacon monitoring
        // is stopped.
        for (String table : MASTERS) {
            assertFalse(table, DBCommon.existTodayTableDate(table));
        }
        assertFalse(app().isMonitoringRegion());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.EF99002), message(dialog));
        // Confirming the dialog leads to the login screen and removes the stored access token.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForStarted(LoginActivity.class);
        assertFalse(SharedPreferenceUtil.contain(app(), "accessToken"));
        // The next day's alarm is set even after a logout.
        assertRefreshAlarmTomorrow();
    }

    /** Firebase's part: a data message handed to the app's messaging service. */
    private static Notification receivePush(String id, String message, String url) {
        // A fresh service instance is built for each message.
        FCMService service = Robolectric.buildService(FCMService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("campus@fcm")
                .addData("message", message).addData("id", id).addData("url", url).build());
        List<Notification> posted = shadowOf((NotificationManager) app()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // This takes the most recently posted notification, which is the one this message
        // produced.
        return posted.get(posted.size() - 1);
    }

    /** The user taps the notification: its PendingIntent starts the tap service. */
    private static void tap(Notification notification) throws Exception {
        notification.contentIntent.send();
        ShadowLooper.idleMainLooper();
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(NotificationTapListenerService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(NotificationTapListenerService.class, service).create().handleIntent();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pushNotificationTapOpensTheNotifiedNotice() throws Exception {
        Robolectric.buildActivity(MainActivity.class, logIn("s0001", "pass0001")).setup();

        // Spaces pad the message, and the assertion below expects the notification text trimmed.
        Notification notification = receivePush("2", " 第4回は休講です ", "");
        assertEquals("obicon_push", notification.getChannelId());
        assertNotNull(app().getNotificationManager().getNotificationChannel("obicon_push"));
        assertEquals("第4回は休講です", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        tap(notification);
        // NoticeActivity must actually be built from its intent, because it is the one that goes
        // on to the detail screen for notice id 2.
        Robolectric.buildActivity(NoticeActivity.class, waitForStarted(NoticeActivity.class)).setup();
        assertEquals(2, waitForStarted(NoticeDetailActivity.class).getIntExtra("noticeId", 0));
    }

    @Test
    public void tapOpensTheLinkOnTheMainScreenOrTheLoginScreenWhenNothingShows() throws Exception {
        ActivityController<MainActivity> main =
                Robolectric.buildActivity(MainActivity.class, logIn("s0001", "pass0001")).setup();

        // link: the main screen gets "showWeb"; no Custom Tabs browser here, so it offers the browser
        tap(receivePush("3", "学園祭の実行委員を募集しています。", "https://www.example.com/festival"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.EF99016), message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Accepting the EF99016 dialog makes the main screen start a browser view of the pushed
        // URL.
        Intent view = nextStarted(main.get());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.example.com/festival", view.getDataString());

        // nothing showing: the app is entered through the login screen, which logs in by itself
        // and passes the notice on to the main screen
        main.pause().stop().destroy();
        tap(receivePush("2", "第4回は休講です", ""));
        Robolectric.buildActivity(LoginActivity.class, waitForStarted(LoginActivity.class)).setup();
        // The login screen starts MainActivity, and building it makes that screen open the notice
        // list.
        Robolectric.buildActivity(MainActivity.class, waitForStarted(MainActivity.class)).setup();
        waitForStarted(NoticeActivity.class);
    }
}
