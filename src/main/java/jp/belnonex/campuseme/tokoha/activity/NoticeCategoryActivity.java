package jp.belnonex.campuseme.tokoha.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.belnonex.campuseme.tokoha.Model.NoticeCategoryModel;
import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.activity.adapter.CategoryListAdapter;
import jp.belnonex.campuseme.tokoha.controller.ControllerInterface;
import jp.belnonex.campuseme.tokoha.controller.NoticeCategoryController;
import jp.belnonex.campuseme.tokoha.controller.SendNoticeCategoryController;
import jp.belnonex.campuseme.tokoha.db.DBAdapter;
import jp.belnonex.campuseme.tokoha.enumerate.ApiNameEnum;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;

/**
 * 気になるお知らせカテゴリ画面
 */
public class NoticeCategoryActivity extends AppCompatActivity implements ControllerInterface {

    /** カテゴリ一覧 */
    private List<NoticeCategoryModel> noticeCategoryList = new ArrayList<>();
    /** カテゴリ一覧リスト */
    private ListView categoryListView;
    /** 待ちビュー */
    private RelativeLayout waitView;
    /** エラーメッセージ */
    private TextView messageView;
    /** アラート時の線 */
    private View line;
    /** スイッチ状態フラグ（カテゴリコード毎） */
    private HashMap<String, Boolean> switchStatusFlg = new HashMap<>();

    /**
     * onCreate
     *
     * @param savedInstanceState 前回保存した時の状態
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_category);
        this.setToolbar();
        this.setFindViewById();
        // The wait view stays visible until a callback redraws the list or ends with an auth
        // error.
        this.waitView.setVisibility(View.VISIBLE);
        importNoticeCategoryList();

    }

    /**
     * Activity onDestroy
     */
    @Override
    protected void onDestroy () {
        super.onDestroy();
    }

    /**
     * カテゴリ情報一覧を表示
     *
     * @param erorrFlg API通信エラーをフラグがあるかどうか
     */
    private void setResultNoticeCategory(boolean erorrFlg) {
        // The list always comes from the local database, not from the API response. Categories
        // stored earlier still show after a failed fetch; the error flag only adds the message and
        // the line.
        this.noticeCategoryList = DBAdapter.getInstance().getNoticeCategory(null, null);
        // With no stored categories the screen shows IF01003, empties the list, hides the wait
        // view and returns before any new adapter or click listener is set.
        if (CommonUtil.isNullOrEmpty(this.noticeCategoryList)) {
            this.categoryListView.setAdapter(null);
            this.messageView.setVisibility(View.VISIBLE);
            this.messageView.setText(getString(R.string.IF01003));
            this.waitView.setVisibility(View.GONE);
            return;
        }

        if (erorrFlg) {
            this.messageView.setVisibility(View.VISIBLE);
            this.messageView.setText(getString(R.string.IF01002));
            this.line.setVisibility(View.VISIBLE);
        } else {
            this.messageView.setVisibility(View.GONE);
            this.line.setVisibility(View.GONE);
        }

        // リスト末尾に空要素を追加
        this.noticeCategoryList.add(null);

        // カテゴリー情報一覧の表示設定
        CategoryListAdapter categoryListAdapter =
                new CategoryListAdapter(getApplicationContext(),R.layout.list_category, this.noticeCategoryList, erorrFlg);
        // The list passed to the adapter ends with a null entry, so the adapter gets one more row
        // than there are stored categories.
        this.categoryListView.setAdapter(categoryListAdapter);
        this.categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int num, long id) {
                // スイッチ押す処理（各アイテム押す処理）
                if (view.getId() == R.id.switch_button) {
                    // The tapped view's tag holds the switch state as an int. It is stored in
                    // switchStatusFlg under the category code before sending because
                    // onFinishDataFileHasResult writes this stored value to the database on
                    // success; it takes only the code from the response for that.
                    int switchStatus = (int) view.getTag();
                    switchStatusFlg.put(String.valueOf(noticeCategoryList.get(num).getCode()), CommonUtil.parseBool(switchStatus));
                    sendNoticeCategory(noticeCategoryList.get(num).getCode(), switchStatus);
                }
            }
        });
        this.waitView.setVisibility(View.GONE);
    }

    /**
     * カテゴリ情報一覧の取得
     */
    private void importNoticeCategoryList() {

        new NoticeCategoryController(this, this).execute("1");

    }

    /**
     * カテゴリ情報更新した内容の送信
     *
     * @param categoryCode カテゴリコード
     * @param switchStatus スイッチステータス
     */
    private void sendNoticeCategory (int categoryCode, int switchStatus) {

        new SendNoticeCategoryController(this, this).execute(String.valueOf(categoryCode), String.valueOf(switchStatus));

    }

    /**
     * {@inheritDoc}
     *
     * @param apiNameEnum   APIの種類
     * @param errorItemCode エラーコード
     * @param errorMessage  エラーメッセージ
     */
    @Override
    public void onFinishDataFile(ApiNameEnum apiNameEnum, String errorItemCode, String errorMessage) {

        // Auth errors end here with the token dialog and hide the wait view; the list is not
        // redrawn.
        if (!CommonUtil.isNullOrEmpty(errorItemCode) && errorItemCode.equals("ERROR_CD_AUTH")){

            CommonUtil.showAccessTokenErrorDialog(this);
            this.waitView.setVisibility(View.GONE);
            return;
        }

        // Only the category list API is handled here; other API names leave the screen unchanged.
        switch (apiNameEnum) {
            case A0102_NOTICE_CATEGORY_LIST:
                boolean erorrFlg = false;
                // A fetch error shows the server message in a dialog and still draws the list from
                // stored data, with the error flag set.
                if(!CommonUtil.isNullOrEmpty(errorItemCode)) {
                    CommonUtil.showDialogOk(this, getString(R.string.alert_title_error), errorMessage);
                    erorrFlg = true;
                }
                setResultNoticeCategory(erorrFlg);
                break;
        }


    }

    /**
     * {@inheritDoc}
     *
     * @param apiNameEnum APIの種類
     * @param errorItemCode エラーコード
     * @param errorMessage エラーメッセージ
     * @param resultData API結果
     */
    @Override
    public void onFinishDataFileHasResult(ApiNameEnum apiNameEnum, String errorItemCode, String errorMessage, Object resultData) {

        DBAdapter dbAdapter = DBAdapter.getInstance();
        boolean result = true;

        // Auth errors are checked first, so they never reach the database writes below and the
        // list is not redrawn.
        if (!CommonUtil.isNullOrEmpty(errorItemCode) && errorItemCode.equals("ERROR_CD_AUTH")){

            CommonUtil.showAccessTokenErrorDialog(this);
            this.waitView.setVisibility(View.GONE);
            return;
        }

        // Only these three cases touch the database. Any other error code leaves result true, so
        // only the server message is shown.
        if (CommonUtil.isNullOrEmpty(errorItemCode)) {

            // On success the switch state stored for the category whose code is resultData is
            // turned back into an int string and written for that category.
            result = dbAdapter.updateNoticeCategory(null,
                    String.valueOf(CommonUtil.parseInt(this.switchStatusFlg.get(String.valueOf(resultData)))), String.valueOf(resultData));

        } else if (errorItemCode.equals("ERROR_CD_REQUIRED")) {

            // スイッチ更新
            result = dbAdapter.updateNoticeCategory("1",
                    "1", String.valueOf(resultData));

        } else if (errorItemCode.equals("ERROR_CD_ID_NOT_FOUND")) {

            // 削除
            result = dbAdapter.deleteData("notice_category",
                    "CODE = ?", new String[] { String.valueOf(resultData) });
        }

        // A failed database write replaces any server message with EF99011.
        if (!result) {
            errorMessage = getString(R.string.EF99011);
        }

        if (!CommonUtil.isNullOrEmpty(errorMessage)) {
            CommonUtil.showDialogOk(this, getString(R.string.alert_title_error), errorMessage);
        }

        // Apart from auth errors, the list is always rebuilt from the database with the error flag
        // off, whatever the outcome.
        setResultNoticeCategory(false);

    }

    /**
     * {@inheritDoc}
     *
     * @param apiNameEnum APIの種類
     * @param errorItemCode エラーコード
     * @param errorMessage エラーメッセージ
     * @param hasNext 次があるかどうか
     */
    @Override
    public void onFinishDataFileHasRetry(ApiNameEnum apiNameEnum, String errorItemCode, String errorMessage, boolean hasNext) {

    }

    /**
     * ツールバーの設定
     */
    private void setToolbar() {

        // ツールバーの設定
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar on the previous line makes getSupportActionBar non-null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

    }

    /**
     * onClick
     *
     * @param item メニューアイテム
     * @return 戻り値
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * findViewById
     */
    private void setFindViewById() {

        // カテゴリー情報一覧の取得
        this.categoryListView = findViewById(R.id.category_list_view);
        // 待ちビューの取得
        this.waitView = findViewById(R.id.wait_view);
        // エラーメッセージ
        this.messageView = findViewById(R.id.message_view);
        this.line = findViewById(R.id.line);

    }

}
