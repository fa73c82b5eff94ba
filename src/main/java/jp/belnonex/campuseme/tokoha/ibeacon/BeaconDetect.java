/*
 * Turns a beacon detection into a lesson-screen refresh and, when needed, a server request for
 * lesson and notice data. DetectBeaconsInRegionThread calls afterDidRangeBeacons, which chooses
 * the request flags and passes them to judgeCallApi. judgeCallApi checks the local lesson table on
 * a worker thread, waits for the answer, stores the flags in fields and starts
 * BeaconReceivedController with this object as its listener. onFinishDataFileHasResult reads those
 * same fields to decide whether to rebuild the lesson screen and post notices.
 * sendUpdateLessonActionView builds the classroom, lesson, clicker and button states from the
 * local database and broadcasts them in a beaconReceivedToLesson intent.
 */
package jp.belnonex.campuseme.tokoha.ibeacon;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.belnonex.campuseme.tokoha.Model.BeaconDetectedModel;
import jp.belnonex.campuseme.tokoha.Model.ClassroomModel;
import jp.belnonex.campuseme.tokoha.Model.ClickerModel;
import jp.belnonex.campuseme.tokoha.Model.LessonInfoModel;
import jp.belnonex.campuseme.tokoha.Model.NoticeDetailModel;
import jp.belnonex.campuseme.tokoha.Model.ViewInfoForLessonAction;
import jp.belnonex.campuseme.tokoha.Model.ViewInfoForLessonActionParcelable;
import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.activity.LessonActionActivity;
import jp.belnonex.campuseme.tokoha.application.ObiconApplication;
import jp.belnonex.campuseme.tokoha.controller.BeaconReceivedController;
import jp.belnonex.campuseme.tokoha.controller.ControllerInterface;
import jp.belnonex.campuseme.tokoha.db.DBAdapter;
import jp.belnonex.campuseme.tokoha.db.DBCommon;
import jp.belnonex.campuseme.tokoha.enumerate.ApiNameEnum;
import jp.belnonex.campuseme.tokoha.receiver.FCMService;
import jp.belnonex.campuseme.tokoha.receiver.NetworkReceiver;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;

/**
 * The fields below carry one detection's state from the request to its callback, so sharing one
 * instance across detections would mix their beacon ids, dates and flags.
 */
public class BeaconDetect implements ControllerInterface {

    /**
     * コンテキスト
     */
    private Context context;

    /**
     * 出欠情報を更新するフラグ
     */
    private boolean needLessonFlg;

    /**
     * 最新のお知らせ・空き情報を取得するフラグ
     */
    private boolean needNoticeFlg;

    /**
     * 業務画面を更新するフラグ
     */
    private boolean updateLessonFlg;

    //入力パラメータ
    /**
     * ビーコンID
     */
    private int beaconId;

    /**
     * 検知日時
     */
    private String actionDate;

    /**
     * コンストラクタ
     */
    public BeaconDetect(Context context) {
        // actionDate starts as the construction time, so judgeCallApi has a date even when a
        // caller only uses setBeaconId; afterDidRangeBeacons replaces it with the detection time.
        this.context =context;
        //検知日時
        actionDate = CommonUtil.getStrNowDateTime();
    }

    /**
     * Lets a caller target a beacon without a detection model; a value of 0 makes the worker in
     * judgeCallApi return null, which leads only to a screen refresh.
     */
    public void setBeaconId(int beaconId) {
        this.beaconId = beaconId;
    }

    /**
     * 帯域内ビーコン検知後処理
     */
    public void afterDidRangeBeacons(BeaconDetectedModel beaconDetected, boolean needNoticeAndVacancyFlg) {
        // A null detection still goes through judgeCallApi with every flag false, which ends in a
        // plain refresh for whatever beacon getLessonActionBeaconId resolves.
        if (beaconDetected == null) {
            this.judgeCallApi(false, false, false);
            return;
        }
        // These fields are read later by judgeCallApi, getLessonActionBeaconId and the API
        // callback, so they must be set before any of the calls below.
        beaconId = beaconDetected.getBeaconId();
        actionDate = beaconDetected.getDetectDate();
        // Lesson data is requested only while LessonActionActivity is in front and the beacon
        // belongs to a classroom; in every other case at most notices are fetched.
        if (displayingLessonAction()) {
            //現在業務画面表示中
            if (!(DBAdapter.getInstance().getCount("classroom", "BEACON_ID = ?", new String[]{String.valueOf(beaconId)}) > 0)) {
                //教室に紐づかないビーコンを検知
                this.judgeCallApi(false, false, false);
                //お知らせ・空き情報を取得しない場合は処理終了
                if (!needNoticeAndVacancyFlg) {
                    // When notices are wanted, control falls through to the final call below, so
                    // judgeCallApi runs a second time with only the notice flag set.
                    return;
                }
            } else {
                //教室に紐づくビーコン検知
                this.judgeCallApi(true, false, needNoticeAndVacancyFlg);
                // Returning here keeps the final call, which passes a false lesson flag, from
                // running as well.
                return;
            }
        }
        //出欠情報は取得しない
        this.judgeCallApi(false, false, needNoticeAndVacancyFlg);
    }

    /**
     * 業務情報をAPIから取得するかどうかを判定して、必要な場合はAPIをコール
     */
    public void judgeCallApi(boolean needLessonFlg, boolean updateLessonFlg, final boolean needNoticeAndVacancyFlg) {
        // Copied to locals so the worker callable uses the values as they were at call time, even
        // if a later call changes the fields.
        final int beaconId = this.beaconId;
        final String actionDate = this.actionDate;
        // Stored before the request because callBeaconReceivedApi and sendUpdateLessonActionView
        // read it from the field.
        this.updateLessonFlg = updateLessonFlg;

        // A new single-thread executor is made per call; the database check runs on it while this
        // thread blocks on get() below, so judgeCallApi returns only after the check is done.
        ExecutorService executor = Executors.newSingleThreadExecutor();

        // Returns null when nothing needs requesting, or else a three-item list of update-lesson,
        // fetch-notices and fetch-vacancy flags, the last of which is always false.
        Callable<ArrayList<Boolean>> callable = new Callable<ArrayList<Boolean>>() {
            @Override
            public ArrayList<Boolean> call() throws Exception {
                // A beacon id of 0 or an empty detection date means there is no detection to
                // report, so no request is made.
                if (!(beaconId == 0) && !CommonUtil.isNullOrEmpty(actionDate)) {
                    if (!needLessonFlg && !needNoticeAndVacancyFlg) {
                        return null;
                    }
                    Boolean needUpdateLessonFlg = false;
                    Boolean needNoticeFlg = needNoticeAndVacancyFlg;
                    Boolean needVacancyFlg = false;
                    // Lesson data is requested on a forced update or when no lesson row exists for
                    // this beacon and date. For example, with needLessonFlg true, updateLessonFlg
                    // false, two stored rows and notices wanted, the result is [false, true,
                    // false], so only notices are requested.
                    if (needLessonFlg) {
                        if (updateLessonFlg) {
                            needUpdateLessonFlg = true;
                        } else {
                            if (DBCommon.exeGetCountLessonInfo(beaconId, actionDate) == 0) {
                                needUpdateLessonFlg = true;
                            } else if (!needNoticeAndVacancyFlg) {
                                // Lesson rows already exist and no notices are wanted, so the
                                // screen is rebuilt from local data; the null return then makes
                                // the caller below broadcast a refresh as well.
                                sendUpdateLessonActionView(false);
                                return null;
                            }
                        }
                    }
                    ArrayList<Boolean> needFlgs = new ArrayList<>();
                    needFlgs.add(needUpdateLessonFlg);
                    needFlgs.add(needNoticeFlg);
                    needFlgs.add(needVacancyFlg);

                    return needFlgs;
                } else {
                    return null;
                }
            }
        };
        try {
            //シャットダウン時の処理
            if (executor.isShutdown()) {
                return;
            }
            // get() blocks until the worker finishes; an exception thrown inside it arrives here
            // wrapped and is only printed, so the fields stay unchanged and no request is made.
            ArrayList<Boolean> needFlgs = executor.submit(callable).get();

            // A null list means there is nothing to request, so the lesson screen is refreshed
            // from local data instead.
            if (CommonUtil.isNullOrEmpty(needFlgs)) {
                sendUpdateLessonActionView(false);
                return;
            }
            // The vacancy flag at index 2 is not kept; callBeaconReceivedApi always sends false in
            // its place.
            this.needLessonFlg = needFlgs.get(0);
            this.needNoticeFlg = needFlgs.get(1);


            //API呼び出し処理
            this.callBeaconReceivedApi();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Shutting down in finally lets the executor's thread end whether the request went out
            // or not.
            executor.shutdown();
        }

    }

    /**
     * APIの呼び出し処理
     */
    private void callBeaconReceivedApi() {
        // Arguments go as strings in the order beacon id, lesson flag, notice flag, vacancy flag,
        // detection date; this object is passed as the ControllerInterface together with
        // updateLessonFlg.
        new BeaconReceivedController(context, this, this.updateLessonFlg).execute(
                String.valueOf(this.beaconId),
                CommonUtil.parseString(this.needLessonFlg),
                CommonUtil.parseString(this.needNoticeFlg),
                CommonUtil.parseString(false),
                this.actionDate
        );
    }

    /**
     * Of the three ControllerInterface callbacks, only onFinishDataFileHasResult does any work.
     */
    @Override
    public void onFinishDataFileHasRetry(ApiNameEnum apiName, String errCode, String message, boolean errorRetryFlg){
        //処理なし
    }

    @Override
    public void onFinishDataFile(ApiNameEnum apiName, String errCode, String message) {
        //処理なし
    }

    /**
     * An auth error shows the token dialog and stops. A network error marks this beacon's
     * detections for retry. Any error other than auth then triggers an error-mode refresh.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onFinishDataFileHasResult(ApiNameEnum apiName, String errCode, String message, Object data) {
        ObiconApplication application = ObiconApplication.getInstance();
        if (!CommonUtil.isNullOrEmpty(errCode)) {
            // An auth failure returns without refreshing the lesson screen, and the dialog appears
            // only when some screen is registered as displayed.
            if (errCode.equals("ERROR_CD_AUTH")) {
                if (application.getDisplayContext() != null) {
                    CommonUtil.showAccessTokenErrorDialog(application.getDisplayContext());
                }
                return;
            }

            // Setting the retry flag on this beacon's beacon_detect rows lets
            // DetectBeaconsInRegionThread accept the same beacon again after one minute instead of
            // ten, with notices fetched.
            if (errCode.equals("ERROR_CD_NETWORK")) {
                ArrayList<String> conditions = new ArrayList<>();
                ArrayList<String> params = new ArrayList<>();
                conditions.add("BEACON_ID = ?");
                params.add(Integer.toString(this.beaconId));
                if (!DBAdapter.getInstance().updateBeaconDetectRetryFlg(true, conditions, params)) {
                    if (application.getDisplayContext() != null) {
                        CommonUtil.showDialogOk(application.getDisplayContext(), context.getString(R.string.alert_title_error), context.getString(R.string.EF99001));
                    }
                }
            }
        }

        // An error here, network ones included, ends in an error-mode refresh with no notice
        // handling.
        if (!CommonUtil.isNullOrEmpty(errCode)) {
            //業務画面表示
            this.sendUpdateLessonActionView(true);
            return;
        }

        // On success the screen is rebuilt if lesson data was requested or the lesson screen is
        // already showing, even when only notices were fetched.
        if (this.needLessonFlg || this.displayingLessonAction()) {
            //業務画面表示
            this.sendUpdateLessonActionView(false);
        }

        if (!this.needNoticeFlg) {
            return;
        }
        // The result must be a non-empty list of lists whose first item holds NoticeDetailModel
        // entries; anything else is ignored.
        if (!(data instanceof ArrayList) || CommonUtil.isNullOrEmpty((ArrayList<?>) data)) {
            return;
        }

        ArrayList<ArrayList<?>> result = (ArrayList<ArrayList<?>>) data;
        if (needNoticeFlg) {
            ArrayList<NoticeDetailModel> notifications;
            if (result.get(0) == null || result.get(0).size() <= 0) {
                return;
            }
            // Existing notifications are cleared only after a non-empty notice list arrives, so an
            // empty result leaves them in place.
            CommonUtil.removeNotification();
            notifications = (ArrayList<NoticeDetailModel>) result.get(0);
            for (int i = 0; i < notifications.size(); i++) {
                NoticeDetailModel notice = notifications.get(i);
                // Notification ids are i + 2 + 1, so the first notice gets 3, the second gets 4,
                // and so on.
                FCMService.sendNotification(notice.getContent(), notice.getId(), notice.getUrl(), i + 2 + 1);
            }
        }
    }

    /**
     * 業務画面の対象となるビーコンIDを取得する
     */
    private int getLessonActionBeaconId() {
        // Prefers the current beacon when it is tied to a classroom, then the beacon from
        // getLatestDetectedBeaconModel. It returns 0 when there is neither, which makes
        // sendUpdateLessonActionView show the placeholder campus text.
        if (beaconId > 0) {
            if (DBAdapter.getInstance().getCount("classroom", "BEACON_ID = ?", new String[]{String.valueOf(beaconId)}) > 0) {
                return beaconId;
            }
        }
        BeaconDetectedModel model = getLatestDetectedBeaconModel();
        if (model != null) {
            return model.getBeaconId();
        }

        return 0;
    }

    /**
     * 業務画面に表示情報を更新するように通知する
     */
    public void sendUpdateLessonActionView(boolean isError) {
        // Reads everything from the local database rather than from the server, so it can run
        // after an error or with no request made; isError chooses the caution text and stops the
        // detection reset.
        ViewInfoForLessonAction viewInfo = new ViewInfoForLessonAction();

        ClassroomModel classroomModel = null;
        LessonInfoModel lessonInfoModel = null;
        ClickerModel clickerModel = null;

        int id = getLessonActionBeaconId();
        viewInfo.setBeaconId(id);
        String now = CommonUtil.getStrNowDateTime();

        //教室名
        if (!(id == 0)) {
            DBAdapter adapter = DBAdapter.getInstance();
            ArrayList<ClassroomModel> classrooms;
            ArrayList<String> conditions = new ArrayList<>();
            ArrayList<String> params = new ArrayList<>();
            conditions.add("BEACON_ID = ?");
            params.add(String.valueOf(id));
            classrooms = adapter.getClassroom(conditions, params);
            if (!CommonUtil.isNullOrEmpty(classrooms)) {
                classroomModel = classrooms.get(0);
            }

            //出欠情報
            conditions.clear();
            params.clear();
            conditions.add("BEACON_ID = ?");
            // The lesson picked is the first one whose start and end include the current time at
            // both ends.
            conditions.add("START_DATE <= ?");
            conditions.add("END_DATE >= ?");
            params.add(String.valueOf(id));
            params.add(now);
            params.add(now);
            ArrayList<LessonInfoModel> lessons = adapter.getLessonInfo(conditions, params);
            if (!CommonUtil.isNullOrEmpty(lessons)) {
                lessonInfoModel = lessons.get(0);
            }

            if (lessonInfoModel != null) {
                //クリッカー情報
                conditions.clear();
                conditions.add("CLICKER_START_DATE <= ?");
                conditions.add("CLICKER_END_DATE >= ?");
                // Removing the beacon id leaves [now, now] to fill the two clicker conditions, so
                // the clicker conditions passed carry no beacon filter, only the time window.
                params.remove(0);
                ArrayList<ClickerModel> clickeres = adapter.getClicker(conditions, params);
                if (!CommonUtil.isNullOrEmpty(clickeres)) {
                    clickerModel = clickeres.get(0);
                }
            }
        }

        //キャンパス名
        if (classroomModel == null) {
            // With no classroom the building name stays empty, and settingButtonInfo reads that
            // empty name to disable the attendance and comment buttons.
            viewInfo.setCampusName(context.getString(R.string.IF03001));
            viewInfo.setBuildingName("");
            viewInfo.setClassroomName("");
        } else {
            viewInfo.setCampusName(classroomModel.getCampusName());
            viewInfo.setBuildingName(classroomModel.getBuildingName());
            viewInfo.setClassroomName(classroomModel.getClassroomName());
        }

        //コマ名
        viewInfo.setLessonNumber(context.getString(R.string.IF03004));
        // When there is no error and no current lesson, detections of other beacons with the
        // classroom UUID are deleted and only this beacon's row is kept. The delete uses the
        // beaconId field rather than the id resolved above, and it is skipped when no UUID is
        // stored or beaconId is 0.
        if (!isError && CommonUtil.isNull(lessonInfoModel)) {
            viewInfo.setLessonNumber(context.getString(R.string.IF03002));
            // 検知記録をリセットする
            DBAdapter dbAdapter = DBAdapter.getInstance();
            String beaconDetectUuid = dbAdapter.getClassoomUuid();
            if (!CommonUtil.isNullOrEmpty(beaconDetectUuid) && beaconId != 0) {
                ArrayList<String> args = new ArrayList<>();
                args.add(beaconDetectUuid);
                args.add(Integer.toString(beaconId));
                String wheres = "UUID like ? and BEACON_ID <> ?";
                dbAdapter.deleteData("beacon_detect", wheres, dbAdapter.createWhereArray(args));
            }
        } else if (lessonInfoModel != null) {
            viewInfo.setLessonNumber(CommonUtil.msgFormat(context.getString(R.string.format_lesson_number), lessonInfoModel.getLessonNumber()));
            viewInfo.setCourseName(lessonInfoModel.getCourseName());
            viewInfo.setTeacherName(CommonUtil.msgFormat(context.getString(R.string.format_teacher), lessonInfoModel.getTeacherName()));
            viewInfo.setAttendanceStartDate(lessonInfoModel.getAttendanceStartDate());
            viewInfo.setAttendanceEndDate(lessonInfoModel.getAttendanceEndDate());
            viewInfo.setBeLateStartDate(lessonInfoModel.getBeLateStartDate());
            viewInfo.setBeLateEndDate(lessonInfoModel.getBeLateEndDate());
        }
        // An error with no lesson, or an error during a forced update, shows IF03003. Otherwise
        // any unsent attendance history (SEND_FLG 0) shows IF03035, so an error with a lesson
        // found and no forced update also falls to that check.
        if (CommonUtil.isNull(lessonInfoModel) && isError) {
            //出欠APIでエラー発生
            viewInfo.setCautionMsg(context.getString(R.string.IF03003));
        } else if (updateLessonFlg && isError) {
            //出欠APIでエラー発生(画面更新時)
            viewInfo.setCautionMsg(context.getString(R.string.IF03003));
        } else {
            //未送信の出欠履歴有無を判定する
            if (DBAdapter.getInstance().getCount("lesson_history", "SEND_FLG = ?", new String[]{"0"}) > 0) {
                //未送信あり
                viewInfo.setCautionMsg(context.getString(R.string.IF03035));
            }
        }

        //授業ID
        if (lessonInfoModel != null) {
            viewInfo.setLessonId(lessonInfoModel.getLessonId());
            viewInfo.setStartDate(lessonInfoModel.getStartDate());
            viewInfo.setEndDate(lessonInfoModel.getEndDate());
            viewInfo.setCommentStartDate(lessonInfoModel.getCommentStartDate());
            viewInfo.setCommentEndDate(lessonInfoModel.getCommentEndDate());
        }

        // Must run after every field above is set, because it reads the building name, lesson id
        // and time windows back from viewInfo.
        this.settingButtonInfo(viewInfo, now, clickerModel);

        //業務画面の表示情報を更新のメッセージを送信する
        Intent intent = new Intent("beaconReceivedToLesson");
        // Receivers of beaconReceivedToLesson get the screen contents as a
        // ViewInfoForLessonActionParcelable under the viewInfo key.
        intent.putExtra("viewInfo", new ViewInfoForLessonActionParcelable(viewInfo));

        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.sendBroadcast(intent);
    }

    /**
     * 業務画面に表示するボタンの情報
     */
    private void settingButtonInfo(ViewInfoForLessonAction viewInfo, String now, ClickerModel clicker) {
        // Later checks overwrite earlier ones, so for attendance the last matching rule wins: 6
        // for history after the late window, then 5 for the late window, 2 while now is in the
        // attendance window, and 4 once history exists there. For example, history in the late
        // window and a current time inside an attendance window with no history there ends as 2.
        if (CommonUtil.isNullOrEmpty(viewInfo.getBuildingName())) {
            //出欠、コメントは押せない
            viewInfo.setAttendanceButtonStatus(0);
            viewInfo.setCommentButtonStatus(0);
        } else {
            viewInfo.setAttendanceButtonStatus(1);
            viewInfo.setCommentButtonStatus(1);
        }
        //クリッカーはグレーアウト
        viewInfo.setClickerButtonStatus(0);

        // Clicker details are filled in only while the network is up and an open clicker was
        // found, and so the clicker-answered check at the end only applies then.
        if (NetworkReceiver.getInstance().isConnectNetwork() && clicker != null) {
            //クリッカー情報の設定
            viewInfo.setClickerStartDate(clicker.getStartDate());
            viewInfo.setClickerEndDate(clicker.getEndDate());
            viewInfo.setQuestionNo(clicker.getQuestionNo());
            viewInfo.setAnswerCount(clicker.getAnswerCount());
            viewInfo.setClickerButtonStatus(2);
        }
        // Without a lesson id the buttons keep the 0 or 1 states set above, and the clicker keeps
        // 0 or 2.
        if (CommonUtil.isNullOrEmpty(viewInfo.getLessonId())) {
            //コマを特定できない場合はグレーアウト
            return;
        }
        // Each history count gets lesson id, history code, window start and window end in that
        // order; C01 goes with the attendance checks, C03 with the comment checks and C02 with the
        // clicker check.
        ArrayList<String> args = new ArrayList<>();
        //遅刻時間帯以降の出欠履歴
        if (!CommonUtil.isNullOrEmpty(viewInfo.getBeLateEndDate()) && !CommonUtil.isNullOrEmpty(viewInfo.getEndDate())) {
            args.add(viewInfo.getLessonId());
            args.add("C01");
            args.add(viewInfo.getBeLateEndDate());
            args.add(viewInfo.getEndDate());
            if (DBCommon.exeCountLessonHistoryInTime(args) > 0) {
                viewInfo.setAttendanceButtonStatus(6);
            }
        }
        //遅刻時間帯の出欠履歴
        if (!CommonUtil.isNullOrEmpty(viewInfo.getBeLateStartDate()) && !CommonUtil.isNullOrEmpty(viewInfo.getBeLateEndDate())) {
            args.clear();
            args.add(viewInfo.getLessonId());
            args.add("C01");
            args.add(viewInfo.getBeLateStartDate());
            args.add(viewInfo.getBeLateEndDate());
            if (DBCommon.exeCountLessonHistoryInTime(args) > 0) {
                viewInfo.setAttendanceButtonStatus(5);
            }
        }
        //出欠受付時間内
        if (!CommonUtil.isNullOrEmpty(viewInfo.getAttendanceStartDate()) && !CommonUtil.isNullOrEmpty(viewInfo.getAttendanceEndDate())) {
            if (this.isInTime(now, viewInfo.getAttendanceStartDate(), viewInfo.getAttendanceEndDate())) {
                viewInfo.setAttendanceButtonStatus(2);
            }
            //出欠連絡済み
            args.clear();
            args.add(viewInfo.getLessonId());
            args.add("C01");
            args.add(viewInfo.getAttendanceStartDate());
            args.add(viewInfo.getAttendanceEndDate());
            if (DBCommon.exeCountLessonHistoryInTime(args) > 0)
                viewInfo.setAttendanceButtonStatus(4);
        }
        //コメント入力可能
        if (!CommonUtil.isNullOrEmpty(viewInfo.getCommentStartDate()) && !CommonUtil.isNullOrEmpty(viewInfo.getCommentEndDate())) {
            // The comment status becomes 2 inside its window and 3 once a comment history exists
            // in it, with 3 winning when both apply.
            if (this.isInTime(now, viewInfo.getCommentStartDate(), viewInfo.getCommentEndDate())) {
                viewInfo.setCommentButtonStatus(2);
            }
            //コメント入力済み
            args.clear();
            args.add(viewInfo.getLessonId());
            args.add("C03");
            args.add(viewInfo.getCommentStartDate());
            args.add(viewInfo.getCommentEndDate());
            if (DBCommon.exeCountLessonHistoryInTime(args) > 0)
                viewInfo.setCommentButtonStatus(3);
        }
        //クリッカー回答済み
        if (!CommonUtil.isNullOrEmpty(viewInfo.getClickerStartDate()) && !CommonUtil.isNullOrEmpty(viewInfo.getClickerEndDate())) {
            args.clear();
            args.add(viewInfo.getLessonId());
            args.add("C02");
            args.add(viewInfo.getClickerStartDate());
            args.add(viewInfo.getClickerEndDate());
            if (DBCommon.exeCountLessonHistoryInTime(args) > 0)
                viewInfo.setClickerButtonStatus(3);
        }
    }

    /**
     * 指定時刻が範囲内か否かの判定
     */
    private boolean isInTime(String target, String since, String until) {
        // Compares strings, inclusive at both ends, so it orders correctly only when all three
        // share one fixed-width, most-significant-first format; in that form 09:05 falls between
        // 09:00 and 09:10.
        return target.compareTo(since) >= 0 && target.compareTo(until) <= 0;
    }

    /**
     * 指定ビーコンの指定日時時点の出欠情報を取得する
     */
    public LessonInfoModel getLatestLessonActionModel(int beaconId, String now) {
        // Runs the same lesson query as sendUpdateLessonActionView: the first lesson for the
        // beacon whose start and end include now, or null.
        ArrayList<String> conditions = new ArrayList<>();
        ArrayList<String> params = new ArrayList<>();
        conditions.add("BEACON_ID = ?");
        conditions.add("START_DATE <= ?");
        conditions.add("END_DATE >= ?");
        params.add(String.valueOf(beaconId));
        params.add(now);
        params.add(now);
        ArrayList<LessonInfoModel> lessons = DBAdapter.getInstance().getLessonInfo(conditions, params);
        if (!CommonUtil.isNullOrEmpty(lessons)) {
            return lessons.get(0);
        }
        return null;
    }

    /**
     * 業務画面を表示するトリガーとなったビーコン情報を取得する
     */
    public BeaconDetectedModel getLatestDetectedBeaconModel() {
        // Takes the first row from getLessonActionBeaconDetect and stamps the returned model with
        // the current time; the result is null when there are no rows.
        ArrayList<BeaconDetectedModel> detected = DBAdapter.getInstance().getLessonActionBeaconDetect();
        BeaconDetectedModel model = null;
        if (!CommonUtil.isNullOrEmpty(detected)) {
            model = detected.get(0);
            model.setDetectDate(CommonUtil.getStrNowDateTime());
        }
        return model;
    }

    /**
     * 現在業務画面表示中か否か
     */
    private boolean displayingLessonAction() {
        // Compares the exact class of the displayed context, so a subclass of LessonActionActivity
        // would not count; a null display context gives false.
        ObiconApplication application = ObiconApplication.getInstance();
        return application.getDisplayContext() != null && application.getDisplayContext().getClass()
                .equals(LessonActionActivity.class);
    }
}
