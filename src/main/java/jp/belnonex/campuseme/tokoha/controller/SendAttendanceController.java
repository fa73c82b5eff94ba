/*
 * Sends one attendance record to the server on a background thread and reports the outcome to the
 * ControllerInterface. doInBackground submits the send callable to a single-thread executor and
 * waits for it, returning null if it fails or is interrupted. onPostExecute turns that result into
 * a return code and message, passing null for both when the status is "200".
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
import jp.belnonex.campuseme.tokoha.network.api.A0301SendAttendanceCallable;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiBase;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;

/**
 * 出席を送信するAPIを呼び出すコントローラークラス
 * 
 */
public class SendAttendanceController extends AsyncTask<String, Void, ResApiBase> {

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
	public SendAttendanceController(Context context, ControllerInterface controllerInterface) {
		this.context = context;
		this.controllerInterface = controllerInterface;
	}

	/**
	 * バックグラウンドで処理を実行
	 */
	@Override
	protected ResApiBase doInBackground(String... params) {
		// 実行するAPIの名前を設定する。
		exeApiName = ApiNameEnum.A0301_SEND_ATTENDANCE;
		// APIの返却データ
		ResApiBase resBase = null;

		// params must hold the beacon id, the action date and the lesson id, in that order. An
		// interrupt or a failure inside the callable returns null.
		ExecutorService taskExe = Executors.newSingleThreadExecutor();
		try {
			// A0301を呼び出す
			// ビーコンID
			String beaconId = params[0];
			// アクション日時
			String actionDate = params[1];
			// 授業ID
			String lessonId = params[2];

			Callable cSendAttendance = new A0301SendAttendanceCallable(context, beaconId, actionDate, lessonId);

			// get() blocks this background thread until the request ends, so the executor adds no
			// parallelism; it only runs the callable and wraps its failures.
			final Future<ResApiBase> fSendAttendance = taskExe.submit(cSendAttendance);
			resBase = fSendAttendance.get();

		} catch (InterruptedException e) {
			e.printStackTrace();
			return null;
		} catch (ExecutionException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Shuts the executor down on every path, including the null returns from the catches.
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
		// A null result, from an interrupt or a failed call, becomes ERROR_CD_EXCEPTION.
		if (CommonUtil.isNull(resBase)) {
			// エラーメッセージとエラーコードを設定する。
			returnCode = "ERROR_CD_EXCEPTION";
			message = context.getString(R.string.EF99011);
			// コントローラ作業の完了を通知し、戻り値（onFinishDataFileが第1パラメータ）を返します。
			controllerInterface.onFinishDataFile(exeApiName, returnCode, message);
		} else if (!CommonUtil.isNull(resBase.getError()) && resBase.getError().getCode().equals("ERROR_CD_NETWORK")) {
			// エラーコードとエラーメッセージを設定する。
			returnCode = resBase.getError().getCode();
			// Network errors keep their own code and message.
			message = resBase.getError().getMessage();
			// コントローラ作業の完了を通知し、戻り値（onFinishDataFileが第1パラメータ）を返します。
			controllerInterface.onFinishDataFile(exeApiName, returnCode, message);
		} else if (resBase.getStatus().equals("200")) {
			// コントローラ作業の完了を通知し、戻り値（onFinishDataFileが第1パラメータ）を返します。
			controllerInterface.onFinishDataFile(exeApiName, null, null);
		} else if (resBase.getStatus().equals("500") && !CommonUtil.isNull(resBase.getError())) {
			// Under status "500" with an error object, C0000-06 maps to the authentication error;
			// any other code, say "X", is passed on as the return code "X" with the generic
			// EF99011 message.
			if (resBase.getError().getCode().equals("C0000-06")) {
				returnCode = "ERROR_CD_AUTH";
				message = context.getString(R.string.EF99002);
			} else {
				returnCode = resBase.getError().getCode();
				message = context.getString(R.string.EF99011);
			}
			// コントローラ作業の完了を通知し、戻り値（onFinishDataFileが第1パラメータ）を返します。
			controllerInterface.onFinishDataFile(exeApiName, returnCode, message);
		} else {
			// エラーメッセージとエラーコードを設定する。
			returnCode = "ERROR_CD_OTHER";
			// Reached for any other status, and for "500" without an error object.
			message = context.getString(R.string.EF99011);
			// コントローラ作業の完了を通知し、戻り値（onFinishDataFileが第1パラメータ）を返します。
			controllerInterface.onFinishDataFile(exeApiName, returnCode, message);
		}
	}
}
