/*
 * Deletes stored beacon detections, for one UUID or for all, together with the lesson and clicker
 * data of those beacons, then asks the lesson screen to refresh. checkout runs the work on a
 * worker thread and waits for it, and keeps the uuid in a field for removeBeaconHistory.
 */
package jp.belnonex.campuseme.tokoha.ibeacon;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.belnonex.campuseme.tokoha.Model.BeaconDetectedModel;
import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.application.ObiconApplication;
import jp.belnonex.campuseme.tokoha.db.DBAdapter;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;

public class BeaconNotDetect {

	/**
	 * コンテキスト
	 */
	private Context context;

	/**
	 * UUID(空の場合はすべて)
	 */
	private String uuid;

	/**
	 * コンストラクタ
	 */
	public BeaconNotDetect(Context context) {
		this.context = context;
	}

	/**
	 * Beaconが検知されているかのチェックを行う
	 */
	public void checkout(String uuid) {
		// The Thread is used only as a Runnable for the executor below, where get() makes checkout
		// block until the work ends.
		this.uuid = uuid;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				DBAdapter dbAdapter = DBAdapter.getInstance();
				// With no detections at all, nothing is deleted and only a refresh is sent.
				if (dbAdapter.getCount("beacon_detect", null, null) == 0) {
					//業務画面を更新
					updateDisplay();
					return;

				} else {
					//検知しているBeacon取得
					ArrayList<BeaconDetectedModel> list;
					// The UUID is matched with like, and an empty or null uuid selects every row.
					if (!CommonUtil.isNullOrEmpty(uuid)) {
						//指定UUIDの検知情報を取得
						ArrayList<String> conditions = new ArrayList<>();
						ArrayList<String> params = new ArrayList<>();
						conditions.add("UUID like ?");
						params.add(uuid);
						list = dbAdapter.getBeaconDetect(conditions, params, null);
					} else {
						list = dbAdapter.getBeaconDetect(null, null, null);
					}
					if (list.size() == 0) {
						//業務画面を更新
						updateDisplay();
						return;
					} else {
						removeBeaconHistory(list);
					}
				}
			}
		});
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			executor.submit(thread).get();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			executor.shutdown();
		}
	}

	/**
	 * ビーコン検知履歴と、検知したビーコンに紐づく出欠情報・クリッカー情報を削除する
	 */
	private void removeBeaconHistory(ArrayList<BeaconDetectedModel> list) {
		DBAdapter dbAdapter = DBAdapter.getInstance();
		if (!CommonUtil.isNullOrEmpty(uuid)) {
			dbAdapter.deleteData("beacon_detect", "UUID like ?", new String[]{uuid});
		} else {
			dbAdapter.allDelete("beacon_detect");
		}
		ArrayList<String> conditions = new ArrayList<>();
		ArrayList<String> params = new ArrayList<>();
		// One BEACON_ID condition and its parameter are added per removed detection, in matching
		// order.
		for (BeaconDetectedModel model : list) {
			conditions.add("BEACON_ID = ?");
			params.add(Integer.toString(model.getBeaconId()));
		}
		// If the lesson and clicker delete fails, an error dialog appears when a screen is open
		// and no refresh is sent.
		if (!dbAdapter.deleteLessonInfoAndClicker(conditions, params)) {
			ObiconApplication application = ObiconApplication.getInstance();
			if (application.getDisplayContext() != null) {
				CommonUtil.showDialogOk(application.getDisplayContext(), context.getString(R.string.alert_title_error), context.getString(R.string.EF99001));
			}
			return;
		}
		//業務画面表示
		updateDisplay();
	}

	/**
	 * 業務画面の更新を通知する
	 */
	private void updateDisplay() {
		//業務画面の更新のメッセージを送信する
		Intent intent = new Intent("refreshRessonAction");
		// Sent through the application context; receivers must listen for this exact action
		// string.
		Context targetContext = ObiconApplication.getInstance().getApplicationContext();
		targetContext.sendBroadcast(intent);
	}
}
