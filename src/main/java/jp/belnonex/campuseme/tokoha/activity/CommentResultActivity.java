/*
 * Shows the outcome of a comment submission, using the viewInfo handed over in the launching
 * intent. The action status picks the headline message and up to two caution lines. The answer
 * time, the comment text and the lesson labels are then filled in the same way as on the input
 * screen. The only way out is finishing through the up or back button.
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

/**
 * コメント結果画面.
 */
public class CommentResultActivity extends AppCompatActivity {
    private TextView resultMsgView;
    private TextView actionDateView;
    private TextView cautionView1;
    private TextView cautionView2;
    private TextView commentView;
    /**
     * Holds the campus name label.
     */
    private TextView capusNameView;
    private TextView buildingNameView;
    private TextView classroomNameView;
    private TextView lessonNumberView;
    private TextView courseNameView;
    private TextView teacherNameView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_result);
        // The toolbar and view fields are set up before setView, which writes into those fields.
        setToolbar();

        setFindViewById();

        Intent intent = getIntent();
        // The intent must carry a ViewInfoForLessonActionParcelable under "viewInfo", as
        // CommentAcceptActivity puts it.
        ViewInfoForLessonActionParcelable viewInfoForLessonAction = (ViewInfoForLessonActionParcelable) intent.getExtras().get("viewInfo");
        setView(viewInfoForLessonAction.getViewInfo());

    }

    private void setView(ViewInfoForLessonAction viewInfo) {

        // The statuses match goCommentResultActivity: 4 for a send error, 3 for a beacon with no
        // lesson, 2 for outside comment hours, and 1 for accepted. Any other value leaves these
        // three views as the layout defines them.
        switch (viewInfo.getActionStatus()) {
            // Error case: one caution line is shown and the second is hidden.
            case 4:
                //コメント処理でERRORが発生した場合のメッセージ表示
                resultMsgView.setText(R.string.IF03017);
                cautionView1.setText(R.string.IF03012);
                cautionView1.setVisibility(View.VISIBLE);
                cautionView2.setVisibility(View.GONE);
                break;
            // Statuses 3 and 2 share the headline and second caution line and differ only in the
            // first caution text.
            case 3:
                //授業対象外にコメントした場合
                resultMsgView.setText(R.string.IF03016);
                cautionView1.setText(R.string.IF03019);
                cautionView1.setVisibility(View.VISIBLE);
                cautionView2.setText(R.string.IF03028);
                cautionView2.setVisibility(View.VISIBLE);
                break;
            case 2:
                //コメント受付時間外の場合
                resultMsgView.setText(R.string.IF03016);
                cautionView1.setText(R.string.IF03018);
                cautionView1.setVisibility(View.VISIBLE);
                cautionView2.setText(R.string.IF03028);
                cautionView2.setVisibility(View.VISIBLE);
                break;
            // Accepted: both caution lines are hidden.
            case 1:
                resultMsgView.setText(R.string.IF03015);
                cautionView1.setVisibility(View.GONE);
                cautionView2.setVisibility(View.GONE);
                break;
        }

        //回答時間の設定
        actionDateView.setText(CommonUtil.strFormatYmdEHms(viewInfo.getActionDate()));
        //回答コメントの設定
        commentView.setText(viewInfo.getComment());
        //ラベル・内容の設定
        capusNameView.setText(viewInfo.getCampusName());
        // Building, classroom and course labels are hidden when empty so the layout collapses,
        // while campus name and lesson number are always shown.
        buildingNameView.setText(viewInfo.getBuildingName());
        if (CommonUtil.isNullOrEmpty(viewInfo.getBuildingName())) {
            buildingNameView.setVisibility(View.GONE);
        } else {
            buildingNameView.setVisibility(View.VISIBLE);
        }
        classroomNameView.setText(viewInfo.getClassroomName());
        if (CommonUtil.isNullOrEmpty(viewInfo.getClassroomName())) {
            classroomNameView.setVisibility(View.GONE);
        } else {
            classroomNameView.setVisibility(View.VISIBLE);
        }
        lessonNumberView.setText(viewInfo.getLessonNumber());
        courseNameView.setText(viewInfo.getCourseName());
        if (CommonUtil.isNullOrEmpty(viewInfo.getCourseName())) {
            courseNameView.setVisibility(View.GONE);
        } else {
            courseNameView.setVisibility(View.VISIBLE);
        }
        // The teacher name is set only when present; otherwise the view is hidden and keeps its
        // layout text.
        if (CommonUtil.isNullOrEmpty(viewInfo.getTeacherName())) {
            teacherNameView.setVisibility(View.GONE);
        } else {
            teacherNameView.setText(viewInfo.getTeacherName());
            teacherNameView.setVisibility(View.VISIBLE);
        }
    }

    private void setToolbar() {
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        // Enables the up arrow, which onOptionsItemSelected handles through android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Closes only this screen.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void setFindViewById() {
        resultMsgView = (TextView) findViewById(R.id.result_msg_view);
        actionDateView = (TextView) findViewById(R.id.action_date_view);
        cautionView1 = (TextView) findViewById(R.id.caution_view1);
        cautionView2 = (TextView) findViewById(R.id.caution_view2);
        commentView = (TextView) findViewById(R.id.comment_view);
        capusNameView = (TextView) findViewById(R.id.campus_name_view);
        buildingNameView = (TextView) findViewById(R.id.building_name_view);
        classroomNameView = (TextView) findViewById(R.id.classroom_name_view);
        lessonNumberView = (TextView) findViewById(R.id.lesson_number_view);
        courseNameView = (TextView) findViewById(R.id.course_name_view);
        teacherNameView = (TextView) findViewById(R.id.teacher_name_view);
    }
}
