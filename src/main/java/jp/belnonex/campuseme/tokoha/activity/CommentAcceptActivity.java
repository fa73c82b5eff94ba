/*
 * Shows the lesson a beacon visit belongs to and lets the user type and send one comment for it.
 * The class works through a shared viewInfo object: it is read from the launching intent, gets the
 * action date and comment on the answer click, is sent by SendCommentController once the dialog is
 * confirmed, and is stored as a history row in onFinishDataFile. It may then pass through
 * BeaconReceivedController, whose result comes back in onFinishDataFileHasResult.
 * goCommentResultActivity ends every path that leaves this screen. While waitView is visible the
 * back key is blocked, so waitView also acts as the busy flag for a request in flight.
 */
package jp.belnonex.campuseme.tokoha.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import jp.belnonex.campuseme.tokoha.Model.LessonHistoryModelForApp;
import jp.belnonex.campuseme.tokoha.Model.LessonInfoModel;
import jp.belnonex.campuseme.tokoha.Model.ViewInfoForLessonAction;
import jp.belnonex.campuseme.tokoha.Model.ViewInfoForLessonActionParcelable;
import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.controller.BeaconReceivedController;
import jp.belnonex.campuseme.tokoha.controller.ControllerInterface;
import jp.belnonex.campuseme.tokoha.controller.SendCommentController;
import jp.belnonex.campuseme.tokoha.db.DBAdapter;
import jp.belnonex.campuseme.tokoha.enumerate.ApiNameEnum;
import jp.belnonex.campuseme.tokoha.ibeacon.BeaconDetect;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;

/**
 * コメント入力フォーム画面.
 */
public class CommentAcceptActivity extends AppCompatActivity implements ControllerInterface {
    private TextView commentTimeView;
    private TextView wordCountView;
    private EditText commentText;
    private LinearLayout cautionLayout;
    private TextView cautionView;
    private TextView campusNameView;
    private TextView buildingNameView;
    private TextView classroomNameView;
    private TextView lessonNumberView;
    private TextView courseNameView;
    private TextView teacherNameView;
    private Button answerButton;
    private RelativeLayout waitView;
    /**
     * Shared state for the whole screen: it holds the lesson details from the intent, the comment
     * and action date set on click, and the comment window refreshed after the beacon update, and
     * it is handed on whole to CommentResultActivity.
     */
    private ViewInfoForLessonAction viewInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_accept);

        // The view fields must be bound before setView and the listeners below use them.
        setFindViewById();
        setToolbar();
        // The launching intent must carry a ViewInfoForLessonActionParcelable under the "viewInfo"
        // key, or this cast and the calls after it fail.
        ViewInfoForLessonActionParcelable viewInfoForLessonAction = (ViewInfoForLessonActionParcelable) getIntent().getExtras().get("viewInfo");
        viewInfo = viewInfoForLessonAction.getViewInfo();
        setView();

        //コメント変化の処理
        commentText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit and shows the character count followed by the word_count
                // suffix, so typing "abc" shows "3" plus that suffix.
                wordCountView.setText(Integer.toString(s.length()) + getString(R.string.word_count));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });

        //回答するボタン押下時の処理
        answerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //キーボードを閉じる
                closeKeyboard(view);
                // Both values are stored on viewInfo before validation, and the dialog's OK button
                // sends these stored values instead of reading the field again.
                viewInfo.setActionDate(CommonUtil.getStrNowDateTime()); //操作日時を設定
                viewInfo.setComment(commentText.getText().toString()); //コメントを設定
                if (hasInputError()) {
                    //入力エラーの対応
                    waitView.setVisibility(View.GONE);
                    return;
                }
                // コメント送信確認メッセージ表示
                showDialogCancelOkForNext(view.getContext(), "" , getString(R.string.IF03014));
            }
        });
    }

    /**
     * Fills the header and lesson labels from viewInfo. Campus name and lesson number are always
     * shown, while the other labels are hidden when empty.
     */
    private void setView() {
        //コメント受付時間の設定
        if (CommonUtil.isTimeIn(viewInfo.getCommentStartDate(), viewInfo.getCommentEndDate())) {
            // substring(11, 16) takes the five characters from index 11 of each date string as the
            // start and end times placed into IF03024, so both dates must be at least 16
            // characters long.
            commentTimeView.setText(CommonUtil.msgFormat(getString(R.string.IF03024), viewInfo.getCommentStartDate().substring(11, 16), viewInfo.getCommentEndDate().substring(11, 16)));
        } else {
            // Outside the comment window the message depends on the lesson id: an empty id means
            // the beacon is not tied to a lesson (IF03026), otherwise the time is outside comment
            // hours (IF03025).
            if (CommonUtil.isNullOrEmpty(viewInfo.getLessonId())) {
                //授業対象外メッセージ
                commentTimeView.setText(R.string.IF03026);
            } else {
                //コメント受付時間外メッセージ
                commentTimeView.setText(R.string.IF03025);
            }
        }

        //キャンパス名の設定
        campusNameView.setText(viewInfo.getCampusName());
        //校舎名の設定
        buildingNameView.setText(viewInfo.getBuildingName());
        if (CommonUtil.isNullOrEmpty(viewInfo.getBuildingName())) {
            buildingNameView.setVisibility(View.GONE);
        } else {
            buildingNameView.setVisibility(View.VISIBLE);
        }
        //教室名の設定
        classroomNameView.setText(viewInfo.getClassroomName());
        if (CommonUtil.isNullOrEmpty(viewInfo.getClassroomName())) {
            classroomNameView.setVisibility(View.GONE);
        } else {
            classroomNameView.setVisibility(View.VISIBLE);
        }
        //時限の設定
        lessonNumberView.setText(viewInfo.getLessonNumber());
        //講義名の設定
        courseNameView.setText(viewInfo.getCourseName());
        if (CommonUtil.isNullOrEmpty(viewInfo.getCourseName())) {
            courseNameView.setVisibility(View.GONE);
        } else {
            courseNameView.setVisibility(View.VISIBLE);
        }
        //教員名の設定
        if (CommonUtil.isNullOrEmpty(viewInfo.getTeacherName())) {
            teacherNameView.setVisibility(View.GONE);
        } else {
            teacherNameView.setText(viewInfo.getTeacherName());
            teacherNameView.setVisibility(View.VISIBLE);
        }
        //注意コメントのレイアウト
        if (CommonUtil.isNullOrEmpty(viewInfo.getCautionMsg()))	{
            cautionLayout.setVisibility(View.GONE);
        }
        else {
            //注意コメントの設定
            cautionView.setText(getString(R.string.IF03031));
            cautionLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * サーバー側にコメント送信.
     */
    private void reportSendComment(int beaconId, String comment, String actionDate) {
        // This activity is passed as both the context and the ControllerInterface listener, so the
        // outcome arrives in onFinishDataFile with A0302_SEND_COMMENT.
        SendCommentController sendCommentController = new SendCommentController(this, this);
        sendCommentController.execute(String.valueOf(beaconId), comment, actionDate, viewInfo.getLessonId());
    }

    /**
     * The auth and validation errors are checked for any API and stop before any history row is
     * written. For A0302_SEND_COMMENT a row is always saved, with status 1 on success or 0 on a
     * send error, and a failed save keeps the user here. A send error then goes straight to the
     * result screen with status 4. On success the stay time is updated only if the send time is
     * not past the lesson end; otherwise the result screen opens at once.
     */
    @Override
    public void onFinishDataFile(ApiNameEnum apiNameEnum, String errorCode, String errorInfo) {
        boolean dbRet;
        String receivedTime;

        // アクセストークンエラーの場合
        if(!CommonUtil.isNullOrEmpty(errorCode) && errorCode.equals("ERROR_CD_AUTH")){
            CommonUtil.showAccessTokenErrorDialog(this);
            waitView.setVisibility(View.GONE);
            return;
        }

        // バリデーションエラーの場合
        if(!CommonUtil.isNullOrEmpty(errorCode) && errorCode.equals("ERROR_CD_VALIDATION")){
            CommonUtil.showDialogOk(
                    this,
                    getString(R.string.alert_title_error),
                    getString(R.string.EF03003));
            waitView.setVisibility(View.GONE);
            return;
        }

        switch (apiNameEnum) {
            case A0302_SEND_COMMENT:
                // コメント更新
                if(CommonUtil.isNullOrEmpty(errorCode)){
                    // コメント送信成功
                    dbRet = execUpdateComment(1, viewInfo.getActionDate(), viewInfo.getComment());
                }else{
                    // コメント送信失敗
                    dbRet = execUpdateComment(0, viewInfo.getActionDate(), viewInfo.getComment());
                }
                if (!dbRet) {
                    // コメントの更新に失敗した場合
                    CommonUtil.showDialogOk(
                            this,
                            getString(R.string.alert_title_error),
                            getString(R.string.EF99011));
                    waitView.setVisibility(View.GONE);
                    return;
                }
                // コメント結果画面へ
                if(!CommonUtil.isNullOrEmpty(errorCode)){
                    goCommentResultActivity(errorCode);
                    return;
                }
                //DBのビーコン滞在時間を更新する処理
                receivedTime = CommonUtil.getStrNowDateTime();
                // This is a plain string comparison, so receivedTime and the end date must share a
                // format that sorts like time. For example "…12:00:00" against an end of
                // "…12:30:00" compares below zero, so the update runs.
                if (receivedTime.compareTo(viewInfo.getEndDate()) <= 0) {
                    // コメント送信できた場合
                    BeaconReceivedController updateLessonTimeController = new BeaconReceivedController(this, viewInfo.getLessonId(), this);
                    // The outcome of this call arrives in onFinishDataFileHasResult, which opens
                    // the result screen.
                    updateLessonTimeController.execute(String.valueOf(viewInfo.getBeaconId()), "1", "0", "0", receivedTime);
                } else {
                    // コメント結果画面へ
                    goCommentResultActivity(errorCode);

                }
        }
    }

    @Override
    public void onFinishDataFileHasRetry(ApiNameEnum apiNameEnum, String errorCode, String errorInfo, boolean isRetry) {

    }
    /**
     * Handles the outcome of the stay-time update. Only the auth error stops here; any other error
     * still leads to the result screen. The comment window is reloaded for the beacon at the
     * action date, so the status chosen in goCommentResultActivity uses the latest window. If no
     * lesson is found, the old dates are kept. The status is never 4 on this path, because the
     * error code is passed as null.
     */
    @Override
    public void onFinishDataFileHasResult(ApiNameEnum apiNameEnum, String errorCode, String errorInfo, Object errorResult) {

        // アクセストークンエラーの場合
        if(!CommonUtil.isNullOrEmpty(errorCode) && errorCode.equals("ERROR_CD_AUTH")){
            CommonUtil.showAccessTokenErrorDialog(this);
            waitView.setVisibility(View.GONE);
            return;
        }

        //最新の授業情報からコメント受付時間を更新する処理。
        LessonInfoModel model = new BeaconDetect(this).getLatestLessonActionModel(viewInfo.getBeaconId(), viewInfo.getActionDate());
        if (model != null) {
            viewInfo.setCommentStartDate(model.getCommentStartDate());
            viewInfo.setCommentEndDate(model.getCommentEndDate());
        }
        goCommentResultActivity(null);
    }

    /**
     * コメントの更新処理.
     * @param commentStatus 送信状態(1:送信成功、0:送信失敗)
     * @param actionDate 操作日時
     * @param comment コメント
     * @return 保存に成功したかどうか
     */
    private boolean execUpdateComment(int commentStatus, String actionDate, String comment) {
        // Builds the history row from the current viewInfo fields plus the given status, date and
        // comment; whether the insert succeeds is what the caller checks.
        LessonHistoryModelForApp model = new LessonHistoryModelForApp(
                0, "C03", viewInfo.getLessonId(),
                commentStatus, actionDate, viewInfo.getCampusName(), viewInfo.getBuildingName(),
                viewInfo.getClassroomName(), viewInfo.getCourseName(), viewInfo.getLessonNumber(),
                viewInfo.getTeacherName(), comment, "", "",
                viewInfo.getBeaconId(), 0);

        return DBAdapter.getInstance().insertLessonHistoryFromApp(model);
    }

    /**
     * 確認ダイアログ(キャンセル・OKボタン)表示.
     */
    public void showDialogCancelOkForNext(final Context context, final String title, final String message) {
        // Posting to the main looper keeps the dialog on the UI thread whatever thread calls this
        // method.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                AlertDialog.Builder confirmDialog = new AlertDialog.Builder(context);
                confirmDialog.setTitle(title);
                confirmDialog.setMessage(message);
                confirmDialog.setPositiveButton(
                        context.getString(R.string.btn_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // waitView is shown before the request starts, which blocks the
                                // back key until a callback path hides it. Cancel only closes the
                                // dialog and sends nothing.
                                waitView.setVisibility(View.VISIBLE);
                                reportSendComment(viewInfo.getBeaconId(), viewInfo.getComment(), viewInfo.getActionDate());
                            }
                        });
                confirmDialog.setNegativeButton(
                        context.getString(R.string.btn_cancel),
                        null);
                confirmDialog.show();
            }
        });
    }

    /**
     * 入力エラーチェック.
     * @return エラーがあるかどうか
     */
    private boolean hasInputError() {
        // Only a missing or empty comment is rejected here; no length limit is checked.
        if (CommonUtil.isNullOrEmpty(viewInfo.getComment())) {
            //入力欄が入力されていない場合、エラーとする。
            CommonUtil.showDialogOk(
                    this,
                    getString(R.string.alert_title_error),
                    CommonUtil.msgFormat(getString(R.string.EF99005), getString(R.string.comment)));
            return true;
        }

        return false;
    }

    private void setToolbar() {
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        // The up arrow is handled by onOptionsItemSelected, which closes the screen without
        // sending.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While a request is in flight, the back key event is not passed to super, so the default
        // back handling does not run and the screen stays open until the callback finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && waitView.getVisibility() == View.VISIBLE) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void setFindViewById() {
        commentTimeView = (TextView) findViewById(R.id.comment_time_view);
        wordCountView = (TextView) findViewById(R.id.word_count_view);
        commentText = (EditText) findViewById(R.id.comment_text);
        cautionLayout = (LinearLayout) findViewById(R.id.caution_layout);
        cautionView = (TextView) findViewById(R.id.caution_view);
        campusNameView = (TextView) findViewById(R.id.campus_name_view);
        buildingNameView = (TextView) findViewById(R.id.building_name_view);
        classroomNameView = (TextView) findViewById(R.id.classroom_name_view);
        lessonNumberView = (TextView) findViewById(R.id.lesson_number_view);
        courseNameView = (TextView) findViewById(R.id.course_name_view);
        teacherNameView = (TextView) findViewById(R.id.teacher_name_view);
        answerButton = (Button) findViewById(R.id.answer_button);
        waitView = (RelativeLayout) findViewById(R.id.wait_view);
    }

    /**
     * Chooses the status the result screen shows: 4 if there is an error code, 3 if there is no
     * lesson id, 1 if the action date falls in the comment window, and 2 otherwise. For example, a
     * successful send with a lesson id and an action time after the window end gives 2. This
     * screen finishes after the launch, so back from the result screen does not return to the
     * form.
     */
    private void goCommentResultActivity(String errorCode) {
        if (!CommonUtil.isNullOrEmpty(errorCode)) {
            viewInfo.setActionStatus(4);
        } else if (CommonUtil.isNullOrEmpty(viewInfo.getLessonId())) {
            viewInfo.setActionStatus(3);
        } else if (CommonUtil.isTimeIn(viewInfo.getActionDate(), viewInfo.getCommentStartDate(), viewInfo.getCommentEndDate())) {
            viewInfo.setActionStatus(1);
        } else {
            viewInfo.setActionStatus(2);
        }
        waitView.setVisibility(View.GONE);
        //コメント結果画面へ遷移
        Intent moveIntent = new Intent(this, CommentResultActivity.class);
        moveIntent.putExtra("viewInfo", new ViewInfoForLessonActionParcelable(viewInfo));
        //遷移アニメーションなし
        moveIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(moveIntent);
        finish();
    }

    //キーボードを閉じる
    public void closeKeyboard(View view) {
        InputMethodManager inputMethodManager;
        inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        // Hides the soft keyboard for the window that holds the clicked view, so it does not cover
        // the dialog.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
