/*
 * Sends a notice category code and a received flag to the server on a background thread. It
 * reports the outcome through onFinishDataFileHasResult, whose last argument carries a category
 * code. The callable runs on a single-thread executor and is awaited at once. onPostExecute passes
 * the code from the response data on "200", the sent code for the input errors A0103-01 and
 * A0103-02, and null otherwise.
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
import jp.belnonex.campuseme.tokoha.network.api.A0103SendNoticeCategoryCallable;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiBase;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiSendNoticeCategory;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;

/**
 * 通知カテゴリを送信するAPIを呼び出すコントローラークラス
 * 
 */
public class SendNoticeCategoryController extends AsyncTask<String, Void, ResApiBase> {
	// コンテキスト
	private Context context;
	// コントローラーインターフェース
	private ControllerInterface controllerInterface;
	// 実行したAPIの名前
	private ApiNameEnum exeApiName;
	// カテゴリコード
	private String categoryCode;

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 *            コンテキスト
	 * @param controllerInterface
	 *            コントローラーインターフェース
	 */
	public SendNoticeCategoryController(Context context, ControllerInterface controllerInterface) {
		this.context = context;
		this.controllerInterface = controllerInterface;
	}

	/**
	 * バックグラウンドで処理を実行
	 */
	@Override
	protected ResApiBase doInBackground(String... params) {
		// 実行するAPIの名前を設定する。
		exeApiName = ApiNameEnum.A0103_SEND_NOTICE_CATEGORY;
		// APIの返却データ
		ResApiBase resBase = null;

		// params must hold the category code and then the received flag. The code is kept in a
		// field because onPostExecute hands it back on input errors.
		ExecutorService taskExe = Executors.newSingleThreadExecutor();
		try {
			// A0103を呼び出す
			// カテゴリコード
			categoryCode = params[0];
			// 受信フラグ
			String receivedFlg = params[1];
			Callable cSendNoticeCategory = new A0103SendNoticeCategoryCallable(context, categoryCode, receivedFlg);

			final Future<ResApiBase> fSendNoticeCategory = taskExe.submit(cSendNoticeCategory);
			// get() blocks until the request finishes; an interrupt or a failure inside the
			// callable yields null.
			resBase = fSendNoticeCategory.get();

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
		// Null, from an interrupt or a failed call, is reported as ERROR_CD_EXCEPTION with no
		// category code.
		if (CommonUtil.isNull(resBase)) {
			// エラーコードとエラーメッセージを設定する。
			returnCode = "ERROR_CD_EXCEPTION";
			message = context.getString(R.string.EF99011);
			// コントローラ作業の完了を通知し、戻り値を返します。
			controllerInterface.onFinishDataFileHasResult(exeApiName, returnCode, message, null);
		} else if (!CommonUtil.isNull(resBase.getError()) && resBase.getError().getCode().equals("ERROR_CD_NETWORK")) {
			// エラーコードとエラーメッセージを設定する。
			returnCode = resBase.getError().getCode();
			// Network errors keep their own code and message, with no category code.
			message = resBase.getError().getMessage();
			// コントローラ作業の完了を通知し、戻り値を返します。
			controllerInterface.onFinishDataFileHasResult(exeApiName, returnCode, message, null);
		} else if (resBase.getStatus().equals("200")) {
			// コントローラ作業の完了を通知し、戻り値を返します。
			controllerInterface.onFinishDataFileHasResult(exeApiName, null, null, ((ResApiSendNoticeCategory) resBase.getData()).getCategoryCode());
		} else if (resBase.getStatus().equals("500") && !CommonUtil.isNull(resBase.getError())) {
			// Under "500" with an error object there are four outcomes: C0000-06 is the
			// authentication error, A0103-01 and A0103-02 are input errors that return the sent
			// code, and any other code is passed on as the return code with the generic message.
			if (resBase.getError().getCode().equals("C0000-06")) {
				returnCode = "ERROR_CD_AUTH";
				message = context.getString(R.string.EF99002);
				// コントローラ作業の完了を通知し、戻り値を返します。
				controllerInterface.onFinishDataFileHasResult(exeApiName, returnCode, message, null);
			} else if (resBase.getError().getCode().equals("A0103-01")) { // 「入力したID」が入力されていない。
				returnCode = "ERROR_CD_REQUIRED";
				message = context.getString(R.string.EF01001);
				controllerInterface.onFinishDataFileHasResult(exeApiName, returnCode, message, categoryCode);
			} else if (resBase.getError().getCode().equals("A0103-02")) {
				returnCode = "ERROR_CD_ID_NOT_FOUND";
				// An unknown ID gets its own code and message so the caller can tell it apart from
				// a missing one.
				message = context.getString(R.string.EF01003);
				controllerInterface.onFinishDataFileHasResult(exeApiName, returnCode, message, categoryCode);
			} else {
				returnCode = resBase.getError().getCode();
				// For example a code "X" arrives as return code "X" with EF99011 and a null
				// category code.
				message = context.getString(R.string.EF99011);
				controllerInterface.onFinishDataFileHasResult(exeApiName, returnCode, message, null);
			}
		} else {
			// Any other status, or "500" without an error object, ends here.
			returnCode = "ERROR_CD_OTHER";
			message = context.getString(R.string.EF99011);
			controllerInterface.onFinishDataFileHasResult(exeApiName, returnCode, message, null);
		}

	}

}
