/*
 * Sends locally stored, unsent lesson actions (attendance or comment) to the server one at a time.
 * refreshLessonHistory loads the unsent list and sends its last entry. Each server reply comes
 * back through onFinishDataFile, which records the result for that entry, removes it, and sends
 * the next one. For example, with entries [A, B, C], C goes first, then B, then A; once the list
 * is empty a "refreshResult" broadcast with no extras is sent. The static tryRefresh flag stops a
 * second run from starting while one is in progress.
 */
package jp.belnonex.campuseme.tokoha.receiver;

import android.content.Intent;

import java.util.ArrayList;

import jp.belnonex.campuseme.tokoha.Model.LessonHistoryModelForApp;
import jp.belnonex.campuseme.tokoha.activity.LessonHistoryActivity;
import jp.belnonex.campuseme.tokoha.application.ObiconApplication;
import jp.belnonex.campuseme.tokoha.controller.ControllerInterface;
import jp.belnonex.campuseme.tokoha.controller.SendAttendanceController;
import jp.belnonex.campuseme.tokoha.controller.SendCommentController;
import jp.belnonex.campuseme.tokoha.db.DBAdapter;
import jp.belnonex.campuseme.tokoha.db.DBCommon;
import jp.belnonex.campuseme.tokoha.enumerate.ApiNameEnum;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;

/**
 * 出席状況の更新処理（授業履歴の更新）.
 */
public class RefreshLessonHistory implements ControllerInterface {
    private static RefreshLessonHistory refreshLessonHistory;
    private ArrayList<LessonHistoryModelForApp> unsentList;
    /**
     * Static and true from the first send until the list is emptied or an auth error occurs. While
     * true, new refresh requests do not reload the list.
     */
    private static boolean tryRefresh;
    private ObiconApplication obiconApp = ObiconApplication.getInstance();

    private RefreshLessonHistory() {
        tryRefresh = false;
    }

    /**
     * インスタンスの生成.
     */
    public static synchronized RefreshLessonHistory getInstance() {
        if (refreshLessonHistory == null) {
            refreshLessonHistory = new RefreshLessonHistory();
        }
        return refreshLessonHistory;
    }

    /**
     * 未送信の授業履歴を送信.
     *
     * @param isSendResult 結果送信フラグ
     */
    public void refreshLessonHistory(boolean isSendResult) {
        // A request during a run only reports that a run is busy, and only when the caller asked
        // for the result. It never starts a second send loop.
        if (tryRefresh) {
            // 更新処理実行中であることを通知
            if (isSendResult) {
                Intent intent = new Intent("refreshResult");
                intent.putExtra("isRefresh", true);
                obiconApp.getApplicationContext().sendBroadcast(intent);
            }
        } else {
            // 授業アクションの履歴一覧（DB）を取得
            unsentList = DBCommon.exeGetLessonHistory("0");
            // Nothing unsent: returns without setting tryRefresh and without any broadcast.
            if (CommonUtil.isNullOrEmpty(unsentList)) {
                // 未送信なし
                return;
            }

            tryRefresh = true;
            sendLessonAction();
        }
    }

    /**
     * 授業アクション送信.
     */
    private void sendLessonAction() {

        // リスト末尾の履歴から送信
        LessonHistoryModelForApp unsent = unsentList.get(unsentList.size() - 1);

        // Only action codes "C01" and "C03" start a send. Any other code sends nothing, so no
        // reply arrives to move on to the next entry.
        switch (unsent.getActionTypeCd()) {

            // 出席
            case "C01":

                new SendAttendanceController(obiconApp.getApplicationContext(), RefreshLessonHistory.this).execute(
                        String.valueOf(unsent.getBeaconId()),
                        unsent.getActionDate(),
                        unsent.getLessonId());
                break;

            // コメント
            case "C03":

                new SendCommentController(obiconApp.getApplicationContext(), RefreshLessonHistory.this).execute(
                        String.valueOf(unsent.getBeaconId()),
                        unsent.getComment(),
                        unsent.getActionDate(),
                        unsent.getLessonId());
                break;

            default:
                break;
        }
    }

    @Override
    public void onFinishDataFile(ApiNameEnum apiName, String errorCd, String result) {

        if (!CommonUtil.isNullOrEmpty(errorCd)) {

            // トークンが失効している場合
            if (errorCd.equals("ERROR_CD_AUTH")) {

                // An auth error clears the flag and returns before checkNextLessonAction. The
                // entry stays in the list and in the database as unsent, and no more entries are
                // sent.
                tryRefresh = false;

                // 授業履歴画面の表示中は画面側へ通知し、それ以外はエラーダイアログを表示
                if (obiconApp.getDisplayContext() != null
                        && obiconApp.getDisplayContext().getClass().equals(LessonHistoryActivity.class)) {
                    Intent intent = new Intent("refreshResult");
                    intent.putExtra("isErrorAuth", true);
                    obiconApp.getApplicationContext().sendBroadcast(intent);
                } else {
                    CommonUtil.showAccessTokenErrorDialog(obiconApp.getDisplayContext());
                }
                return;

            } else {

                final String alreadyAttendanceErrorCd = "C0000-01";
                final String alreadyCommentErrorCd = "C0000-02";
                // 登録済み、または入力値エラーの場合
                if (errorCd.equals(alreadyAttendanceErrorCd)
                        || errorCd.equals(alreadyCommentErrorCd)
                        || errorCd.equals("ERROR_CD_VALIDATION")) {
                    // These codes mark the entry with result "1". Any other error code leaves its
                    // database row unchanged, but the entry is still removed from the list and the
                    // loop moves on.
                    updateLessonHistory("1");
                }
            }
        } else {
            // 正常時
            updateLessonHistory("0");
        }

        // リスト内の次の履歴を送信
        checkNextLessonAction();
    }

    /**
     * 送信結果の更新.
     *
     * @param sendResult 送信結果フラグ
     */
    private void updateLessonHistory(String sendResult) {
        // The last list element is the entry whose reply just arrived, because sendLessonAction
        // always sends the last one.
        DBAdapter.getInstance().updateLessonHistory("1", sendResult, String.valueOf(unsentList.get(unsentList.size() - 1).getId()));
    }

    /**
     * 次の履歴を送信.
     */
    private void checkNextLessonAction() {

        // アクション履歴リストを更新
        unsentList.remove(unsentList.size() - 1);

        // 未送信なし
        if (CommonUtil.isNullOrEmpty(unsentList)) {
            // The run is over: tell listeners, then clear the flag so a later request can start a
            // new run.
            obiconApp.getApplicationContext().sendBroadcast(new Intent("refreshResult"));
            tryRefresh = false;
            // 未送信あり
        } else {
            sendLessonAction();
        }
    }

    @Override
    public void onFinishDataFileHasResult(ApiNameEnum apiName, String errorCd, String message, Object result) {
    }

    @Override
    public void onFinishDataFileHasRetry(ApiNameEnum apiName, String errorCd, String result, boolean retry) {
    }
}
