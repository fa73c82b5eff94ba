/*
 * Fetches the notice icon list at most once per day and stores it locally. It can run as an
 * AsyncTask or synchronously through getNoticeIcon on the caller's thread; both routes run
 * requestGetNoticeIcon and then resultGetNoticeIcon. The request is skipped when a date record for
 * today already exists. Apart from that case and the authentication error, every outcome is
 * reported through callOnFinishDataFileHasRetry. That helper decides between a silent finish and
 * an EF99009 message with retry, based only on whether the table has any date record. A 200
 * response writes the list and stamps the date before that helper runs.
 */
package jp.belnonex.campuseme.tokoha.controller;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jp.belnonex.campuseme.tokoha.Model.NoticeIconModel;
import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.db.DBAdapter;
import jp.belnonex.campuseme.tokoha.db.DBCommon;
import jp.belnonex.campuseme.tokoha.enumerate.ApiNameEnum;
import jp.belnonex.campuseme.tokoha.network.api.A0105NoticeIconListCallable;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiBase;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiNoticeIcon;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;

/**
 * お知らせアイコンのコントローラー
 */
public class NoticeIconController extends AsyncTask<String, Void, ResApiBase> {


    /** Controllerのコールバックメソッドを実行するためのインターフェース格納変数 */
    private ControllerInterface controllerInterface;

    /** アプリのコンテキスト */
    private Context context;

    /** 処理中のAPI */
    private ApiNameEnum exeApiName;
    /** DB更新インスタンス */
    private DBAdapter dbAdapter;
    /** 現在の日時 */
    private String nowDate;
    /** 本日のデータ保持有無 */
    private boolean hasTodayData = false;


    /**
     * コンストラクタ.
     *
     * @param context          アプリのコンテキスト
     * @param controllerInterface Controllerのコールバックメソッドを実行するためのインターフェース
     */
    public NoticeIconController(Context context, ControllerInterface controllerInterface) {
        this.context = context;
        this.controllerInterface = controllerInterface;
        this.dbAdapter = DBAdapter.getInstance();
    }


    /**
     * 別スレッドで実行される処理.
     * <p/>
     * APIリクエストを実行する.
     *
     * @param strings 未使用
     * @return APIリクエストの結果.
     */
    @Override
    protected ResApiBase doInBackground(String... strings) {
        // Delegates to the same request routine used by the synchronous getNoticeIcon.
        return requestGetNoticeIcon();
    }


    /**
     * A0105 お知らせアイコン取得API実行結果判定
     *
     * @param resApiBase APIリクエスト結果のBeen
     */
    @Override
    protected void onPostExecute(ResApiBase resApiBase) {
        // Runs on the UI thread and shares the result mapping with the synchronous path.
        resultGetNoticeIcon(resApiBase);
    }


    /**
     * お知らせアイコン取得（同期実行）
     */
    public void getNoticeIcon() {


        //### 本メソッド呼び出し ###
        resultGetNoticeIcon(requestGetNoticeIcon());
    }


    /**
     * A0105 お知らせアイコン取得APIのリクエスト
     *
     * @return APIリクエストの結果（本日のデータがある場合、またはリクエストに失敗した場合はnull）
     */
    private ResApiBase requestGetNoticeIcon() {

        //### パラメータ取得 ###
        exeApiName = ApiNameEnum.A0105_NOTICE_ICON_LIST;
        // Stamped at request time and later written as the table date if the DB update succeeds.
        nowDate = CommonUtil.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss");


        //### ローカルDB存在確認 ###
        //本日のお知らせアイコントランザクション管理レコードが存在しない場合アクセスを行う.
        if (DBCommon.existTodayTableDate("notice_icon")) {
            // The check is for a record dated today, not for any record, so the API is called
            // again on the first run of each day. The null return is not an error, because
            // hasTodayData is checked first when results are mapped.
            hasTodayData = true;
            return null;
        }


        //### リクエスト呼び出し ###
        ExecutorService fixedPool = Executors.newSingleThreadExecutor();
        try {
            Future<? extends ResApiBase> future = fixedPool.submit(new A0105NoticeIconListCallable(context));
            // In the synchronous path the caller's thread waits here until the callable finishes.
            return future.get();
        } catch (InterruptedException e) {
            // Either exception yields null, which callOnFinishDataFileHasRetry turns into a silent
            // finish or a retry prompt, depending on stored data.
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit so the executor's thread is released.
            fixedPool.shutdown();
        }
        return null;
    }


    /**
     * A0105 お知らせアイコン取得API実行結果判定
     *
     * @param resApiBase APIリクエスト結果のBeen
     */
    private void resultGetNoticeIcon(ResApiBase resApiBase) {

        //### レスポンス判定 ###
        if (hasTodayData) {
            //使用可能なデータがある場合、DBからデータを取得
            controllerInterface.onFinishDataFileHasRetry(exeApiName, "", "", false);
            return;
        }

        // Null here means the request failed, since the today-data shortcut was handled above.
        if (CommonUtil.isNull(resApiBase)) {
            //例外発生
            callOnFinishDataFileHasRetry();
            return;
        }

        // Among 500 responses only code C0000-06 gets its own message; a 500 with no error object
        // or any other code goes through the helper.
        if ("500".equals(resApiBase.getStatus())) {

            //例外発生判定
            if (CommonUtil.isNull(resApiBase.getError())) {
                callOnFinishDataFileHasRetry();
                return;
            }

            //エラーコード判定
            if (resApiBase.getError().getCode().equals("C0000-06")) {
                //認証エラー
                controllerInterface.onFinishDataFileHasRetry(exeApiName, "ERROR_CD_AUTH", context.getString(R.string.EF99004), false);
            } else {
                //例外発生 ※ DBにデータがある場合、リトライを表示させない
                callOnFinishDataFileHasRetry();
            }
            return;
        }

        if ("200".equals(resApiBase.getStatus())) {
            //### 正常処理 ###
            // DB処理
            updateNoticeIconTable(((ResApiNoticeIcon) resApiBase.getData()).getList());
            // Success is reported through the helper too. For example, a 200 with an empty list
            // keeps success true, stamps nowDate, and the helper then finds a record and finishes
            // with an empty code and retry off.
            callOnFinishDataFileHasRetry();
        } else {
            //200と500以外のステータス ※ DBにデータがある場合、リトライを表示させない
            callOnFinishDataFileHasRetry();
        }
    }


    /**
     * DB処理
     *
     * @param list DBへ登録するリスト
     */
    private void updateNoticeIconTable(ArrayList<NoticeIconModel> list) {

        //### DB処理 ###
        boolean success = true;

        // リスト更新
        if (!CommonUtil.isNullOrEmpty(list)) {
            // If the write fails, no date is stamped. The helper's result then depends on whether
            // an older record exists, and the next run today requests again.
            success = dbAdapter.delInsNoticeIcon(list);
        }

        //### ローカルDB更新 ##
        if (success) {
            // データ最終取得日更新
            dbAdapter.updateTableDate("notice_icon", nowDate);
        }
    }


    /**
     * {@link ControllerInterface#onFinishDataFileHasRetry(jp.belnonex.campuseme.tokoha.enumerate.ApiNameEnum, String, String, boolean)}の呼び出しハンドリング
     */
    private void callOnFinishDataFileHasRetry() {
        // Uses existTableDate, which accepts a record from any day, so a stale but present table
        // turns any failure into a silent finish.
        if (DBCommon.existTableDate("notice_icon")) {
            controllerInterface.onFinishDataFileHasRetry(exeApiName, "", "", false);
        } else {
            // The error code is empty even though the EF99009 message and retry are shown.
            controllerInterface.onFinishDataFileHasRetry(exeApiName, "", context.getString(R.string.EF99009), true);
        }
    }
}
