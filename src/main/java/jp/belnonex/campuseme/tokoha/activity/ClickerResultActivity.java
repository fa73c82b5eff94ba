/*
 * Shows the outcome of a clicker answer. It reads the ViewInfoForLessonAction passed under the
 * "viewInfo" extra and fills in the question-and-answer line, the formatted action date and the
 * lesson details. It sends nothing and keeps no state beyond its view references, and the home
 * arrow simply finishes it.
 */
package jp.belnonex.campuseme.tokoha.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import jp.belnonex.campuseme.tokoha.Model.ViewInfoForLessonAction;
import jp.belnonex.campuseme.tokoha.Model.ViewInfoForLessonActionParcelable;
import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;

/**
 * クリッカー回答結果画面
 */
public class ClickerResultActivity extends AppCompatActivity {

    private TextView actionDateView;
    private TextView questionAnswerView;
    private TextView capusNameView;
    private TextView buildingNameView;
    private TextView classroomNameView;
    private TextView lessonNumberView;
    private TextView courseNameView;
    private TextView teacherNameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clicker_result);
        setToolbar();
        // setToolbar and setFindViewById both need the inflated layout, and every view lookup must
        // be done before setView writes to the fields.
        setFindViewById();

        // 引数取得
        ViewInfoForLessonActionParcelable wkV = (ViewInfoForLessonActionParcelable) getIntent().getExtras().get("viewInfo");
        // Assumes the extra holds a ViewInfoForLessonActionParcelable with answer and action date
        // already set, as ClickerAcceptActivity supplies. Without extras, this line throws.
        setView(wkV.getViewInfo());
    }

    /**
     * 表示データを設定
     */
    private void setView(ViewInfoForLessonAction wkV) {
        // 質問No
        String wkQuestionNo = CommonUtil.msgFormat(getString(R.string.format_question),wkV.getQuestionNo());
        // 回答
        String wkAnswer = CommonUtil.msgFormat(getString(R.string.format_answer),wkV.getAnswer());
        // 質問+回答
        questionAnswerView.setText(wkQuestionNo + wkAnswer);

        // ActionDate
        actionDateView.setText(CommonUtil.strFormatYmdEHms(wkV.getActionDate()));

        // キャンパス名
        capusNameView.setText(wkV.getCampusName());
        // 棟名
        buildingNameView.setText(wkV.getBuildingName());
        // The question and answer texts above are joined with no separator, so any spacing must
        // come from the two format strings. Building, classroom and course rows collapse when
        // empty.
        if(CommonUtil.isNullOrEmpty(wkV.getBuildingName())){
            buildingNameView.setVisibility(View.GONE);
        }else{
            buildingNameView.setVisibility(View.VISIBLE);
        }
        // 教室名
        classroomNameView.setText(wkV.getClassroomName());
        if(CommonUtil.isNullOrEmpty(wkV.getClassroomName())){
            classroomNameView.setVisibility(View.GONE);
        }else{
            classroomNameView.setVisibility(View.VISIBLE);
        }
        // 講時
        lessonNumberView.setText(wkV.getLessonNumber());
        // 科目名
        courseNameView.setText(wkV.getCourseName());
        if(CommonUtil.isNullOrEmpty(wkV.getCourseName())){
            courseNameView.setVisibility(View.GONE);
        }else{
            courseNameView.setVisibility(View.VISIBLE);
        }
        // 教員名
        if(CommonUtil.isNullOrEmpty(wkV.getTeacherName())){
            teacherNameView.setVisibility(View.GONE);
        }else{
            // The teacher name is written only when present, the same rule as on the answer
            // screen; campus and lesson number are always shown.
            teacherNameView.setText(wkV.getTeacherName());
            teacherNameView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Toolbar設定
     */
    private void setToolbar(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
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
                // Finishing returns to whatever is below in the back stack, because the answer
                // screen already finished itself.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 画面項目を取得し定義
     */
    private void setFindViewById(){
        // 操作日時
        actionDateView = (TextView)findViewById(R.id.action_date_view);
        // 質問+回答
        questionAnswerView = (TextView)findViewById(R.id.question_anwer_view);
        // キャンパス名
        capusNameView = (TextView)findViewById(R.id.campus_name_view);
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
    }
}
