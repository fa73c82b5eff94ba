/*
 * Shows a home screen with a two-column grid of menu buttons, a toolbar menu and an info image
 * that is fetched again on each start. The grid holds a fixed message entry followed by the link
 * menus read from the local database. Every web link, including a pushed one handled at launch, is
 * sent as a package-local "showWeb" broadcast. The inner receiver, registered in onCreate and
 * unregistered in onDestroy, turns that broadcast into a Custom Tab, or into a plain browser view
 * after a dialog, and reports any pending push notice as read. Results of the notice-read report
 * and of logout both come back through onFinishDataFile, which shares waitView and the
 * mainActivity self reference with the rest of the class.
 */
package jp.belnonex.campuseme.tokoha.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import jp.belnonex.campuseme.tokoha.Model.LinkMenuModel;
import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.activity.adapter.KeyValuePair;
import jp.belnonex.campuseme.tokoha.application.ObiconApplication;
import jp.belnonex.campuseme.tokoha.controller.ControllerInterface;
import jp.belnonex.campuseme.tokoha.controller.LogoutController;
import jp.belnonex.campuseme.tokoha.controller.SendNoticeReadController;
import jp.belnonex.campuseme.tokoha.customtabs.AlertDialogActivity;
import jp.belnonex.campuseme.tokoha.customtabs.CustomTabsHelper;
import jp.belnonex.campuseme.tokoha.db.DBAdapter;
import jp.belnonex.campuseme.tokoha.enumerate.ApiNameEnum;
import jp.belnonex.campuseme.tokoha.ibeacon.BeaconActivity;
import jp.belnonex.campuseme.tokoha.ibeacon.BeaconNotDetect;
import jp.belnonex.campuseme.tokoha.receiver.AlarmReceiver;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;
import jp.belnonex.campuseme.tokoha.utils.ImageGetTask;
import jp.belnonex.campuseme.tokoha.utils.SharedPreferenceUtil;

/**
 * Serves as the click listener for every menu button and as the callback target for the logout and
 * notice-read controllers, so API results for both arrive in onFinishDataFile.
 */
public class MainActivity extends BeaconActivity
        implements ControllerInterface, View.OnClickListener {

    /** ユーザグループ */
    private String userGroup;

    /** 待機表示 */
    private RelativeLayout waitView;

    /** ShowWebReceiver */
    ShowWebReceiver showWebReceiver;

    /** mainActivity */
    MainActivity mainActivity;

    /***
     * 画面初期化
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        //1 スーパークラス呼び出し
        super.onCreate(savedInstanceState);
        // The layout must be set before setToolbar, setFindViewById and initMenuLayout, because
        // each of them looks up views in activity_main through findViewById.
        setContentView(R.layout.activity_main);
        // Anonymous classes and the inner receiver use this reference as their Context and
        // controller callback, since a plain this there would mean the listener object.
        mainActivity = this;

        CommonUtil.alarmDetectChangeDate();

        //2 Toolbarを設定
        setToolbar();

        //3 コンポーネントをバインド
        setFindViewById();

        // ShowWebReceiver設定
        settingReceiver();

        // The application object is read now, but its push notice state is only checked after the
        // receiver and menu exist.
        ObiconApplication app = ObiconApplication.getInstance();

        // 5 ユーザグループ取得
        userGroup = SharedPreferenceUtil.readStr(this, "userGroup");

        // 6 メニュー設定
        initMenuLayout();

        // 7 プッシュ通知受信チェック（メニュー作成後に設定）
        if(app.getPushNoticeId() > 0) {
            // A positive push notice id means a notification is pending. This check runs after
            // settingReceiver, so the showWeb broadcast sent by goWebViewActivity already has a
            // registered receiver.
            String pushLinkUrl = app.getPushLinkUrl();
            if(!CommonUtil.isNullOrEmpty(pushLinkUrl)) { // プッシュリンクがある場合
                // The notice id is still set at this point, so ShowWebReceiver reports it as read
                // and clears the push info before opening the link.
                goWebViewActivity(pushLinkUrl);
            } else { // プッシュリンクがない場合、お知らせへ遷移
                goNoticeActivity();
            }
        }
    }

    /**
     * Runs on each return to the foreground, not only after onCreate, so the info image is
     * requested again every time.
     */
    @Override
    protected void onStart(){
        super.onStart();

        // 8 追加情報イメージ取得
        ImageView imgView1 = (ImageView) findViewById(R.id.image_info);
        LinearLayout ImageInfoLayout = (LinearLayout) findViewById(R.id.image_info_layout);
        // The layout starts hidden on each start. It is handed to ImageGetTask together with the
        // image view, and the task gets an empty string as its only argument.
        ImageInfoLayout.setVisibility(View.GONE);
        new ImageGetTask(imgView1, ImageInfoLayout).execute("");
    }

    @Override
    protected void onDestroy() {
        // ShowWebReceiverの解除
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. Catching it lets super.onDestroy still run.
            unregisterReceiver(showWebReceiver);
        }catch(IllegalArgumentException e){
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * ShowWebReceiver設定
     */
    private void settingReceiver() {
        // ShowWebReceiverの登録
        IntentFilter filter = new IntentFilter("showWeb");
        // As an inner class, the receiver reaches this activity's resources, startActivity and
        // mainActivity. It stays registered from onCreate to onDestroy.
        showWebReceiver = new ShowWebReceiver();
        // RECEIVER_NOT_EXPORTED accepts only broadcasts from this app. goWebViewActivity also sets
        // the package on its intent, so its showWeb broadcasts match.
        ContextCompat.registerReceiver(this, showWebReceiver, filter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * メニュー作成
     *
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // userGroup is read from shared preferences in onCreate, which runs before the options
        // menu is created. The hide depends on the password item being index 0 in menu_main.
        if(userGroup.equals("11")) {
            menu.getItem(0).setVisible(false); // パスワード変更を非表示
        }
        return true;
    }

    /**
     * メイン画面のメニューを作成する
     * ・メッセージボタンと、DBから取得したリンクメニューのボタンを2列で配置する
     */
    private void initMenuLayout() {
        // Each TableRow added here holds two cells, and the rows stack in the table in the order
        // of menuList.
        TableLayout layout = (TableLayout) findViewById(R.id.table_layout);
        // Each entry pairs a click key with a value: the URL for links and an empty string
        // otherwise. The entry itself becomes the button tag, so onClick reads both back.
        List<KeyValuePair> menuList = new ArrayList<>();

        // メッセージ（レッスンアクション）
        menuList.add(new KeyValuePair("lessonAction", ""));

        // ＤＢのリンクメニューからデータ取得
        DBAdapter dbAdapter = DBAdapter.getInstance();
        // The order of this result decides the order of the link buttons after the message button.
        ArrayList<LinkMenuModel> listLinkMenuModel = dbAdapter.getLinkMenu(null, null);

        // リンクメニュー設定
        if (!CommonUtil.isNullOrEmpty(listLinkMenuModel)) {
            for (int i=0; i < listLinkMenuModel.size(); i++) {
                // Only the URL is kept in the pair. The image and title are read again from the
                // matching model when the button is built.
                menuList.add(new KeyValuePair("linkMenu", listLinkMenuModel.get(i).getLinkUrl()));
            }
        }

        // レイアウト設定
        TableRow row = null;
        // Width 0 with weight 1 splits the row width equally between its two cells, whatever each
        // button contains.
        TableRow.LayoutParams layoutParams
                = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1);
        // Counts the link models used so far. It only advances on "linkMenu" entries.
        int i = 0;
        LinkMenuModel linkBtnModel = null;

        // i walks listLinkMenuModel separately from j, because menuList starts with the message
        // entry. Link entries were added in list order, so the k-th "linkMenu" entry is model k.
        // With 3 links, j = 1..3 maps to i = 0..2.
        for (int j = 0; j < menuList.size(); j++) {
            if (menuList.get(j).getKey().equals("linkMenu")) {
                linkBtnModel = listLinkMenuModel.get(i);
                i++;
            } else {
                // Resetting to null means a non-link entry never receives the previous link's
                // model.
                linkBtnModel = null;
            }
            // Worked example: j = 0 gives (0+1)%2 = 1, which starts a new row in column 0. j = 1
            // gives 0, which fills column 1 of that row. j = 2 starts the next row.
            if (((j + 1) % 2) == 1) {
                // 奇数番目：新しい行の1列目
                row = new TableRow(this);
                layout.addView(row);
                row.addView(createMenuButton(menuList.get(j), 0, linkBtnModel), layoutParams);
            } else {
                // 偶数番目：2列目
                row.addView(createMenuButton(menuList.get(j), 1, linkBtnModel), layoutParams);
            }
        }

        // With an odd count, the last row holds a single button. A filler cell keeps that button
        // at half width, since both cells share weight 1. row is never null here, because
        // menuList always holds the message entry.
        if (menuList.size() % 2 == 1) {
            // 末尾が奇数の場合、空のボタンを追加
            row.addView(createMenuButton(new KeyValuePair("", ""), 1, null), layoutParams);
        }
    }

    /**
     * メニューボタン作成
     *
     * @param kvp
     * @param column 配置する列番号
     * @return
     */
    private RelativeLayout createMenuButton(KeyValuePair kvp, int column, LinkMenuModel linkBtnModel) {
        // レイアウトのインフレート
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent drops the layout params of the XML root, so the cell's
        // params are set in code.
        RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.main_menu_button, null);

        ImageView imageButton = (ImageView)layout.findViewById(R.id.menu_button_image);
        TextView textView = (TextView)layout.findViewById(R.id.menu_button_text);
        Button button = (Button)layout.findViewById(R.id.menu_button);
        layout.setLayoutParams(new TableRow.LayoutParams(column));

        // The tag lets one shared listener tell the buttons apart without per-button listeners.
        button.setTag(kvp);
        button.setOnClickListener(this);

        switch(kvp.getKey()) {
            case "notice":
                // お知らせ
                imageButton.setImageResource(R.drawable.ic_menu_notice);
                textView.setText(R.string.menu_notice);
                break;
            case "lessonAction":
                // メッセージ（レッスンアクション）
                imageButton.setImageResource(R.drawable.ic_menu_lesson);
                textView.setText(R.string.menu_lesson_action);
                break;

            case "linkMenu":
                // リンクメニュー
                String imageStr = linkBtnModel.getImage();
                try {
                    // The image is stored as Base64 text. Malformed text throws
                    // IllegalArgumentException, which the catch absorbs, leaving the image view as
                    // inflated.
                    byte[] byteImage = Base64.decode(imageStr.getBytes(), Base64.DEFAULT);
                    // decodeByteArray returns null when the bytes are not a decodable picture, and
                    // setImageBitmap(null) then shows no image.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(byteImage, 0, byteImage.length);
                    imageButton.setImageBitmap(bitmap);
                } catch(Exception e) {
                    e.printStackTrace();
                }

                // The title is set after the image attempt, so a failed decode still leaves a
                // labelled, clickable button.
                textView.setText(linkBtnModel.getTitle());
                break;
            // Reached by the filler pair with an empty key. The cell stays in the row to hold half
            // the width, but it shows nothing and takes no clicks.
            default:
                // 空のボタン
                imageButton.setVisibility(View.GONE);
                textView.setVisibility(View.GONE);
                button.setVisibility(View.GONE);
                button.setEnabled(false);
                break;
        }

        return layout;
    }

    /**
     * ボタン押下処理
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        // The listener is set only on the Button inside each menu cell, so v is always such a
        // button carrying a KeyValuePair tag.
        Button button = (Button)v;
        KeyValuePair kvp = (KeyValuePair)button.getTag();

        switch(kvp.getKey()) {
            case "notice":
                // お知らせ
                goNoticeActivity();
                break;
            case "lessonAction":
                // メッセージ（レッスンアクション）
                goLessonActionActivity();
                break;
            case "linkMenu":
                // リンクメニュー
                goWebViewActivity(kvp.getValue());
                break;
            default:
                break;
        }
    }

    /**
     * API処理完了時の処理
     *
     * @param apiName
     * @param errorCode
     * @param message
     */
    @Override
    public void onFinishDataFile(ApiNameEnum apiName, final String errorCode
        , final String message) {

        // The notice-read result is handled apart from logout. It never touches waitView, and the
        // return keeps the logout branches below from running.
        if(apiName.equals(ApiNameEnum.A0104_SEND_NOTICE_READ)) {
            if(!CommonUtil.isNullOrEmpty(errorCode)) {
                // The alert activity is started from the main looper 700 ms after the callback,
                // whatever thread delivers the result.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(mainActivity, AlertDialogActivity.class);
                        // ERROR_CD_AUTH is handed on as an access token error. Any other code gets
                        // the generic error title and the EF01002 text, and the message argument
                        // is not shown.
                        if(errorCode.equals("ERROR_CD_AUTH")) {
                            intent.putExtra("accessTokenError", true);
                        } else {
                            intent.putExtra("accessTokenError", false);
                            intent.putExtra("title", getString(R.string.alert_title_error));
                            intent.putExtra("message", getString(R.string.EF01002));
                        }
                        startActivity(intent);
                    }
                }, 700);
            }
            return;
        }

        // Other results come from logout. An auth error shows the token dialog, other errors show
        // the message, and no error or A0201-01 counts as a completed logout. Each branch hides
        // waitView.
        if(!CommonUtil.isNullOrEmpty(errorCode)
                && errorCode.equals("ERROR_CD_AUTH") ) {
            CommonUtil.showAccessTokenErrorDialog(this);
            waitView.setVisibility(View.GONE);
        } else if(!CommonUtil.isNullOrEmpty(errorCode) && !errorCode.equals("A0201-01")) {
            CommonUtil.showDialogOk(MainActivity.this,
                    getString(R.string.alert_title_error), message);
            waitView.setVisibility(View.GONE);

            ObiconApplication app = ObiconApplication.getInstance();
            // The beacon was stopped when logout began in onOptionsItemSelected, so a failed
            // logout starts it again.
            app.startBeacon();
        } else {
            // アラームを停止（中断）
            ObiconApplication app = ObiconApplication.getInstance();
            AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            // AlarmManager.cancel only removes an alarm whose PendingIntent matches this one, so
            // request code 3 and the AlarmReceiver target must equal those used when the alarm was
            // set.
            PendingIntent pending = PendingIntent.getBroadcast(app,
                    3, new Intent(app,
                            AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
            am.cancel(pending);

            // The apiName passed through decides what the OK button does. For A9906_LOGOUT it
            // leads to the login screen.
            showDialogOkForNext(this,"",
                    CommonUtil.msgFormat(getString(R.string.IF99001), getString(R.string.logout))
                    ,apiName);
            waitView.setVisibility(View.GONE);
        }
    }

    /**
     * onFinishDataFileHasResult: ダミー
     *
     * @param apiNameEnum
     * @param errorCode
     * @param message
     * @param result
     */
    @Override
    public void onFinishDataFileHasResult(ApiNameEnum apiNameEnum, String errorCode, String message, Object result) {

    }

    /**
     * onFinishDataFileHasRetry: ダミー
     *
     * @param apiNameEnum
     * @param errorCode
     * @param message
     * @param canRetry
     */
    @Override
    public void onFinishDataFileHasRetry(ApiNameEnum apiNameEnum, String errorCode, String message, boolean canRetry) {

    }

    /**
     * アラートダイアログ表示（次画面遷移有り）
     * @param context 表示するコントロールのAppContext
     * @param title ダイアログのタイトル
     * @param message ダイアログに表示するメッセージ
     * @param apiName API種別
     */
    public void showDialogOkForNext(final Context context, final String title,
                                    final String message, final ApiNameEnum apiName) {
        // Building the dialog on the main looper lets this method be called from any thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton(context.getString(R.string.btn_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Only a logout result moves to another screen. For other names,
                                // OK just closes the dialog.
                                switch (apiName) {
                                    case A9906_LOGOUT:
                                        goLoginActivity();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                builder.setCancelable(false); // 画面外タップでの解除不可とする
                builder.show();
            }
        });
    }

    /**
     * ツールバー設定
     */
    private void setToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // setSupportActionBar must come first, or getSupportActionBar below would have no action
        // bar to return.
        setSupportActionBar(toolbar);

        // タイトルアイコン（ActionBar）
        getSupportActionBar().setDisplayShowCustomEnabled(true);
    }

    /**
     * オプションメニュー選択処理
     * @param menuItem
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch(menuItem.getItemId()) {
            case R.id.action_change_password:
                // パスワード変更
                goChangePasswordActivity();
                break;
            case R.id.action_overview:
                // 概要
                goOverViewActivity();
                break;
            case R.id.action_logout:
                // ログアウト処理
                waitView.setVisibility(View.VISIBLE);

                ObiconApplication app = ObiconApplication.getInstance();
                app.stopBeacon();
                // Beacon scanning is stopped and a checkout with null is sent before the logout
                // request starts.
                new BeaconNotDetect(this).checkout(null);

                new LogoutController(this, this).execute();
                break;
            case R.id.action_help:
                // ヘルプ
                goWebViewActivity("https://docs.example/help.pdf");
                break;
            default:
                break;
        }

        // Returning true for every id, including unknown ones, means no item is ever passed on to
        // the superclass.
        return true;
    }

    /**
     * ハードキー（戻る）処理
     *
     * @param keyCode int
     * @param event   KeyEvent
     * @return boolean
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: // ハードキー[戻る]
                // Back sends the whole task to the background, so this activity is kept instead of
                // finished. Any other key goes to the superclass.
                moveTaskToBack(true);
                ret = false;
                break;
            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }
        return ret;
    }

    /**
     * コンポーネント
     */
    private void setFindViewById() {
        // waitView is used by logout and by onFinishDataFile, so it must be bound in onCreate
        // before either can run.
        waitView = (RelativeLayout) findViewById(R.id.wait_view);
    }

    /**
     * パスワード変更画面に遷移
     */
    private void goChangePasswordActivity() {
        Intent intent = new Intent(this, ChangePasswordActivity.class);
        startActivity(intent);
    }

    /**
     * 概要画面に遷移
     */
    private void goOverViewActivity() {
        Intent intent = new Intent(this, OverviewActivity.class);
        startActivity(intent);
    }

    /**
     * お知らせ一覧画面に遷移
     */
    private void goNoticeActivity() {
        Intent intent = new Intent(this, NoticeActivity.class);
        startActivity(intent);
    }

    /**
     * メッセージ一覧画面に遷移
     */
    private void goLessonActionActivity() {
        Intent intent = new Intent(this, LessonActionActivity.class);
        startActivity(intent);
    }

    /**
     * WebViewActivityに遷移(Customタブ起動用にBroadcast送信)
     *
     * @param url URL
     */
    private void goWebViewActivity(String url) {

        // Broadcast送信
        Intent intentWeb = new Intent("showWeb");
        // Setting the package keeps the broadcast inside this app, which matches the not-exported
        // registration in settingReceiver.
        intentWeb.setPackage(getPackageName());
        intentWeb.putExtra("URL", url);
        // sendBroadcast returns at once. onReceive runs later on the main thread, so this method
        // returns before any tab or dialog appears.
        sendBroadcast(intentWeb);
    }

    /**
     * ログイン画面に遷移
     */
    private void goLoginActivity() {
        //通知の削除
        ObiconApplication app = ObiconApplication.getInstance();
        // All of the app's notifications are removed before the login screen opens.
        app.getNotificationManager().cancelAll();

        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TASK together with NEW_TASK removes this activity and the rest of its task, so
        // Back from the login screen cannot return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * WebView Activity表示処理をBroadcastで受信
     */
    private class ShowWebReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // 遷移URL取得
            String url = intent.getStringExtra("URL");

            ObiconApplication app = ObiconApplication.getInstance();
            // Any non-zero id triggers the read report, not only positive ones as in onCreate.
            // Clearing the push info afterwards keeps a later link click from reporting it again.
            final int pushNoticeId = app.getPushNoticeId();
            if(pushNoticeId != 0) {
                // プッシュ通知があった場合
                new SendNoticeReadController(context, mainActivity)
                        .execute(String.valueOf(pushNoticeId));

                // プッシュ通知情報削除
                CommonUtil.clearPushInfo();
            }

            Uri uri = Uri.parse(url);
            // A null package name means the dialog path below, where OK opens the URL through
            // ACTION_VIEW instead of a Custom Tab.
            String customTabPackageName = CustomTabsHelper.getPackageNameToUse(mainActivity);
            if(customTabPackageName == null) {
                // Customタブに対応したブラウザがない場合、通常のブラウザで開く
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                builder.setTitle("");
                builder.setMessage(getString(R.string.EF99016));
                builder.setPositiveButton(getString(R.string.btn_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    // ActivityNotFoundException is thrown when no app handles the
                                    // view intent, and the catch shows the EF99017 error instead.
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(intent);
                                } catch(ActivityNotFoundException e) {
                                    CommonUtil.showDialogOk(MainActivity.this.mainActivity,
                                            getString(R.string.alert_title_error),
                                            getString(R.string.EF99017));
                                }
                            }
                        });
                builder.setCancelable(false); // 画面外タップでの解除不可とする
                builder.show();
            } else {
                // 遷移設定
                CustomTabsIntent.Builder customTabsIntent = new CustomTabsIntent.Builder();

                // 閉じるボタン設定
                customTabsIntent.setShowTitle(true);
                customTabsIntent.setToolbarColor(getResources().getColor(R.color.colorPrimary));
                customTabsIntent.setCloseButtonIcon(
                        BitmapFactory.decodeResource(getResources(), R.drawable.ic_image_back));
                // The tab shows the page title, the primary color toolbar and the back icon as its
                // close button.
                CustomTabsIntent tabsIntent = customTabsIntent.build();
                // Pinning the package makes the tab open in the browser chosen above by
                // CustomTabsHelper.
                tabsIntent.intent.setPackage(customTabPackageName);

                // URL遷移
                tabsIntent.launchUrl(mainActivity, uri);
            }
        }
    }
}
