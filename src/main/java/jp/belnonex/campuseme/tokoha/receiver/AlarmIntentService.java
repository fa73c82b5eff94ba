/*
 * Runs a scheduled refresh of the app's master data. It clears beacon history, notes whether
 * region monitoring was active, and stops beacons. It then starts a chain of fetches: beacons,
 * classrooms, campus map, link menu, and notice icons. Each fetch is started from
 * onFinishDataFileHasRetry once the previous one reports back, so the switch there sets the order.
 * After the last fetch it checks that beacon, classroom and campus data were stored today, and
 * restarts beacons if they were running before.
 */
package jp.belnonex.campuseme.tokoha.receiver;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;

import java.util.Arrays;
import java.util.List;

import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.application.ObiconApplication;
import jp.belnonex.campuseme.tokoha.controller.BeaconController;
import jp.belnonex.campuseme.tokoha.controller.CampusController;
import jp.belnonex.campuseme.tokoha.controller.ClassroomController;
import jp.belnonex.campuseme.tokoha.controller.ControllerInterface;
import jp.belnonex.campuseme.tokoha.controller.LinkMenuController;
import jp.belnonex.campuseme.tokoha.controller.NoticeIconController;
import jp.belnonex.campuseme.tokoha.db.DBCommon;
import jp.belnonex.campuseme.tokoha.enumerate.ApiNameEnum;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;

public class AlarmIntentService extends IntentService implements ControllerInterface {

    /**
     * Set in onHandleIntent and read only at the end of the fetch chain, so the final step knows
     * whether to restart beacon monitoring.
     */
    private boolean beaconRunning;

    public AlarmIntentService() {
        super("AlarmIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started as a foreground service from Android O (see AlarmReceiver), so it must show a
        // notification while it runs. The id is apart from the scan (1), push (2) and notice (3
        // and up) notifications; the notification goes when the service ends.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(Integer.MAX_VALUE, CommonUtil.getNotificationTemplate(this, "obicon_background")
                    .setContentTitle(getString(R.string.app_name)).build());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // ビーコン履歴を削除
        CommonUtil.removeBeaconHistory(AlarmIntentService.this);

        // ビーコンを停止
        final ObiconApplication obiconApplication = ObiconApplication.getInstance();
        // Read before stopBeacon, because after the stop it would always be false and beacons
        // would never be restarted.
        beaconRunning = obiconApplication.isMonitoringRegion();
        obiconApplication.stopBeacon();

        // ビーコンマスタ取得
        importBeaconList();

        // アラーム実行日の変更
        CommonUtil.alarmDetectChangeDate();
    }

    /**
     * ビーコン情報取得.
     */
    private void importBeaconList() {
        // First link of the chain. Its completion callback starts importClassroomList, and so on
        // down to the notice icons.
        new BeaconController(getApplicationContext(), this).getBeacon();
    }

    /**
     * 教室マスタ情報取得.
     */
    private void importClassroomList() {
        new ClassroomController(getApplicationContext(), this).getClassroom();
    }

    /**
     * 校内マップマスタ取得.
     */
    private void importCampusList() {
        new CampusController(getApplicationContext(), this).getCampus();
    }

    /**
     * リンクメニューマスタを取得.
     */
    private void importLinkMenuList() {
        new LinkMenuController(getApplicationContext(), this).getLinkMenuList();
    }

    /**
     * 表示アイコンマスタを取得.
     */
    private void importNoticeIconList() {
        new NoticeIconController(getApplicationContext(), this).getNoticeIcon();
    }

    /**
     * This callback and onFinishDataFileHasResult do nothing here. Only onFinishDataFileHasRetry
     * moves the chain forward.
     */
    @Override
    public void onFinishDataFile(ApiNameEnum apiName, String errorCd, String result) {
    }

    @Override
    public void onFinishDataFileHasResult(ApiNameEnum apiName, String errorCd, String message, Object result) {
    }

    @Override
    public void onFinishDataFileHasRetry(ApiNameEnum apiName, String errorCd, String result, boolean retry) {

        final ObiconApplication obiconApplication = ObiconApplication.getInstance();

        // エラーコードのフィルター
        if (!CommonUtil.isNullOrEmpty(errorCd)) {
            // An auth error returns before the switch, so later fetches are not started and
            // beacons stay stopped. Any other non-empty error code falls through and the chain
            // goes on.
            if (errorCd.equals("ERROR_CD_AUTH")) {
                // エラーダイアログ表示
                CommonUtil.showAccessTokenErrorDialog(obiconApplication.getDisplayContext());
                return;
            }
        }

        switch (apiName) {
            // ビーコン情報取得
            case A9903_BEACON_LIST:
                // 教室マスタ情報取得
                importClassroomList();
                break;

            // 教室マスタ情報取得
            case A0305_CLASSROOM_LIST:
                // 校内マップマスタ取得
                importCampusList();
                break;

            // 校内マップマスタ取得
            case A9904_CAMPUS_LIST:
                // リンクメニューマスタ取得
                importLinkMenuList();
                break;

            // リンクメニューマスタ取得
            case A9902_LINK_MENU_LIST:
                importNoticeIconList();
                break;

            // 表示アイコンマスタ取得
            case A0105_NOTICE_ICON_LIST:
                // Only these three tables are checked. Link menu and notice icon data are not
                // checked for today's date.
                final List<String> TABLE_NAME = Arrays.asList("beacon", "classroom", "campus");
                boolean isNotExistTable = false;
                for (String table : TABLE_NAME) {
                    // 本日取得済みか確認
                    if (!DBCommon.existTodayTableDate(table)) {
                        isNotExistTable = true;
                        break;
                    }
                }

                // A single dialog is shown if any one of the three tables lacks today's data. For
                // example, if classroom data is missing but beacon and campus data are present,
                // the loop stops at "classroom" and the dialog appears once.
                if (isNotExistTable) {
                    CommonUtil.showDialogOk(obiconApplication.getDisplayContext(), "", getString(R.string.EF99010));
                }

                // 停止前にビーコンが動作していた場合は再開
                if (beaconRunning) {
                    obiconApplication.startBeacon();
                }

                break;

            default:
                break;
        }
    }
}
