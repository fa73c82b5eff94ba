/*
 * Displays one dialog in an activity of its own. Title and message come from intent extras, and
 * the activity finishes when the dialog closes. When accessTokenError is true, onCreate first
 * stops beacon work, clears beacon history and cancels all notifications. It then swaps in fixed
 * error strings. In that case the OK button wipes stored login data and restarts the task at
 * LoginActivity.
 */
package jp.belnonex.campuseme.tokoha.customtabs;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.activity.LoginActivity;
import jp.belnonex.campuseme.tokoha.application.ObiconApplication;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;

/**
 * ダイアログ表示画面
 * <p>
 * Customタブ表示中など、呼び出し元の画面にダイアログを出せないときに使う。
 * extras: accessTokenError(アクセストークンエラーか否か)、title、message
 */
public class AlertDialogActivity extends AppCompatActivity {

    /**
     * onCreate
     *
     * @param savedInstanceState 前回保存した時の状態
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Declared final so the OK listener below can read it. A missing extra gives false, so
        // only a caller that sets it true takes the logout path.
        final boolean accessTokenError = intent.getBooleanExtra("accessTokenError", false);
        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("message");

        if (accessTokenError) {
            // アクセストークンエラーはCommonUtil.showAccessTokenErrorDialogと同じ扱い
            ObiconApplication app = ObiconApplication.getInstance();
            app.stopBeacon();
            CommonUtil.removeBeaconHistory(this);
            app.getNotificationManager().cancelAll();

            // Any title and message sent in the intent are discarded here.
            title = getString(R.string.alert_title_error);
            message = getString(R.string.EF99002);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (accessTokenError) {
                    // SharedPreferenceのデータを削除
                    CommonUtil.clearSpForLogout();
                    // ログイン画面に飛ぶ
                    Intent loginIntent = new Intent(AlertDialogActivity.this, LoginActivity.class);
                    // NEW_TASK together with CLEAR_TASK removes the activities of the current
                    // task, so back cannot return to screens from the ended session.
                    loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(loginIntent);
                }
            }
        });
        // ダイアログを閉じたらこの画面も閉じる
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // onClick for OK runs before this dismissal, so the login screen is started before
                // finish. Closing the dialog by any route also ends the activity, so it does not
                // stay behind empty.
                finish();
            }
        });
        builder.show();
    }
}
