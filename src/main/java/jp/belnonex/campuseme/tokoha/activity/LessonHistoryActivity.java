/*
 * Shows the user's lesson history from the local database as an expandable list with an unsent
 * section followed by a sent section. onCreate binds the views, registers a receiver for the
 * "refreshResult" broadcast, deletes expired history rows and loads every entry. The filter button
 * reloads both sections using the checkboxes and the course name text. The refresh action asks
 * RefreshLessonHistory to refresh, and the receiver later reloads the list. The wait overlay is
 * shown when loading starts and hidden by setView or by the receiver's error branch.
 */
package jp.belnonex.campuseme.tokoha.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.HashMap;

import jp.belnonex.campuseme.tokoha.Model.LessonHistoryModelForApp;
import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.activity.adapter.HistoryListAdapter;
import jp.belnonex.campuseme.tokoha.db.DBCommon;
import jp.belnonex.campuseme.tokoha.receiver.RefreshLessonHistory;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;

/**
 * 履歴画面クラス
 */
public class LessonHistoryActivity extends AppCompatActivity implements View.OnClickListener {

    // 送信済みの情報が存在しない場合のメッセージ表示
    private TextView noResultView;
    private LinearLayout searchHistoryLayout;
    private Button filterButton;
    private CheckBox attendanceCheckBox;
    private CheckBox commentCheckBox;
    private CheckBox clickerCheckBox;
    private EditText courseNameText;
    /**
     * Registered in onCreate and unregistered in onDestroy, so both lifecycle methods must keep
     * using this same instance.
     */
    private RefreshResultReceiver refreshResultReceiver;
    private RelativeLayout waitView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_history);
        setToolbar();
        // Must run before any field is used, since waitView and the checkboxes stay null until
        // this lookup.
        setFindViewById();
        // 待機画面表示
        waitView.setVisibility(View.VISIBLE);
        // ブロードキャスト受信
        IntentFilter inFilter = new IntentFilter("refreshResult");
        refreshResultReceiver = new RefreshResultReceiver();
        // Registration happens before the first load, so a refresh result broadcast arriving
        // during setup still triggers a reload.
        registerReceiver(refreshResultReceiver, inFilter);
        // 一定期間に過ぎた履歴DBデータを削除
        DBCommon.exeDeleteLessonHistory();

        // 検索デフォルト指定
        attendanceCheckBox.setChecked(true);
        commentCheckBox.setChecked(true);
        clickerCheckBox.setChecked(true);

        filterButton.setOnClickListener(filterButtonClickListener());

        // 各リストにデータ設定
        getDataAndCreateView();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // ブロードキャストを解除
        try {
            unregisterReceiver(refreshResultReceiver);
        } catch (IllegalArgumentException e) {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered; it is logged so destruction still completes.
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_lesson_history, menu);
        return true;
    }

    @Override
    public void onClick(View view) {
        // Refreshes only when the clicked view is the one found by action_refresh; the result
        // arrives asynchronously through RefreshResultReceiver, which hides the overlay again.
        if (view == findViewById(R.id.action_refresh)) {
            // 待機画面表示
            waitView.setVisibility(View.VISIBLE);
            // リフレッシュ処理呼び出し
            RefreshLessonHistory.getInstance().refreshLessonHistory(true);
        }
    }

    private View.OnClickListener filterButtonClickListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // 検索パネル非表示
                searchHistoryLayout.setVisibility(View.GONE);
                // キーボード非表示
                closeKeyboard(view);
                // 待機画面表示
                waitView.setVisibility(View.VISIBLE);

                // Positions are fixed in the order attendance, comment, clicker and are passed to
                // the query in that order.
                boolean[] arrayCheckbox = {
                        attendanceCheckBox.isChecked(),
                        commentCheckBox.isChecked(),
                        clickerCheckBox.isChecked() };

                // The first argument 0 selects unsent rows and 1 selects sent rows, matching the
                // parameter order of setView; both queries receive the same checkbox flags and
                // course name text.
                ArrayList<LessonHistoryModelForApp> unsentList =DBCommon.exeGetLessonHistory(0, arrayCheckbox,
                        courseNameText.getText().toString());
                ArrayList<LessonHistoryModelForApp> sentList = DBCommon.exeGetLessonHistory(1, arrayCheckbox,
                        courseNameText.getText().toString());

                setView(unsentList, sentList);

            }
        };
    }

    private void getDataAndCreateView() {
        // Unfiltered load using the String-status overloads, "0" for unsent and "1" for sent.
        setView(DBCommon.exeGetLessonHistory("0"), DBCommon.exeGetLessonHistory("1"));
    }

    /**
     * リスト設定
     *
     * @param unsentHistoryList 未送信リスト
     * @param sentHistoryList   送信済みリスト
     */
    private void setView(ArrayList<LessonHistoryModelForApp> unsentHistoryList,
                         ArrayList<LessonHistoryModelForApp> sentHistoryList) {
        // 表示用リストを生成
        ArrayList<HashMap<String, String>> groupData = new ArrayList<>();
        // Kept index-aligned with groupData, so the child list at position i belongs to group i.
        ArrayList<ArrayList<HashMap<String, String>>> childData = new ArrayList<>();
        // Shared scratch list reused by both createDataList calls; each call leaves it empty.
        ArrayList<HashMap<String, String>> itemData = new ArrayList<>();

        // Call order fixes the display order, with unsent entries above sent entries.
        createDataList("unsent", unsentHistoryList, groupData, childData, itemData);
        createDataList("sent", sentHistoryList, groupData, childData, itemData);

        HistoryListAdapter historyListAdapter = new HistoryListAdapter(this, groupData, childData);

        ExpandableListView historyListView = (ExpandableListView) findViewById(R.id.history_list_view);
        historyListView.setAdapter(historyListAdapter);
        // The empty view appears only when both sections added no groups, that is, when both lists
        // were null or empty.
        historyListView.setEmptyView(noResultView);
        waitView.setVisibility(View.GONE);
    }

    private void createDataList(String section, ArrayList<LessonHistoryModelForApp> historyList,
                                ArrayList<HashMap<String, String>> groupDataList,
                                ArrayList<ArrayList<HashMap<String, String>>> childDataList,
                                ArrayList<HashMap<String, String>> itemList) {

        // Reused for every map; each put sequence is copied with new HashMap before adding and
        // then cleared, so stored maps never share state.
        HashMap<String, String> tmpItemMap = new HashMap<>();

        // A null or empty list adds nothing, not even its section header.
        if (!CommonUtil.isNullOrEmpty(historyList)) {
            // セクション表示
            tmpItemMap.put("section", section);
            groupDataList.add(new HashMap<>(tmpItemMap));
            tmpItemMap.clear();
            // The header's child is the shared itemList itself, which each loop iteration clears,
            // so the header ends up with no child rows.
            childDataList.add(itemList);

            // Each entry adds one group map and one single-item child list. For example, 2 unsent
            // and 1 sent entries give 5 groups: unsent header, 2 entries, sent header, 1 entry.
            for (LessonHistoryModelForApp history : historyList) {
                // アイテムヘッダ
                tmpItemMap.put("summaryCaution", String.valueOf(history.getErrorFlg()));
                tmpItemMap.put("summaryDate", CommonUtil.strFormatYmdHms(history.getActionDate()));
                tmpItemMap.put("summaryLessonInfo", getStrLessonInfo(history));
                tmpItemMap.put("summaryActionType", history.getActionTypeCd());
                tmpItemMap.put("summaryQuestionNumber", history.getQuestionNo());
                groupDataList.add(new HashMap<>(tmpItemMap));
                tmpItemMap.clear();

                // アイテム詳細
                tmpItemMap.put("summaryCaution", String.valueOf(history.getErrorFlg()));
                String placeInfo = history.getCampusName();
                String delimiter = "　";
                if (!CommonUtil.isNullOrEmpty(history.getBuildingName())) {
                    placeInfo = placeInfo + delimiter + history.getBuildingName();
                }
                if (!CommonUtil.isNullOrEmpty(history.getClassroomName())) {
                    placeInfo = placeInfo + delimiter + history.getClassroomName();
                }
                tmpItemMap.put("placeInfo", placeInfo);
                tmpItemMap.put("lessonInfo", getStrLessonInfo(history));
                // The teacher key is omitted, not set to an empty value, when the name is null or
                // empty.
                if (!CommonUtil.isNullOrEmpty(history.getTeacherName())) {
                    tmpItemMap.put("teacher", history.getTeacherName());
                }

                // C03 shows the comment text and C02 shows the question number and answer; any
                // other action type gets no detail key.
                if (history.getActionTypeCd().equals("C03")) {
                    // コメント
                    tmpItemMap.put("detail", history.getComment());
                } else if (history.getActionTypeCd().equals("C02")) {
                    // 小テスト回答
                    String detail = CommonUtil.msgFormat(getString(R.string.format_question), history.getQuestionNo());
                    detail = detail + "　"
                            + CommonUtil.msgFormat(getString(R.string.format_answer), history.getAnswer());
                    tmpItemMap.put("detail", detail);
                }

                itemList.add(new HashMap<>(tmpItemMap));
                tmpItemMap.clear();
                // Stores a copy, because the shared itemList is cleared on the next line.
                childDataList.add(new ArrayList<>(itemList));
                itemList.clear();
            }
        }
    }

    private String getStrLessonInfo(LessonHistoryModelForApp lessonHistory) {
        // If the lesson number equals the IF03004 string, returns IF03022; otherwise returns
        // IF03002 when the course name is empty, or the number and course name joined by a
        // full-width space.
        if (lessonHistory.getLessonNumber().equals(getString(R.string.IF03004))) {
            return getString(R.string.IF03022);
        } else {
            if (CommonUtil.isNullOrEmpty(lessonHistory.getCourseName())) {
                return getString(R.string.IF03002);
            } else {
                return lessonHistory.getLessonNumber() + "　" + lessonHistory.getCourseName();
            }
        }
    }

    private void setToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // setSupportActionBar has just installed the toolbar, so getSupportActionBar returns it
        // here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button closes the screen instead of navigating to a parent activity.
                finish();
                return true;
            case R.id.action_search:
                // 検索パネル表示切替
                if (searchHistoryLayout.getVisibility() == View.GONE) {
                    // 表示
                    searchHistoryLayout.setVisibility(View.VISIBLE);
                } else {
                    // 非表示
                    searchHistoryLayout.setVisibility(View.GONE);
                }
                return true;
            default:
                // Unhandled items fall back to the default AppCompat handling.
                return super.onOptionsItemSelected(item);
        }

    }

    private void setFindViewById() {
        // 送信済みの情報が存在しない場合のメッセージ表示
        noResultView = (TextView) findViewById(R.id.no_result_view);
        searchHistoryLayout = (LinearLayout) findViewById(R.id.search_history_layout);
        filterButton = (Button) findViewById(R.id.filter_button);
        attendanceCheckBox = (CheckBox) findViewById(R.id.attendance_check_box);
        commentCheckBox = (CheckBox) findViewById(R.id.comment_check_box);
        clickerCheckBox = (CheckBox) findViewById(R.id.clicker_check_box);
        courseNameText = (EditText) findViewById(R.id.course_name_text);
        waitView = (RelativeLayout) findViewById(R.id.wait_view);
    }

    public void closeKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the soft keyboard for the window holding the clicked view; flag 0 requests no
        // special hide behavior.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * 授業一覧リフレッシュBroadcast
     */
    private class RefreshResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // On an authentication error the list is not reloaded; only the token error dialog is
            // shown and the overlay hidden.
            if (intent.getBooleanExtra("isErrorAuth", false)) {
                CommonUtil.showAccessTokenErrorDialog(context);
                waitView.setVisibility(View.GONE);
            } else {
                // When isRefresh is true, shows the IF03029 dialog; in every non-error case the
                // list is then reloaded, and setView hides the overlay.
                if (intent.getBooleanExtra("isRefresh", false)) {
                    waitView.setVisibility(View.GONE);
                    CommonUtil.showDialogOk(context, "", getString(R.string.IF03029));
                }
                getDataAndCreateView();
            }
        }
    }
}
