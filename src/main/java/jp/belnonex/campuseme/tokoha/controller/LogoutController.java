/*
 * Sends a logout request (A9906) on a worker thread and reports the result on the UI thread
 * through onFinishDataFile, which has no retry flag. doInBackground waits on a single-thread
 * executor that runs the callable. onPostExecute tests the result in a fixed order: no result,
 * network error, status "200", session error C0000-06, then a generic fallback. Stored login
 * information is cleared only on the "200" path.
 */
package jp.belnonex.campuseme.tokoha.controller;

import android.content.Context;
import android.os.AsyncTask;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.enumerate.ApiNameEnum;
import jp.belnonex.campuseme.tokoha.network.api.A9906LogoutCallable;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiBase;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;

/**
 *  ログアウトControllerクラス
 */
public class LogoutController extends AsyncTask<String, Void, ResApiBase> {

    private ControllerInterface controllerInterface;

    private ApiNameEnum exeApiName;

    private Context context;

    /**
     * コンストラクタ
     *
     * @param context   context
     * @param callback  コールバック
     */
    public LogoutController(Context context, ControllerInterface callback) {
        this.context = context;
        this.controllerInterface = callback;
    }


    @Override
    protected ResApiBase doInBackground(String... strings) {

        exeApiName =  ApiNameEnum.A9906_LOGOUT;
        ResApiBase result = null;

        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // get() makes this worker thread wait for the call. An interrupt or a failure inside
            // the callable leaves result null, and the executor is shut down in finally on every
            // path.
            result = executor.submit(new A9906LogoutCallable(context)).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } finally {
            executor.shutdown();
        }
        return result;
    }

    @Override
    protected void onPostExecute(ResApiBase resApiBase){
        // 通信失敗、バックエンド接続不良の場合 - ERROR_CD_EXCEPTION
        if (CommonUtil.isNull(resApiBase)) {
            // A null result means the call threw or was interrupted, and it is reported as
            // ERROR_CD_EXCEPTION with message EF99011.
            controllerInterface.onFinishDataFile(exeApiName,"ERROR_CD_EXCEPTION",
                    context.getString(R.string.EF99011));
            return;
        }
        // 通信失敗、バックエンド接続不良の場合 - ERROR_CD_NETWORK
        else if (!CommonUtil.isNull(resApiBase.getError()) && resApiBase.getError().getCode()
                .equals("ERROR_CD_NETWORK")) {
            // The response's own network error code and message are passed on unchanged.
            controllerInterface.onFinishDataFile(exeApiName, resApiBase.getError().getCode(),
                    resApiBase.getError().getMessage());
            return;
        }
        // 通信成功、バックヤードサーバの正常応答の正常データの場合(status==200)
        else if (resApiBase.getStatus().equals("200")) {

            // ログアウト用に保存情報をクリアする
            CommonUtil.clearSpForLogout();

            // Stored data is cleared before the callback, so the listener already sees the
            // logged-out state. No failure path clears it, and the saved information stays in
            // place.
            controllerInterface.onFinishDataFile(exeApiName, "", "");
            return;
        }
        // code==認証エラーの場合
        else if (resApiBase.getStatus().equals("500") && !CommonUtil.isNull(resApiBase.getError())
                && resApiBase.getError().getCode().equals("C0000-06")) {
            // A 500 reply with C0000-06 maps to ERROR_CD_AUTH with the EF99002 text. Any other
            // reply falls through to ERROR_CD_OTHER with EF99011.
            controllerInterface.onFinishDataFile(exeApiName, "ERROR_CD_AUTH",
                    context.getString(R.string.EF99002));
            return;
        }
        // その以外の場合
        controllerInterface.onFinishDataFile(exeApiName, "ERROR_CD_OTHER",
                context.getString(R.string.EF99011));
    }

}
