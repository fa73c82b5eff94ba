/*
 * Loads the lesson history list (A0304) once and keeps it in the local table. The fetch and the
 * table write both happen in doInBackground, and onPostExecute only maps the outcome to
 * onFinishDataFileHasRetry. hasUsableData links the two steps: it becomes true when a table date
 * already exists, for user group "12", or when the write succeeds, and it then overrides whatever
 * the response holds. Failed fetches are reported with retry on. A session error is reported with
 * retry off.
 */
package jp.belnonex.campuseme.tokoha.controller;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.belnonex.campuseme.tokoha.Model.LessonHistoryModel;
import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.db.DBAdapter;
import jp.belnonex.campuseme.tokoha.db.DBCommon;
import jp.belnonex.campuseme.tokoha.enumerate.ApiNameEnum;
import jp.belnonex.campuseme.tokoha.network.api.A0304LessonHistoryListCallable;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiBase;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiLessonHistory;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;
import jp.belnonex.campuseme.tokoha.utils.SharedPreferenceUtil;

/**
 * 受講歴画面Controller（A0304）
 */
public class LessonHistoryController extends AsyncTask<String, Void, ResApiBase> {

    private ControllerInterface controllerInterface;

    private ApiNameEnum exeApiName;

    private Context context;

    /**
     * When true, onPostExecute reports success without inspecting the response.
     */
    private boolean hasUsableData = false;

    /**
     * Written as the table date when the history is stored, or when the fetch is skipped for user
     * group "12".
     */
    private String nowDate;

    /**
     * コンストラクタ
     *
     * @param context   context
     * @param callback  コールバック
     */
    public LessonHistoryController(Context context, ControllerInterface callback) {
        this.context = context;
        this.controllerInterface = callback;
    }

    @Override
    protected ResApiBase doInBackground(String... strings) {
        exeApiName = ApiNameEnum.A0304_LESSON_HISTORY_LIST;

        //タイムスタンプ
        nowDate = CommonUtil.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss");

        // 既にデータが取得済みの場合不要
        if (DBCommon.existTableDate("lesson_history")) {
            // existTableDate accepts a date from any day, not only today, so once the table is
            // stamped this controller does not call the API again.
            hasUsableData = true;
            return null;
        }

        // ユーザグループ"12"の場合はAPIを呼び出さない
        String userGroup = SharedPreferenceUtil.readStr(context, "userGroup");
        if (userGroup.equals("12")) {
            // The table is stamped without any data, so later runs also skip through the date
            // check above.
            DBAdapter.getInstance().updateTableDate("lesson_history", nowDate);
            hasUsableData = true;
            return null;
        }

        //向こうから受講歴リストを取得する
        ResApiBase result = null;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            result = executor.submit(new A0304LessonHistoryListCallable(context)).get();

            // The table is written here on the worker thread, and only when the status is "200".
            if (!CommonUtil.isNull(result) && !CommonUtil.isNullOrEmpty(result.getStatus()) && result
                    .getStatus().equals("200")) {
                // Example: status "200" but delInsLessonHistory returns false leaves hasUsableData
                // false. onPostExecute then reaches the final fallback and reports ERROR_CD_OTHER
                // with retry on.
                hasUsableData = updateLessonHistoryTable(((ResApiLessonHistory) result.getData())
                        .getLessonHistory());
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } finally {
            executor.shutdown();
        }

        return result;
    }

    // 受講歴リストを更新する
    private boolean updateLessonHistoryTable(ArrayList<LessonHistoryModel> lessonHistoryList) {
        // Starts true, so a null or empty list still stamps the table and counts as usable. Only a
        // failed replace of a non-empty list returns false.
        boolean update = true;
        if (!CommonUtil.isNullOrEmpty(lessonHistoryList) && lessonHistoryList.size() > 0) {
            update = DBAdapter.getInstance().delInsLessonHistory(lessonHistoryList);
        }

        if (update) {
            DBAdapter.getInstance().updateTableDate("lesson_history", nowDate);
            return true;
        }

        return false;
    }

    @Override
    protected void onPostExecute(ResApiBase resApiBase) {
        // 既にデータキャッシュがある場合
        if (hasUsableData) {
            controllerInterface.onFinishDataFileHasRetry(exeApiName, "", "", false);
            return;
        }
        // 通信失敗、バックエンド接続不良の場合 - ERROR_CD_EXCEPTION
        else if (CommonUtil.isNull(resApiBase)) {
            // Because the hasUsableData case is handled first, a null result here means the fetch
            // failed or was interrupted.
            controllerInterface.onFinishDataFileHasRetry(exeApiName, "ERROR_CD_EXCEPTION",
                    context.getString(R.string.EF99009), true);
            return;
        }
        // 通信失敗、バックエンド接続不良の場合 - ERROR_CD_NETWORK
        else if (!CommonUtil.isNull(resApiBase.getError()) && resApiBase.getError().getCode()
                .equals("ERROR_CD_NETWORK")) {
            // A network error passes on the response's code and message and turns retry on.
            controllerInterface.onFinishDataFileHasRetry(exeApiName, resApiBase.getError().getCode(),
                    resApiBase.getError().getMessage(), true);
            return;
        }
        // code==認証エラーの場合
        else if (resApiBase.getStatus().equals("500") && !CommonUtil.isNull(resApiBase.getError())
                && resApiBase.getError().getCode().equals("C0000-06")) {
            // A session error is the only failure reported with retry off.
            controllerInterface.onFinishDataFileHasRetry(exeApiName, "ERROR_CD_AUTH",
                    context.getString(R.string.EF99004), false);
            return;
        }
        // その以外の場合
        controllerInterface.onFinishDataFileHasRetry(exeApiName, "ERROR_CD_OTHER",
                context.getString(R.string.EF99009), true);
    }
}
