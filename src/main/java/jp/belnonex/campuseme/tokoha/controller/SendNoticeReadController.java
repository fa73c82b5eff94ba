/*
 * Marks notices as read on the server and then, once the server accepts, in the local database.
 * doInBackground takes a comma-separated list of notice IDs, parses it into the intIds field and
 * sends the unparsed string in one call on a single-thread executor. onPostExecute updates the
 * database from intIds only when the status is "200", then reports the outcome to the
 * ControllerInterface.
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
import jp.belnonex.campuseme.tokoha.db.DBAdapter;
import jp.belnonex.campuseme.tokoha.enumerate.ApiNameEnum;
import jp.belnonex.campuseme.tokoha.network.api.A0104SendNoticeReadCallable;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiBase;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;

/**
 * 通知を既読する機能を実現するAPIを呼び出すコントローラークラス
 * 
 */
public class SendNoticeReadController extends AsyncTask<String, Void, ResApiBase> {

	// コンテキスト
	private Context context;
	// コントローラーインターフェース
	private ControllerInterface controllerInterface;
	// 実行したAPIの名前
	private ApiNameEnum exeApiName;
	// 個別IDリスト
	private int[] intIds;

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 *            コンテキスト
	 * @param controllerInterface
	 *            コントローラーインターフェース
	 */
	public SendNoticeReadController(Context context, ControllerInterface controllerInterface) {
		this.context = context;
		this.controllerInterface = controllerInterface;
	}

	/**
	 * バックグラウンドで処理を実行
	 */
	@Override
	protected ResApiBase doInBackground(String... params) {
		// 実行するAPIの名前を設定する。
		exeApiName = ApiNameEnum.A0104_SEND_NOTICE_READ;
		// APIの返却データ
		ResApiBase resBase = null;

		ExecutorService taskExe = Executors.newSingleThreadExecutor();
		try {
			// A0104を呼び出す
			// 個別ID
			String id = params[0];
			// 分割する
			String[] ids = id.split(",");
			
			// For "3,10" the split gives {"3","10"} and the array becomes {3, 10}.
			intIds = new int[ids.length];
			
			for (int i = 0; i < ids.length; i++) {
				// Each piece must be a plain integer: "3, 10" fails on " 10" with
				// NumberFormatException, which neither catch below handles.
				intIds[i] = Integer.parseInt(ids[i]);
			}
			
			// The API gets the original string, not the parsed array.
			Callable cSendNoticeRead = new A0104SendNoticeReadCallable(context, id);

			final Future<ResApiBase> fSendNoticeRead = taskExe.submit(cSendNoticeRead);
			// get() blocks until the request finishes; an interrupt or failure yields null.
			resBase = fSendNoticeRead.get();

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
		// Null is reported as ERROR_CD_EXCEPTION and leaves the database untouched.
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
		} else if (resBase.getStatus().equals("200")) {
			// The local read flags change only after the server confirmed, so a failed send leaves
			// them as they were.
			DBAdapter.getInstance().updateNoticeByRead(intIds);
			// コントローラ作業の完了を通知し、戻り値（onFinishDataFileが第1パラメータ）を返します。
			controllerInterface.onFinishDataFile(exeApiName, null, null);
		} else if (resBase.getStatus().equals("500") && !CommonUtil.isNull(resBase.getError()) && resBase.getError().getCode().equals("C0000-06")) {
			// エラーコードとエラーメッセージを設定する。
			returnCode = "ERROR_CD_AUTH";
			// Only C0000-06 under "500" gets its own authentication error; every other failure
			// gets ERROR_CD_OTHER below.
			message = context.getString(R.string.EF99002);
			// コントローラ作業の完了を通知し、戻り値（onFinishDataFileが第1パラメータ）を返します。
			controllerInterface.onFinishDataFile(exeApiName, returnCode, message);
		} else {
			// エラーコードとエラーメッセージを設定する。
			returnCode = "ERROR_CD_OTHER";
			message = context.getString(R.string.EF99011);
			// コントローラ作業の完了を通知し、戻り値（onFinishDataFileが第1パラメータ）を返します。
			controllerInterface.onFinishDataFile(exeApiName, returnCode, message);
		}
	}
}
