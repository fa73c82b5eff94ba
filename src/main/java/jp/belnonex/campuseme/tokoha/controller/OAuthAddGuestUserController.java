/*
 * Registers a guest user by running three API calls in sequence on one single-thread executor. The
 * app authentication call returns a token and secret. The guest registration call sends the ID,
 * password, device model, SDK level and that token, and gets back a verifier and user group. The
 * access token call then returns the access token pair. Before each call exeApiName is set to that
 * step, so an early-returned response or a null from an exception tells onPostExecute which API
 * failed. Preferences are written only after all three calls return "200", and onPostExecute maps
 * the final response to one onFinishDataFile call.
 */
package jp.belnonex.campuseme.tokoha.controller;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.enumerate.ApiNameEnum;
import jp.belnonex.campuseme.tokoha.network.api.A9907AppAuthCallable;
import jp.belnonex.campuseme.tokoha.network.api.A9908AccessTokenCallable;
import jp.belnonex.campuseme.tokoha.network.api.A9909AddGuestUserCallable;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiAccessToken;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiAddGuestUser;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiAppAuth;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiBase;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;
import jp.belnonex.campuseme.tokoha.utils.SharedPreferenceUtil;

/**
 * ゲストユーザー登録コントローラ.
 */
public class OAuthAddGuestUserController extends AsyncTask<String, Void, ResApiBase> {


    /** Controllerのコールバックメソッドを実行するためのインターフェース格納変数 */
    private ControllerInterface controllerInterface;

    /** アプリのコンテキスト */
    private Context context;

    /** 処理中のAPI */
    private ApiNameEnum exeApiName;


    /**
     * コンストラクタ.
     *
     * @param context             アプリのコンテキスト
     * @param controllerInterface Controllerのコールバックメソッドを実行するためのインターフェース
     */
    public OAuthAddGuestUserController(Context context, ControllerInterface controllerInterface) {
        this.context = context;
        this.controllerInterface = controllerInterface;
    }


    /**
     * 別スレッドで実行される処理.
     * <p/>
     * APIリクエストを実行し、取得した認証情報を保存する.
     *
     * @param params [0] ID, [1] パスワード
     * @return APIリクエストの結果.
     */
    @Override
    protected ResApiBase doInBackground(String... params) {


        //### Executorを生成 ###
        ExecutorService fixedPool = Executors.newSingleThreadExecutor();


        //### 1. アプリ認証API ###
        exeApiName = ApiNameEnum.A9907_APP_AUTH;
        ResApiBase resApiBase = null;
        String oauthToken = "";
        String oauthTokenSecret = "";

        try {
            Future<? extends ResApiBase> future1 = fixedPool.submit(new A9907AppAuthCallable(context));
            resApiBase = future1.get();
            // A null, empty or non-"200" status ends the chain here with exeApiName still A9907.
            if (CommonUtil.isNull(resApiBase) || CommonUtil.isNullOrEmpty(resApiBase.getStatus()) || !resApiBase.getStatus().equals("200")) {

                return resApiBase;
            }

            oauthToken = ((ResApiAppAuth) resApiBase.getData()).getOauthToken();
            // A 200 without a token is returned as is. onPostExecute catches this case through its
            // A9907 check and reports ERROR_CD_OTHER.
            if (CommonUtil.isNullOrEmpty(oauthToken)) {
                return resApiBase;
            }
            oauthTokenSecret = ((ResApiAppAuth) resApiBase.getData()).getOauthTokenSecret();

        } catch (InterruptedException e1) {
            e1.printStackTrace();
            // Returning null leaves exeApiName naming the step that threw, and onPostExecute
            // reports ERROR_CD_EXCEPTION for it.
            return null;
        } catch (ExecutionException e1) {
            e1.printStackTrace();
            return null;
        }


        //### 2. ゲストユーザー登録API ###
        exeApiName = ApiNameEnum.A9909_ADD_GUEST_USER;
        String id = params[0];
        // execute must receive at least two arguments, the ID then the password; fewer throws
        // ArrayIndexOutOfBoundsException.
        String pass = params[1];
        String phoneModel = android.os.Build.MODEL;
        // The SDK level is sent as a decimal string, for example API level 30 becomes "30".
        String osVersion = String.valueOf(android.os.Build.VERSION.SDK_INT);

        String oAuthVerify = "";
        String oAuthToken = "";
        String oAuthTokenSecret = "";
        String userGroup = "";

        try {
            // Sends the token obtained in step 1.
            Future<? extends ResApiBase> future2 = fixedPool.submit(new A9909AddGuestUserCallable(context, id, pass, phoneModel, osVersion, oauthToken));
            resApiBase = future2.get();
            if (CommonUtil.isNull(resApiBase) || CommonUtil.isNullOrEmpty(resApiBase.getStatus()) || !resApiBase.getStatus().equals("200")) {

                // Any non-"200" status, including a 201 warning, stops the chain here, before any
                // preference is written.
                return resApiBase;
            }

            oAuthVerify = ((ResApiAddGuestUser) resApiBase.getData()).getOauthVerifier();
            userGroup = ((ResApiAddGuestUser) resApiBase.getData()).getUserGroup();

        } catch (InterruptedException e1) {
            e1.printStackTrace();
            return null;
        } catch (ExecutionException e1) {
            e1.printStackTrace();
            return null;
        }
        // The stored user name comes from the app's string resources, not from the server.
        String userName = context.getString(R.string.name_guest_user);


        //### 3. アクセストークンAPI ###
        exeApiName = ApiNameEnum.A9908_ACCESS_TOKEN;

        try {
            // Combines the step-1 token and secret with the step-2 verifier to obtain the access
            // token pair.
            Future<? extends ResApiBase> future3 = fixedPool.submit(new A9908AccessTokenCallable(context, oauthToken, oAuthVerify, oauthToken, oauthTokenSecret));
            resApiBase = future3.get();
            if (CommonUtil.isNull(resApiBase) || CommonUtil.isNullOrEmpty(resApiBase.getStatus()) || !resApiBase.getStatus().equals("200")) {

                return resApiBase;
            }

            oAuthToken = ((ResApiAccessToken) resApiBase.getData()).getOauthToken();
            oAuthTokenSecret = ((ResApiAccessToken) resApiBase.getData()).getOauthTokenSecret();


        } catch (InterruptedException e1) {
            e1.printStackTrace();
            return null;
        } catch (ExecutionException e1) {
            e1.printStackTrace();
            return null;
        }


        //### 認証情報をSharedPreferenceに保持 ###
        SharedPreferenceUtil.storeStr(context, "userId", id);
        // Reached only when all three steps returned "200"; every earlier exit skips these writes.
        SharedPreferenceUtil.storeStr(context, "userGroup", userGroup);
        SharedPreferenceUtil.storeStr(context, "userName", userName);
        SharedPreferenceUtil.storeStr(context, "accessToken", oAuthToken);
        SharedPreferenceUtil.storeStr(context, "accessTokenSecret", oAuthTokenSecret);


        // Returns the step-3 response, so a successful run reaches onPostExecute with exeApiName
        // A9908.
        return resApiBase;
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

        // Because any non-"200" status ends the chain, a 201 carrying W0000-01 from any step lands
        // here and is shown with IF99003, ahead of the status checks.
        if ("201".equals(resApiBase.getStatus()) && !CommonUtil.isNull(resApiBase.getError()) && resApiBase.getError().getCode().equals("W0000-01")) {
            controllerInterface.onFinishDataFile(exeApiName, "ERROR_CD_WARNING_LAST_COME", context.getString(R.string.IF99003));
            return;
        }

        // Only the early return for an empty token can bring a 200 here with exeApiName still
        // A9907, so this check keeps that case from being reported as success.
        if (exeApiName.equals(ApiNameEnum.A9907_APP_AUTH)) {
            if ("200".equals(resApiBase.getStatus())) {
                if (CommonUtil.isNullOrEmpty(((ResApiAppAuth) resApiBase.getData()).getOauthToken())) {
                    controllerInterface.onFinishDataFile(exeApiName, "ERROR_CD_OTHER", context.getString(R.string.EF99011));
                    return;
                }
            }
        }


        // For the other steps a 200 can only be the final access token response, after the
        // preferences were written.
        if ("200".equals(resApiBase.getStatus())) {
            //正常終了
            controllerInterface.onFinishDataFile(exeApiName, "", "");
            return;
        }

        //エラーコード判定
        if (exeApiName.equals(ApiNameEnum.A9909_ADD_GUEST_USER) && "500".equals(resApiBase.getStatus()) && !CommonUtil.isNull(resApiBase.getError())) {
            // For guest registration, a 500 with one of these three codes shows the server's own
            // message instead of the generic one.
            if (resApiBase.getError().getCode().equals("C0000-02")
                    || resApiBase.getError().getCode().equals("A9909-01")
                    || resApiBase.getError().getCode().equals("A9909-02")) {
                controllerInterface.onFinishDataFile(exeApiName, "ERROR_CD_OTHER", resApiBase.getError().getMessage());
                return;
            }
        }

        // Catches all other outcomes, such as other statuses or error codes at any step, with the
        // generic EF99011 message.
        controllerInterface.onFinishDataFile(exeApiName, "ERROR_CD_OTHER", context.getString(R.string.EF99011));
    }


}
