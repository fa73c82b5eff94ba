/*
 * Calls the beacon-received API on a background thread and waits for its reply. When lesson data
 * was requested, it decides whether to save that lesson over the stored one. On the main thread it
 * then maps the outcome to a single onFinishDataFileHasResult call, with an error code and
 * message, or with a list whose first element is the notice list. The flag dbSuccessFlg carries
 * the save result from the background step to the result step, so the two steps must run in that
 * order.
 */
package jp.belnonex.campuseme.tokoha.controller;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jp.belnonex.campuseme.tokoha.Model.LessonActionDetailModel;
import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.db.DBAdapter;
import jp.belnonex.campuseme.tokoha.enumerate.ApiNameEnum;
import jp.belnonex.campuseme.tokoha.network.api.A9901BeaconReceivedCallable;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiBase;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiBeaconReceived;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;

/**
 * ビーコン受信APIを呼び出すコントローラークラス(A9901)
 * <p>
 * 取得した授業情報をlesson_info/clickerテーブルに保存し、
 * お知らせ一覧を返値(要素0)として呼び出し元に渡す。
 */
public class BeaconReceivedController extends AsyncTask<String, Void, ResApiBase> {

	// コンテキスト
	private Context context;
	// コントローラーインターフェース
	private ControllerInterface controllerInterface;
	// 実行したAPIの名前
	private ApiNameEnum exeApiName;
	// 業務画面を更新するフラグ(授業がない応答でも保存済みの授業情報を置き換える)
	private boolean updateLessonFlg;
	// 出席・コメント送信後の再取得時の授業ID(この授業の応答だけを保存する)
	private String lessonId;
	// DB成功フラグ
	private boolean dbSuccessFlg = false;

	/**
	 * コンストラクタ
	 *
	 * @param context
	 *            コンテキスト
	 * @param controllerInterface
	 *            コントローラーインターフェース
	 * @param updateLessonFlg
	 *            業務画面を更新するフラグ
	 */
	public BeaconReceivedController(Context context, ControllerInterface controllerInterface, boolean updateLessonFlg) {
		// In screen-update mode lessonId stays null, so needSaveLessonInfo uses updateLessonFlg
		// alone.
		this.context = context;
		this.controllerInterface = controllerInterface;
		this.updateLessonFlg = updateLessonFlg;
	}

	/**
	 * コンストラクタ(送信した授業の情報を再取得する場合)
	 *
	 * @param context
	 *            コンテキスト
	 * @param lessonId
	 *            授業ID
	 * @param controllerInterface
	 *            コントローラーインターフェース
	 */
	public BeaconReceivedController(Context context, String lessonId, ControllerInterface controllerInterface) {
		// updateLessonFlg stays false here; only a response for this same lesson id is saved.
		this.context = context;
		this.lessonId = lessonId;
		this.controllerInterface = controllerInterface;
	}

	/**
	 * バックグラウンドで処理を実行
	 */
	@Override
	protected ResApiBase doInBackground(String... params) {
		// 実行するAPIの名前を設定する。
		exeApiName = ApiNameEnum.A9901_BEACON_RECEIVED;
		// APIの返却データ
		ResApiBase resBase = null;

		// params must hold the beacon id, the lesson flag, the notice flag, the vacancy flag and
		// the action date, in that order.
		String beaconId = params[0];
		// A text flag, turned into a boolean by CommonUtil.parseBool before the save decision.
		String lessonFlg = params[1];
		ExecutorService taskExe = Executors.newSingleThreadExecutor();
		try {
			// A9901を呼び出す
			final Future<ResApiBase<ResApiBeaconReceived>> fBeaconReceived = taskExe.submit(
					new A9901BeaconReceivedCallable(context, beaconId, lessonFlg, params[2], params[3], params[4]));
			// Blocks the background thread until the API call ends; its result is null or a
			// response object.
			resBase = fBeaconReceived.get();

		} catch (InterruptedException e) {
			e.printStackTrace();
			// Returning null leads onPostExecute to report ERROR_CD_EXCEPTION.
			return null;
		} catch (ExecutionException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Shut down on every path, including the early returns, so the one-shot executor's
			// thread does not linger.
			taskExe.shutdown();
		}

		// 授業情報を要求して正常に取得できた場合はDBに保存する
		dbSuccessFlg = true;
		// Set to true before the check, so a response that needs no save still counts as a
		// database success.
		if (!CommonUtil.isNull(resBase) && "200".equals(resBase.getStatus())
				&& !CommonUtil.isNull(resBase.getData()) && CommonUtil.parseBool(lessonFlg)) {
			// Requires all four conditions: a response, status "200", data present, and lesson
			// info requested.
			LessonActionDetailModel lessonInfo = ((ResApiBeaconReceived) resBase.getData()).getLessonInfo();
			if (!CommonUtil.isNull(lessonInfo) && needSaveLessonInfo(lessonInfo)) {
				// lesson_infoとclickerは全件削除してから登録される
				dbSuccessFlg = DBAdapter.getInstance().delInsLessonInfoAndClicker(CommonUtil.parseInt(beaconId), lessonInfo);
			}
		}

		return resBase;
	}

	/**
	 * 取得した授業情報を保存するか否か
	 */
	private boolean needSaveLessonInfo(LessonActionDetailModel lessonInfo) {
		// 送信後の再取得では、送信した授業の応答だけで更新する
		if (!CommonUtil.isNull(lessonId)) {
			// A response with a different lesson id, or with none at all, is not saved.
			return lessonId.equals(lessonInfo.getLessonId());
		}
		// 授業がない応答は、画面更新時だけ保存済みの授業情報を消す
		return updateLessonFlg || !CommonUtil.isNullOrEmpty(lessonInfo.getLessonId());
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
		// Null comes from an interrupted or failed API call.
		if (CommonUtil.isNull(resBase)) {
			// エラーメッセージとエラーコードを設定する。
			returnCode = "ERROR_CD_EXCEPTION";
			message = context.getString(R.string.EF99011);
			controllerInterface.onFinishDataFileHasResult(exeApiName, returnCode, message, null);
		} else if (!CommonUtil.isNull(resBase.getError()) && resBase.getError().getCode().equals("ERROR_CD_NETWORK")) {
			// ネットワークエラー
			returnCode = resBase.getError().getCode();
			// The network error's own code and message are passed through unchanged.
			message = resBase.getError().getMessage();
			controllerInterface.onFinishDataFileHasResult(exeApiName, returnCode, message, null);
		} else if (resBase.getStatus().equals("200")) {
			// A "200" response whose save failed is reported as ERROR_CD_OTHER rather than as
			// success.
			if (!dbSuccessFlg) {
				// DB処理に失敗した場合
				controllerInterface.onFinishDataFileHasResult(exeApiName, "ERROR_CD_OTHER", context.getString(R.string.EF99011), null);
				return;
			}
			// 返値の要素0はお知らせ一覧
			ArrayList<Object> result = new ArrayList<>();
			// When data is null the caller gets an empty list, so element 0 may be absent.
			if (!CommonUtil.isNull(resBase.getData())) {
				result.add(((ResApiBeaconReceived) resBase.getData()).getNotice());
			}
			// On success the code and message are null, which callers use to tell success from
			// failure.
			controllerInterface.onFinishDataFileHasResult(exeApiName, null, null, result);
		} else if (resBase.getStatus().equals("500") && !CommonUtil.isNull(resBase.getError())) {
			// C0000-06 becomes ERROR_CD_AUTH, and any other code is passed through as the return
			// code with the generic message.
			if (resBase.getError().getCode().equals("C0000-06")) {
				// Maps to the auth code; any other 500 error code is passed through with the
				// generic message.
				returnCode = "ERROR_CD_AUTH";
				message = context.getString(R.string.EF99002);
			} else {
				returnCode = resBase.getError().getCode();
				message = context.getString(R.string.EF99011);
			}
			controllerInterface.onFinishDataFileHasResult(exeApiName, returnCode, message, null);
		} else {
			// エラーメッセージとエラーコードを設定する。
			returnCode = "ERROR_CD_OTHER";
			// Covers any other status, and a "500" response that carries no error object.
			message = context.getString(R.string.EF99011);
			controllerInterface.onFinishDataFileHasResult(exeApiName, returnCode, message, null);
		}
	}
}
