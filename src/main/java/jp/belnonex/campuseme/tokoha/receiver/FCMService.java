/*
 * Turns incoming Firebase data messages into system notifications. onMessageReceived reads the
 * message text, notice id and link URL from the data map, clears the current notification, and
 * posts a new one under id 2 through sendNotification. A tap on the notification starts
 * NotificationTapListenerService with the notice id and URL as extras. When the screen is on, the
 * same intent is also set as a full-screen intent.
 */
package jp.belnonex.campuseme.tokoha.receiver;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.application.ObiconApplication;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;

public class FCMService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String message = "";
        int noticeId = 0;
        String linkUrl = "";

        if (remoteMessage.getData().size() > 0) {
            Map<String, String> dataMap = remoteMessage.getData();
            message = dataMap.get("message");
            // The "id" value must be a decimal integer string. Integer.parseInt throws if it is
            // missing or not numeric.
            noticeId = Integer.parseInt(dataMap.get("id"));
            linkUrl = dataMap.get("url");
        }

        // With an empty data map the text stays "" rather than null, so a notification is still
        // posted. It is skipped only when the map has no "message" entry.
        if (message != null) {
            message = message.trim();
            // 通知の削除
            CommonUtil.removeNotification();
            sendNotification(message, noticeId, linkUrl, 2);
        }
    }

    /**
     * notificationId is the id passed to notify(); posting again with the same notificationId
     * replaces that notification.
     */
    public static void sendNotification(String message, int noticeId, String linkUrl, int notificationId) {

        final ObiconApplication obiconApplication = ObiconApplication.getInstance();

        // 通知をタップした時のレシーバーにデータを渡す準備
        final Intent intent = new Intent(obiconApplication, NotificationTapListenerService.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("pushNoticeId", noticeId);
        intent.putExtra("pushLinkUrl", linkUrl);

        // The notice id is the request code, so notices with different ids get separate
        // PendingIntents. FLAG_ONE_SHOT lets each one fire only once.
        final PendingIntent pendingIntent = PendingIntent.getService(obiconApplication, noticeId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        final Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        final NotificationCompat.Builder notificationBuilder = CommonUtil.getNotificationTemplate(obiconApplication, "obicon_push");

        // 通知の設定
        notificationBuilder.setContentTitle(obiconApplication.getString(R.string.app_name))
                .setContentText(message)
                .setSound(defaultSoundUri)
                .setAutoCancel(true)
                .setTicker("Ticker")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);

        // 画面点灯時のみフルスクリーン通知
        final PowerManager pm = (PowerManager) obiconApplication.getSystemService(Context.POWER_SERVICE);
        // isInteractive only exists from API 20 (KITKAT_WATCH). Older devices use isScreenOn.
        final boolean isScreenOn = (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH ? pm.isScreenOn() : pm.isInteractive());
        if (isScreenOn) {
            // The full-screen intent is attached only while the screen is interactive. With the
            // screen off, only the normal notification and sound are used.
            notificationBuilder.setFullScreenIntent(pendingIntent, true);
        }

        obiconApplication.getNotificationManager().notify(notificationId, notificationBuilder.build());
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }
}
