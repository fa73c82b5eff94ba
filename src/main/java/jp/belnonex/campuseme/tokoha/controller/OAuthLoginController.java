/*
 * Logs a user in through three chained server calls on a background thread and saves the resulting
 * credentials. An app-auth call yields a request token and secret. A login call sends the user id,
 * password, device model, SDK level and that token, and returns a verifier, group and name. An
 * access-token call then yields a token and secret, which are stored in shared preferences with
 * the user data. exeApiName is updated before each step, so an early return leaves it naming the
 * step that stopped the chain. onPostExecute maps the last response to a code and message for the
 * callback.
 */
package jp.belnonex.campuseme.tokoha.controller;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.enumerate.ApiNameEnum;
import jp.belnonex.campuseme.tokoha.network.api.A9905LoginCallable;
import jp.belnonex.campuseme.tokoha.network.api.A9907AppAuthCallable;
import jp.belnonex.campuseme.tokoha.network.api.A9908AccessTokenCallable;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiAccessToken;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiAppAuth;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiBase;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiLogin;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;
import jp.belnonex.campuseme.tokoha.utils.SharedPreferenceUtil;

/**
 * OAuth認証してAPIを呼び出すコントローラークラス
 * 
 */
public class OAuthLoginController extends AsyncTask<String, Void, ResApiBase> {

	// コンテキスト
	private Context context;
	// コントローラーインターフェース
	private ControllerInterface controllerInterface;
	// 実行したAPIの名前
	private ApiNameEnum exeApiName;

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 *            コンテキスト
	 * @param controllerInterface
	 *            コントローラーインターフェース
	 */
	public OAuthLoginController(Context context, ControllerInterface controllerInterface) {
		this.context = context;
		this.controllerInterface = controllerInterface;
	}

	/**
	 * バックグラウンドで処理を実行
	 */
	@Override
	protected ResApiBase doInBackground(String... params) {
		// 実行するAPIの名前を設定する。
		exeApiName = ApiNameEnum.A9907_APP_AUTH;
		// APIの返却データ
		ResApiBase resBase = null;

		// One single-thread executor serves all three calls; since each get() blocks before the
		// next submit, the calls run strictly in order and each can use the previous step's
		// output.
		ExecutorService taskExe = Executors.newSingleThreadExecutor();
		try {
			// A9907を呼び出す
			Callable cAppAuth = new A9907AppAuthCallable(context);

			final Future<ResApiBase> fAppAuth = taskExe.submit(cAppAuth);
			resBase = fAppAuth.get();
			// 戻り値エラーチェック
			if (CommonUtil.isNull(resBase) || CommonUtil.isNullOrEmpty(resBase.getStatus()) || !resBase.getStatus().equals("200")) {
				// A missing response, missing status or any status other than "200" stops here
				// with exeApiName still A9907_APP_AUTH.
				return resBase;
			}

			// リクエストトークン取得
			String oauthToken = ((ResApiAppAuth) resBase.getData()).getOauthToken();
			if (CommonUtil.isNullOrEmpty(oauthToken)) {
				// The 200 response is returned as is; onPostExecute recognises an A9907 "200"
				// response with an empty token and reports ERROR_CD_OTHER instead of success.
				return resBase;
			}
			// リクエストトークンシークレット取得
			String oauthTokenSecret = ((ResApiAppAuth) resBase.getData()).getOauthTokenSecret();

			// 実行するAPIの名前を設定する。
			exeApiName = ApiNameEnum.A9905_LOGIN;
			// ユーザID
			String id = params[0];
			// パスワード
			String password = params[1];
			// 端末タイプ
			String deviceType = Build.MODEL;
			// OSバージョン
			String osVersion = String.valueOf(Build.VERSION.SDK_INT);

			// A9905を呼び出す
			Callable cLogin = new A9905LoginCallable(context, id, password, deviceType, osVersion, oauthToken);

			// params must hold the user id at index 0 and the password at index 1, read above; a
			// shorter array throws an exception that neither catch below handles.
			final Future<ResApiBase> fLogin = taskExe.submit(cLogin);
			resBase = fLogin.get();
			// 戻り値エラーチェック
			if (CommonUtil.isNull(resBase) || CommonUtil.isNullOrEmpty(resBase.getStatus()) || !resBase.getStatus().equals("200")) {
				// Returning with exeApiName set to A9905_LOGIN lets onPostExecute show the
				// server's own message for the login error codes it knows.
				return resBase;
			}

			// リクエストトークン検証キー取得
			String requestTokenVerifier = ((ResApiLogin) resBase.getData()).getOauthVerifier();
			// ユーザ所属グループID取得
			String userGroup = ((ResApiLogin) resBase.getData()).getUserGroup();
			// ユーザ名取得
			String userName = ((ResApiLogin) resBase.getData()).getUserName();
			if (CommonUtil.isNullOrEmpty(userName)) {
				userName = context.getString(R.string.name_guest_user);
			}

			// 実行するAPIの名前を設定する。
			exeApiName = ApiNameEnum.A9908_ACCESS_TOKEN;
			// A9908を呼び出す
			Callable cAccessToken = new A9908AccessTokenCallable(context, oauthToken, requestTokenVerifier, oauthToken, oauthTokenSecret);

			// The request token fills two argument positions, next to the verifier from login and
			// the secret from app auth.
			final Future<ResApiBase> fAccessToken = taskExe.submit(cAccessToken);
			resBase = fAccessToken.get();
			// 戻り値エラーチェック
			if (CommonUtil.isNull(resBase) || CommonUtil.isNullOrEmpty(resBase.getStatus())
					|| (!resBase.getStatus().equals("200") && !resBase.getStatus().equals("201"))) {
				// Unlike the earlier steps, "201" also passes here, so a 201 response still stores
				// the tokens below before reaching onPostExecute.
				return resBase;
			}

			// アクセストークン取得
			String accessToken = ((ResApiAccessToken) resBase.getData()).getOauthToken();
			// アクセストークンシークレット取得
			String accessTokenSecret = ((ResApiAccessToken) resBase.getData()).getOauthTokenSecret();
			// ユーザID
			SharedPreferenceUtil.storeStr(context, "userId", id);
			// ユーザ所属グループID
			SharedPreferenceUtil.storeStr(context, "userGroup", userGroup);
			// ユーザ名
			SharedPreferenceUtil.storeStr(context, "userName", userName);
			// アクセストークン
			SharedPreferenceUtil.storeStr(context, "accessToken", accessToken);
			// アクセストークンシークレット
			SharedPreferenceUtil.storeStr(context, "accessTokenSecret", accessTokenSecret);

		} catch (InterruptedException e) {
			e.printStackTrace();
			// onPostExecute reports null as ERROR_CD_EXCEPTION under the API name set last, e.g.
			// A9905_LOGIN if the interrupt came during login.
			return null;
		} catch (ExecutionException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on every exit, the early returns included, so the executor is shut down on
			// every path.
			taskExe.shutdown();
		}

		return resBase;
	}

	/**
	 * バックグラウンド処理が完了した後の処理
	 */
	@Override
	protected void onPostExecute(ResApiBase resBase) {
		// エラーコード
		String returnCode;
		// メッセージ
		String message;
		// Branches are tried in order and each calls onFinishDataFile once, with exeApiName naming
		// the last step attempted.
		if (CommonUtil.isNull(resBase)) {
			// エラーメッセージとエラーコードを設定する。
			returnCode = "ERROR_CD_EXCEPTION";
			message = context.getString(R.string.EF99011);
			// コントローラ作業の完了を通知し、戻り値（onFinishDataFileが第1パラメータ）を返します。
			controllerInterface.onFinishDataFile(exeApiName, returnCode, message);
		} else if (!CommonUtil.isNull(resBase.getError()) && resBase.getError().getCode().equals("ERROR_CD_NETWORK")) {
			// エラーコードとエラーメッセージを設定する。
			returnCode = resBase.getError().getCode();
			message = resBase.getError().getMessage();
			// コントローラ作業の完了を通知し、戻り値（onFinishDataFileが第1パラメータ）を返します。
			controllerInterface.onFinishDataFile(exeApiName, returnCode, message);
		} else if ("201".equals(resBase.getStatus()) && !CommonUtil.isNull(resBase.getError()) && resBase.getError().getCode().equals("W0000-01")) {
			// エラーメッセージとエラーコードを設定する。
			returnCode = "ERROR_CD_WARNING_LAST_COME";
			message = context.getString(R.string.IF99003);
			// コントローラ作業の完了を通知し、戻り値（onFinishDataFileが第1パラメータ）を返します。
			controllerInterface.onFinishDataFile(exeApiName, returnCode, message);
		} else if (exeApiName.equals(ApiNameEnum.A9907_APP_AUTH) && "200".equals(resBase.getStatus())
				&& CommonUtil.isNullOrEmpty(((ResApiAppAuth) resBase.getData()).getOauthToken())) {
			// エラーメッセージとエラーコードを設定する。
			returnCode = "ERROR_CD_OTHER";
			// This branch has to precede the plain "200" test below, or an app-auth response
			// without a request token would be reported as success.
			message = context.getString(R.string.EF99011);
			// コントローラ作業の完了を通知し、戻り値（onFinishDataFileが第1パラメータ）を返します。
			controllerInterface.onFinishDataFile(exeApiName, returnCode, message);
		} else if ("200".equals(resBase.getStatus())) {
			// エラーメッセージとエラーコードを設定する。
			returnCode = "";
			// Success is signalled with empty strings rather than null; a "200" gets here only
			// when the whole chain finished, since earlier steps return early only on other
			// statuses or the empty token handled above.
			message = "";
			// コントローラ作業の完了を通知し、戻り値（onFinishDataFileが第1パラメータ）を返します。
			controllerInterface.onFinishDataFile(exeApiName, returnCode, message);
		} else if (exeApiName.equals(ApiNameEnum.A9905_LOGIN) && "500".equals(resBase.getStatus()) && !CommonUtil.isNull(resBase.getError())
				&& (resBase.getError().getCode().equals("C0000-02") || resBase.getError().getCode().equals("A9905-01"))) {
			// エラーコードとエラーメッセージを設定する。
			returnCode = "ERROR_CD_OTHER";
			// Login failures with status "500" and code C0000-02 or A9905-01 show the server's
			// message under ERROR_CD_OTHER.
			message = resBase.getError().getMessage();
			// コントローラ作業の完了を通知し、戻り値（onFinishDataFileが第1パラメータ）を返します。
			controllerInterface.onFinishDataFile(exeApiName, returnCode, message);
		} else {
			// エラーメッセージとエラーコードを設定する。
			returnCode = "ERROR_CD_OTHER";
			// Everything else, such as a "500" from another step or a 201 without W0000-01, gets
			// ERROR_CD_OTHER with the generic EF99011 message.
			message = context.getString(R.string.EF99011);
			// コントローラ作業の完了を通知し、戻り値（onFinishDataFileが第1パラメータ）を返します。
			controllerInterface.onFinishDataFile(exeApiName, returnCode, message);
		}
	}
}
