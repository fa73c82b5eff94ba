/*
 * Refreshes the local classroom table from the A0305 classroom list call at most once per day and
 * reports the outcome through onFinishDataFileHasRetry. requestClassroom performs the blocking
 * fetch and resultGetClassroom reads the reply; rows and the table date change only on status
 * "200". The pair runs either as an AsyncTask (fetch on a worker thread, result on the UI thread)
 * or in sequence on the caller's thread through getClassroom. hasTodayData, nowDate and exeApiName
 * carry state from the first step to the second, so the order must be kept. Except for a session
 * error, the final report follows the classroom row count, not the success of the call.
 */
package jp.belnonex.campuseme.tokoha.controller;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.belnonex.campuseme.tokoha.Model.ClassroomModel;
import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.db.DBAdapter;
import jp.belnonex.campuseme.tokoha.db.DBCommon;
import jp.belnonex.campuseme.tokoha.enumerate.ApiNameEnum;
import jp.belnonex.campuseme.tokoha.network.api.A0305ClassroomListCallable;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiBase;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiClassroom;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;

/**
 * Classroom data controller class
 */
public class ClassroomController extends AsyncTask<String, Void, ResApiBase> {

    private ControllerInterface controllerInterface;

    private ApiNameEnum exeApiName;

    private DBAdapter dbAdapter;

    private Context context;

    /**
     * Set by requestClassroom when the classroom table was already stamped today. Once true it
     * stays true for this instance, and every later result is reported as success without reading
     * the response.
     */
    private boolean hasTodayData = false;

    /**
     * Captured before the fetch so that the stamp records the time of the request. It is used only
     * after a successful table replace.
     */
    private String nowDate;

    /**
     * Constructor
     *
     * @param context   Context
     * @param callback  Caller interface
     */
    public ClassroomController(Context context, ControllerInterface callback) {
        this.context = context;
        this.controllerInterface = callback;

        dbAdapter = DBAdapter.getInstance();
    }

    @Override
    protected ResApiBase doInBackground(String... urls) {
        return requestClassroom();
    }

    @Override
    protected void onPostExecute(ResApiBase resApiBase) {
        resultGetClassroom(resApiBase);
    }

    /**
     * Get classroom info
     */
    public void getClassroom() {
        // Runs both steps on the calling thread, so the network wait blocks the caller.
        resultGetClassroom(requestClassroom());
    }

    private ResApiBase requestClassroom() {
        exeApiName = ApiNameEnum.A0305_CLASSROOM_LIST;

        //タイムスタンプ
        nowDate = CommonUtil.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss");

        // 今日すでにデータが更新された場合不要
        if (DBCommon.existTodayTableDate("classroom")) {
            hasTodayData = true;
            return null;
        }

        //向こうから最新の教室リストを取得する
        ResApiBase result = null;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // get() blocks until the callable returns. An interrupt or a failure inside the
            // callable leaves result null, which then takes the connection-failure path. The
            // finally block shuts the executor down on every path.
            result = executor.submit(new A0305ClassroomListCallable(context)).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } finally {
            executor.shutdown();
        }

        return result;
    }

    private void resultGetClassroom(ResApiBase resApiBase) {
        if (hasTodayData) {
            controllerInterface.onFinishDataFileHasRetry(exeApiName, "", "", false);
            return;
        }

        // 通信失敗、バックエンド接続不良の場合
        if (CommonUtil.isNull(resApiBase)) {
            callOnFinishDataFileHasRetry();
            return;
        }

        // 通信成功、バックヤードサーバのエラーの場合
        else if ("500".equals(resApiBase.getStatus())) {

            // 200正常以外の場合
            if (CommonUtil.isNull(resApiBase.getError())) {
                callOnFinishDataFileHasRetry();
                return;
            }

            // セッションの有効期限が切れて、クライアントアプリからのリクエストは異常の場合
            else if (resApiBase.getError().getCode()
                    .equals("C0000-06")) {
                // Session error C0000-06 always reports ERROR_CD_AUTH with retry off, even when
                // cached classrooms exist.
                controllerInterface.onFinishDataFileHasRetry(exeApiName, "ERROR_CD_AUTH",
                        context.getString(R.string.EF99004), false);
                return;
            }

            // 他の異常の場合
            else {
                callOnFinishDataFileHasRetry();
                return;
            }
        }

        // 通信成功、バックヤードサーバの正常応答の正常データの場合
        else if ("200".equals(resApiBase.getStatus())) {

            // 教室リストを更新する
            ArrayList<ClassroomModel> classrooms = ((ResApiClassroom) resApiBase.getData())
                    .getClassroom();
            // Example: a "200" reply holding three classrooms replaces the table and stamps
            // nowDate, and the report that follows sees rows and signals success.
            updateClassroomTable(classrooms);
            callOnFinishDataFileHasRetry();
            return;
        }

        // 通信成功、200と500以外のステータスの場合
        else {
            callOnFinishDataFileHasRetry();
        }
    }

    private void updateClassroomTable(ArrayList<ClassroomModel> classrooms) {
        boolean update = false;
        // Only a non-empty list replaces the table. A null or empty list keeps the old rows and
        // writes no date, so the next run fetches again.
        if (!CommonUtil.isNullOrEmpty(classrooms) && classrooms.size() > 0) {
            update = dbAdapter.delInsClassroom(classrooms);
        }

        // No stamp is written if delInsClassroom reports failure, so a failed write is retried on
        // the next run.
        if (update) {
            DBAdapter.getInstance().updateTableDate("classroom", nowDate);
        }
    }

    private void callOnFinishDataFileHasRetry() {
        // Zero classroom rows turns retry on with message EF99009. Any cached rows send empty
        // codes, even after a failed fetch or a server error.
        if (dbAdapter.getCount("classroom", null, null) == 0) {
            controllerInterface.onFinishDataFileHasRetry(exeApiName, "",
                    context.getString(R.string.EF99009), true);
        } else {
            controllerInterface.onFinishDataFileHasRetry(exeApiName, "", "", false);
        }
    }
}
