/*
 * Runs the device-token step for a calling screen and reports back to it by broadcast.
 * onHandleIntent stores the caller's name from the "fromActivityName" extra, and that name decides
 * which broadcast action is used. addDeviceToken does not register a token; it sends the caller a
 * broadcast with isFinish false right away. onFinishDataFile handles a server reply: auth errors
 * clear login data and tell the caller to finish, other errors show a dialog whose OK continues,
 * and success continues.
 */
package jp.belnonex.campuseme.tokoha.receiver;

import android.app.IntentService;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.application.ObiconApplication;
import jp.belnonex.campuseme.tokoha.controller.ControllerInterface;
import jp.belnonex.campuseme.tokoha.enumerate.ApiNameEnum;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;

/**
 * 端末トークン登録処理.
 */
public class TokenRefreshListenerService extends IntentService implements ControllerInterface {

    /**
     * Set in onHandleIntent and read by every later switch. Only "loginActivity" and
     * "addGuestUserActivity" lead to a broadcast.
     */
    private String fromActivityName;

    public TokenRefreshListenerService() {
        super(null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        fromActivityName = intent.getStringExtra("fromActivityName");
        // The token argument is not used. The caller gets its continue broadcast straight away.
        addDeviceToken(null);
    }

    private void addDeviceToken(String deviceToken) {
        // 処理をスルーする
        returnActivity(false);
    }

    @Override
    public void onFinishDataFile(ApiNameEnum apiName, String errorCd, String result) {

        final ObiconApplication obiconApplication = ObiconApplication.getInstance();
        if (!CommonUtil.isNullOrEmpty(errorCd)) {
            // For the two known callers, an auth error clears stored login data, shows an error
            // dialog, and tells the caller to finish. Any other caller only gets the token error
            // dialog.
            if (errorCd.equals("ERROR_CD_AUTH")) {
                // アクティビティからの呼び出し元によって処理を分ける
                switch (fromActivityName) {
                    // ログイン画面
                    case "loginActivity":
                        // ログイン情報をクリア
                        CommonUtil.clearSpForLogout();
                        // ダイアログ表示
                        CommonUtil.showDialogOk(obiconApplication.getDisplayContext(), getString(R.string.alert_title_error), getString(R.string.EF99004));
                        returnActivity(true);
                        break;

                    // ゲスト追加画面
                    case "addGuestUserActivity":
                        // ログイン情報をクリア
                        CommonUtil.clearSpForLogout();
                        // ダイアログ表示
                        CommonUtil.showDialogOk(obiconApplication.getDisplayContext(), getString(R.string.alert_title_error), getString(R.string.EF99004));
                        returnActivity(true);
                        break;

                    default:
                        // トークン不正のエラーダイアログ
                        CommonUtil.showAccessTokenErrorDialog(obiconApplication.getDisplayContext());
                        break;
                }
            } else {
                // For non-auth errors, the server's result text is shown as the dialog message.
                // The caller is told to continue only when OK is pressed.
                showDialogOkForNext(obiconApplication.getDisplayContext(), getString(R.string.alert_title_error), result);
            }
        } else {
            returnActivity(false);
        }
    }

    /**
     * 呼び出し元のアクティビティに戻る.
     *
     * @param isFinish アクティビティを閉じるかの可否判断
     */
    private void returnActivity(boolean isFinish) {
        Intent intent;
        // アクティビティからの呼び出し元によって処理を分ける
        switch (fromActivityName) {
            case "loginActivity":
                intent = new Intent("deviceTokenToLogin");
                break;
            case "addGuestUserActivity":
                intent = new Intent("deiceTokenToAddGuestUser");
                break;
            default:
                // An unknown caller gets no broadcast at all.
                return;
        }
        intent.putExtra("isFinish", isFinish);
        // The application context is used so the broadcast is not tied to this service's short
        // life.
        getApplicationContext().sendBroadcast(intent);
    }

    /**
     * 端末トークン登録の結果を受けて次の処理が必要なときに使うダイアログ
     *
     * @param context アクティビティ
     * @param title   タイトル
     * @param message メッセージ
     */
    public void showDialogOkForNext(final Context context, final String title, final String message) {

        // With no screen shown there is no dialog and no broadcast, so the caller is not told to
        // continue.
        if (context == null) {
            return;
        }

        // メインスレッドで実行
        final Handler handler = new Handler(Looper.getMainLooper());
        // Dialogs must be built on the main thread, while onHandleIntent runs on a worker thread.
        handler.post(new Runnable() {

            @Override
            public void run() {

                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton(context.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Pressing OK is what sends the caller its continue broadcast (isFinish
                        // false).
                        returnActivity(false);
                    }
                });
                // Not cancelable, so the dialog can only be closed with OK, and OK always sends
                // the broadcast.
                builder.setCancelable(false);
                builder.show();
            }
        });
    }

    @Override
    public void onFinishDataFileHasResult(ApiNameEnum apiName, String errorCd, String message, Object result) {
    }

    @Override
    public void onFinishDataFileHasRetry(ApiNameEnum apiName, String errorCd, String result, boolean retry) {
    }
}
