/*
 * Sends a password change request (A9910) on a worker thread and maps the reply to a single
 * onFinishDataFileHasRetry call on the UI thread. doInBackground waits on a single-thread executor
 * that runs the callable. onPostExecute tests the result in a fixed order: no result, network
 * error, status "200", session error C0000-06, error C0000-02, and finally a generic fallback. The
 * retry flag is false in every branch.
 */
package jp.belnonex.campuseme.tokoha.controller;

import android.content.Context;
import android.os.AsyncTask;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.enumerate.ApiNameEnum;
import jp.belnonex.campuseme.tokoha.network.api.A9910ChangePasswordCallable;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiBase;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;

/**
 * パスワード変更Controller（A9910）
 */
public class ChangePasswordController extends AsyncTask<String, Void, ResApiBase> {

    private ControllerInterface controllerInterface;

    private ApiNameEnum exeApiName;

    private Context context;

    /**
     * コンストラクタ
     *
     * @param context   context
     * @param callback  コールバック
     */
    public ChangePasswordController(Context context, ControllerInterface callback) {
        this.context = context;
        this.controllerInterface = callback;
    }


    @Override
    protected ResApiBase doInBackground(String... strings) {
        exeApiName = ApiNameEnum.A9910_CHANGE_PASSWORD;
        // execute must receive the current password first and the new one second. Passing fewer
        // than two arguments throws here.
        String oldPwd = strings[0];
        String newPwd = strings[1];
        ResApiBase result = null;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // get() makes this worker thread wait for the call. An interrupt or a failure inside
            // the callable leaves result null, which onPostExecute reports as ERROR_CD_EXCEPTION
            // with message EF99011.
            result = executor.submit(new A9910ChangePasswordCallable(context, oldPwd, newPwd)).get();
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
    protected void onPostExecute(ResApiBase resApiBase) {
        // 通信失敗、例外発生の場合 - ERROR_CD_EXCEPTION
        if (CommonUtil.isNull(resApiBase)) {
            controllerInterface.onFinishDataFileHasRetry(exeApiName, "ERROR_CD_EXCEPTION",
                    context.getString(R.string.EF99011), false);
            return;
        }

        // 通信失敗、バックエンド接続不良の場合 - ERROR_CD_NETWORK
        else if (!CommonUtil.isNull(resApiBase.getError())
                && resApiBase.getError().getCode().equals("ERROR_CD_NETWORK")) {

            // The response's own error code and message are passed on unchanged.
            controllerInterface.onFinishDataFileHasRetry(exeApiName, resApiBase.getError().getCode(),
                    resApiBase.getError().getMessage(), false);
            return;
        }

        // 通信成功、バックヤードサーバの正常応答の正常データの場合(status==200)
        // 変更を成功する場合
        else if (resApiBase.getStatus().equals("200")) {
            // Empty code and message tell the caller that the password was changed.
            controllerInterface.onFinishDataFileHasRetry(exeApiName, "", "", false);
            return;
        }

        // 通信成功、バックヤードサーバのエラーの場合(status==500)
        // code==認証エラーの場合
        else if (resApiBase.getStatus().equals("500")
                && !CommonUtil.isNull(resApiBase.getError())
                && resApiBase.getError().getCode().equals("C0000-06")) {
            // This is tested only after "200" fails to match. A 500 reply carrying C0000-06
            // becomes ERROR_CD_AUTH with the local EF99002 text.
            controllerInterface.onFinishDataFileHasRetry(exeApiName, "ERROR_CD_AUTH",
                    context.getString(R.string.EF99002), false);
            return;
        }

        // 他の異常の場合(status==500)
        // code==その他エラーの場合
        else if (resApiBase.getStatus().equals("500")
                && !CommonUtil.isNull(resApiBase.getError())
                && resApiBase.getError().getCode().equals("C0000-02")) {
            // For C0000-02 the server's message is shown instead of a local string. Any other 500
            // code falls through to ERROR_CD_OTHER with EF99011.
            controllerInterface.onFinishDataFileHasRetry(exeApiName, "ERROR_CD_OTHER",
                    resApiBase.getError().getMessage(), false);
            return;
        }

        // その以外の場合
        controllerInterface.onFinishDataFileHasRetry(exeApiName, "ERROR_CD_OTHER",
                context.getString(R.string.EF99011), false);
    }
}
