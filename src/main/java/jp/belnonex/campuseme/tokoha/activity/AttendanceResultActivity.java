/*
 * Displays the outcome of a lesson attendance action, received in the launching intent as a
 * ViewInfoForLessonActionParcelable under "viewInfo". onCreate inflates the layout, sets up the
 * toolbar and binds the views, then setView fills them. The action status chooses the headline and
 * caution texts, and the place, lesson and teacher fields are filled, with empty building,
 * classroom, course and teacher values hidden.
 */
package jp.belnonex.campuseme.tokoha.activity;

import android.content.Intent;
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

public class AttendanceResultActivity extends AppCompatActivity{

    // 出席フラグテキスト
    private TextView resultMsgView;
    // 出席日時テキスト
    private TextView actionDateView;
    // 注意メッセージテキスト
    private TextView cautionView1;
    /**
     * Second caution line, shown only for action statuses 3 and 4.
     */
    private TextView cautionView2;
    // 校舎名テキスト
    private TextView capusNameView;
    // 建物名テキスト
    private TextView buildingNameView;
    // 教室名テキスト
    private TextView classroomNameView;
    // 時限テキスト
    private TextView lessonNumberView;
    // 科目テキスト
    private TextView courseNameView;
    // 教員テキスト
    private TextView teacherNameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_attendance_result);
        setToolBar();
        setFindViewById();

        Intent intent = getIntent();
        // The intent must carry "viewInfo"; the wrapper is unwrapped immediately without a null
        // check.
        ViewInfoForLessonActionParcelable wrapper = intent.getParcelableExtra("viewInfo");
        setView(wrapper.getViewInfo());
    }

    /**
     * Statuses 3 and 4 share the IF03008 headline but show different caution pairs, and status 5
     * shows a single caution. Any status outside 1 to 5 leaves the headline and caution views as
     * the layout defines them.
     */
    private void setView(ViewInfoForLessonAction viewInfo) {
        // 出席状態文言設定
        switch (viewInfo.getActionStatus()) {
            case 1:
                // 1：通常出席
                resultMsgView.setText(R.string.IF03006);
                cautionView1.setVisibility(View.GONE);
                cautionView2.setVisibility(View.GONE);
                break;
            case 2:
                // 2：補講分の出席
                resultMsgView.setText(R.string.IF03007);
                cautionView1.setVisibility(View.GONE);
                cautionView2.setVisibility(View.GONE);
                break;
            case 3:
                // 3：正確な情報が取れなかった
                resultMsgView.setText(R.string.IF03008);
                cautionView1.setText(R.string.IF03010);
                cautionView1.setVisibility(View.VISIBLE);
                cautionView2.setText(R.string.IF03027);
                cautionView2.setVisibility(View.VISIBLE);
                break;
            case 4:
                // 4：科目コードによる遅刻
                resultMsgView.setText(R.string.IF03008);
                cautionView1.setText(R.string.IF03011);
                cautionView1.setVisibility(View.VISIBLE);
                cautionView2.setText(R.string.IF03037);
                cautionView2.setVisibility(View.VISIBLE);
                break;
            case 5:
                // 5：科目コードによる欠席
                resultMsgView.setText(R.string.IF03009);
                cautionView1.setText(R.string.IF03012);
                cautionView1.setVisibility(View.VISIBLE);
                cautionView2.setVisibility(View.GONE);
                break;

        }
        // The action date is rendered with CommonUtil.strFormatYmdEHms.
        actionDateView.setText(CommonUtil.strFormatYmdEHms(viewInfo.getActionDate()));
        capusNameView.setText(viewInfo.getCampusName());
        // 建物名なしの場合、建物項目を非表示にする
        buildingNameView.setText(viewInfo.getBuildingName());
        // The text is set before the visibility check, so an empty building name leaves the view
        // hidden and blank, while a non-empty one makes it visible again.
        if (CommonUtil.isNullOrEmpty(viewInfo.getBuildingName())) {
            buildingNameView.setVisibility(View.GONE);
        }else {
            buildingNameView.setVisibility(View.VISIBLE);                }
        // 教室名なしの場合、教室項目を非表示にする
        classroomNameView.setText(viewInfo.getClassroomName());
        if (CommonUtil.isNullOrEmpty(viewInfo.getClassroomName())) {
            classroomNameView.setVisibility(View.GONE);
        }else {
            classroomNameView.setVisibility(View.VISIBLE);                }
        // The lesson number is always written and never hidden, unlike its neighbouring fields.
        lessonNumberView.setText(viewInfo.getLessonNumber());
        // 科目名なしの場合、科目項目を非表示にする
        courseNameView.setText(viewInfo.getCourseName());
        if (CommonUtil.isNullOrEmpty(viewInfo.getCourseName())) {
            courseNameView.setVisibility(View.GONE);
        }else {
            courseNameView.setVisibility(View.VISIBLE);                }
        // 教員名なしの場合、教員項目を非表示にする
        if(CommonUtil.isNullOrEmpty(viewInfo.getTeacherName())) {
            teacherNameView.setVisibility(View.GONE);
        } else {
            // Unlike the other optional fields, the teacher text is set only when non-empty, so a
            // hidden teacher view keeps its previous text.
            teacherNameView.setText(viewInfo.getTeacherName());
            teacherNameView.setVisibility(View.VISIBLE);                }
    }

    /**
     * ToolBarの設定
     */
    private void setToolBar() {
        // ToolBarのセット
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // getSupportActionBar is non-null here because setSupportActionBar ran on the line before.
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    /**
     * 戻るボタンの処理
     *
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow closes this screen and returns to whichever screen opened it.
            case android.R.id.home:
                //Titleバーの戻るボタンを押した際
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Has to run after setContentView, because setView writes to every one of these fields without
     * null checks.
     */
    private void setFindViewById() {
        resultMsgView = (TextView)findViewById(R.id.result_msg_view);
        actionDateView = (TextView)findViewById(R.id.action_date_view);
        cautionView1 = (TextView)findViewById(R.id.caution_view1);
        cautionView2 = (TextView)findViewById(R.id.caution_view2);
        capusNameView = (TextView)findViewById(R.id.campus_name_view);
        buildingNameView = (TextView)findViewById(R.id.building_name_view);
        classroomNameView = (TextView)findViewById(R.id.classroom_name_view);
        lessonNumberView = (TextView)findViewById(R.id.lesson_number_view);
        courseNameView = (TextView)findViewById(R.id.course_name_view);
        teacherNameView = (TextView)findViewById(R.id.teacher_name_view);

    }

}
