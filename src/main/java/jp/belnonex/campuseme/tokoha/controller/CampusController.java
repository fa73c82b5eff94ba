/*
 * Refreshes the local campus table from the A9904 campus list call at most once per day and
 * reports the outcome through onFinishDataFileHasRetry. requestGetCampus does the blocking fetch
 * and resultGetCampus reads the reply; rows are written and the table is stamped only on status
 * "200". The two steps run either as an AsyncTask (fetch on a worker thread, result on the UI
 * thread) or one after the other on the caller's thread through getCampus. They share
 * hasTodayData, nowDate and exeApiName, so the request step must run before the result step.
 * Except for a session error, the final report depends on whether the campus table holds rows, not
 * on whether the call succeeded.
 */
package jp.belnonex.campuseme.tokoha.controller;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.belnonex.campuseme.tokoha.Model.CampusModel;
import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.db.DBAdapter;
import jp.belnonex.campuseme.tokoha.db.DBCommon;
import jp.belnonex.campuseme.tokoha.enumerate.ApiNameEnum;
import jp.belnonex.campuseme.tokoha.network.api.A9904CampusListCallable;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiBase;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiCampus;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;

/**
 * Campus controller class (A9904)
 */
public class CampusController extends AsyncTask<String, Void, ResApiBase> {

    private ControllerInterface controllerInterface;

    private ApiNameEnum exeApiName;

    private DBAdapter dbAdapter;

    private Context context;

    /**
     * Set by requestGetCampus when today's data already exists. Once true it stays true for this
     * instance, so resultGetCampus reports success without looking at any response.
     */
    private boolean hasTodayData = false;

    /**
     * Taken when the request starts and written as the table date only after the campus rows have
     * been replaced.
     */
    private String nowDate;

    /**
     * Constructor
     *
     * @param context   Context
     * @param callback  Caller interface
     */
    public CampusController(Context context, ControllerInterface callback) {
        this.context = context;
        this.controllerInterface = callback;

        dbAdapter = DBAdapter.getInstance();
    }

    @Override
    protected ResApiBase doInBackground(String... urls) {
        return requestGetCampus();
    }

    @Override
    protected void onPostExecute(ResApiBase resApiBase) {
        resultGetCampus(resApiBase);
    }

    /**
     * Get campus info
     */
    public void getCampus() {
        // Runs the fetch and its handling on the calling thread, so the caller blocks for the
        // whole network wait.
        resultGetCampus(requestGetCampus());
    }

    private ResApiBase requestGetCampus() {
        exeApiName = ApiNameEnum.A9904_CAMPUS_LIST;

        // タイムスタンプ
        nowDate = CommonUtil.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss");

        // 今日すでにデータが更新された場合不要
        if (DBCommon.existTodayTableDate("campus")) {
            hasTodayData = true;
            return null;
        }

        // 向こうから最新のキャンパスリストを取得する
        ResApiBase result = null;
        // get() blocks until the callable finishes. An interrupt or a failure inside the callable
        // leaves result null, which resultGetCampus handles like a connection failure. shutdown in
        // finally ends the executor's thread on every path.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            result = executor.submit(new A9904CampusListCallable(context)).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } finally {
            executor.shutdown();
        }
        return result;
    }

    private void resultGetCampus(ResApiBase resApiBase) {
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
            else if (resApiBase.getError().getCode().equals("C0000-06")) {

                // Session error C0000-06 is the only case that reports ERROR_CD_AUTH, and it does
                // so whether or not rows are cached, with retry off.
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

            // キャンパスリストを更新する
            ArrayList<CampusModel> campuses = ((ResApiCampus) resApiBase.getData()).getCampus();
            // Example: a "200" reply with five campuses replaces the table and stamps nowDate, and
            // the report that follows finds rows and signals success.
            updateCampusTable(campuses);
            callOnFinishDataFileHasRetry();
            return;
        }

        // 通信成功、200と500以外のステータスの場合
        else {
            callOnFinishDataFileHasRetry();
        }
    }

    private void updateCampusTable(ArrayList<CampusModel> campuses) {
        boolean update = false;
        // Only a non-empty list replaces the table. An empty or null list leaves the old rows and
        // the date as they were, so the next run fetches again.
        if (!CommonUtil.isNullOrEmpty(campuses) && campuses.size() > 0) {
            update = dbAdapter.delInsCampus(campuses);
        }

        // The date is written only when delInsCampus reports success, so after a failed write the
        // today check stays false.
        if (update) {
            DBAdapter.getInstance().updateTableDate("campus", nowDate);
        }
    }

    private void callOnFinishDataFileHasRetry() {
        // The row count decides the result. Zero rows means retry is on with message EF99009;
        // otherwise empty codes are sent. For example, a failed fetch with 12 cached rows still
        // reports no error.
        if (dbAdapter.getCount("campus", null, null) == 0) {
            controllerInterface.onFinishDataFileHasRetry(exeApiName, "",
                    context.getString(R.string.EF99009), true);
        } else {
            controllerInterface.onFinishDataFileHasRetry(exeApiName, "", "", false);
        }
    }

}
