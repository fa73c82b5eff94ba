/*
 * Runs the login screen: it authenticates a user id and password, then imports a fixed chain of
 * master data lists one after another before opening the main screen. Each import controller
 * reports back through onFinishDataFileHasRetry, whose switch on the API name starts the next
 * step, so the order is beacon, classroom, campus, lesson history, notice category, link menu,
 * then notice icon. A stored access token starts that chain at once on create, with no user input.
 * Failures open dialogs whose OK or retry buttons resume the chain at the failed step. The wait
 * overlay marks a run in progress and also blocks the back key while it is shown.
 */
package jp.belnonex.campuseme.tokoha.activity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Arrays;
import java.util.List;

import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.application.ObiconApplication;
import jp.belnonex.campuseme.tokoha.controller.BeaconController;
import jp.belnonex.campuseme.tokoha.controller.CampusController;
import jp.belnonex.campuseme.tokoha.controller.ClassroomController;
import jp.belnonex.campuseme.tokoha.controller.ControllerInterface;
import jp.belnonex.campuseme.tokoha.controller.LessonHistoryController;
import jp.belnonex.campuseme.tokoha.controller.LinkMenuController;
import jp.belnonex.campuseme.tokoha.controller.NoticeCategoryController;
import jp.belnonex.campuseme.tokoha.controller.NoticeIconController;
import jp.belnonex.campuseme.tokoha.controller.OAuthLoginController;
import jp.belnonex.campuseme.tokoha.db.DBCommon;
import jp.belnonex.campuseme.tokoha.enumerate.ApiNameEnum;
import jp.belnonex.campuseme.tokoha.receiver.NetworkReceiver;
import jp.belnonex.campuseme.tokoha.receiver.TokenRefreshListenerService;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;
import jp.belnonex.campuseme.tokoha.utils.NoMenuEditText;
import jp.belnonex.campuseme.tokoha.utils.SharedPreferenceUtil;

/**
 * ログイン画面
 */
public class LoginActivity extends AppCompatActivity implements ControllerInterface {

    private EditText userIdEditText;
    private NoMenuEditText passwordEditText;
    private Button loginButton;
    private Button addGuestUserButton;

    /**
     * Overlay shown while login or imports run; onKeyDown reads its visibility to decide whether
     * back is ignored, so every exit path must set it back to GONE.
     */
    private RelativeLayout waitView;

    /**
     * Filled from the inputs in clickLoginButton before validation; hasInputError and
     * matchHistoryUserId read these fields rather than the views, so they must be set first.
     */
    private String userId;
    private String password;

    /**
     * Shared instance from NetworkReceiver.getInstance(), registered in settingReceiver and
     * unregistered in onDestroy.
     */
    NetworkReceiver networkReceiver;
    /**
     * Receives "deviceTokenToLogin" broadcasts and either ends the loading state or restarts the
     * import chain.
     */
    private AddDeviceTokenResultReceiver addDeviceTokenResultReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 画面の設定
        setContentView(R.layout.activity_login);
        setToolbar();
        setFindViewById();

        // Without the stored policy flag the activity hands over to the policy screen and returns,
        // so channels, receivers and button listeners are never set up for this instance.
        if(!SharedPreferenceUtil.readBool(LoginActivity.this, "userPolicyOkFlg")){
            goUserPolicyActivity();
            return;
        }

        passwordEditText.setFocusableInTouchMode(true);
        // プッシュ通知のチャンネルの設定
        createNotificationChannel();

        // Must run before the token check below, because that path can lead to broadcasts that
        // this receiver has to catch.
        settingReceiver();

        // A stored access token means an earlier login succeeded, so the overlay is shown and the
        // import chain starts without the login button.
        if (SharedPreferenceUtil.contain(LoginActivity.this, "accessToken")) {
            waitView.setVisibility(View.VISIBLE);

            // Set when any of beacon, classroom or campus lacks data stored today; for example,
            // classroom data from an earlier day makes it true. Beacon scanning is then stopped
            // and its history removed before the fresh import.
            boolean containsOldReferenceData = false;
            for (String tableName : Arrays.asList("beacon", "classroom", "campus")) {
                if (!DBCommon.existTodayTableDate(tableName)) {
                    containsOldReferenceData = true;
                    break;
                }
            }
            if (containsOldReferenceData) {
                ObiconApplication.getInstance().stopBeacon();
                // ビーコン履歴を削除
                CommonUtil.removeBeaconHistory(LoginActivity.this);
            }
            // トークンをリフレッシュ
            getDeviceToken(true);
        }

        // The overlay is shown before validation, and clickLoginButton hides it again on any input
        // or user id error.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyboard(v);
                waitView.setVisibility(View.VISIBLE);
                clickLoginButton();
            }
        });

        // Opens the guest screen on top of this one, leaving the login screen in the back stack.
        addGuestUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyboard(v);
                goAddGuestUserActivity();
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each unregister has its own try block, so a receiver that fails with
        // IllegalArgumentException (thrown for a receiver that is not registered) does not stop
        // the other from being removed.
        try {
            unregisterReceiver(networkReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        try{
            unregisterReceiver(addDeviceTokenResultReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }


    private void settingReceiver() {
        // ネットワークレシーバー
        networkReceiver = NetworkReceiver.getInstance();
        registerReceiver(networkReceiver, NetworkReceiver.NETWORK_INTENT_FILTER);

        // The action string must match the one the token service broadcasts with; nothing else
        // filters these intents.
        IntentFilter intentFilter = new IntentFilter("deviceTokenToLogin");
        addDeviceTokenResultReceiver = new AddDeviceTokenResultReceiver();
        registerReceiver(addDeviceTokenResultReceiver, intentFilter);
    }

    /**
     * ログインボタン押下
     */
    private void clickLoginButton() {
        // The trimmed id is written back into the field so the user sees what is sent; the
        // password is not trimmed, so its spaces count.
        userIdEditText.setText(userIdEditText.getText().toString().trim());
        userId = userIdEditText.getText().toString();
        password = passwordEditText.getText().toString();
        // hasInputError shows its own dialog, so this path only has to hide the overlay.
        if (hasInputError()) {
            waitView.setVisibility(View.GONE);
            return;
        }

        // ユーザーIDに対するチェック
        // A user id that differs from the one stored from an earlier login is rejected before any
        // network call.
        if (!matchHistoryUserId()) {
            CommonUtil.showDialogOk(LoginActivity.this, getString(R.string.alert_title_error), getString(R.string.EF99007));
            waitView.setVisibility(View.GONE);
            return;
        }
        // ユーザーID,パスワードでOAuthログイン
        exeOAuthLogin(userId, password);
    }


    /**
     * ユーザーID,パスワードでOAuthログイン
     * @param userId ユーザーID
     * @param password パスワード
     */
    private void exeOAuthLogin(String userId, String password) {
        // The activity is passed both as context and as ControllerInterface callback; the outcome
        // arrives in onFinishDataFile, where success for A9908_ACCESS_TOKEN starts the import
        // chain.
        OAuthLoginController oAuthLoginController = new OAuthLoginController(LoginActivity.this, LoginActivity.this);
        oAuthLoginController.execute(userId, password);
    }

    /**
     * トークンリフレッシュサービスの呼び出し
     * @param token トークン
     */
    private void callTokenRefreshListenerService(String token) {
        // The token and a fixed caller name travel as extras; the started service runs apart from
        // this activity's lifecycle.
        Intent serviceIntent = new Intent(LoginActivity.this, TokenRefreshListenerService.class);
        serviceIntent.putExtra("deviceToken", token);
        serviceIntent.putExtra("fromActivityName", "loginActivity");
        startService(serviceIntent);
    }



/************************************* 各種マスタのデータインポート **********************************/


    /**
     * ビーコンマスタデータインポート
     */
    private void importBeaconList() {
        // Each import builds a new controller per call; which step follows is decided in
        // onFinishDataFileHasRetry, not here.
        BeaconController beaconController = new BeaconController(LoginActivity.this, LoginActivity.this);
        beaconController.execute();
    }

    /**
     * 教室マスタデータインポート
     */
    private void importClassroomList() {
        ClassroomController classroomController = new ClassroomController(LoginActivity.this, LoginActivity.this);
        classroomController.execute();
    }

    /**
     * キャンパスマスタデータインポート
     */
    private void importCampusList() {
        CampusController campusController = new CampusController(LoginActivity.this, LoginActivity.this);
        campusController.execute();
    }

    /**
     * 講義履歴マスタデータインポート
     */
    private void importLessonHistoryList() {
        LessonHistoryController lessonHistoryController = new LessonHistoryController(LoginActivity.this, LoginActivity.this);
        lessonHistoryController.execute();
    }

    /**
     * お知らせカテゴリマスタデータインポート
     */
    private void importNoticeCategoryList() {
        NoticeCategoryController noticeCategoryController = new NoticeCategoryController(LoginActivity.this, LoginActivity.this);
        // The category import takes "0" as its single argument; the retry dialog passes the same
        // value.
        noticeCategoryController.execute(new String[] { "0" });
    }

    /**
     * リンクメニューマスタデータインポート
     */
    private void importLinkMenuList() {
        LinkMenuController linkMenuController = new LinkMenuController(LoginActivity.this, LoginActivity.this);
        linkMenuController.execute();
    }

    /**
     * お知らせアイコンマスタデータインポート
     */
    private void importNoticeIconList() {
        NoticeIconController noticeIconController = new NoticeIconController(LoginActivity.this, LoginActivity.this);
        noticeIconController.execute();
    }


    /***************************************** リトライ処理 **********************************/


    @Override
    public void onFinishDataFile(ApiNameEnum apiName, String errorCd, String errorMsg) {
        // Push info is cleared for every result, errors included, before the code is examined.
        CommonUtil.clearPushInfo();
        // A null or empty code, or the warning code, counts as success; any other code shows the
        // message and stops.
        if (CommonUtil.isNullOrEmpty(errorCd) || errorCd.equals("ERROR_CD_WARNING_LAST_COME")) {
            switch (apiName) {
                case A9908_ACCESS_TOKEN:
                    // 警告コードの場合はダイアログ表示後に後続処理
                    if (!CommonUtil.isNullOrEmpty(errorCd) && errorCd.equals("ERROR_CD_WARNING_LAST_COME")) {
                        // For the warning case the chain waits for the dialog; its OK button calls
                        // getDeviceToken(false), the same step the plain success path takes.
                        showDialogOkForNext(LoginActivity.this, "", errorMsg, apiName);
                        return;
                    }

                    getDeviceToken(false);
                    break;
                // Other API names reaching this callback are ignored here.
                default:
                    break;
            }
        } else {
            // アラート表示
            CommonUtil.showDialogOk(LoginActivity.this, getString(R.string.alert_title_error), errorMsg);
            // Hiding the overlay leaves the user on the login screen, able to try again.
            waitView.setVisibility(View.GONE);
        }
    }

    /**
     * エラーコード、エラーメッセージ、リトライの要否を表す結果オブジェクトが取得できた場合の処理。
     * @param apiName apiの種類
     * @param errorCd エラーコード
     * @param errorMsg エラーメッセージ
     * @param result
     */
    @Override
    public void onFinishDataFileHasResult(ApiNameEnum apiName, String errorCd, String errorMsg, Object result) {
    }


    @Override
    public void onFinishDataFileHasRetry(ApiNameEnum apiName, String errorCd, String errorMessage, boolean isRetry) {
        // A non-empty message is the failure signal; errorCd is not checked here, so an empty
        // message with a code set still advances the chain.
        String errorMsg = "";
        if (!CommonUtil.isNullOrEmpty(errorMessage)) {
            errorMsg = errorMessage;
            throwDialogForNext(apiName, errorMsg, isRetry);
            return;
        }

        // Each success starts exactly one next import, so only one controller from this chain runs
        // at a time.
        switch (apiName) {
            case A9903_BEACON_LIST:
                importClassroomList();
                break;
            case A0305_CLASSROOM_LIST:
                importCampusList();
                break;
            case A9904_CAMPUS_LIST:
                importLessonHistoryList();
                break;
            case A0304_LESSON_HISTORY_LIST:
                importNoticeCategoryList();
                break;
            case A0102_NOTICE_CATEGORY_LIST:
                importLinkMenuList();
                break;
            case A9902_LINK_MENU_LIST:
                importNoticeIconList();
                break;
            case A0105_NOTICE_ICON_LIST:

                // When existTableDate returns false the whole chain restarts at the beacon list
                // instead of finishing.
                if (!DBCommon.existTableDate("")) {
                    importBeaconList();
                    return;
                }
                // Stale data does not block login: the EF99010 dialog is tagged
                // A0105_NOTICE_ICON_LIST, so its OK button goes on to the main screen if a token
                // is stored.
                if (needsData()) {
                    showDialogOkForNext(LoginActivity.this, "", getString(R.string.EF99010), apiName);
                    return;
                }
                // The main screen is started with clear task flags, which removes this screen from
                // the stack.
                goMainActivity();
                waitView.setVisibility(View.GONE);
                break;

            default:
                break;
        }
    }

    /**
     * デバイストークンの取得(共通処理)
     */
    private void getDeviceToken(boolean isRefresh) {
        // Both the startup path and the post-login path enter the import chain here.
        importBeaconList();
    }



    /**
     * ダイアログを表示(後続処理が必要なもの用)
     * @param apiName apiの種類
     * @param errorMsg エラーメッセージ
     * @param isRetry リトライ要否
     */
    private void throwDialogForNext(ApiNameEnum apiName, String errorMsg, boolean isRetry) {
        // With retry the overlay stays visible and the retry button reruns only the failed step;
        // without it, logout data is cleared and the overlay hidden before the OK dialog.
        if (isRetry) {
            // リトライするもの
            showDialogRetryForNext(LoginActivity.this, getString(R.string.alert_title_error), errorMsg, apiName);
        } else {
            // リトライしないもの
            String title = getString(R.string.alert_title_error);
            CommonUtil.clearSpForLogout();
            waitView.setVisibility(View.GONE);
            showDialogOkForNext(LoginActivity.this, title, errorMsg, apiName);
        }
    }

    /**
     * ダイアログを表示(OKボタン実装、後続処理必要なもの用)
     * @param context
     * @param title タイトル
     * @param message エラーメッセージ
     * @param apiName apiの種類
     */
    public void showDialogOkForNext(final Context context, final String title, final String message, final ApiNameEnum apiName) {
        // The dialog is posted to the main looper so this can be called from a controller callback
        // off the UI thread; setCancelable(false) below means only the button closes it.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                AlertDialog.Builder alertDlg = new AlertDialog.Builder(context);
                alertDlg.setTitle(title);
                alertDlg.setMessage(message);
                alertDlg.setPositiveButton(
                        context.getString(R.string.btn_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // OTHER restarts the chain at the beacon list; A9908_ACCESS_TOKEN
                                // resumes after a warning; A0105_NOTICE_ICON_LIST finishes login.
                                switch (apiName) {
                                    // ログイン画面で届くエラー
                                    case A9908_ACCESS_TOKEN:
                                        getDeviceToken(false);
                                        break;
                                    case OTHER:
                                        // ビーコン情報を取得
                                        importBeaconList();
                                        break;
                                    case A0105_NOTICE_ICON_LIST:

                                        // アクセストークンがない場合、何もしない
                                        if (!SharedPreferenceUtil.contain(context, "accessToken")) {
                                            // Without a token the dialog just closes and the user
                                            // stays on the login screen.
                                            return;
                                        }

                                        // ログイン成功時に、LoginActivityからMainActivityへ遷移
                                        goMainActivity();
                                        waitView.setVisibility(View.GONE);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                alertDlg.setCancelable(false);
                alertDlg.show();
            }
        });

    }

    /**
     * ダイアログを表示(リトライボタン実装、後続処理必要なもの用)
     * @param context
     * @param title タイトル
     * @param message エラーメッセージ
     * @param apiName apiの種類
     */
    public void showDialogRetryForNext(final Context context, final String title, final String message, final ApiNameEnum apiName) {
        // Same main-looper posting as showDialogOkForNext, with a retry button in place of OK.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                AlertDialog.Builder alertDlg = new AlertDialog.Builder(context);
                alertDlg.setTitle(title);
                alertDlg.setMessage(message);
                alertDlg.setPositiveButton(
                        context.getString(R.string.btn_retry),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Rerunning the failed controller means a later success reports to
                                // onFinishDataFileHasRetry and the chain continues from there;
                                // other API names close the dialog and start nothing.
                                switch (apiName) {
                                    case A9903_BEACON_LIST: {
                                        // ビーコンリストインポート
                                        BeaconController beaconController = new BeaconController(LoginActivity.this, LoginActivity.this);
                                        beaconController.execute();
                                        break;
                                    }
                                    case A0305_CLASSROOM_LIST: {
                                        // 教室マスタリストインポート
                                        ClassroomController classroomController = new ClassroomController(LoginActivity.this, LoginActivity.this);
                                        classroomController.execute();
                                        break;
                                    }
                                    case A9904_CAMPUS_LIST: {
                                        // キャンパスリストインポート
                                        CampusController campusController = new CampusController(LoginActivity.this, LoginActivity.this);
                                        campusController.execute();
                                        break;
                                    }
                                    case A0304_LESSON_HISTORY_LIST: {
                                        // 講義履歴リストのインポート
                                        LessonHistoryController lessonHistoryController = new LessonHistoryController(LoginActivity.this, LoginActivity.this);
                                        lessonHistoryController.execute();
                                        break;
                                    }
                                    case A0102_NOTICE_CATEGORY_LIST: {
                                        // お知らせカテゴリリストのインポート
                                        NoticeCategoryController noticeCategoryController = new NoticeCategoryController(LoginActivity.this, LoginActivity.this);
                                        noticeCategoryController.execute(new String[] { "0" });
                                        break;
                                    }
                                    case A9902_LINK_MENU_LIST: {
                                        // リンクメニューインポート
                                        LinkMenuController linkMenuController = new LinkMenuController(LoginActivity.this, LoginActivity.this);
                                        linkMenuController.execute();
                                        break;
                                    }
                                    case A0105_NOTICE_ICON_LIST: {
                                        // お知らせアイコンインポート
                                        NoticeIconController noticeIconController = new NoticeIconController(LoginActivity.this, LoginActivity.this);
                                        noticeIconController.execute();
                                        break;
                                    }

                                    default:
                                        break;
                                }
                            }
                        });
                alertDlg.setCancelable(false);
                alertDlg.show();
            }
        });
    }

    /**
     * 本日分のデータがないテーブルがあるか
     */
    private boolean needsData() {
        // Returns true at the first table without today's data; for example, if beacon and
        // classroom are current but campus is not, it stops after three checks. Lesson history and
        // notice category are not checked.
        String[] tableNames = {"beacon", "classroom", "campus", "link_menu", "notice_icon"};
        List<String> tableList =  Arrays.asList(tableNames);
        boolean existTodayTable = false;
        for (String tableName : tableList) {
            existTodayTable = DBCommon.existTodayTableDate(tableName);
            if (!existTodayTable) {
                return true;
            }
        }
        return false;
    }

/***************************************** 共通処理 **********************************/

    /**
     * 入力エラーチェック
     *
     * @return true エラーあり false OK
     */
    private boolean hasInputError() {
        // The id is checked before the password, so at most one dialog appears; EF99005 is
        // formatted with the hint text of the empty field.
        if (CommonUtil.isNullOrEmpty(userId)) {
            CommonUtil.showDialogOk(LoginActivity.this, getString(R.string.alert_title_error), CommonUtil.msgFormat(getString(R.string.EF99005), getString(R.string.hint_user_id)));
            return true;
        }
        if (CommonUtil.isNullOrEmpty(password)) {
            CommonUtil.showDialogOk(LoginActivity.this, getString(R.string.alert_title_error), CommonUtil.msgFormat(getString(R.string.EF99005), getString(R.string.hint_password)));
            return true;
        }
        return false;
    }

    /**
     * @retun true 取得済みのユーザーIDと同じ or 取得済みのユーザーIDがない false 取得済みのユーザーIDと異なる
     */
    private Boolean matchHistoryUserId() {
        // An empty or missing stored id accepts any input; a stored "a" and a typed "b" give
        // false. The comparison uses equals, so case matters.
        String tmpUserId = SharedPreferenceUtil.readStr(this, "userId");
        if (!CommonUtil.isNullOrEmpty(tmpUserId) && !tmpUserId.equals(userId)) {
            return false;
        }
        return true;
    }

    private void setToolbar() {
        // setSupportActionBar installs the toolbar first, so getSupportActionBar below is
        // non-null; up and home navigation are both switched off.
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
    }


    private void setFindViewById() {

        // The casts must match the view types in activity_login, or findViewById results fail at
        // runtime.
        userIdEditText = (EditText) findViewById(R.id.user_id_edit_text);
        passwordEditText = (NoMenuEditText) findViewById(R.id.password_edit_text);
        loginButton = (Button) findViewById(R.id.ok_button);
        addGuestUserButton = (Button) findViewById(R.id.add_guest_user_button);
        waitView = (RelativeLayout) findViewById(R.id.wait_view);
    }

    /***************************************** 画面遷移 **********************************/

    private void goUserPolicyActivity() {
        Intent intent = new Intent(getApplicationContext(), UserPolicyActivity.class);
        // Clear task flags make the policy screen the only activity, so back cannot return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void goAddGuestUserActivity() {
        Intent intent = new Intent(getApplicationContext(), AddGuestUserActivity.class);
        startActivity(intent);
    }


    private void goMainActivity() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    public void closeKeyboard(View v) {
        // The keyboard is closed through the clicked view's window token.
        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false without calling super skips the default back handling, so back does
        // nothing while the overlay is visible.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if (waitView.getVisibility() == View.VISIBLE) {
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * プッシュ通知チャンネルの設定
     */
    private void createNotificationChannel() {
        // Android O以上
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // アプリケーションを取得
            ObiconApplication application = ObiconApplication.getInstance();
            // Channels exist only from Android O on; calling createNotificationChannel again with
            // an existing id is allowed and keeps the user's settings for that channel.
            NotificationChannel channel;

            // フォアグランド・バックグランド通知チャンネル
            channel = new NotificationChannel(
                    "obicon_background",
                    getString(R.string.notification_background),
                    NotificationManager.IMPORTANCE_DEFAULT);
            // The background channel is silent: no vibration, no lights, and a null sound.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.enableVibration(false);
            channel.enableLights(false);
            channel.setSound(null, null);
            // 通知チャンネルを作成する
            application.getNotificationManager().createNotificationChannel(channel);

            // プッシュ通知チャンネル
            channel = new NotificationChannel(
                    "obicon_push",
                    getString(R.string.notification_push),
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.enableVibration(false);
            channel.enableLights(false);
            // The push channel plays the default notification sound with notification usage, but
            // still has no vibration or lights.
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            channel.setSound(soundUri, audioAttributes);
            // 通知チャンネルを作成する
            application.getNotificationManager().createNotificationChannel(channel);
        }
    }

    /**
     * デバイストークン取得レシーバー
     */
    private class AddDeviceTokenResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Work is posted to the main looper because it touches waitView; a missing "isFinish"
            // extra reads as false and restarts the import chain at the beacon list.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (intent.getBooleanExtra("isFinish", false)) {
                        // ローディング終了
                        waitView.setVisibility(View.GONE);
                    } else {
                        importBeaconList();
                    }
                }
            });
        }
    }
}
