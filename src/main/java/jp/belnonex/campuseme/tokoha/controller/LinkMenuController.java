/*
 * Refreshes the local link menu table from the A9902 link menu call at most once per day and
 * reports through onFinishDataFileHasRetry. requestGetLinkMenu either skips the call (already
 * stamped today, or user group "12") or makes a blocking fetch. resultGetLinkMenu reads the reply
 * and writes rows and a date only on status "200". The two steps run as an AsyncTask or in
 * sequence on the caller's thread through getLinkMenuList, and they share hasTodayData, nowDate
 * and exeApiName, so the request must come first. Apart from a session error, the final report
 * depends on whether the table carries a date, not on how the call ended.
 */
package jp.belnonex.campuseme.tokoha.controller;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.belnonex.campuseme.tokoha.Model.LinkMenuModel;
import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.db.DBAdapter;
import jp.belnonex.campuseme.tokoha.db.DBCommon;
import jp.belnonex.campuseme.tokoha.enumerate.ApiNameEnum;
import jp.belnonex.campuseme.tokoha.network.api.A9902LinkMenuListCallable;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiBase;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiLinkMenu;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;
import jp.belnonex.campuseme.tokoha.utils.SharedPreferenceUtil;

/**
 * Unlike the campus and classroom controllers, an empty list from the server clears the table, and
 * success is judged by the table date instead of the row count.
 */
public class LinkMenuController extends AsyncTask<String, Void, ResApiBase> {

    private ControllerInterface controllerInterface;

    private ApiNameEnum exeApiName;

    private DBAdapter dbAdapter;

    private Context context;

    /**
     * Set when the table was stamped today or when the call is skipped for user group "12". Once
     * true it stays true for this instance, and every result is reported as success.
     */
    private boolean hasTodayData = false;

    /**
     * Captured before the fetch and stored as the table date after a successful replace or clear.
     */
    private String nowDate;

    /**
     * Constructor
     *
     * @param context   Context
     * @param callback  Caller interface
     */
    public LinkMenuController(Context context, ControllerInterface callback) {
        this.context = context;
        this.controllerInterface = callback;

        dbAdapter = DBAdapter.getInstance();
    }

    @Override
    protected ResApiBase doInBackground(String... urls) {
        return requestGetLinkMenu();
    }

    @Override
    protected void onPostExecute(ResApiBase resApiBase) {
        resultGetLinkMenu(resApiBase);
    }

    /**
     * Get Link menu info
     */
    public void getLinkMenuList() {
        // Runs both steps on the calling thread, so the caller blocks for the network wait.
        resultGetLinkMenu(requestGetLinkMenu());
    }

    private ResApiBase requestGetLinkMenu() {
        exeApiName = ApiNameEnum.A9902_LINK_MENU_LIST;

        // タイムスタンプの取得
        nowDate = CommonUtil.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss");

        // 今日すでにデータが更新された場合不要
        if (DBCommon.existTodayTableDate("link_menu")) {
            hasTodayData = true;
            return null;
        }

        // ユーザグループ"12"の場合はAPIを呼び出さない
        String userGroup = SharedPreferenceUtil.readStr(context, "userGroup");
        if (userGroup.equals("12")) {
            // The table is stamped without calling the API, so the today check also skips later
            // runs on the same day.
            DBAdapter.getInstance().updateTableDate("link_menu", nowDate);
            hasTodayData = true;
            return null;
        }

        // 向こうから最新のリンクメニューリストを取得する
        ResApiBase result = null;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // get() blocks until the callable finishes. An interrupt or a failure inside it leaves
            // result null, which is treated as a connection failure. The executor is shut down in
            // finally.
            result = executor.submit(new A9902LinkMenuListCallable(context)).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } finally {
            executor.shutdown();
        }
        return result;
    }

    private void resultGetLinkMenu(ResApiBase resApiBase) {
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

                // Session error C0000-06 reports ERROR_CD_AUTH with retry off, whatever the table
                // holds.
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

            // リンクメニューリストを更新する
            ArrayList<LinkMenuModel> linkMenus = ((ResApiLinkMenu) resApiBase.getData()).getList();
            // Example: a "200" reply with an empty list deletes all link menu rows and stamps
            // nowDate, so the report that follows signals success with zero rows.
            updateLinkMenuTable(linkMenus);
            callOnFinishDataFileHasRetry();
        }

        // 通信成功、200と500以外のステータスの場合
        else {
            callOnFinishDataFileHasRetry();
        }
    }

    private void updateLinkMenuTable(ArrayList<LinkMenuModel> linkMenus) {
        boolean update = false;

        // A non-empty list replaces the rows, and an empty list deletes them. A null list matches
        // neither branch and writes no date.
        if (!CommonUtil.isNullOrEmpty(linkMenus) && linkMenus.size() > 0) {
            update = dbAdapter.delInsLinkMenu(linkMenus);
        }
        else if (linkMenus != null && linkMenus.size() == 0) {
            update = dbAdapter.deleteData("link_menu", null, null);
        }

        // The date is written only when the replace or delete reports success, so a failed write
        // is retried on the next run.
        if (update) {
            dbAdapter.updateTableDate("link_menu", nowDate);
        }
    }

    private void callOnFinishDataFileHasRetry() {
        // Any stored date, from any day, counts as usable data and sends empty codes. With no date
        // at all, retry is on with message EF99009.
        if (DBCommon.existTableDate("link_menu")) {
            controllerInterface.onFinishDataFileHasRetry(exeApiName, "", "", false);
        } else {
            controllerInterface.onFinishDataFileHasRetry(exeApiName, "",
                    context.getString(R.string.EF99009), true);
        }
    }
}
