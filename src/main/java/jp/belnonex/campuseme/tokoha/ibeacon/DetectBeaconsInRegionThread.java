/*
 * Handles one ranging result: picks the strongest beacon, drops it if the same beacon was accepted
 * recently, and matches it to a registered beacon whose measured power the signal reaches. It then
 * stores the detection and hands it to BeaconDetect.
 */
package jp.belnonex.campuseme.tokoha.ibeacon;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import jp.belnonex.campuseme.tokoha.Model.BeaconDetectedModel;
import jp.belnonex.campuseme.tokoha.Model.BeaconModel;
import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.application.ObiconApplication;
import jp.belnonex.campuseme.tokoha.db.DBAdapter;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;

import org.altbeacon.beacon.Beacon;

public class DetectBeaconsInRegionThread extends Thread {

	final int ONE_MINUTE_MILLISEC = 60 * 1000; //1分(ミリ秒)
	final int TEN_MINUTES = 10;
	final int RETRY_MINUTES = 1; //1分

	Collection<Beacon> beacons;
	Context context;

	public DetectBeaconsInRegionThread(Collection<Beacon> beacons, Context context) {
		this.beacons = beacons;
		this.context = context;
	}

	@SuppressWarnings("deprecation")
    @Override
	public void run() {
		if (beacons.size() == 0) {
			return;
		}
		//電波強度が最も強いBeaconを採用
		Beacon beacon = null;
		// RSSI values are negative, so the largest is the strongest; readings of 0 or above are
		// skipped, and 0 also marks that nothing has been chosen yet. For -70, -55 and -80 the
		// loop keeps -55, and on a tie the later beacon wins.
		int rssi = 0;
		for (Beacon differBeacon : beacons) {
			if (differBeacon.getRssi() >= 0) {
				continue;
			}
			if (rssi == 0) {
				rssi = differBeacon.getRssi();
				beacon = differBeacon;
				continue;
			} else {
				if (rssi > differBeacon.getRssi()) {
					continue;
				} else {
					rssi = differBeacon.getRssi();
					beacon = differBeacon;
					continue;
				}
			}
		}
		if (CommonUtil.isNull(beacon)) {
			return;
		}
		String uuid = beacon.getId1().toString();
		int major = beacon.getId2().toInt();
		int minor = beacon.getId3().toInt();
		rssi = beacon.getRssi();

		Date now = CommonUtil.getNowDateTime();

		//検知済みビーコン情報の判定
		ArrayList<String> conditions = new ArrayList<>();
		ArrayList<String> params = new ArrayList<>();
		conditions.add("UUID like ?");
		conditions.add("MAJOR = ?");
		conditions.add("MINOR = ?");
		params.add(uuid);
		params.add(String.valueOf(major));
		params.add(String.valueOf(minor));

		DBAdapter dbAdapter = DBAdapter.getInstance();
		ArrayList<BeaconDetectedModel> detectedList = dbAdapter.getBeaconDetect(conditions, params, null);
		boolean needNoticeAndVacancyFlg = true;
		// A plain detection, or a retry one under a minute old, blocks this beacon for ten minutes
		// and past that is accepted without notices; retry rows a minute or more old let it
		// through with notices. For example, a plain detection 4 minutes ago drops this one, and
		// one 12 minutes ago lets it through with needNoticeAndVacancyFlg false.
		for (int i = 0; i < detectedList.size(); i++) {
			BeaconDetectedModel detectedModel = detectedList.get(i);
			Date detectedDate = CommonUtil.stringToDateTime(detectedModel.getDetectDate());
			// Whole minutes since the stored detection, rounded down by integer division.
			long diff = (now.getTime() - detectedDate.getTime()) / 60 / 1000;

			//リトライ対象で1分以上経過している場合はそのまま検知受付とする
			if (diff < RETRY_MINUTES || !detectedModel.isRetryFlg()) {
				if (diff < TEN_MINUTES) {
					//業務情報として、検知受付としない
					return;
				}
				//業務情報として、検知受付とする
				needNoticeAndVacancyFlg = false;
			}
		}
		// Keeps the UUID, major and minor conditions and adds a power limit: a beacon registered
		// with measured power -75 matches a reading of -60 but not one of -80.
		conditions.add("MEASURED_POWER <= ?");
		params.add(String.valueOf(rssi));
		ArrayList<BeaconModel> beaconModels = dbAdapter.getBeacon(conditions, params);
		if (CommonUtil.isNullOrEmpty(beaconModels)) {
			return;
		}
		BeaconModel model = beaconModels.get(0);
		BeaconDetectedModel detected = new BeaconDetectedModel();
		detected.setBeaconId(model.getId());
		detected.setDetectDate(CommonUtil.dateToString(now, "yyyy-MM-dd HH:mm:ss"));
		detected.setMajor(major);
		detected.setMinor(minor);
		detected.setUuid(uuid);
		// The new row starts without the retry flag; BeaconDetect sets it when the API reports a
		// network error.
		detected.setRetryFlg(false);
		//検知情報を登録する
		if (!dbAdapter.replaceBeaconDetect(detected)) {
			// When storing the detection fails, processing stops here, so BeaconDetect is not
			// called for this detection.
			ObiconApplication application = ObiconApplication.getInstance();
			if (application.getDisplayContext() != null) {
				CommonUtil.showDialogOk(application.getDisplayContext(), context.getString(R.string.alert_title_error), context.getString(R.string.EF99001));
			}
			return;
		}
		new BeaconDetect(context).afterDidRangeBeacons(detected, needNoticeAndVacancyFlg);
	}
}
