package jp.belnonex.campuseme.tokoha.controller;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.belnonex.campuseme.tokoha.Model.BeaconModel;
import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.db.DBAdapter;
import jp.belnonex.campuseme.tokoha.db.DBCommon;
import jp.belnonex.campuseme.tokoha.enumerate.ApiNameEnum;
import jp.belnonex.campuseme.tokoha.network.api.A9903BeaconListCallable;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiBase;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiBeacon;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;

/**
 * Beacon master controller class (A9903)
 */
public class BeaconController extends AsyncTask<String, Void, ResApiBase> {

    private ControllerInterface controllerInterface;

    private ApiNameEnum exeApiName;

    private DBAdapter dbAdapter;

    private Context context;

    /**
     * Set when today's beacon data is already stored. The result step then reports success without
     * reading the response, which is null in that case.
     */
    private boolean hasTodayData = false;

    private String nowDate;

    /**
     * Constructor
     *
     * @param context   Context
     * @param callback  Caller interface
     */
    public BeaconController(Context context, ControllerInterface callback) {
        this.context = context;
        this.controllerInterface = callback;

        dbAdapter = DBAdapter.getInstance();
    }

    @Override
    protected ResApiBase doInBackground(String... urls) {
        return requestBeacon();
    }

    @Override
    protected void onPostExecute(ResApiBase resApiBase) {
        resultGetBeacon(resApiBase);
    }

    /**
     * Get beacon info
     */
    public void getBeacon() {
        // Same flow as the task, but on the calling thread; it blocks until the list call returns.
        resultGetBeacon(requestBeacon());
    }

    private ResApiBase requestBeacon() {
        // Set before the same-day check so the early-return callback still names this API.
        exeApiName = ApiNameEnum.A9903_BEACON_LIST;

        //タイムスタンプ
        nowDate = CommonUtil.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss");

        // 今日すでにデータが更新された場合不要
        if (DBCommon.existTodayTableDate("beacon")) {
            hasTodayData = true;
            return null;
        }

        //向こうから最新のビーコンリストを取得する
        ResApiBase result = null;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // The callable returns null on any failure, network errors included, which is treated
            // like a connection failure.
            result = executor.submit(new A9903BeaconListCallable(context)).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } finally {
            executor.shutdown();
        }

        return result;
    }

    private void resultGetBeacon(ResApiBase resApiBase) {
        if (hasTodayData) {
            controllerInterface.onFinishDataFileHasRetry(exeApiName, "", "", false);
            return;
        }

        // 通信失敗、バックエンド接続不良の場合
        if (CommonUtil.isNull(resApiBase)) {
            callOnFinishDataFileHasRetry();
            return;
        }

        // 通信成功、バックヤードサーバのエラーの場合
        else if ("500".equals(resApiBase.getStatus())) {

            // 200正常以外の場合
            if (CommonUtil.isNull(resApiBase.getError())) {
                callOnFinishDataFileHasRetry();
                return;
            }

            // セッションの有効期限が切れて、クライアントアプリからのリクエストは異常の場合
            else if (resApiBase.getError().getCode()
                    .equals("C0000-06")) {
                controllerInterface.onFinishDataFileHasRetry(exeApiName, "ERROR_CD_AUTH",
                        context.getString(R.string.EF99004), false);
                return;
            }

            // 他の異常の場合
            else {
                callOnFinishDataFileHasRetry();
                return;
            }
        }

        // 通信成功、バックヤードサーバの正常応答の正常データの場合
        else if ("200".equals(resApiBase.getStatus())) {

            // ビーコンリストを更新する
            ArrayList<BeaconModel> beacons = ((ResApiBeacon) resApiBase.getData()).getList();
            updateBeaconTable(beacons);
            callOnFinishDataFileHasRetry();
            return;
        }

        // 通信成功、200と500以外のステータスの場合
        else {
            callOnFinishDataFileHasRetry();
        }
    }

    private void updateBeaconTable(ArrayList<BeaconModel> beacons) {
        boolean update = false;
        // The list holds only the beacons changed since the update_date sent, so an empty list is
        // a valid answer too. delInsBeacon still fails when the table would end up empty.
        if (!CommonUtil.isNull(beacons)) {
            update = dbAdapter.delInsBeacon(beacons);
        }

        if (update) {
            // Stamped only after the replace succeeds; this date is what the same-day check reads
            // and what the next request sends as update_date.
            DBAdapter.getInstance().updateTableDate("beacon", nowDate);
        }
    }

    private void callOnFinishDataFileHasRetry() {
        // Zero rows asks for a retry with a message; any stored beacons report success even after
        // a failed fetch.
        if (dbAdapter.getCount("beacon", null, null) == 0) {
            controllerInterface.onFinishDataFileHasRetry(exeApiName, "",
                    context.getString(R.string.EF99009), true);
        } else {
            controllerInterface.onFinishDataFileHasRetry(exeApiName, "", "", false);
        }
    }
}
