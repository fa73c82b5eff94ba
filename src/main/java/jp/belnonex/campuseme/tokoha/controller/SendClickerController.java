/*
 * Sends a clicker answer to the server on a background thread and reports the outcome to the
 * ControllerInterface. The five values from params become one send callable, run on a
 * single-thread executor whose result is awaited at once. onPostExecute maps the response, or null
 * on failure, to a return code and message, with null for both when the status is "200".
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
import jp.belnonex.campuseme.tokoha.network.api.A0303SendClickerCallable;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiBase;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;

/**
 * クリッカー回答を送信するAPIを呼び出すコントローラークラス
 * 
 */
public class SendClickerController extends AsyncTask<String, Void, ResApiBase> {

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
	public SendClickerController(Context context, ControllerInterface controllerInterface) {
		this.context = context;
		this.controllerInterface = controllerInterface;
	}

	/**
	 * バックグラウンドで処理を実行
	 */
	@Override
	protected ResApiBase doInBackground(String... params) {
		// 実行するAPIの名前を設定する。
		exeApiName = ApiNameEnum.A0303_SEND_CLICKER;
		// APIの返却データ
		ResApiBase resBase = null;

		// params must hold five values: beacon ID, question number, answer, action date and lesson
		// ID, in that order. Fewer than five throws before the request is sent.
		ExecutorService taskExe = Executors.newSingleThreadExecutor();
		try {
			// A0303を呼び出す
			// ビーコンID
			String beaconId = params[0];
			// 設問番号
			String questionNo = params[1];
			// 回答
			String answer = params[2];
			// アクション日時
			String actionDate = params[3];
			// 授業ID
			String lessonId = params[4];

			Callable cSendClicker = new A0303SendClickerCallable(context, beaconId, questionNo, answer, actionDate, lessonId);

			// get() blocks until the request finishes; a failure inside the callable comes out as
			// ExecutionException and yields null.
			final Future<ResApiBase> fSendClicker = taskExe.submit(cSendClicker);
			resBase = fSendClicker.get();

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
		// Null covers both an interrupt and a failed call and is reported as ERROR_CD_EXCEPTION.
		if (CommonUtil.isNull(resBase)) {
			// エラーコードとエラーメッセージを設定する。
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
			// コントローラ作業の完了を通知し、作業の完了を通知します。
			controllerInterface.onFinishDataFile(exeApiName, null, null);
		} else if (resBase.getStatus().equals("500") && !CommonUtil.isNull(resBase.getError()) && resBase.getError().getCode().equals("C0000-06")) {
			// エラーコードとエラーメッセージを設定する。
			returnCode = "ERROR_CD_AUTH";
			// Only C0000-06 under status "500" is singled out, as the authentication error with
			// EF99002.
			message = context.getString(R.string.EF99002);
			// コントローラ作業の完了を通知し、戻り値（onFinishDataFileが第1パラメータ）を返します。
			controllerInterface.onFinishDataFile(exeApiName, returnCode, message);
		} else {
			// エラーコードとエラーメッセージを設定する。
			returnCode = "ERROR_CD_OTHER";
			// Unlike the attendance controller, every other "500" code ends here too, so the
			// server's code is dropped in favour of ERROR_CD_OTHER.
			message = context.getString(R.string.EF99011);
			// コントローラ作業の完了を通知し、戻り値（onFinishDataFileが第1パラメータ）を返します。
			controllerInterface.onFinishDataFile(exeApiName, returnCode, message);
		}
	}

}
