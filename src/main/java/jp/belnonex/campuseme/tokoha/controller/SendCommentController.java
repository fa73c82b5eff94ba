/*
 * Sends a lesson comment to the server on a background thread and reports the outcome to the
 * ControllerInterface. The send callable runs on a single-thread executor and is awaited at once.
 * onPostExecute maps the response to a return code and message, with null for both on "200" and a
 * per-code choice for "500" errors.
 */
package jp.belnonex.campuseme.tokoha.controller;

import android.content.Context;
import android.os.AsyncTask;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.enumerate.ApiNameEnum;
import jp.belnonex.campuseme.tokoha.network.api.A0302SendCommentCallable;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiBase;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;

/**
 * コメントを送信するAPIを呼び出すコントローラークラス
 * 
 */
public class SendCommentController extends AsyncTask<String, Void, ResApiBase> {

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
	public SendCommentController(Context context, ControllerInterface controllerInterface) {
		this.context = context;
		this.controllerInterface = controllerInterface;
	}

	/**
	 * バックグラウンドで処理を実行
	 */
	@Override
	protected ResApiBase doInBackground(String... params) {
		// 実行するAPIの名前を設定する。
		exeApiName = ApiNameEnum.A0302_SEND_COMMENT;
		// APIの返却データ
		ResApiBase resBase = null;

		// params must hold the beacon ID, comment, action date and lesson ID, in that order.
		ExecutorService taskExe = Executors.newSingleThreadExecutor();
		try {
			// A0302を呼び出す
			// ビーコンID
			String beaconId = params[0];
			// コメント
			String comment = params[1];
			// アクション日時
			String actionDate = params[2];
			// 授業ID
			String lessonId = params[3];

			Callable cSendComment = new A0302SendCommentCallable(context, beaconId, comment, actionDate, lessonId);

			// get() blocks until the request finishes; a failure or interrupt leads to a null
			// result.
			final Future<ResApiBase> fSendComment = taskExe.submit(cSendComment);
			resBase = fSendComment.get();

		} catch (InterruptedException e) {
			e.printStackTrace();
			return null;
		} catch (ExecutionException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Shuts the executor down on every path out of the try.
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
		// Null, from an interrupt or a failed call, is reported as ERROR_CD_EXCEPTION.
		if (CommonUtil.isNull(resBase)) {
			// エラーコードとエラーメッセージを設定する。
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
		} else if (resBase.getStatus().equals("200")) {
			// コントローラ作業の完了を通知し、戻り値（onFinishDataFileが第1パラメータ）を返します。
			controllerInterface.onFinishDataFile(exeApiName, null, null);
		} else if (resBase.getStatus().equals("500") && !CommonUtil.isNull(resBase.getError())) {
			// Each case calls onFinishDataFile once; a switch on a String compares with equals, so
			// the codes must match exactly.
			switch (resBase.getError().getCode()) {
			case "C0000-06":
				returnCode = "ERROR_CD_AUTH";
				message = context.getString(R.string.EF99002);
				// コントローラ作業の完了を通知し、戻り値（onFinishDataFileが第1パラメータ）を返します。
				controllerInterface.onFinishDataFile(exeApiName, returnCode, message);
				// Without this break control would fall into the next case and call
				// onFinishDataFile a second time.
				break;
			case "C0000-02":
				returnCode = "ERROR_CD_VALIDATION";
				// C0000-02 is the one case that shows the server's own message, under
				// ERROR_CD_VALIDATION.
				message = resBase.getError().getMessage();
				controllerInterface.onFinishDataFile(exeApiName, returnCode, message);
				break;
			default:
				// エラーコードとエラーメッセージを設定する。
				returnCode = resBase.getError().getCode();
				// Any other "500" code, say "X", is passed on as return code "X" with the generic
				// EF99011 message.
				message = context.getString(R.string.EF99011);
				controllerInterface.onFinishDataFile(exeApiName, returnCode, message);
			}
		} else {
			// エラーコードとエラーメッセージを設定する。
			returnCode = "ERROR_CD_OTHER";
			// Reached for any other status, and for "500" without an error object.
			message = context.getString(R.string.EF99011);
			controllerInterface.onFinishDataFile(exeApiName, returnCode, message);
		}
	}
}
