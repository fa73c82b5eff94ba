/*
 * Registers a guest user ID on the device, then loads the local reference tables before opening
 * the main screen. A button click trims and checks the three fields and refuses to continue if a
 * userId preference already exists. Otherwise it runs OAuthAddGuestUserController, whose result
 * comes back through onFinishDataFile. On success the activity stamps the lesson_history date and
 * starts a chain of six import controllers, where each one's completion in
 * onFinishDataFileHasRetry launches the next. Errors appear in dialogs posted to the main thread,
 * whose buttons retry or resume the matching step, and waitView stays visible during the chain,
 * which also blocks the back key.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.controller.BeaconController;
import jp.belnonex.campuseme.tokoha.controller.CampusController;
import jp.belnonex.campuseme.tokoha.controller.ClassroomController;
import jp.belnonex.campuseme.tokoha.controller.ControllerInterface;
import jp.belnonex.campuseme.tokoha.controller.LinkMenuController;
import jp.belnonex.campuseme.tokoha.controller.NoticeCategoryController;
import jp.belnonex.campuseme.tokoha.controller.NoticeIconController;
import jp.belnonex.campuseme.tokoha.controller.OAuthAddGuestUserController;
import jp.belnonex.campuseme.tokoha.db.DBAdapter;
import jp.belnonex.campuseme.tokoha.db.DBCommon;
import jp.belnonex.campuseme.tokoha.enumerate.ApiNameEnum;
import jp.belnonex.campuseme.tokoha.receiver.NetworkReceiver;
import jp.belnonex.campuseme.tokoha.receiver.TokenRefreshListenerService;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;
import jp.belnonex.campuseme.tokoha.utils.NoMenuEditText;
import jp.belnonex.campuseme.tokoha.utils.SharedPreferenceUtil;

/**
 * ユーザID追加画面
 */
public class AddGuestUserActivity extends AppCompatActivity implements ControllerInterface {
    /**
     * Field values captured in clickAddButton: userId after trimming, both passwords exactly as
     * typed.
     */
    private String userId;
    private String password;
    private String passwordCheck;
    private EditText userIdEditText;
    private NoMenuEditText passwordEditText;
    private NoMenuEditText passwordCheckEditText;
    private Button addButton;
    /**
     * Created and registered in settingReceiver for the "deiceTokenToAddGuestUser" action, and
     * unregistered in onDestroy.
     */
    private AddDeviceTokenResultReceiver addDeviceTokenResultReceiver;

    // 待ち画面
    private RelativeLayout waitView;

    /**
     * Shared instance from NetworkReceiver.getInstance(); it is registered and unregistered with
     * this activity's lifecycle.
     */
    NetworkReceiver networkReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_guest_user);

        // 初期化処理
        setToolbar();
        setFindViewById();

        // フォーカスをEditTextに移す
        passwordEditText.setFocusableInTouchMode(true);
        passwordCheckEditText.setFocusableInTouchMode(true);

        // レシーバー設定
        settingReceiver();

        // The wait view is shown before validation runs, so each early return in clickAddButton
        // must hide it again.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // キーボード閉鎖
                closeKeyboard(v);
                // 待ち画面を表示
                waitView.setVisibility(View.VISIBLE);
                clickAddButton();

            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each unregister has its own try block because unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered, and one failure must not
        // skip the other call.
        try {
            unregisterReceiver(networkReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(addDeviceTokenResultReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

    }

    private void settingReceiver() {
        // レシーバー設定
        networkReceiver = NetworkReceiver.getInstance();
        registerReceiver(networkReceiver, NetworkReceiver.NETWORK_INTENT_FILTER);

        // The action string is used as written, and only broadcasts carrying this exact action
        // reach AddDeviceTokenResultReceiver.
        IntentFilter intentFilter = new IntentFilter("deiceTokenToAddGuestUser");
        addDeviceTokenResultReceiver = new AddDeviceTokenResultReceiver();
        registerReceiver(addDeviceTokenResultReceiver, intentFilter);
    }

    /**
     *追加ボタンのクリック処理
     */
    private void clickAddButton() {
        // トリムする
        userIdEditText.setText(userIdEditText.getText().toString().trim());

        // 画面の値を取得
        userId = userIdEditText.getText().toString();
        // The passwords are not trimmed, so leading or trailing spaces count both in the match
        // check and in the value sent to the API.
        password = passwordEditText.getText().toString();
        passwordCheck = passwordCheckEditText.getText().toString();

        // 入力チェック
        if (hasInputError()) {
            waitView.setVisibility(View.GONE);
            return;
        }
        // パスワードのチェック
        if (!password.equals(passwordCheck)) {
            // Reached only after hasInputError confirmed that all three fields are non-empty; the
            // comparison is exact, so "abc" and "abc " fail here.
            CommonUtil.showDialogOk(this, getString(R.string.alert_title_error),
                    CommonUtil.msgFormat(getString(R.string.EF99006), getString(R.string.hint_password), getString(R.string.hint_password_check)));
            waitView.setVisibility(View.GONE);
            return;
        }

        // すでに他のユーザIDは登録されている場合
        if (SharedPreferenceUtil.contain(this, "userId")) {
            // Any stored userId preference blocks adding another one, so no API call is made in
            // that case.
            CommonUtil.showDialogOk(this, getString(R.string.alert_title_error), getString(R.string.EF99008));
            waitView.setVisibility(View.GONE);
            return;
        }

        // OAuth認証情報取得APIを実行
        exeOAuthAddGuestUser(userId, password);


    }

    /**
     * OAuth認証情報取得APIを実行
     */
    private void exeOAuthAddGuestUser(String userId, String password) {
        // The activity is both context and listener here; the outcome is handled in
        // onFinishDataFile, whose A9908_ACCESS_TOKEN case continues the flow.
        new OAuthAddGuestUserController(this, this).execute(userId, password);
    }

    private void callTokenRefreshListenerService(String beforeToken) {
        // Starts TokenRefreshListenerService with the previous token and a "fromActivityName" tag
        // naming this screen.
        Intent intent = new Intent(this, TokenRefreshListenerService.class);
        intent.putExtra("deviceToken", beforeToken);
        intent.putExtra("fromActivityName", "addGuestUserActivity");
        startService(intent);
    }

    private void importBeaconList() {
        // Each import method below starts one controller; the fixed order (beacon, classroom,
        // campus, notice category, link menu, notice icon) is enforced in
        // onFinishDataFileHasRetry, not here.
        new BeaconController(this, this).execute();
    }

    private void importClassroomList() {
        new ClassroomController(this, this).execute();
    }

    private void importCampusList() {
        new CampusController(this, this).execute();
    }

    private void importNoticeCategoryList() {
        // Called with the single argument "0", the same value the retry dialog passes for this
        // step.
        new NoticeCategoryController(this, this).execute("0");
    }

    private void importLinkMenuList() {
        new LinkMenuController(this, this).execute();
    }

    private void importNoticeIconList() {
        new NoticeIconController(this, this).execute();
    }


    /**
     * Left empty because this screen's controllers report through onFinishDataFileHasRetry or
     * onFinishDataFile instead.
     */
    @Override
    public void onFinishDataFileHasResult(ApiNameEnum from, String errorCd, String msg, Object result) {

    }

    /**
     * Drives the import chain. A non-empty msg goes to throwDialogForNext; otherwise the finished
     * step picks the next import, for example A9903_BEACON_LIST leads to the classroom list and
     * A9902_LINK_MENU_LIST to the notice icons.
     */
    @Override
    public void onFinishDataFileHasRetry(ApiNameEnum from, String errorCd, String msg, boolean retryFlg) {


        // エラーの場合
        if (!CommonUtil.isNullOrEmpty(msg)) {
            throwDialogForNext(from, msg, retryFlg);
            return;
        }

        // Enum values not listed here end the call without starting anything.
        switch (from) {
            case A9903_BEACON_LIST:
                importClassroomList();
                break;
            case A0305_CLASSROOM_LIST:
                importCampusList();
                break;
            case A9904_CAMPUS_LIST:
                importNoticeCategoryList();
                break;
            case A0102_NOTICE_CATEGORY_LIST:
                importLinkMenuList();
                break;
            case A9902_LINK_MENU_LIST:
                importNoticeIconList();
                break;
            case A0105_NOTICE_ICON_LIST:
                // After the last import, each of the five listed tables must carry today's date.
                // The first one that does not shows EF99010, whose OK opens the main screen. When this
                // condition is false, the whole chain restarts from the beacon list.
                if (DBCommon.existTableDate("")) {
                    // notice_category is not in this list, so its table date is never checked
                    // here.
                    List<String> tableList = Arrays.asList("beacon", "classroom", "campus", "link_menu", "notice_icon");
                    Iterator<String> iter = tableList.iterator();
                    while (iter.hasNext()) {
                        String tableName = iter.next();
                        // The loop stops at the first stale table; the dialog is tagged
                        // A0105_NOTICE_ICON_LIST, so its OK button opens the main screen only when
                        // an accessToken preference exists.
                        if (!DBCommon.existTodayTableDate(tableName)) {
                            showDialogOkForNext(this, "",getString(R.string.EF99010), from);
                            return;
                        }
                    }
                } else {
                    importBeaconList();
                    return;
                }

                // Reached only when all five tables carry today's date.
                goMainActivity();
                waitView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Handles the OAuth result. Any non-empty errorCd other than ERROR_CD_WARNING_LAST_COME shows
     * msg and stops. The warning code falls through to the switch so the flow can still continue.
     */
    @Override
    public void onFinishDataFile(ApiNameEnum from, String errorCd, String msg) {

        if (!CommonUtil.isNullOrEmpty(errorCd) && !errorCd.equals("ERROR_CD_WARNING_LAST_COME")) {
            CommonUtil.showDialogOk(this, getString(R.string.alert_title_error), msg);
            waitView.setVisibility(View.GONE);
            return;
        }

        switch (from) {
            case A9908_ACCESS_TOKEN:
                // すでに他のユーザIDは登録されている場合
                if (!CommonUtil.isNullOrEmpty(errorCd) && errorCd.equals("ERROR_CD_WARNING_LAST_COME")) {
                    // For the warning, the IF99003 dialog is tagged A9908_ACCESS_TOKEN, so its OK
                    // button calls getDeviceToken, the same step as the plain success path.
                    showDialogOkForNext(this, "", getString(R.string.IF99003), from);
                    return;
                }
                getDeviceToken();
                break;
        }
    }

    /**
     * Records the current time as the lesson_history table date in yyyy-MM-dd HH:mm:ss form, then
     * starts the import chain at the beacon list.
     */
    private void getDeviceToken() {
        DBAdapter.getInstance().updateTableDate("lesson_history", CommonUtil.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss"));
        importBeaconList();
    }

    /**
     * With retryFlg set, the wait view stays up and the retry dialog reruns the failed step.
     * Without it, logout preferences are cleared, the wait view is hidden and an OK dialog
     * appears; for the import steps other than A0105_NOTICE_ICON_LIST, that OK only closes the
     * dialog.
     */
    private void throwDialogForNext(ApiNameEnum from, String msg, boolean retryFlg) {
        // リトライ用ダイアログ
        if (retryFlg) {
            showDialogRetryForNext(this, getString(R.string.alert_title_error), msg, from);
        } else {
            CommonUtil.clearSpForLogout();
            waitView.setVisibility(View.GONE);
            // 通常ダイアログ
            showDialogOkForNext(this, getString(R.string.alert_title_error), msg, from);
        }
    }

    /**
     * Posted to the main looper so it can be called from any thread. The dialog is not cancelable,
     * so only OK closes it. The OK action depends on from: A9908_ACCESS_TOKEN calls
     * getDeviceToken, A0105_NOTICE_ICON_LIST opens the main screen if an accessToken preference
     * exists, and OTHER restarts the beacon import.
     */
    public void showDialogOkForNext(final Context context, final String title, final String message, final ApiNameEnum from) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setTitle(title);
                alertDialog.setMessage(message);
                alertDialog.setPositiveButton(context.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (from) {
                            case A9908_ACCESS_TOKEN:
                                getDeviceToken();
                                break;
                            case A0105_NOTICE_ICON_LIST:
                                if (SharedPreferenceUtil.contain(context, "accessToken")) {
                                    goMainActivity();
                                    waitView.setVisibility(View.GONE);
                                } else {
                                    // Without an access token the dialog just closes, and the wait
                                    // view keeps whatever state it had.
                                    return;
                                }
                                break;
                            case OTHER:
                                importBeaconList();
                                break;
                        }
                    }
                });
                alertDialog.setCancelable(false);
                alertDialog.show();
            }
        });
    }

    /**
     * Posted to the main looper and not cancelable. Retry creates a fresh controller for the
     * failed step, and its completion then feeds back into onFinishDataFileHasRetry, so the chain
     * resumes from that step.
     */
    public void showDialogRetryForNext(final Context context, final String title, final String message, final ApiNameEnum from) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setTitle(title);
                alertDialog.setMessage(message);
                alertDialog.setPositiveButton(context.getString(R.string.btn_retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (from) {
                            case A9903_BEACON_LIST:
                                new BeaconController(AddGuestUserActivity.this, AddGuestUserActivity.this).execute();
                                break;
                            case A0305_CLASSROOM_LIST:
                                new ClassroomController(AddGuestUserActivity.this, AddGuestUserActivity.this).execute();
                                break;
                            case A9904_CAMPUS_LIST:
                                new CampusController(AddGuestUserActivity.this, AddGuestUserActivity.this).execute();
                                break;
                            case A0102_NOTICE_CATEGORY_LIST:
                                new NoticeCategoryController(AddGuestUserActivity.this, AddGuestUserActivity.this).execute("0");
                                break;
                            case A9902_LINK_MENU_LIST:
                                new LinkMenuController(AddGuestUserActivity.this, AddGuestUserActivity.this).execute();
                                break;
                            case A0105_NOTICE_ICON_LIST:
                                new NoticeIconController(AddGuestUserActivity.this, AddGuestUserActivity.this).execute();
                                break;
                        }
                    }
                });
                alertDialog.setCancelable(false);
                alertDialog.show();
            }
        });
    }

    /**
     * 入力エラーチェック
     *
     * @return 入力エラーがある場合true
     */
    private boolean hasInputError() {

        // Checks userId, password and passwordCheck in that order and reports only the first empty
        // one; for example, a user ID of "   " is trimmed to "" and yields EF99005 with the user
        // ID hint.
        if (CommonUtil.isNullOrEmpty(userId)) {
            CommonUtil.showDialogOk(this, getString(R.string.alert_title_error),
                    CommonUtil.msgFormat(getString(R.string.EF99005), getString(R.string.hint_user_id)));
            return true;
        }

        if (CommonUtil.isNullOrEmpty(password)) {
            CommonUtil.showDialogOk(this, getString(R.string.alert_title_error),
                    CommonUtil.msgFormat(getString(R.string.EF99005), getString(R.string.hint_password)));
            return true;
        }
        if (CommonUtil.isNullOrEmpty(passwordCheck)) {
            CommonUtil.showDialogOk(this, getString(R.string.alert_title_error),
                    CommonUtil.msgFormat(getString(R.string.EF99005), getString(R.string.hint_password_check)));
            return true;
        }

        return false;
    }

    /**
     * ToolBarの設定
     */
    private void setToolbar() {
        // ToolBarのセット
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar was just called, so getSupportActionBar returns the toolbar's action
        // bar here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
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
        // The toolbar's up arrow arrives as android.R.id.home and simply closes this screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                //Titleバーの戻るボタンを押した際
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 戻るボタンの処理
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean returnValue;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // While the wait view is visible the back key is consumed and returns false;
                // otherwise the missing break lets control fall into default, which hands the key
                // to super.
                if (waitView.getVisibility() == View.VISIBLE) {
                    returnValue = false;
                    break;
                }
            default:
                returnValue = super.onKeyDown(keyCode, event);
        }
        return returnValue;
    }




    /**
     *FindViewById
     */
    private void setFindViewById() {
        // Must run right after setContentView and before any listener or setter touches these
        // fields.
        userIdEditText = findViewById(R.id.user_id_edit_text);
        passwordEditText = findViewById(R.id.password_edit_text);
        passwordCheckEditText = findViewById(R.id.password_check_edit_text);
        addButton = findViewById(R.id.add_button);
        waitView = findViewById(R.id.wait_view);
    }

    /**
     * メイン画面へ遷移
     */
    private void goMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TASK together with NEW_TASK empties the current task, so neither this screen nor
        // the ones below it remain on the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        waitView.setVisibility(View.GONE);
        finish();
    }

    public void closeKeyboard(View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token of the clicked view identifies which window's soft keyboard to hide.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    /**
     * Handles "deiceTokenToAddGuestUser" broadcasts, and posts its work to the main looper because
     * it updates views. When isFinish is true it only hides the wait view; otherwise it repeats
     * getDeviceToken's steps by stamping lesson_history and importing the beacon list.
     */
    private class AddDeviceTokenResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (intent.getBooleanExtra("isFinish", false)) {
                        waitView.setVisibility(View.GONE);
                    } else {
                        DBAdapter.getInstance().updateTableDate("lesson_history", CommonUtil.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss"));
                        importBeaconList();
                    }
                }
            });
        }
    }
}
