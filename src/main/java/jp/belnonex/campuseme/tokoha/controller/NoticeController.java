/*
 * Fetches the notice list from the API on a single-thread executor and stores it locally, then
 * reports the outcome on the UI thread. On a 200 with data, each fetched notice first receives the
 * favorite flag currently held in the local DB. The list and the server-supplied fetch date are
 * then written in one adapter call, whose boolean result becomes dbSuccessFlg. After that,
 * DBCommon.deleteNotice() is called for every non-exception result except an authentication error.
 * onPostExecute checks, in order, for null, network error and authentication error, and otherwise
 * reports success only if dbSuccessFlg is set.
 */
package jp.belnonex.campuseme.tokoha.controller;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jp.belnonex.campuseme.tokoha.Model.NoticeModel;
import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.db.DBAdapter;
import jp.belnonex.campuseme.tokoha.db.DBCommon;
import jp.belnonex.campuseme.tokoha.enumerate.ApiNameEnum;
import jp.belnonex.campuseme.tokoha.network.api.A0101NoticeListCallable;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiBase;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiNotice;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;

/**
 * お知らせのコントローラー
 */
public class NoticeController extends AsyncTask<String, Void, ResApiBase> {


    /** Controllerのコールバックメソッドを実行するためのインターフェース格納変数 */
    private ControllerInterface controllerInterface;

    /** アプリのコンテキスト */
    private Context context;
    /** 処理中のAPI */
    private ApiNameEnum exeApiName;
    /** DB成功フラグ */
    private boolean dbSuccessFlg = false;
    /** DB更新インスタンス */
    private DBAdapter dbAdapter;


    /**
     * コンストラクタ.
     *
     * @param context          アプリのコンテキスト
     * @param controllerInterface Controllerのコールバックメソッドを実行するためのインターフェース
     */
    public NoticeController(Context context, ControllerInterface controllerInterface) {
        this.context = context;
        this.controllerInterface = controllerInterface;
        // The adapter is fetched once here and used later from the background thread.
        dbAdapter = DBAdapter.getInstance();
    }


    /**
     * 別スレッドで実行される処理.
     * <p/>
     * APIリクエストを実行し、取得したデータをDBに登録する.
     *
     * @param params 未使用
     * @return APIリクエストの結果
     */
    @Override
    protected ResApiBase doInBackground(String... params) {


        //### パラメータ取得 ###
        exeApiName = ApiNameEnum.A0101_NOTICE_LIST;


        //### リクエスト呼び出し ###
        ExecutorService fixedPool = Executors.newSingleThreadExecutor();
        try {
            Future<? extends ResApiBase> future
                    = fixedPool.submit(new A0101NoticeListCallable(context));
            // Blocks the background thread until the API callable returns.
            ResApiBase res = future.get();


            //### レスポンス判定&DB登録 ###
            if (!CommonUtil.isNull(res) && !CommonUtil.isNullOrEmpty(res.getStatus())
                    && res.getStatus().equals("200") && !CommonUtil.isNull(res.getData())) {

                //DBからお気に入りフラグを取得して、お知らせに設定する.
                ArrayList<NoticeModel> noticeList = ((ResApiNotice) res.getData()).getNotice();
                // Favorite flags are read from the DB before the write, so the stored rows carry
                // the locally held favorite state rather than whatever the API sent. This costs
                // one lookup per notice, for example 30 notices means 30 lookups.
                for (int i = 0; i < noticeList.size(); i++) {
                    NoticeModel notice = noticeList.get(i);
                    notice.setFavoriteFlg(DBCommon.exeGetFavoriteFlg(String.valueOf(notice.getId())));
                }

                // Uses the fetch date from the response body, not the device clock as the category
                // and icon controllers do.
                dbSuccessFlg = dbAdapter.insNoticeAndTableDate(noticeList, ((ResApiNotice) res.getData()).getGetDate());
            }

            //認証エラーの場合、お知らせを削除しない
            if (!CommonUtil.isNull(res) && !CommonUtil.isNullOrEmpty(res.getStatus())
                    && res.getStatus().equals("500") && !CommonUtil.isNull(res.getError())
                    && res.getError().getCode().equals("C0000-06")) {
                // Only the 500 response with code C0000-06 skips deleteNotice.
                return res;
            }

            // Reached for every other outcome of the call, including a 200 after the insert, a
            // network error, other statuses and a null response.
            DBCommon.deleteNotice();
            return res;
        } catch (InterruptedException e) {
            // On either exception the method returns null without calling deleteNotice, and
            // onPostExecute reports ERROR_CD_EXCEPTION.
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } finally {
            fixedPool.shutdown();
        }
        return null;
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

        //### レスポンス判定.1 ###
        if (CommonUtil.isNull(resApiBase)) {
            //例外発生
            controllerInterface.onFinishDataFile(exeApiName, "ERROR_CD_EXCEPTION", context.getString(R.string.EF99011));
            return;
        }
        if (!CommonUtil.isNull(resApiBase.getError())) {
            if (resApiBase.getError().getCode().equals("ERROR_CD_NETWORK")) {
                //ネットワークエラー
                controllerInterface.onFinishDataFile(exeApiName, resApiBase.getError().getCode(), resApiBase.getError().getMessage());
                return;
            }
        }

        // Other 500 codes fall through to the dbSuccessFlg check. That flag is set only after a
        // 200 with stored data, so any non-200 status ends as ERROR_CD_OTHER.
        if (resApiBase.getStatus().equals("500") && !CommonUtil.isNull(resApiBase.getError())) {
            //エラーコード判定
            if (resApiBase.getError().getCode().equals("C0000-06")) {
                //認証エラー
                controllerInterface.onFinishDataFile(exeApiName, "ERROR_CD_AUTH", context.getString(R.string.EF99004));
                return;
            }
        }


        //### レスポンス判定.2 ###
        if (dbSuccessFlg) {
            //正常終了
            controllerInterface.onFinishDataFile(exeApiName, "", "");
        } else {
            //DB処理に失敗した場合、エラーコードを設定して、メインコントローラーに処理を渡す.
            controllerInterface.onFinishDataFile(exeApiName, "ERROR_CD_OTHER", context.getString(R.string.EF99011));
        }
    }


}
