/*
 * Drives the lesson screen: it shows where and what the current lesson is, its attendance and late
 * windows, and buttons for attendance, comments, the clicker and history. Lesson data arrives by
 * local broadcast: BeaconReceivedResultReceiver swaps in a new viewInfo and posts setView, which
 * draws the screen and may start an automatic attendance send. A send goes through
 * SendAttendanceController. Its callback writes a history row to the local DB, then either fetches
 * the lesson again through BeaconReceivedController or opens the result screen. The two flags
 * sendingAttendance and autoSendingAttendance are shared by all these paths: while either is set,
 * broadcasts that would redraw the screen are ignored.
 */
package jp.belnonex.campuseme.tokoha.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import jp.belnonex.campuseme.tokoha.Model.BeaconDetectedModel;
import jp.belnonex.campuseme.tokoha.Model.LessonHistoryModelForApp;
import jp.belnonex.campuseme.tokoha.Model.LessonInfoModel;
import jp.belnonex.campuseme.tokoha.Model.ViewInfoForLessonAction;
import jp.belnonex.campuseme.tokoha.Model.ViewInfoForLessonActionParcelable;
import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.application.ObiconApplication;
import jp.belnonex.campuseme.tokoha.controller.BeaconReceivedController;
import jp.belnonex.campuseme.tokoha.controller.ControllerInterface;
import jp.belnonex.campuseme.tokoha.controller.SendAttendanceController;
import jp.belnonex.campuseme.tokoha.db.DBAdapter;
import jp.belnonex.campuseme.tokoha.enumerate.ApiNameEnum;
import jp.belnonex.campuseme.tokoha.ibeacon.BeaconDetect;
import jp.belnonex.campuseme.tokoha.ibeacon.BeaconNotDetect;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;

/**
 * Acts as the ControllerInterface callback target for both controllers it creates, and as the
 * single click listener for five buttons, which onClick tells apart by reference.
 */
public class LessonActionActivity extends AppCompatActivity implements ControllerInterface, View.OnClickListener {
    // 画面項目*******************************************************************************************
    // 更新ボタン
    private Button refreshButton;
    // 出席ボタン
    private Button attendanceButton;
    // 質問・コメントボタン
    private Button commentButton;
    // クリッカーボタン
    private Button clickerButton;
    // 履歴一覧ボタン
    private Button lessonHistoryButton;
    // 出席時間レイアウト
    private LinearLayout attendanceTimeLayout;
    // 遅刻時間レイアウト
    private LinearLayout beLateTimeLayout;
    // 出席時間
    private TextView attendanceTimeView;
    // 遅刻時間
    private TextView beLateTimeView;
    // キャンパス名
    private TextView campusNameView;
    // 建物名
    private TextView buildingNameView;
    // 教室名
    private TextView classroomNameView;
    // 授業回
    private TextView lessonNumberView;
    // 授業名
    private TextView courseNameView;
    // 担当教員
    private TextView teacherNameView;
    // ビーコン未検知注意レイアウト
    private LinearLayout cautionLayout;
    // ビーコン未検知注意
    private TextView cautionView;
    // waitView
    private RelativeLayout waitView;
    // 出席ボタンアイコン
    private ImageView attendanceImage;
    // 質問・コメントボタンアイコン
    private ImageView commentImage;
    // クリッカーボタンアイコン
    private ImageView clickerImage;
    // クリッカーテキスト
    private TextView clickerTitleTextView;
    // 出席ボタンテキスト
    private TextView attendanceStatusTextView;
    // コメントボタンテキスト
    private TextView commentStatusTextView;
    // クリッカーボタンテキスト
    private TextView clickerStatusTextView;
    // Beacon検知中
    private LinearLayout detectBeaconView;
    // Beacon検知中Label
    private LinearLayout detectBeaconLabel;
    // BeaconReset
    private Button beaconResetButton;

    // 変数*****************************************************************************************
    // 授業画面表示情報
    private ViewInfoForLessonAction viewInfo;
    // 出席連携フラグ
    private boolean sendingAttendance;
    // 出席自動連携フラグ
    private boolean autoSendingAttendance;
    // 授業情報受信レシーバ
    private BeaconReceivedResultReceiver beaconReceivedResultReceiver;
    //  授業画面更新レシーバ
    private RefreshLessonActivityReceiver refreshLessonActivityReceiver;
    // ビーコンステータス更新レシーバ
    private ChangeBeaconStatusViewReceiver changeBeaconStatusViewReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_action);
        // Both flags start cleared, so isDisplayLesonAction can pass once this screen is the
        // application's display context.
        sendingAttendance = false;
        autoSendingAttendance = false;
        setToolbar();
        // Must run before any view field is used, including the visibility and tag calls just
        // below.
        setFindViewById();

        // Nothing in this class shows these two panels again, so setView still updates the comment
        // and clicker buttons while they stay hidden.
        findViewById(R.id.view_comment).setVisibility(View.GONE);
        findViewById(R.id.view_clicker).setVisibility(View.GONE);

        // setting image bind.
        attendanceImage.setTag("0");
        commentImage.setTag("0");
        clickerImage.setTag("0");

        // 出席情報受信レシーバの登録
        IntentFilter intentFilter = new IntentFilter("beaconReceivedToLesson");
        this.beaconReceivedResultReceiver = new BeaconReceivedResultReceiver();
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside this app; the
        // action string must match the sender's exactly.
        ContextCompat.registerReceiver(this, beaconReceivedResultReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // 画面更新レシーバの登録
        intentFilter = new IntentFilter("refreshRessonAction");
        // The action name is matched character for character, so its spelling must stay identical
        // to the one the broadcaster uses.
        this.refreshLessonActivityReceiver = new RefreshLessonActivityReceiver();
        ContextCompat.registerReceiver(this, refreshLessonActivityReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // ビーコンステータス更新レシーバの登録
        intentFilter = new IntentFilter("changeBeaconStatusView");
        this.changeBeaconStatusViewReceiver = new ChangeBeaconStatusViewReceiver();
        ContextCompat.registerReceiver(this, changeBeaconStatusViewReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // 画面更新する
        new BeaconDetect(this).judgeCallApi(false, false, false);
        // Every listener here funnels into onClick, which compares the clicked view against the
        // fields, so these buttons must be the same instances held in the fields.
        refreshButton.setOnClickListener(this);
        attendanceButton.setOnClickListener(this);
        commentButton.setOnClickListener(this);
        clickerButton.setOnClickListener(this);
        lessonHistoryButton.setOnClickListener(this);
        // The reset button has its own listener and never passes through onClick.
        beaconResetButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                resetBeaconButtonClick();
            }
        });
    }


    /* *************************************************************************
     * イベントメソッド
     * *******************************************************************************/


    @Override
    protected void onStart() {
        // Redraws the beacon indicator before new data arrives; while viewInfo is still null,
        // changeBeaconStatusView guards its own viewInfo writes.
        super.onStart();

        // ビーコン検知状態の画面を更新する
        changeBeaconStatusView();

        // The loader stays visible until something in this class hides it: setView's delayed call,
        // an auth error, a failed local insert, the move to the result screen or the end of a
        // beacon reset.
        waitView.setVisibility(View.VISIBLE);
        BeaconDetect beaconDetect = new BeaconDetect(this);
        // Asks BeaconDetect to process the most recently detected beacon again, so the lesson
        // shown is refreshed each time the screen returns to the foreground.
        beaconDetect.afterDidRangeBeacons(beaconDetect.getLatestDetectedBeaconModel(), false);

    }

    @Override
    protected void onDestroy() {
        // Unregisters the three receivers registered in onCreate.
        super.onDestroy();

        // 出席レシーバの登録を解除する
        try {
            // Each receiver has its own try, so an IllegalArgumentException for one receiver that
            // is not registered still lets the other two be unregistered.
            unregisterReceiver(beaconReceivedResultReceiver);
        } catch(IllegalArgumentException e) {
            e.printStackTrace();
        }

        // 画面更新レシーバの登録解除
        try {
            unregisterReceiver(refreshLessonActivityReceiver);
        } catch(IllegalArgumentException e) {
            e.printStackTrace();
        }

        // ビーコンステータス更新レシーバの登録解除
        try {
            unregisterReceiver(changeBeaconStatusViewReceiver);
        } catch(IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * 現在この授業画面が表示されているか
     * @return
     */
    private boolean isDisplayLesonAction() {
        // Returns true only when the application's display context is a LessonActionActivity and
        // neither a manual nor an automatic send is in flight. The receivers use this to keep a
        // broadcast from replacing viewInfo or redrawing the screen in the middle of a send.
        final ObiconApplication application = ObiconApplication.getInstance();
        return ((application.getDisplayContext() != null)
                &&
                (application.getDisplayContext().getClass().equals(LessonActionActivity.class))
                &&
                (sendingAttendance == false)
                &&
                (autoSendingAttendance == false));
    }

    @Override
    public void onClick(View v) {
        // The refresh path shows the loader first; it is hidden again once setView runs.
        if(v == refreshButton) {
            // 最新を再取得
            waitView.setVisibility(View.VISIBLE);
            BeaconDetect beaconDetect = new BeaconDetect(this);
            BeaconDetectedModel beaconModel = beaconDetect.getLatestDetectedBeaconModel();
            // With a known beacon, its id is set on the detector before the call; without one, the
            // flags passed are all false.
            if (beaconModel != null) {
                beaconDetect.setBeaconId(beaconModel.getBeaconId());
                beaconDetect.judgeCallApi(true, true, false);
            } else {
                // With no beacon detected yet, the screen is redrawn from local data, which hides
                // the loader.
                beaconDetect.judgeCallApi(false, false, false);
            }
        }
        else if(v == attendanceButton) {
            // 出席報告を行う
            if (autoSendingAttendance == false) {
                // A tap during an automatic send leaves sendingAttendance false, so only manual
                // sends block the back key in onKeyDown.
                sendingAttendance = true;
            }
            waitView.setVisibility(View.VISIBLE);
            // The timestamp is stored in viewInfo before sending because exeInsertAttendance and
            // goAttendanceResultActivity both read it later from viewInfo, not from the send call.
            viewInfo.setActionDate(CommonUtil.getStrNowDateTime());
            reportSendAttendance(viewInfo.getBeaconId(), viewInfo.getActionDate());
        }
        else if(v == commentButton) {
            // コメント入力画面に遷移する
            viewInfo.setActionDate(CommonUtil.getStrNowDateTime());
            // The fresh action date travels to the comment screen inside the parcel built from
            // viewInfo.
            goCommentAcceptActivity();
        }
        else if(v == clickerButton) {
            // クリッカー回答・集計結果画面に遷移する
            viewInfo.setActionDate(CommonUtil.getStrNowDateTime());
            // Opens the clicker screen only while the action date falls between the clicker start
            // and end dates that isTimeIn checks.
            if (CommonUtil.isTimeIn(viewInfo.getActionDate(), viewInfo.getClickerStartDate(), viewInfo.getClickerEndDate())) {
                goClickerAcceptActivity();
            } else {
                // Outside the window, the user sees the EF03001 message and the screen is redrawn
                // from the latest detected beacon, so the clicker button can pick up its current
                // state.
                CommonUtil.showDialogOk(this, "", getString(R.string.EF03001));
                waitView.setVisibility(View.VISIBLE);
                BeaconDetect beaconDetect = new BeaconDetect(this);
                beaconDetect.afterDidRangeBeacons(beaconDetect.getLatestDetectedBeaconModel(), false);
            }
        }
        else if(v == lessonHistoryButton) {
            // 履歴一覧画面に遷移する
            goLessonHistoryActivity();
        }
    }


    /* *************************************************************************
     * オーバーライドメソッド
     * *******************************************************************************/

    private void reportSendAttendance(int targetBeaconId, String actionTime ) {
        // Parameters are passed as strings in the order beacon id, action time, lesson id; the
        // controller reports back through onFinishDataFile.
        new SendAttendanceController(this, this).execute( new String[]{String.valueOf(targetBeaconId), actionTime, viewInfo.getLessonId()});
    }

    /**
     * 出席履歴をローカルDBに登録する
     */
    private boolean exeInsertAttendance(int sendStatus, String actionTime) {
        // Builds one history row with action type code "C01", the same code autoSendAttendance
        // counts to avoid sending twice. sendStatus is 1 after a send without an error code and 0
        // otherwise; the remaining fields copy what the screen is showing.
        LessonHistoryModelForApp lessonHistory = new LessonHistoryModelForApp(0, "C01", viewInfo.getLessonId(), sendStatus, actionTime,
                viewInfo.getCampusName(), viewInfo.getBuildingName(), viewInfo.getClassroomName(),
                viewInfo.getCourseName(), viewInfo.getLessonNumber(), viewInfo.getTeacherName(), "", "", "",
                viewInfo.getBeaconId(), 0);
        // The boolean result decides in onFinishDataFile whether the flow goes on or stops with
        // the EF99011 dialog.
        return DBAdapter.getInstance().insertLessonHistoryFromApp(lessonHistory);
    }


    @Override
    public void onFinishDataFile(ApiNameEnum apiName, String errorCode, String message) {

        // An auth error stops here for every API, before the switch, so no history row is written
        // for that send.
        if (!CommonUtil.isNullOrEmpty(errorCode)
            && errorCode.equals("ERROR_CD_AUTH")) {
            CommonUtil.showAccessTokenErrorDialog(this);
            waitView.setVisibility(View.GONE);
            // Clears both send flags, so the back key is not left blocked after the token error
            // dialog and the screen takes later updates again.
            sendingAttendance = false;
            autoSendingAttendance = false;
            return;
        }

        // Only A0301_SEND_ATTENDANCE is handled; any other API name is ignored.
        switch (apiName) {
            case A0301_SEND_ATTENDANCE:

                // A failed send is still recorded locally with status 0, and the row is counted by
                // autoSendAttendance's duplicate check, because that check does not filter on send
                // status.
                boolean insertResult = false;
                if (CommonUtil.isNullOrEmpty(errorCode)) {
                    insertResult = exeInsertAttendance(1, viewInfo.getActionDate());
                } else {
                    insertResult = exeInsertAttendance(0, viewInfo.getActionDate());
                }
                // If the local insert fails, no result screen opens. The loader is hidden and both
                // send flags are cleared so the back key works and the screen takes updates again.
                if (!insertResult) {
                    CommonUtil.showDialogOk(LessonActionActivity.this, getString(R.string.alert_title_error), getString(R.string.EF99011));
                    waitView.setVisibility(View.GONE);
                    sendingAttendance = false;
                    autoSendingAttendance = false;
                    return;
                }

                // 授業終了前でかつ出席報告が正常の場合は、授業情報を再取得する
                if (CommonUtil.isNullOrEmpty(errorCode)) {
                    // The dates are compared as strings, which orders them correctly only while
                    // both share the same fixed-width layout from CommonUtil.getStrNowDateTime.
                    String nowActionDate = CommonUtil.getStrNowDateTime();
                    // Example: a successful send at or before the lesson end date triggers a fresh
                    // lesson fetch. A send after the end, a send with an error code, or a missing
                    // end date goes straight to the result step.
                    if (viewInfo.getEndDate() != null && nowActionDate.compareTo(viewInfo.getEndDate()) <= 0) {
                        // The arguments are the beacon id, "1", "0", "0" and the current time. The
                        // answer comes back through onFinishDataFileHasResult, which then calls
                        // goAttendanceResultActivity.
                        new BeaconReceivedController(this, viewInfo.getLessonId(), this).execute(
                            String.valueOf(viewInfo.getBeaconId()),
                            "1",
                            "0",
                            "0",
                            nowActionDate
                        );
                        // Leaves the switch without calling goAttendanceResultActivity here, so
                        // the result step runs only once, from onFinishDataFileHasResult.
                        break;
                    }
                }
                // Reached on an error code or after the lesson end; the error code decides the
                // result status shown.
                goAttendanceResultActivity(errorCode);
                break;
            default:
                break;
        }
    }

    @Override
    public void onFinishDataFileHasResult(ApiNameEnum apiName, String errorCode, String message, Object result) {

        // On an auth error, only the token dialog is shown and the loader hidden; the result step
        // is skipped.
        if (!CommonUtil.isNullOrEmpty(errorCode)
                && errorCode.equals("ERROR_CD_AUTH")) {
            CommonUtil.showAccessTokenErrorDialog(this);
            waitView.setVisibility(View.GONE);
            return;
        }

        // 最新の授業情報を取得する
        BeaconDetect beaconDetect = new BeaconDetect(this);
        // Looks up the stored lesson for the beacon and the stamped action date, so the result is
        // classified against the newest attendance and late windows.
        LessonInfoModel latestLessonInfo = beaconDetect.getLatestLessonActionModel(viewInfo.getBeaconId(), viewInfo.getActionDate());
        // If no lesson is found, viewInfo keeps its earlier window dates and the classification
        // uses those.
        if (latestLessonInfo != null) {
            // 表示用授業情報に出欠時間をセットする
            viewInfo.setAttendanceStartDate(latestLessonInfo.getAttendanceStartDate());
            viewInfo.setAttendanceEndDate(latestLessonInfo.getAttendanceEndDate());
            viewInfo.setBeLateStartDate(latestLessonInfo.getBeLateStartDate());
            viewInfo.setBeLateEndDate(latestLessonInfo.getBeLateEndDate());
        }

        // A null error code makes goAttendanceResultActivity choose between statuses 1 to 4 from
        // the lesson id and the windows.
        goAttendanceResultActivity(null);

    }


    /* *************************************************************************
     * プライベートメソッド
     * *******************************************************************************/

    /**
     * 画面を更新する
     */
    private void setView() {
        // キャンパス名
        campusNameView.setText(viewInfo.getCampusName());

        // 建物名
        if (CommonUtil.isNullOrEmpty(viewInfo.getBuildingName())) {
            // Empty or null location and course fields hide their view rather than showing blank
            // text; each non-empty branch sets visibility back to VISIBLE because views are reused
            // across redraws.
            buildingNameView.setVisibility(View.GONE);
        } else {
            buildingNameView.setText(viewInfo.getBuildingName());
            buildingNameView.setVisibility(View.VISIBLE);
        }

        // 教室名
        if (CommonUtil.isNullOrEmpty(viewInfo.getClassroomName())) {
            classroomNameView.setVisibility(View.GONE);
        } else {
            classroomNameView.setText(viewInfo.getClassroomName());
            classroomNameView.setVisibility(View.VISIBLE);
        }

        // キャンパス名がIF03001の場合は更新ボタン非表示
        if (viewInfo.getCampusName().equals(getString(R.string.IF03001))) {
            refreshButton.setVisibility(View.GONE);
        } else {
            refreshButton.setVisibility(View.VISIBLE);
        }

        // 授業回
        lessonNumberView.setText(viewInfo.getLessonNumber());

        // 授業名
        if (CommonUtil.isNullOrEmpty(viewInfo.getCourseName())) {
            courseNameView.setVisibility(View.GONE);
        } else {
            courseNameView.setText(viewInfo.getCourseName());
            courseNameView.setVisibility(View.VISIBLE);
        }

        // 担当教員
        if (CommonUtil.isNullOrEmpty(viewInfo.getTeacherName())) {
            teacherNameView.setVisibility(View.GONE);
        } else {
            teacherNameView.setText(viewInfo.getTeacherName());
            teacherNameView.setVisibility(View.VISIBLE);
        }

        // 出席時間
        if (CommonUtil.isNullOrEmpty(viewInfo.getAttendanceStartDate()) && CommonUtil.isNullOrEmpty(viewInfo.getAttendanceEndDate())) {
            attendanceTimeLayout.setVisibility(View.GONE);
        } else {
            // substring(11,16) takes the five characters at indexes 11 to 15. With a "yyyy-MM-dd
            // HH:mm:ss" layout that gives the HH:mm part, so the view reads as a start time to an
            // end time.
            attendanceTimeView.setText(CommonUtil.msgFormat(
                            getString(R.string.format_time_from_to),
                            viewInfo.getAttendanceStartDate().substring(11,16),
                            viewInfo.getAttendanceEndDate().substring(11,16)));
            attendanceTimeLayout.setVisibility(View.VISIBLE);
        }

        // 遅刻時間
        if (CommonUtil.isNullOrEmpty(viewInfo.getBeLateStartDate()) && CommonUtil.isNullOrEmpty(viewInfo.getBeLateEndDate())) {
            beLateTimeLayout.setVisibility(View.GONE);
        } else {
            beLateTimeView.setText(CommonUtil.msgFormat(
                    getString(R.string.format_time_from_to),
                    viewInfo.getBeLateStartDate().substring(11, 16),
                    viewInfo.getBeLateEndDate().substring(11, 16)));
            beLateTimeLayout.setVisibility(View.VISIBLE);
        }

        // ビーコン未検知注意
        if (CommonUtil.isNullOrEmpty(viewInfo.getCautionMsg())) {
            cautionLayout.setVisibility(View.GONE);
        } else {
            cautionView.setText(viewInfo.getCautionMsg());
            cautionLayout.setVisibility(View.VISIBLE);
        }

        // 登録済フラグのテキストは通常処理で非表示にする
        attendanceStatusTextView.setVisibility(View.GONE);
        // All three status labels are hidden first, so after the switches below only the labels
        // that match the current states are visible.
        commentStatusTextView.setVisibility(View.GONE);
        clickerStatusTextView.setVisibility(View.GONE);

        // クリッカーテキストは通常の値とする
        clickerTitleTextView.setText(getString(R.string.menu_clicker_default));


        /*
         * ボタン毎の状態に応じた処理を行う
         */
        switch(viewInfo.getAttendanceButtonStatus()) {
            // Attendance status: 0 disables the button; 1 enables it; 2 enables it and blinks the
            // icon. Statuses 4, 5 and 6 enable it and show the IF03006, IF03007 or IF03036 label.
            // Any other value, such as 3, leaves the button as it was.
            case 0:
                attendanceButton.setEnabled(false);
                attendanceImage.clearAnimation();
                break;
            case 1:
                attendanceButton.setEnabled(true);
                attendanceImage.clearAnimation();
                break;
            case 2:
                attendanceButton.setEnabled(true);
                // blinkImage does nothing if the icon already has an animation, so redrawing with
                // status 2 does not restart a blink that is running.
                blinkImage(attendanceImage);
                break;
            case 4:
                attendanceButton.setEnabled(true);
                attendanceStatusTextView.setVisibility(View.VISIBLE);
                attendanceStatusTextView.setText(getString(R.string.IF03006));
                attendanceImage.clearAnimation();
                break;
            case 5:
                attendanceButton.setEnabled(true);
                attendanceStatusTextView.setVisibility(View.VISIBLE);
                attendanceStatusTextView.setText(getString(R.string.IF03007));
                attendanceImage.clearAnimation();
                break;
            case 6:
                attendanceButton.setEnabled(true);
                attendanceStatusTextView.setVisibility(View.VISIBLE);
                attendanceStatusTextView.setText(getString(R.string.IF03036));
                attendanceImage.clearAnimation();
                break;
            default:
                break;
        }

        /*
         * ボタン毎の状態に応じた処理を行う
         */
        switch(viewInfo.getCommentButtonStatus()) {
            // Comment status: 0 disables, 1 enables, 2 enables and blinks. Status 3 shows the
            // status label without setting its text, so the label keeps whatever text the layout
            // gives it.
            case 0:
                commentButton.setEnabled(false);
                commentImage.clearAnimation();
                break;
            case 1:
                commentButton.setEnabled(true);
                commentImage.clearAnimation();
                break;
            case 2:
                commentButton.setEnabled(true);
                blinkImage(commentImage);
                break;
            case 3:
                commentButton.setEnabled(true);
                commentStatusTextView.setVisibility(View.VISIBLE);
                commentImage.clearAnimation();
                break;
            default:
                break;
        }

        /*
         * ボタン毎の状態に応じた処理を行う
         */
        switch(viewInfo.getClickerButtonStatus()) {
            // Clicker status has no case 1, so that value leaves the button untouched. Status 2
            // always puts the question number into the title; status 3 does so only when a number
            // is present.
            case 0:
                clickerButton.setEnabled(false);
                clickerImage.clearAnimation();
                break;
            case 2:
                clickerButton.setEnabled(true);
                clickerTitleTextView.setText(CommonUtil.msgFormat(getString(R.string.format_menu_clicker), viewInfo.getQuestionNo()));
                blinkImage(clickerImage);
                break;
            case 3:
                clickerButton.setEnabled(true);
                clickerStatusTextView.setVisibility(View.VISIBLE);
                if (!CommonUtil.isNullOrEmpty(viewInfo.getQuestionNo())) {
                    clickerTitleTextView.setText(CommonUtil.msgFormat(getString(R.string.format_menu_clicker), viewInfo.getQuestionNo()));
                }
                clickerImage.clearAnimation();
                break;
            default:
                break;
        }

        // ビーコンステータスを更新する
        changeBeaconStatusView();

        // 出席報告を行う
        autoSendAttendance();

        // いったんはローダーを消す
        stopLateWaitView();
    }

    /**
     * ビーコンステータスを更新する
     */
    private void changeBeaconStatusView() {

        // 授業画面表示中のみ処理する
        if (!isDisplayLesonAction()) {
            // Skipped during a send or when another screen is on display, so the caution area
            // cannot change under the send flow.
            return;
        }

        // While the app is monitoring a beacon region, the indicator is shown and blinks;
        // otherwise it stops and the not-detected caution is shown.
        if (ObiconApplication.getInstance().isMonitoringRegion()) {
            detectBeaconView.setVisibility(View.VISIBLE);
            blinkImage(detectBeaconLabel);

            // ビーコン未検知メッセージ表示中の場合, メッセージクリア
            if (cautionView.getText().equals(getString(R.string.IF03023))) {
                cautionLayout.setVisibility(View.GONE);
                // viewInfo can still be null when this runs from onStart before the first
                // broadcast, hence the check.
                if (viewInfo != null) {
                    viewInfo.setCautionMsg(null);
                }
            }
        } else {
            // clearAnimation removes the blink animation, which also ends the restart loop in
            // BlinkAnimationListener.
            detectBeaconLabel.clearAnimation();
            detectBeaconView.setVisibility(View.GONE);

            // 画面更新でメッセージが消えるので注意メッセージ文は設定する
            if (viewInfo != null) {
                // setView redraws the caution from viewInfo, so the message is stored there as
                // well as on the view.
                viewInfo.setCautionMsg(getString(R.string.IF03023));
            }

            cautionView.setText(getString(R.string.IF03023));
            cautionLayout.setVisibility(View.VISIBLE);
        }

    }

    // 画像点滅
    private void blinkImage(View view) {
        // Any animation already attached means the view is blinking, so a second blink loop is
        // never stacked on the same view.
        if (view.getAnimation() != null) {
            return;
        } else {
            // Fades from full opacity to 0.1 over 400 ms, then reverses once, giving an 800 ms
            // flash; the listener repeats it.
            Animation blinkAnim = new AlphaAnimation(1, 0.1f);
            blinkAnim.setDuration(400L);
            blinkAnim.setRepeatCount(1);
            blinkAnim.setRepeatMode(Animation.REVERSE);
            BlinkAnimationListener blinkAnimationListener = new BlinkAnimationListener();
            blinkAnimationListener.setView(view);
            blinkAnim.setAnimationListener(blinkAnimationListener);
            view.startAnimation(blinkAnim);
        }
    }

    /**
     * 1.5秒後にローダー終了
     */
    private void stopLateWaitView() {
        // Posts to the main looper so the view change happens on the UI thread; the loader stays
        // up for 1500 ms after setView finishes.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                waitView.setVisibility(View.GONE);
                                                            }
                                                        }, 1500
        );
    }

    /**
     * Keeps a blink running until the view loses its animation. Timeline: an 800 ms flash, a 1600
     * ms pause, another 800 ms flash, so one flash every 2400 ms.
     */
    private class BlinkAnimationListener implements Animation.AnimationListener {

        /**
         * Set through setView before the animation starts; onAnimationEnd uses it without a null
         * check.
         */
        View view;

        private void setView(View view) {
            this.view =view;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The offset adds the 1600 ms pause before the next fade-out. The restart happens only
            // if the view still holds an animation, so clearAnimation elsewhere stops the loop.
            animation.setStartOffset(1600L);
            if (view.getAnimation() != null) {
                view.startAnimation(animation);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // Clears the pause for the reverse half, so the fade-in follows the fade-out with no
            // gap.
            animation.setStartOffset(0);

        }

    }

    /**
     * ツールバーのセットアップメソッド
     */
    private void setToolbar() {
        Toolbar toolbar = (Toolbar) findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );
        // Must come after setSupportActionBar, which installs the toolbar that getSupportActionBar
        // returns.
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        getSupportActionBar().setHomeButtonEnabled( true );
        getSupportActionBar().setDisplayShowCustomEnabled( true );
    }

    /**
     * オプションメニューを選択された時のメソッド
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch ( item.getItemId() ){
            // The toolbar's up arrow simply finishes this screen and returns to the previous one.
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * 端末のバックキーを押した時のメソッド
     */
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {

        // 出席連携中はバックキーを無効にする
        if( keyCode == KeyEvent.KEYCODE_BACK && sendingAttendance == true ) {
            // Skipping super keeps the back key from closing the screen during a manual send; an
            // automatic send alone does not set this flag.
            return false;
        }
        return super.onKeyDown( keyCode, event );
    }


    /**
     * Redraws the beacon indicator whenever the changeBeaconStatusView broadcast arrives;
     * changeBeaconStatusView runs its own display check.
     */
    private class ChangeBeaconStatusViewReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // beaconステータス表示更新
            Handler handler = new Handler(Looper.getMainLooper());
            // Posting to the main looper runs the redraw after onReceive returns, on the UI
            // thread.
            handler.post(new Runnable(){
                @Override
                public void run() {
                    changeBeaconStatusView();
                }
            });
        }
    }

    /**
     * Re-runs beacon processing for the latest detected beacon on a refreshRessonAction broadcast,
     * unless a send is running or another screen is on display.
     */
    private class RefreshLessonActivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // 表示されていない場合はreturn
            if (!isDisplayLesonAction()) return;

            // The loader is shown only when the sender sets the "showWaitView" extra to true; when
            // it is missing, the default is false.
            if (intent.getBooleanExtra("showWaitView", false)) {
                waitView.setVisibility(View.VISIBLE);
            }

            BeaconDetect beaconDetect = new BeaconDetect(context);
            beaconDetect.afterDidRangeBeacons(beaconDetect.getLatestDetectedBeaconModel(), false);
        }
    }

    /**
     * Receives new lesson data for the screen; ignored while a send is running so viewInfo cannot
     * change mid-send.
     */
    private class BeaconReceivedResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // 表示されていない場合はreturn
            if (!isDisplayLesonAction()) return;

            // The sender must attach a ViewInfoForLessonActionParcelable under "viewInfo"; without
            // it, getViewInfo is called on null.
            ViewInfoForLessonActionParcelable viewInfoParcelable = intent.getParcelableExtra("viewInfo");
            // viewInfo is replaced at once, but drawing waits for the posted setView below.
            viewInfo = viewInfoParcelable.getViewInfo();

            // 画面更新
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable(){
                @Override
                public void run() {
                    setView();
                }
            });

        }
    }

    /**
     * フィールドIDのセットアップメソッド
     */
    private void setFindViewById() {

        // 画面項目のセットアップ
        refreshButton = (Button) findViewById(R.id.button_refresh);
        // Each cast assumes the matching view type in activity_lesson_action; a missing id leaves
        // the field null and fails where it is first used.
        attendanceButton = (Button) findViewById(R.id.button_attendance);
        commentButton = (Button) findViewById(R.id.button_comment);
        clickerButton = (Button) findViewById(R.id.button_clicker);
        lessonHistoryButton = (Button) findViewById(R.id.lesson_history_button);
        attendanceTimeLayout = (LinearLayout) findViewById(R.id.attendance_time_layout);
        beLateTimeLayout = (LinearLayout) findViewById(R.id.be_late_time_layout);
        attendanceTimeView = (TextView) findViewById(R.id.attendance_time_view);
        beLateTimeView = (TextView) findViewById(R.id.be_late_time_view);
        campusNameView = (TextView) findViewById(R.id.campus_name_view);
        buildingNameView = (TextView) findViewById(R.id.building_name_view);
        classroomNameView = (TextView) findViewById(R.id.classroom_name_view);
        lessonNumberView = (TextView) findViewById(R.id.lesson_number_view);
        courseNameView = (TextView) findViewById(R.id.course_name_view);
        teacherNameView = (TextView) findViewById(R.id.teacher_name_view);
        cautionLayout = (LinearLayout) findViewById(R.id.caution_layout);
        cautionView = (TextView) findViewById(R.id.caution_view);
        waitView = (RelativeLayout) findViewById(R.id.wait_view);
        attendanceImage = (ImageView) findViewById(R.id.image_attendance);
        commentImage = (ImageView) findViewById(R.id.image_comment);
        clickerImage = (ImageView) findViewById(R.id.image_clicker);
        clickerTitleTextView = (TextView) findViewById(R.id.menu_clicker_view);
        attendanceStatusTextView = (TextView) findViewById(R.id.text_attendance_state);
        commentStatusTextView = (TextView) findViewById(R.id.text_comment_state);
        clickerStatusTextView = (TextView) findViewById(R.id.text_clicker_state);
        detectBeaconView = (LinearLayout) findViewById(R.id.detect_beacon_view);
        detectBeaconLabel = (LinearLayout) findViewById(R.id.detect_beacon_label);
        beaconResetButton = (Button) findViewById(R.id.button_beacon_reset);

    }

    /**
     * 出席自動送信
     */
    private void autoSendAttendance() {

        // 出席自動送信中の場合は送信行わない
        if (autoSendingAttendance) {
            // A second automatic send is never started while one is in flight;
            // goAttendanceResultActivity clears this flag.
            return;
        }

        // 送信前の場合は送信行わない
        if (CommonUtil.isNullOrEmpty(viewInfo.getLessonId()) ||
            CommonUtil.isNullOrEmpty(viewInfo.getAttendanceStartDate())) {
            // Without a lesson id or an attendance start there is nothing to attend yet.
            return;
        }

        // 未取得, 出席登録済の場合, 送信行わない
        final int buttonStatus = viewInfo.getAttendanceButtonStatus();
        // Status 0 means the button is disabled, and 4, 5 and 6 show a status label, so sending
        // goes ahead only for other values such as 1 or 2.
        if (buttonStatus == 0
                || buttonStatus == 4
                || buttonStatus == 5
                || buttonStatus == 6) {
            return;
        }

        // ローカルに出欠時間内の出席連携済みか
        final DBAdapter dbAdapter = DBAdapter.getInstance();
        // The four conditions bind in order to the lesson id, the "C01" action code, the
        // attendance start and the lesson end.
        ArrayList<String> whereCauseArgs = new ArrayList<String>();
        whereCauseArgs.add("LESSON_ID = ?");
        whereCauseArgs.add("ACTION_TYPE_CD = ?");
        whereCauseArgs.add("ACTION_DATE >= ?");
        whereCauseArgs.add("ACTION_DATE <= ?");

        String wsh = dbAdapter.createWhereSql(whereCauseArgs, true);

        // The values must stay in the same order as the placeholders added to whereCauseArgs
        // above.
        ArrayList<String> whereArray = new ArrayList<String>();
        whereArray.add(viewInfo.getLessonId());
        whereArray.add("C01");
        whereArray.add(viewInfo.getAttendanceStartDate());
        // The upper bound is the lesson end date, not the attendance end, so a row recorded later
        // in the same lesson, such as during the late window, also counts.
        whereArray.add(viewInfo.getEndDate());
        long attendanceCount = dbAdapter.getCount("lesson_history", wsh, dbAdapter.createWhereArray(whereArray));
        // Any matching row, sent or failed, stops the automatic send, so each lesson gets at most
        // one automatic attempt per stored history row.
        if(attendanceCount > 0) {
            return;
        }

        // 出欠時間のみの判定
        String nowActionDate = CommonUtil.getStrNowDateTime();
        // Only the start is checked. Example: now equal to or after the attendance start sends,
        // even past the attendance end; before the start nothing happens and a later redraw checks
        // again.
        if (nowActionDate.compareTo(viewInfo.getAttendanceStartDate()) >= 0) {
            // Set before calling onClick, so onClick leaves sendingAttendance false and
            // isDisplayLesonAction blocks redraw broadcasts until goAttendanceResultActivity
            // clears the flag.
            this.autoSendingAttendance = true;

            // The button is disabled and labeled IF03034 so the user cannot start a manual send on
            // top of the automatic one.
            attendanceButton.setEnabled(false);
            attendanceStatusTextView.setVisibility(View.VISIBLE);
            attendanceStatusTextView.setText(getString(R.string.IF03034));

            // 出席連携ボタン押下処理
            onClick(attendanceButton);
        }

    }

    /**
     * 出席連携結果画面に遷移する
     */
    private void goAttendanceResultActivity(String errorCode) {

        // 出席自動送信中の場合は, 画面遷移せず終了する
        if (this.autoSendingAttendance) {
            // An automatic send shows no result screen; the flag is cleared first, so the redraw
            // requested next is not ignored by isDisplayLesonAction.
            autoSendingAttendance = false;

            // 授業表示画面再描画メソッドを呼び出す
            new BeaconDetect(this).sendUpdateLessonActionView(false);

            return;
        }

        // エラー有無・連携時間により表示結果を判断
        if (!CommonUtil.isNullOrEmpty(errorCode)) {
            // Status is chosen in order: 5 for any error code, 4 for no lesson id, 1 inside the
            // attendance window, 2 inside the late window, otherwise 3. Example: an action date
            // after the attendance end but inside the late window gives 2.
            viewInfo.setActionStatus(5);
        } else if (CommonUtil.isNullOrEmpty(viewInfo.getLessonId())) {
            viewInfo.setActionStatus(4);
        } else if (CommonUtil.isTimeIn(viewInfo.getActionDate(), viewInfo.getAttendanceStartDate(), viewInfo.getAttendanceEndDate())) {
            viewInfo.setActionStatus(1);
        } else if (CommonUtil.isTimeIn(viewInfo.getActionDate(), viewInfo.getBeLateStartDate(), viewInfo.getBeLateEndDate())) {
            viewInfo.setActionStatus(2);
        } else {
            viewInfo.setActionStatus(3);
        }
        // The loader is hidden before leaving, so it is not still up when the user returns.
        waitView.setVisibility(View.GONE);

        Intent intent = new Intent(this, AttendanceResultActivity.class);
        // The parcel carries the status set above plus the stamped action date to
        // AttendanceResultActivity.
        intent.putExtra("viewInfo", new ViewInfoForLessonActionParcelable(viewInfo));
        startActivity(intent);
        // Cleared after startActivity, which re-enables the back key and lets broadcasts update
        // this screen again.
        sendingAttendance = false;

    }

    /**
     * 質問・コメント入力画面に遷移する
     */
    private void goCommentAcceptActivity() {
        Intent intent = new Intent(this, CommentAcceptActivity.class);
        // The parcel wraps the viewInfo current at tap time, including the action date set in
        // onClick.
        intent.putExtra("viewInfo", new ViewInfoForLessonActionParcelable(viewInfo));
        startActivity(intent);
    }

    /**
     * クリッカー回答・集計結果画面に遷移する
     */
    private void goClickerAcceptActivity() {
        Intent intent = new Intent(this, ClickerAcceptActivity.class);
        // Reached only after onClick confirms the action date is inside the clicker window.
        intent.putExtra("viewInfo", new ViewInfoForLessonActionParcelable(viewInfo));
        startActivity(intent);
    }

    /**
     * 履歴一覧画面に遷移する
     */
    private void goLessonHistoryActivity() {
        // The history screen gets no extras, unlike the other screens opened from here.
        Intent intent = new Intent(this, LessonHistoryActivity.class);
        startActivity(intent);
    }

    /**
     * ビーコンリセットボタンを押下した時のメソッド
     */
    private void resetBeaconButtonClick() {

        // 更新確認
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The reset runs only after the user confirms in this dialog.
        builder.setTitle("");
        builder.setMessage(getString(R.string.IF99011));

        // Held in a local because inside the anonymous listener, this refers to the listener, not
        // the activity.
        final LessonActionActivity lessonActionActivity = this;
        builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The loader covers the whole stop, checkout and restart sequence.
                waitView.setVisibility(View.VISIBLE);

                // ビーコンの一時停止
                ObiconApplication.getInstance().stopBeacon();

                // ビーコン未検出の際、チェックアウト処理を行う
                new BeaconNotDetect(lessonActionActivity).checkout(null);

                // ビーコンの開始
                new Handler(Looper.getMainLooper()).postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                // Runs 4000 ms after the stop; the loader is hidden only once
                                // beacon scanning has been started again.
                                ObiconApplication.getInstance().startBeacon();
                                waitView.setVisibility(View.GONE);
                            }
                        }, 4000 // 4秒後に処理実行
                );


            }
        });

        // A null listener makes Cancel just close the dialog with no other action.
        builder.setNegativeButton(getString(R.string.btn_cancel),
                null
        );
        builder.show();

    }

    /**
     * Retry callbacks from controllers are ignored on this screen.
     */
    @Override
    public void onFinishDataFileHasRetry(ApiNameEnum apiName, String errorCode, String message, boolean isRetry) {

    }
}
