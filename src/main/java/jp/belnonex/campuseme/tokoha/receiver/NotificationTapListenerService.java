/*
 * Handles a tap on a push notification and sends the user to the right screen. It stores the
 * tapped notice id and link URL on the application first. It then picks one path: open the login
 * screen if no screen is shown; broadcast "showWeb" if there is a link; broadcast "reloadNotice"
 * if the notice screen is in front; otherwise start the notice screen.
 */
package jp.belnonex.campuseme.tokoha.receiver;

import android.app.IntentService;
import android.content.Intent;

import jp.belnonex.campuseme.tokoha.activity.LoginActivity;
import jp.belnonex.campuseme.tokoha.activity.NoticeActivity;
import jp.belnonex.campuseme.tokoha.application.ObiconApplication;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;

public class NotificationTapListenerService extends IntentService {

    final ObiconApplication obiconApp = ObiconApplication.getInstance();

    public NotificationTapListenerService() {
        super(null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent newIntent;

        // リンクURLを取得
        final String pushLinkUrl = intent.getStringExtra("pushLinkUrl");
        // Stored before the branch so whichever screen opens can read them. A missing extra gives
        // notice id 0.
        obiconApp.setPushNoticeId(intent.getIntExtra("pushNoticeId", 0));
        obiconApp.setPushLinkUrl(pushLinkUrl);

        // No screen is shown, so the app is started from the login screen. NEW_TASK is required to
        // start an activity from a service context.
        if (obiconApp.getDisplayContext() == null) {
            newIntent = new Intent(obiconApp, LoginActivity.class);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(newIntent);
        } else if (!CommonUtil.isNullOrEmpty(pushLinkUrl)) {
            // 外部リンク
            newIntent = new Intent("showWeb");
            newIntent.putExtra("URL", pushLinkUrl);
            sendBroadcast(newIntent);
        } else {
            // Reload in place only when the app is in the foreground and the current screen is
            // NoticeActivity itself. Otherwise a new NoticeActivity is started.
            if (obiconApp.isForeground() && obiconApp.getDisplayContext().getClass().equals(NoticeActivity.class)) {
                // お知らせ画面が表示されている場合は更新
                newIntent = new Intent("reloadNotice");
                obiconApp.sendBroadcast(newIntent);
            } else {
                // お知らせ画面に遷移
                newIntent = new Intent(obiconApp, NoticeActivity.class);
                newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(newIntent);
            }
        }
    }
}
