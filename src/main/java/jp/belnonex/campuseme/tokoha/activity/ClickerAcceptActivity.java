/*
 * Lets a student answer a clicker question for the lesson passed in through the "viewInfo" intent
 * extra. The screen shows the lesson details and a spinner of answer numbers from 1 to the answer
 * count, and the answer button records the current time and the chosen number. If that time falls
 * inside the clicker window and the network is up, SendClickerController sends the answer. The
 * reply comes back through onFinishDataFile, where success stores a lesson-history row through
 * DBAdapter and then opens ClickerResultActivity with the updated viewInfo. The wait overlay stays
 * up during the request and blocks the back key; each failure path shows a dialog and hides it.
 */
package jp.belnonex.campuseme.tokoha.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import jp.belnonex.campuseme.tokoha.Model.LessonHistoryModelForApp;
import jp.belnonex.campuseme.tokoha.Model.ViewInfoForLessonAction;
import jp.belnonex.campuseme.tokoha.Model.ViewInfoForLessonActionParcelable;
import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.controller.ControllerInterface;
import jp.belnonex.campuseme.tokoha.controller.SendClickerController;
import jp.belnonex.campuseme.tokoha.db.DBAdapter;
import jp.belnonex.campuseme.tokoha.enumerate.ApiNameEnum;
import jp.belnonex.campuseme.tokoha.receiver.NetworkReceiver;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;

/**
 * クリッカー受付画面
 */
public class ClickerAcceptActivity extends AppCompatActivity implements ControllerInterface {

    private TextView timeView;
    private TextView clickerTimeView;
    private TextView questionNoView;
    private TextView campusNameView;
    private TextView buildingNameView;
    private TextView classroomNameView;
    private TextView lessonNumberView;
    private TextView courseNameView;
    private TextView teacherNameView;
    private Spinner clickerSpinner;
    private Button answerButton;
    private RelativeLayout waitView;
    /**
     * Holds the lesson data from the intent. The answer click writes actionDate and answer into
     * it, and this same object feeds the stored history row and the result screen.
     */
    private ViewInfoForLessonAction viewInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clicker_accept);
        // setFindViewById must run before setView, which writes into every view field; viewInfo
        // must also be read first, since setView depends on it.
        setFindViewById();
        setToolbar();

        // 引数取得
        ViewInfoForLessonActionParcelable wkV = (ViewInfoForLessonActionParcelable) getIntent().getExtras().get("viewInfo");
        // Assumes the extras exist and hold a ViewInfoForLessonActionParcelable under "viewInfo";
        // otherwise onCreate throws here.
        viewInfo = wkV.getViewInfo();
        setView();

        // ---------------------------------------
        // 回答ボタン
        // ---------------------------------------
        answerButton.setOnClickListener(new View.OnClickListener() {
            // The action date is taken once at click time and reused for the window check, the
            // request and the stored row, so all three carry the same timestamp.
            @Override
            public void onClick(View v) {
                // 操作日時取得
                viewInfo.setActionDate(CommonUtil.getStrNowDateTime());
                // 選択値の回答取得
                viewInfo.setAnswer((String)clickerSpinner.getSelectedItem());
                // 待機画面表示
                waitView.setVisibility(View.VISIBLE);
                // クリッカー回答有効期限判断
                if(CommonUtil.isTimeIn(viewInfo.getActionDate() , viewInfo.getClickerStartDate(), viewInfo.getClickerEndDate()) == true){
                    // 回答送信APIへ接続
                    reportSendClicker(viewInfo.getBeaconId(),viewInfo.getQuestionNo(),viewInfo.getAnswer(),viewInfo.getActionDate());
                }else{
                    // 回答期限が切れている場合、その旨を表示
                    CommonUtil.showDialogOk(v.getContext(),"", getString(R.string.EF03001));
                    // 待機画面非表示
                    waitView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * 表示データを設定
     */
    private void setView() {
        // 時間
        // createFromAsset throws if the font file is missing from assets. The clicker time shows
        // substring(11,16) of each date, so both dates need at least 16 characters. For a value
        // laid out as yyyy-MM-dd HH:mm:ss, that substring is HH:mm.
        timeView.setTypeface(Typeface.createFromAsset(getAssets(), "fa-solid-900.ttf"));

        // クリッカータイム
        clickerTimeView.setText(CommonUtil.msgFormat(getString(R.string.IF03024),viewInfo.getClickerStartDate().substring(11,16), viewInfo.getClickerEndDate().substring(11,16)));

        // 質問No
        questionNoView.setText(CommonUtil.msgFormat(getString(R.string.format_question),viewInfo.getQuestionNo()));

        // 回答数
        String[] clickerItems = new String[viewInfo.getAnswerCount()];
        // Builds the labels "1" to answerCount; for example, a count of 4 gives "1","2","3","4".
        // The selected label string is what gets sent as the answer. With a count of 0 the spinner
        // is empty and getSelectedItem returns null.
        for(int i=0;i<viewInfo.getAnswerCount();i++){
            clickerItems[i] = String.valueOf(i+1);
        }
        // setSpinner pairs the labels with the platform's simple spinner layouts for both the
        // closed view and the dropdown.
        setSpinner(clickerSpinner,clickerItems);

        // キャンパス名
        campusNameView.setText(viewInfo.getCampusName());
        // 棟名
        buildingNameView.setText(viewInfo.getBuildingName());
        // Building, classroom and course rows are hidden when empty so blank lines take no space,
        // while campus and lesson number are always shown.
        if(CommonUtil.isNullOrEmpty(viewInfo.getBuildingName())){
            buildingNameView.setVisibility(View.GONE);
        }else{
            buildingNameView.setVisibility(View.VISIBLE);
        }
        // 教室名
        classroomNameView.setText(viewInfo.getClassroomName());
        if(CommonUtil.isNullOrEmpty(viewInfo.getClassroomName())){
            classroomNameView.setVisibility(View.GONE);
        }else{
            classroomNameView.setVisibility(View.VISIBLE);
        }
        // 講時
        lessonNumberView.setText(viewInfo.getLessonNumber());
        // 科目名
        courseNameView.setText(viewInfo.getCourseName());
        if(CommonUtil.isNullOrEmpty(viewInfo.getCourseName())){
            courseNameView.setVisibility(View.GONE);
        }else{
            courseNameView.setVisibility(View.VISIBLE);
        }
        // 教員名
        if(CommonUtil.isNullOrEmpty(viewInfo.getTeacherName())){
            teacherNameView.setVisibility(View.GONE);
        }else{
            // Unlike the other rows, the teacher name is written only when present; an empty value
            // just hides the view.
            teacherNameView.setText(viewInfo.getTeacherName());
            teacherNameView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Spinner
     * @param targetSpinner 対象スピナー
     * @param itemArray アイテム
     */
    private void setSpinner(Spinner targetSpinner,String[] itemArray) {
        // ArrayAdapter
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, itemArray);
        // ドロップダウンのレイアウトを設定
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // スピナーにアダプターを設定
        targetSpinner.setAdapter(adapter);
    }

    /**
     * ReportSendClicker API
     * @param beaconId ビーコンID
     * @param questionNo 質問No
     * @param answer 回答
     * @param actionDate 回答日時
     */
    private void reportSendClicker(int beaconId,String questionNo,String answer,String actionDate) {
        // ネットワークエラー
        if (!(NetworkReceiver.getInstance().isConnectNetwork())) {
            // A missing connection is caught before any request is made, so no callback follows
            // and the overlay must be hidden here.
            CommonUtil.showDialogOk(this, "", getString(R.string.EF03002));
            // 待機画面停止
            waitView.setVisibility(View.GONE);
        } else {
            // ReportSendClicker API接続
            // ※ 引数  ビーコンID, 質問No, 回答, 操作日時, 講義ID
            new SendClickerController(this, ClickerAcceptActivity.this ).execute(String.valueOf(beaconId), questionNo ,answer, actionDate , viewInfo.getLessonId());
            // 呼び出し後、onFinishDataFile側へ制御を移す
        }
    }

    /**
     * Left empty, like onFinishDataFileHasRetry; the clicker reply is handled in onFinishDataFile.
     */
    @Override
    public void onFinishDataFileHasResult(ApiNameEnum id, String error, String w_error , Object result) {
    }
    /**
     * API呼び出し結果(リトライ処理ありの場合)
     * @param id      ApiNameEnum(api名)
     * @param error   error_cd
     * @param w_error error_msg
     * @param retry   処理を再実行する場合はtrue
     */
    @Override
    public void onFinishDataFileHasRetry(ApiNameEnum id, String error, String w_error, boolean retry) {
    }
    /**
     * API呼び出し結果
     * @param id      ApiNameEnum(api名)
     * @param error   error_cd
     * @param w_error error_msg
     */
    @Override
    public void onFinishDataFile(ApiNameEnum id, String error, String w_error) {

        // 認証エラー
        if ((!CommonUtil.isNullOrEmpty(error)) && ((error.equals("ERROR_CD_AUTH")))) {
            // エラーメッセージ表示
            CommonUtil.showAccessTokenErrorDialog(ClickerAcceptActivity.this);
            // 待機画面停止
            waitView.setVisibility(View.GONE);
        } else if( !CommonUtil.isNullOrEmpty( error ) && error.equals("ERROR_CD_NETWORK") ){
            // ネットワークエラーの場合
            CommonUtil.showDialogOk(this, getString(R.string.alert_title_error), w_error);
            // 待機画面停止
            waitView.setVisibility(View.GONE);
        } else if (!CommonUtil.isNullOrEmpty( error )){
            // エラーメッセージ表示
            CommonUtil.showDialogOk(this, getString(R.string.alert_title_error), w_error);
            // 待機画面停止
            waitView.setVisibility(View.GONE);
        } else{
            // Reached only with an empty error code. For A0303_SEND_CLICKER the answer is stored
            // locally before navigating; any other id skips the insert and goes straight to the
            // result screen.
            switch (id) {
                // クリッカー回答
                case A0303_SEND_CLICKER:
                    // 回答内容を講義履歴へ登録
                    if ((CommonUtil.isNullOrEmpty(error) && (exeUpdateClicker(1,viewInfo.getActionDate(),viewInfo.getQuestionNo(),viewInfo.getAnswer())==false))) {
                        // DB登録失敗
                        CommonUtil.showDialogOk(this, getString(R.string.alert_title_error), getString(R.string.EF99011));
                        // 待機画面停止
                        waitView.setVisibility(View.GONE);
                        // Returning here skips goClickerResultActivity. The answer was already
                        // sent, but after a failed local save the user stays on this screen with
                        // EF99011.
                        return;
                    } else {
                        // 待機画面停止
                        waitView.setVisibility(View.GONE);
                    }
                    // Both a successful insert and any unmatched id fall through to the navigation
                    // below.
                    break ;
            }
            // 回答結果画面へ遷移
            goClickerResultActivity();
        }
    }

    /**
     * 講義履歴へクリッカー回答を登録
     * @param answrFlg 回答有無
     * @param actionDate 回答日時
     * @param questionNo 質問No
     * @param answer 回答内容
     */
    private boolean exeUpdateClicker(int answrFlg,String actionDate,String questionNo,String answer) {
        // Arguments are positional for the LessonHistoryModelForApp constructor. The flag (1 from
        // onFinishDataFile), action date, question number and answer come from the parameters, and
        // the lesson, place, course, teacher and beacon fields come from viewInfo.
        LessonHistoryModelForApp lessonHistoryForApp = new LessonHistoryModelForApp(
                0,
                "C02",
                viewInfo.getLessonId(),
                answrFlg,
                actionDate,
                viewInfo.getCampusName(),
                viewInfo.getBuildingName(),
                viewInfo.getClassroomName(),
                viewInfo.getCourseName(),
                viewInfo.getLessonNumber(),
                viewInfo.getTeacherName(),
                "",
                questionNo,
                answer,
                viewInfo.getBeaconId(),
                0);
        // Returns whatever insertLessonHistoryFromApp reports; the caller treats false as a failed
        // save.
        return DBAdapter.getInstance().insertLessonHistoryFromApp(lessonHistoryForApp);
    }

    /**
     * Toolbar設定
     */
    private void setToolbar(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The home arrow reaches onOptionsItemSelected, which finishes the screen without sending
        // anything.
        getSupportActionBar().setHomeButtonEnabled(true);

    }

    /**
     * Toolbar設定
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the overlay is visible this returns false without calling super, so back cannot
        // leave the screen in the middle of a send.
        if(keyCode == KeyEvent.KEYCODE_BACK && waitView.getVisibility() == View.VISIBLE){
            return false;
        }
        return super.onKeyDown(keyCode,event);
    }

    /**
     * 画面項目を取得し定義
     */
    private void setFindViewById(){
        // 時間
        timeView = (TextView)findViewById(R.id.time_view);
        // クリッカータイム
        clickerTimeView = (TextView)findViewById(R.id.clicker_time_view);
        // 質問No
        questionNoView = (TextView)findViewById(R.id.question_no_view);
        // キャンパス名
        campusNameView = (TextView)findViewById(R.id.campus_name_view);
        // 棟名
        buildingNameView = (TextView)findViewById(R.id.building_name_view);
        // 教室名
        classroomNameView = (TextView)findViewById(R.id.classroom_name_view);
        // 講時
        lessonNumberView = (TextView)findViewById(R.id.lesson_number_view);
        // 科目名
        courseNameView = (TextView)findViewById(R.id.course_name_view);
        // 教員名
        teacherNameView = (TextView)findViewById(R.id.teacher_name_view);
        // クリッカーSpinner
        clickerSpinner = (Spinner)findViewById(R.id.clicker_spinner);
        // 回答ボタン
        answerButton = (Button)findViewById(R.id.answer_button);
        // 待機
        waitView = (RelativeLayout) findViewById(R.id.wait_view);
    }

    /**
     * クリッカー回答結果画面へ遷移
     */
    private void goClickerResultActivity(){
        // Passes viewInfo, now holding the action date and answer, under the same "viewInfo" key
        // that ClickerResultActivity reads.
        Intent intent = new Intent(this, ClickerResultActivity.class);
        // 遷移先のアクティビティに値を渡す
        intent.putExtra("viewInfo",new ViewInfoForLessonActionParcelable(viewInfo));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        // Finishing here removes the answer screen, so back from the result screen does not return
        // to it.
        finish();
    }
}
