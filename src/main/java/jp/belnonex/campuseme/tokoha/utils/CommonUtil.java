/*
 * Static helpers shared across the app. They convert between strings, ints and "1"/"0" boolean
 * flags, and handle date text in the "yyyy-MM-dd" and "yyyy-MM-dd HH:mm:ss" formats. Date parsing
 * never throws: a failure queues an error dialog through showDialogOk on the main thread and
 * yields null, which the formatting and range-check methods turn into "" or false. Other helpers
 * tear down the session (login preferences, beacon history, notifications) behind the access token
 * error dialog, schedule a daily alarm shortly after midnight, style favorite star buttons and
 * build notifications, mostly through ObiconApplication.getInstance().
 */
package jp.belnonex.campuseme.tokoha.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Pattern;

import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.activity.LoginActivity;
import jp.belnonex.campuseme.tokoha.application.ObiconApplication;
import jp.belnonex.campuseme.tokoha.db.DBAdapter;
import jp.belnonex.campuseme.tokoha.receiver.AlarmReceiver;

public class CommonUtil {

    /**
     * OKのみのダイアログを表示する
     * @param context 呼び出し元Context
     * @param title ダイアログのタイトル
     * @param message ダイアログのメッセージ
     */
    public static void showDialogOk(final Context context, final String title, final String message) {
        // A null context returns before anything is posted, so no dialog appears and no error is
        // raised.
        if (isNull(context)) {
            return;
        }

        // Posting to the main looper lets worker threads call this, including the date parsers
        // below. The builder and show() run later on the UI thread, after this method has
        // returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(title);
                    builder.setMessage(message);
                    builder.setPositiveButton(context.getString(R.string.btn_ok), null);
                    // Back press and outside touches can't dismiss it, so only OK closes it, and
                    // OK has no listener of its own.
                    builder.setCancelable(false);
                    builder.show();
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNullOrEmpty(List list) { return list == null || list.isEmpty(); }

    /**
     * Any text that is not a plain int gives 0, including null, empty, a decimal or an
     * out-of-range value such as "3000000000". A returned 0 therefore can't be told apart from a
     * real zero.
     */
    public static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Only the exact text "1" is true; "0", "true" and "01" are all false.
     */
    public static boolean parseBool(String value) {
        try {
            return value.equals("1");
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Writes the same "1"/"0" flag text that parseBool(String) reads.
     */
    public static String parseString(boolean value) {
        if (value) {
            return "1";
        } else {
            return "0";
        }
    }

    public static int parseInt(boolean value) {
        if (value) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Only exactly 1 is true, so 2 or -1 count as false; parseInt(boolean) writes only 1 or 0.
     */
    public static boolean parseBool(int value) {return value == 1;}

    public static String dateToString(Date date, String pattern) {
        if (date == null) {
            return null;
        }

        // A new formatter is built on each call. Locale.JAPANESE only changes pattern letters that
        // produce names, such as E for the weekday.
        return new SimpleDateFormat(pattern, Locale.JAPANESE).format(date);
    }

    // 文字列の比較
    public static boolean matchStrDate(String date) {
        // 今日の日付を取得
        Calendar now = Calendar.getInstance();
        // Compares with today's date in the device's default time zone. The argument must be
        // zero-padded "yyyy-MM-dd" text, so an unpadded month or day never matches.
        SimpleDateFormat sdfToDate = new SimpleDateFormat("yyyy-MM-dd");
        return date.equals(sdfToDate.format(now.getTime()));
    }

    public static Date stringToDateWithoutTime(String value) {
        if (CommonUtil.isNullOrEmpty(value)) {
            return null;
        }

        // The default parse is lenient and ignores text after the date, so a full "yyyy-MM-dd
        // HH:mm:ss" string parses to local midnight of its day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.JAPANESE);
        Date date = null;
        try {
            date = sdf.parse(value);
        } catch (ParseException e) {
            ObiconApplication app = ObiconApplication.getInstance();
            showDialogOk(app.getDisplayContext(),
                    app.getString(R.string.alert_title_error),
                    app.getString(R.string.EF99011));
        }
        return date;
    }

    public static Date stringToDateTime(String value) {
        if (CommonUtil.isNullOrEmpty(value)) {
            return null;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPANESE);
        Date date = null;
        try {
            // Failure handling matches stringToDateWithoutTime. Every formatter and isTimeIn below
            // parses through here, so any bad input also brings up that dialog.
            date = sdf.parse(value);
        } catch (ParseException e) {
            ObiconApplication app = ObiconApplication.getInstance();
            showDialogOk(app.getDisplayContext(),
                    app.getString(R.string.alert_title_error),
                    app.getString(R.string.EF99011));
        }
        return date;
    }

    /**
     * 日付と時間を組み合わせる
     * @param time 00:00:00形式の時間
     * @param onlyDate 時間設定を行いたいDate形式の日付（時間部分は無視される）
     * @return 時間を設定したDate型
     */
    public static Date strTimeToDate(String time, Date onlyDate) {
        // time needs at least an hour and a minute separated by colons, and any seconds part is
        // ignored. For example, "09:30:45" gives 09:30:00 on onlyDate's day.
        String[] timeSplit = time.split(":");
        // The calendar runs in Tokyo time, so both the day taken from onlyDate and the new hour
        // are Tokyo values, whatever the device zone is.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN);
        cal.setTime(onlyDate);
        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeSplit[0]));
        cal.set(Calendar.MINUTE, Integer.parseInt(timeSplit[1]));
        cal.set(Calendar.SECOND, 0);
        return cal.getTime();
    }

    /**
     * yyyy-MM-dd HH:mm:ss形式 -> yyyy/MM/dd(E) HH:mm:ss
     * @param date yyyy-MM-dd HH:mm:ss形式の日付
     * @return yyyy/MM/dd(E) HH:mm:ss形式の文字列
     */
    public static String strFormatYmdEHms(String date) {
        // The weekday name follows the device's default locale, for example a kanji in Japanese
        // and "Fri" in English. Input that does not parse as "yyyy-MM-dd HH:mm:ss" gives "".
        Date strToDate = stringToDateTime(date);
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd(E) HH:mm:ss");

        return strToDate == null ? "" : format.format(strToDate);
    }


    /**
     * yyyy-MM-dd HH:mm:ss形式 -> yyyy/MM/dd HH:mm:ss
     * @param date yyyy-MM-dd HH:mm:ss形式の日付
     * @return yyyy/MM/dd HH:mm:ss形式の文字列
     */
    public static String strFormatYmdHms(String date) {
        // Unparsable input makes stringToDateTime queue its dialog and return null, which becomes
        // "" here.
        Date strToDate = stringToDateTime(date);
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        return strToDate == null ? "" : format.format(strToDate);
    }

    /**
     * yyyy-MM-dd HH:mm:ss形式 -> yyyy/MM/dd HH:mm
     * @param date yyyy-MM-dd HH:mm:ss形式の日付
     * @return yyyy/MM/dd HH:mm形式の文字列
     */
    public static String strFormatYmdHm(String date) {
        // Seconds are dropped, so a time of 12:34:56 is shown as 12:34.
        Date strToDate = stringToDateTime(date);
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");

        return strToDate == null ? "" : format.format(strToDate);
    }

    /**
     * 文字列で日付を取得
     * @return 文字列で日付
     */
    public static String getStrNowDate() {
        // 今日の日付を取得
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN);
        // Produces the same "yyyy-MM-dd" text that matchStrDate and stringToDateWithoutTime
        // expect.
        return new SimpleDateFormat("yyyy-MM-dd").format(now.getTime());
    }

    /**
     * 文字列で日付時刻を取得
     * @return 文字列で日付時刻
     */
    public static String getStrNowDateTime() {
        // 今日の日付を取得
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN);
        // Produces the "yyyy-MM-dd HH:mm:ss" text that stringToDateTime and isTimeIn parse.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now.getTime());
    }

    /**
     * 日時のDate型で現在時刻を取得
     * @return 現在時刻
     */
    public static Date getNowDateTime() {
        // 今日の日付を取得
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN);
        // A Date is an instant, so the Tokyo calendar doesn't change the value, which is simply
        // the current moment.
        return now.getTime();
    }

    /**
     * Dateの時間部分を切り捨て
     * @param date 時間部分を切り捨て対象のDate型
     * @return 時刻部分を切り捨てた（00:00:00）Date型
     */
    public static Date truncate(Date date) {
        // Uses the device's default time zone, so 15:42:10 becomes 00:00:00 of the same local day.
        // Milliseconds are dropped as well, because GregorianCalendar starts with zeroed fields.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH)).getTime();
    }

    /**
     * 今日の日付と比較する。
     * 指定の日付が今日と同じか、後ろの場合はtrueを返す。
     * 日付が空、または日付として読めない場合はfalseを返す。
     *
     * @param second_date 日付文字列
     * @return 日付の大小をbooleanで返す。
     */
    public static boolean isDateIn(String second_date) {
        // 引数が"" or Null の場合はfalse
        if (isNullOrEmpty(second_date)) {
            return false;
        }
        boolean ret = false;
        Date itemFirstDate;
        Date itemSecondDate;

        // 日付型に変換
        itemFirstDate = truncate(getNowDateTime());
        // Parsed as local midnight, the same base that truncate uses, so the comparison is day
        // against day.
        itemSecondDate = stringToDateWithoutTime(second_date);

        // 大小比較
        if (itemSecondDate != null && (itemFirstDate.before(itemSecondDate) || itemFirstDate.compareTo(itemSecondDate) == 0)) {
            ret = true;
        }
        return ret;
    }
    /**
     * Both bounds are full "yyyy-MM-dd HH:mm:ss" values and both are inclusive, so now equal to
     * the start or the end counts as inside. If the start is after the end, no time is inside. A
     * bound that does not parse gives false.
     */
    public static boolean isTimeIn(String first_time, String second_time) {
        // 実施開始時間、終了時間のどちらか未設定の場合、常にfalse
        if (!(isNullOrEmpty(first_time) || isNullOrEmpty(second_time))) {
            boolean ret = false;
            Date itemFirstTime;
            Date itemFirstDate;
            Date itemSecondTime;
            // The current time keeps its milliseconds, while both bounds are whole seconds.
            itemFirstDate = getNowDateTime();
            itemFirstTime = stringToDateTime(first_time);
            itemSecondTime = stringToDateTime(second_time);
            if (itemFirstTime == null || itemSecondTime == null) {
                return false;
            }

            // 大小比較
            // 現在時刻が開始時間と同一もしくは後、かつ終了時間と同一もしくは前の場合true
            if (itemFirstDate.before(itemFirstTime) && itemFirstDate.compareTo(itemFirstTime) != 0) {
                ret = false;
            } else if (itemFirstDate.after(itemSecondTime) && itemFirstDate.compareTo(itemSecondTime) != 0) {
                ret = false;
            } else {
                ret = true;
            }

            return ret;
        }
        return false;
    }
    /**
     * Same inclusive check as the two-argument form, but against date_time instead of the current
     * time. A value that does not parse gives false.
     */
    public static boolean isTimeIn(String date_time, String first_time, String second_time) {
        // いずれかが未設定の場合、常にfalse
        if (!(isNullOrEmpty(date_time) || isNullOrEmpty(first_time) || isNullOrEmpty(second_time))) {
            boolean ret = false;
            Date itemFirstDateTime;
            Date itemFirstTime;
            Date itemSecondTime;

            // All three values are parsed before any check, so each one that fails queues its own
            // error dialog.
            itemFirstDateTime = stringToDateTime(date_time);
            itemFirstTime = stringToDateTime(first_time);
            itemSecondTime = stringToDateTime(second_time);
            if (itemFirstDateTime == null || itemFirstTime == null || itemSecondTime == null) {
                return false;
            }

            // 大小比較
            // 第一引数が開始時間と同一もしくは後、かつ終了時間と同一もしくは前の場合true
            if (itemFirstDateTime.before(itemFirstTime) && itemFirstDateTime.compareTo(itemFirstTime) != 0) {
                ret = false;
            } else if (itemFirstDateTime.after(itemSecondTime) && itemFirstDateTime.compareTo(itemSecondTime) != 0) {
                ret = false;
            } else {
                ret = true;
            }

            return ret;
        }
        return false;
    }

    public static boolean isNull(Object object) {
        return object == null;
    }

    /**
     * 通知を削除する
     */
    public static void removeNotification() {
        // 通知の削除
        ObiconApplication app = ObiconApplication.getInstance();
        // Without a NotificationManager there is nothing to cancel.
        if (app.getNotificationManager() == null) {
            return;
        }
        // From Android O it cancels only this app's active notifications whose id is above 1, so
        // ids 0 and 1 stay shown. Older versions cancel every notification, including those.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            StatusBarNotification[] notifications = app.getNotificationManager().getActiveNotifications();
            for (StatusBarNotification item : notifications) {
                if (item.getId() > 1) {
                    app.getNotificationManager().cancel(item.getId());
                }
            }
        } else {
            app.getNotificationManager().cancelAll();
        }
    }

    /**
     * ログアウト時にSharedPreferenceのログイン情報を削除する
     */
    public static void clearSpForLogout() {
        // Removes exactly these five keys and leaves every other preference in place.
        ObiconApplication app = ObiconApplication.getInstance();
        SharedPreferenceUtil.remove(app, "userName");
        SharedPreferenceUtil.remove(app, "userGroup");
        SharedPreferenceUtil.remove(app, "accessToken");
        SharedPreferenceUtil.remove(app, "accessTokenSecret");
        SharedPreferenceUtil.remove(app, "deviceToken");
    }

    public static void alarmDetectChangeDate() {
        ObiconApplication app = ObiconApplication.getInstance();
        // Request code 3 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent. A new
        // call therefore replaces the pending alarm instead of adding a second one.
        PendingIntent pending = PendingIntent.getBroadcast(app, 3, new Intent(app, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        Random random = new Random();
        // A random minute from 0 to 29 and a random second from 0 to 59 spread the trigger over
        // the first half hour after midnight.
        int min = random.nextInt(30);
        int sec = random.nextInt(60);

        Calendar triggerTime = Calendar.getInstance();
        triggerTime.setTimeInMillis(System.currentTimeMillis());

        triggerTime.set(Calendar.HOUR_OF_DAY, 0);
        triggerTime.set(Calendar.MINUTE, min);
        triggerTime.set(Calendar.SECOND, sec);
        triggerTime.set(Calendar.MILLISECOND, 0);
        // The day is added after the time is set, so the alarm always lands on the next calendar
        // day. A call at 00:10 schedules the following night, not a time later the same night.
        triggerTime.add(Calendar.DAY_OF_MONTH, 1);

        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // setExactAndAllowWhileIdle, available from API 23, fires even in Doze. Older versions use
        // set, which the system may batch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime.getTimeInMillis(), pending);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime.getTimeInMillis(), pending);
        }
    }

    public static String replaceBr(String msg) {
        // Only the exact form "<br />" with one space becomes a newline; "<br>" and "<br/>" are
        // left as they are.
        return Pattern.compile("<br \\/>").matcher(msg).replaceAll("\n");
    }

    private static final String REPLACE_STR = "%s";
    public static String msgFormat(String src, String val) {
        // Every "%s" is replaced with the same value, so "%s of %s" with "3" gives "3 of 3". Other
        // format specifiers are left untouched.
        return src.replace(REPLACE_STR, val);
    }

    public static String msgFormat(String src, String val1, String val2) {
        // Runs through String.format, so src needs specifiers for both values, and a literal
        // percent sign must be written as %%.
        return String.format(src, val1, val2);
    }

    /**
     * AccessTokenエラー時の処理
     * @param context AccessTokenエラーが発生したContext
     */
    public static void showAccessTokenErrorDialog(final Context context) {
        if (context == null) {
            return;
        }
        ObiconApplication app = ObiconApplication.getInstance();
        // Beacons are stopped, beacon history deleted and all notifications cancelled before the
        // dialog appears, so choosing Cancel still leaves them stopped and cleared.
        app.stopBeacon();
        removeBeaconHistory(context);
        app.getNotificationManager().cancelAll();

        final String title = context.getString(R.string.alert_title_error);
        final String message = context.getString(R.string.EF99002);

        // Posted to the main looper so that network worker threads can call this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton(context.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // SharedPreferenceのデータを削除
                        CommonUtil.clearSpForLogout();
                        // ログイン画面に飛ぶ
                        Intent intent = new Intent(context, LoginActivity.class);
                        // NEW_TASK lets a non-Activity context start the screen. CLEAR_TASK
                        // removes every screen of the task, so back can't return into the
                        // logged-out session.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(intent);
                    }
                });
                builder.setNegativeButton(context.getString(R.string.btn_cancel), null);
                builder.show();
            }
        });

    }

    public static void setViewOfFavoriteBtn(ImageButton button, int favorite_flag) {
        // Only flag 1 shows the yellow star; any other value shows the gray one.
        if (CommonUtil.parseBool(favorite_flag)) {
            button.setImageResource(R.drawable.ic_star_yellow_24dp);
        } else {
            button.setImageResource(R.drawable.ic_star_gray_24dp);
        }
    }

    public static void setTagAndViewOfFavoriteBtn(ImageButton button, int favorite_flag) {
        if (CommonUtil.parseBool(favorite_flag)) {
            button.setImageResource(R.drawable.ic_star_yellow_24dp);
            // The tag records the shown state as Integer 1 or 0 for later code to read.
            button.setTag(Integer.valueOf(1));
        } else {
            button.setImageResource(R.drawable.ic_star_gray_24dp);
            button.setTag(Integer.valueOf(0));
        }
    }

    public static void reverseTagOfFavoriteBtn(ImageButton button, int favorite_flag) {
        // Sets the tag to the opposite of favorite_flag without touching the icon, so flag 1 gives
        // tag 0. The icon has to be updated separately.
        if (CommonUtil.parseBool(favorite_flag)) {
            button.setTag(Integer.valueOf(0));
        } else {
            button.setTag(Integer.valueOf(1));
        }


    }


    public static String arrayToCommaString(ArrayList<String> arrayObj) {
        // The first element seeds the result, so the list needs at least one element.
        // ["a","b","c"] becomes "a,b,c", and a single element is returned as it is.
        String ret = arrayObj.get(0);
        for (int i = 1; i < arrayObj.size(); i++) {
            ret += "," + arrayObj.get(i);
        }

        return ret;
    }

    public static void removeBeaconHistory(Context context) {
        // Passes the table name "beacon_detect" to DBAdapter's allDelete.
        DBAdapter.getInstance().allDelete("beacon_detect");
    }

    public static void clearPushInfo() {
        ObiconApplication.getInstance().setPushNoticeId(0);
        ObiconApplication.getInstance().setPushLinkUrl("");
    }

    /**
     * 通知テンプレートを取得する
     * @param context 呼び出し元Context
     * @param channelId 通知チャンネルID
     * @return 通知テンプレート
     */
    public static NotificationCompat.Builder getNotificationTemplate(Context context, String channelId) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setSmallIcon(R.drawable.ic_notify);

        // 通知バー設定
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setColor(context.getColor(R.color.colorPrimaryDark));
        } else {
            builder.setColor(context.getResources().getColor(R.color.colorPrimaryDark));
        }

        return builder;
    }

}
