/*
 * Keeps the local notice-category table current and reports the outcome to the caller.
 * doInBackground either reuses existing table data, when a table date is recorded and the flag
 * parsed from params[0] is false, or calls the category list API on a single-thread executor. On a
 * 200 it replaces the table with the returned list and records the fetch time. onPostExecute runs
 * on the UI thread and uses the same flag to choose between two result mappings: the update path
 * reports through onFinishDataFile, and the first-data path reports through
 * onFinishDataFileHasRetry with a retry flag. The fields exeApiName, nowDate, needFlg and
 * hasUsableData are written in the background step and read by those mappings, so the mappings
 * depend on doInBackground having run first.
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

import jp.belnonex.campuseme.tokoha.Model.NoticeCategoryModel;
import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.db.DBAdapter;
import jp.belnonex.campuseme.tokoha.db.DBCommon;
import jp.belnonex.campuseme.tokoha.enumerate.ApiNameEnum;
import jp.belnonex.campuseme.tokoha.network.api.A0102NoticeCategoryListCallable;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiBase;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiNoticeCategory;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;

/**
 * お知らせカテゴリのコントローラー
 */
public class NoticeCategoryController extends AsyncTask<String, Void, ResApiBase> {


    /** Controllerのコールバックメソッドを実行するためのインターフェース格納変数 */
    private ControllerInterface controllerInterface;

    /** アプリのコンテキスト */
    private Context context;

    /** 処理中のAPI */
    private ApiNameEnum exeApiName;
    /** 現在の日時 */
    private String nowDate;
    /** 使用可能データ保持有無 */
    private boolean hasUsableData = false;
    /** 引数「必要フラグ」 */
    private boolean needFlg = false;


    /**
     * コンストラクタ.
     *
     * @param context          アプリのコンテキスト
     * @param controllerInterface Controllerのコールバックメソッドを実行するためのインターフェース
     */
    public NoticeCategoryController(Context context, ControllerInterface controllerInterface) {
        this.context = context;
        this.controllerInterface = controllerInterface;
    }


    /**
     * 別スレッドで実行される処理.
     * <p/>
     * APIリクエストを実行し、取得したデータをDBに登録する.
     *
     * @param params [0] 必要フラグ
     * @return APIリクエストの結果.
     */
    @Override
    protected ResApiBase doInBackground(String... params) {

        //### パラメータ取得 ###
        exeApiName = ApiNameEnum.A0102_NOTICE_CATEGORY_LIST;
        // Captured once before any work, so the recorded fetch time is when the task started, not
        // when the DB write finished.
        nowDate = CommonUtil.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss");
        // At least one argument must be passed to execute; with none, params[0] throws
        // ArrayIndexOutOfBoundsException.
        needFlg = CommonUtil.parseBool(params[0]);


        //### ローカルDB存在確認 ###
        //ローカルDBにデータがある場合、データを使用する.
        if (DBCommon.existTableDate("notice_category") && !needFlg) {
            // A null return here is not an error: setResForGetFirstData checks hasUsableData
            // before its null check. This branch is never taken when needFlg is true, so a forced
            // refresh always reaches the API.
            hasUsableData = true;
            return null;
        }


        //### リクエスト呼び出し ###
        ExecutorService fixedPool = Executors.newSingleThreadExecutor();
        try {
            Future<? extends ResApiBase> future
                    = fixedPool.submit(new A0102NoticeCategoryListCallable(context));
            // Blocks this background thread until the callable finishes, so the API call is still
            // sequential with the rest of this method.
            ResApiBase res = future.get();
            // A missing response, an empty status or any status other than "200" is handed back
            // unchanged for onPostExecute to classify, and the table is left untouched.
            if (CommonUtil.isNull(res) || CommonUtil.isNullOrEmpty(res.getStatus()) || !res.getStatus().equals("200")) {
                return res;
            }


            //### レスポンス判定&DB登録 ###
            ArrayList<NoticeCategoryModel> ary = new ArrayList<>();
            // With no data the empty list is passed on, and updateNoticeCategoryTable treats it as
            // success without replacing rows.
            if(!CommonUtil.isNull(res.getData())){
                ary = ((ResApiNoticeCategory) res.getData()).getNoticeCategory();
            }
            updateNoticeCategoryTable(ary);
            return res;

        } catch (InterruptedException e) {
            // Both exception paths fall through to return null with hasUsableData still false, so
            // either mapping reports ERROR_CD_EXCEPTION.
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit, including the early returns inside the try, so the executor's
            // thread is always released.
            fixedPool.shutdown();
        }
        return null;
    }


    /**
     * 取得したカテゴリーリストでDBを更新する
     *
     * @param ary カテゴリーリスト
     */
    private void updateNoticeCategoryTable(ArrayList<NoticeCategoryModel> ary) {


        //### DB処理 ###
        DBAdapter dbAdapter = DBAdapter.getInstance();


        // リスト更新
        if (!CommonUtil.isNullOrEmpty(ary)) {
            // hasUsableData becomes the delete/insert result, so a failed write skips the date
            // update and is reported as an error: retryable in the first-data path.
            hasUsableData = dbAdapter.delInsNoticeCategory(ary);
        } else {
            // An empty or null list counts as usable data, and the date is still stamped. For
            // example, a 200 with no data sets this to true, records nowDate, and the update path
            // then reports success.
            hasUsableData = true;
        }


        //### ローカルDB更新 ##
        if (hasUsableData) {
            // データ最終取得日更新
            dbAdapter.updateTableDate("notice_category", nowDate);
        }
    }


    /**
     * ネットワークの処理が終了時呼び出し
     * <p/>
     * 本メソッドからController元クラスのコールバックメソッドを実行
     *
     * @param resApiBase 関数返値のレスポンス
     */
    @Override
    protected void onPostExecute(ResApiBase resApiBase) {


        //### 本メソッド呼び出し ###
        if (needFlg) {
            // needFlg true is the forced refresh path, which never takes the local-data shortcut.
            setResForGetUpdateData(resApiBase);
        } else {
            setResForGetFirstData(resApiBase);
        }
    }


    /**
     * 最新データ取得
     */
    private void setResForGetUpdateData(ResApiBase resApiBase) {

        //### レスポンス判定.1 ###
        if (CommonUtil.isNull(resApiBase)) {
            //例外発生
            controllerInterface.onFinishDataFile(exeApiName, "ERROR_CD_EXCEPTION", context.getString(R.string.EF99011));
            return;
        }
        // Only the network error code is passed through with its own message. Other error codes
        // fall through to the status checks below.
        if (!CommonUtil.isNull(resApiBase.getError())) {
            if (resApiBase.getError().getCode().equals("ERROR_CD_NETWORK")) {
                //ネットワークエラー
                controllerInterface.onFinishDataFile(exeApiName, resApiBase.getError().getCode(), resApiBase.getError().getMessage());
                return;
            }
        }


        //### レスポンス判定.2 ###
        if ("200".equals(resApiBase.getStatus()) && hasUsableData) {
            //正常終了
            controllerInterface.onFinishDataFile(exeApiName, null, null);

        } else if ("500".equals(resApiBase.getStatus()) && !CommonUtil.isNull(resApiBase.getError())) {
            //エラーコード判定
            if (resApiBase.getError().getCode().equals("C0000-06")) {
                //認証エラー
                controllerInterface.onFinishDataFile(exeApiName, "ERROR_CD_AUTH", context.getString(R.string.EF99002));
            } else {
                //エラー
                controllerInterface.onFinishDataFile(exeApiName, resApiBase.getError().getCode(), context.getString(R.string.EF99011));
            }
        } else {
            //エラー (その他のステータス、エラーのない500、DB登録失敗)
            controllerInterface.onFinishDataFile(exeApiName, "ERROR_CD_OTHER", context.getString(R.string.EF99011));
        }
    }


    /**
     * 初期データ取得
     *
     * @param resApiBase APIリクエストのレスポンス
     */
    private void setResForGetFirstData(ResApiBase resApiBase) {


        //### レスポンス判定.1 ###
        if (hasUsableData) {
            //使用可能なデータがある場合、DBからデータを取得
            controllerInterface.onFinishDataFileHasRetry(exeApiName, "", "", false);
            // hasUsableData is also true after a 200 whose DB write succeeded, so a successful
            // fetch ends here too, with empty code and message.
            return;
        }
        // Since the local-data shortcut is already handled above, null here can only come from an
        // exception in the background step.
        if (CommonUtil.isNull(resApiBase)) {
            //例外発生
            controllerInterface.onFinishDataFileHasRetry(exeApiName, "ERROR_CD_EXCEPTION", context.getString(R.string.EF99009), true);
            return;
        }
        if (!CommonUtil.isNull(resApiBase.getError())) {
            if (resApiBase.getError().getCode().equals("ERROR_CD_NETWORK")) {
                //ネットワークエラー
                controllerInterface.onFinishDataFileHasRetry(exeApiName, resApiBase.getError().getCode(), resApiBase.getError().getMessage(), true);
                return;
            }
        }


        //### レスポンス判定 ###
        if ("500".equals(resApiBase.getStatus()) && !CommonUtil.isNull(resApiBase.getError())) {
            //エラーコード判定
            if (resApiBase.getError().getCode().equals("C0000-06")) {
                //認証エラー
                controllerInterface.onFinishDataFileHasRetry(exeApiName, "ERROR_CD_AUTH", context.getString(R.string.EF99004), false);
                // An authentication error is reported with retry off.
                return;
            }
        }
        // Catches every remaining case with retry on: other statuses, a 500 without an error or
        // with a non-auth code, and a 200 whose DB write failed.
        controllerInterface.onFinishDataFileHasRetry(exeApiName, "ERROR_CD_OTHER", context.getString(R.string.EF99009), true);
    }


}
