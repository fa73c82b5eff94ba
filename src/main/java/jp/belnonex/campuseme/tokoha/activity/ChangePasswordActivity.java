/*
 * Lets the signed-in user change their password. The change button hides the keyboard, shows a
 * wait overlay and reads the three input fields. Those values are checked for emptiness and for
 * the two new entries matching before ChangePasswordController runs with the old and new password.
 * The result arrives through onFinishDataFileHasRetry, the only ControllerInterface callback given
 * a body here: errors show a dialog, and success shows a non-cancelable dialog whose OK opens
 * MainActivity and closes this screen. The overlay also serves as a busy flag, because onKeyDown
 * blocks the back key while it is visible, so every path that ends a request hides it.
 */
package jp.belnonex.campuseme.tokoha.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.controller.ChangePasswordController;
import jp.belnonex.campuseme.tokoha.controller.ControllerInterface;
import jp.belnonex.campuseme.tokoha.enumerate.ApiNameEnum;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;
import jp.belnonex.campuseme.tokoha.utils.NoMenuEditText;

/**
 * パスワード変更画面
 */
public class ChangePasswordActivity extends AppCompatActivity implements ControllerInterface {

    /**
     * These hold snapshots of the three inputs taken in clickChangeButton, so hasInputError,
     * matchPasswordAfter and the request all use the same values.
     */
    private String passwordBefore;
    private String passwordAfter;
    private String passwordAfterCheck;
    private NoMenuEditText passwordBeforeEditText;
    private NoMenuEditText passwordAfterEditText;
    private NoMenuEditText passwordAfterCheckEditText;
    private Button changeButton;
    /**
     * Full-screen overlay shown while a request runs; onKeyDown also reads it to decide whether
     * the back key is blocked.
     */
    private RelativeLayout waitView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        // setContentView must come first, since both setToolbar and setFindViewById look views up
        // in the inflated layout, and the click listener below needs changeButton already found.
        setToolbar();
        // ---------------------------------------
        // 画面イベント定義
        // ---------------------------------------
        setFindViewById();
        // ---------------------------------------
        // 変更ボタン
        // ---------------------------------------
        changeButton.setOnClickListener(new View.OnClickListener() {
            // The overlay is shown before validation starts, so each early return in
            // clickChangeButton has to hide it again.
            @Override
            public void onClick(View v) {
                // ソフトキーボードを閉じる
                closeKeyboard(v);
                // 待機画面表示
                waitView.setVisibility(View.VISIBLE);
                // 変更処理
                clickChangeButton();
            }
        });

    }


    /**
     * 変更ボタンクリック
     */
    private void clickChangeButton() {
        // 文字設定
        passwordBefore = passwordBeforeEditText.getText().toString();
        passwordAfter = passwordAfterEditText.getText().toString();
        passwordAfterCheck = passwordAfterCheckEditText.getText().toString();

        // [チェック]----------------------------------------------------
        if(hasInputError() == true){
            // 待機画面非表示
            waitView.setVisibility(View.GONE);
            // hasInputError has already shown its own dialog for the first empty field, so only
            // the overlay needs undoing before returning.
            return;
        }
        // --------------------------------------------------------------

        if(matchPasswordAfter()==false){
            // Reached only when all three fields are filled. For example, "abc" against "abd"
            // lands here, the message names both new-password fields, and no request is sent.
            CommonUtil.showDialogOk(ChangePasswordActivity.this, getString(R.string.alert_title_error),
                    CommonUtil.msgFormat(getString(R.string.EF99006),getString(R.string.hint_password_after),getString(R.string.hint_password_after_check)));
            // 待機画面非表示
            waitView.setVisibility(View.GONE);
            return;
        }

        // 接続処理
        sendChangePassword(passwordBefore,passwordAfter);
    }
    /**
     * パスワード変更
     * @param passwordBefore 変更前パスワード
     * @param passwordAfter  変更後パスワード
     */
    private void sendChangePassword(String passwordBefore,String passwordAfter) {
        // The activity is passed twice, as the context and as the ControllerInterface that
        // receives the result; the old password goes first and the new one second.
        new ChangePasswordController(this, ChangePasswordActivity.this).execute(passwordBefore, passwordAfter);
    }
    /**
     * Left empty; this screen handles its result in onFinishDataFileHasRetry instead.
     */
    @Override
    public void onFinishDataFile(ApiNameEnum id, String error, String w_error) {}

    /**
     * API呼び出し結果
     * @param id      ApiNameEnum(api名)
     * @param error   error_cd
     * @param w_error error_msg
     * @param result  結果
     */
    @Override
    public void onFinishDataFileHasResult(ApiNameEnum id, String error, String w_error , Object result) {}

    /**
     * API呼び出し結果(リトライ処理ありの場合)
     *
     * @param id      ApiNameEnum(api名)
     * @param error   error_cd
     * @param w_error error_msg
     * @param retry   処理を再実行する場合はtrue
     */
    @Override
    public void onFinishDataFileHasRetry(ApiNameEnum id, String error, String w_error, boolean retry) {
        // 認証エラー
        if ((!CommonUtil.isNullOrEmpty(error)) && ((error.equals("ERROR_CD_AUTH")))) {
            // エラーメッセージ表示
             CommonUtil.showAccessTokenErrorDialog(ChangePasswordActivity.this);
             // 待機画面停止
             waitView.setVisibility(View.GONE);
            // ダイアログ表示
        } else if (!CommonUtil.isNullOrEmpty(error)) {
            // エラーメッセージ表示
            CommonUtil.showDialogOk(ChangePasswordActivity.this, getString(R.string.alert_title_error), w_error);
             // 待機画面停止
             waitView.setVisibility(View.GONE);

        } else {
              // Reached only when error is empty. The success dialog is posted to the main looper,
              // so the overlay is hidden here before that dialog actually appears.
              switch (id) {
                  // パスワード変更
                  case A9910_CHANGE_PASSWORD:
                  // 完了ダイアログ表示後、メイン画面に遷移
                  showDialogOkForNext(ChangePasswordActivity.this, "",
                            CommonUtil.msgFormat(getString(R.string.IF99001),getString(R.string.change_password)), id);
                  // 待機画面停止
                  waitView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Dialogを表示
     * @param context
     * @param title
     * @param message
     */
    public void showDialogOkForNext(final Context context, final String title, final String message, final ApiNameEnum apiName ) {
        // Posting to the main looper builds and shows the dialog on the UI thread, whichever
        // thread calls this method.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(title);
                builder.setMessage(message);

                builder.setPositiveButton(context.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Only A9910_CHANGE_PASSWORD navigates; for any other apiName, OK just
                        // closes the dialog.
                        switch (apiName){
                            // メインアクティビティに戻る
                            case A9910_CHANGE_PASSWORD: {
                                goMainActivity();
                                break;
                            }
                        }
                    }
                });
                // Non-cancelable, so the back key or an outside tap cannot dismiss the dialog;
                // only the OK handler closes it.
                builder.setCancelable(false);
                builder.show();
            }
        });
    }
    /**
     * 入力エラー (入力必須チェック)
     * @return 入力エラーがある場合にtrue
     */
    private boolean hasInputError(){

        // Fields are checked in screen order and only the first empty one is reported. For
        // example, old "x" with an empty new password shows EF99005 filled with
        // hint_password_after, and the method returns true.
        if(CommonUtil.isNullOrEmpty(passwordBefore)){
            CommonUtil.showDialogOk(ChangePasswordActivity.this, getString(R.string.alert_title_error),
                    CommonUtil.msgFormat(getString(R.string.EF99005),getString(R.string.hint_password_before)));
        }else if(CommonUtil.isNullOrEmpty(passwordAfter)){
            CommonUtil.showDialogOk(ChangePasswordActivity.this, getString(R.string.alert_title_error),
                    CommonUtil.msgFormat(getString(R.string.EF99005),getString(R.string.hint_password_after)));
        }
        else if(CommonUtil.isNullOrEmpty(passwordAfterCheck)){
            CommonUtil.showDialogOk(ChangePasswordActivity.this, getString(R.string.alert_title_error),
                    CommonUtil.msgFormat(getString(R.string.EF99005),getString(R.string.hint_password_after_check)));
        }else {
            return false;
        }
        return true;
    }

    /**
     * パスワード変更 (変更後パスワード一致チェック)
     * @return 一致する場合にtrueを返却
     */
    private Boolean matchPasswordAfter() {
        // String.equals compares exactly, with case and without trimming, so "Pass1" and "pass1 "
        // do not match. If the call throws, the stack trace is printed and false is returned.
        Boolean matched = false;
        try{
             return passwordAfter.equals(passwordAfterCheck);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return matched;
    }

    /**
     * Toolbar設定
     */
    private void setToolbar(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Making the toolbar the support action bar lets the home arrow enabled below report
        // android.R.id.home to onOptionsItemSelected, which finishes the activity.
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
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the overlay is visible this returns false without calling super, so the default
        // back handling does not start and the screen stays open until the request ends.
        if(keyCode == KeyEvent.KEYCODE_BACK && waitView.getVisibility() == View.VISIBLE){
            return false;
        }
        return super.onKeyDown(keyCode,event);
    }
    /**
     * 画面項目を取得し定義
     */
    private void setFindViewById(){
        // The casts assume these layout ids are of these view types; a mismatch fails with
        // ClassCastException during onCreate.
        passwordBeforeEditText = (NoMenuEditText) findViewById(R.id.password_before_edit_text);
        passwordAfterEditText = (NoMenuEditText) findViewById(R.id.password_after_edit_text);
        passwordAfterCheckEditText = (NoMenuEditText) findViewById(R.id.password_after_check_edit_text);
        changeButton = (Button) findViewById(R.id.change_button);
        waitView = (RelativeLayout) findViewById(R.id.wait_view);
    }

    /**
     * メイン画面へ遷移
     */
    private void goMainActivity() {
        // FLAG_ACTIVITY_NO_ANIMATION skips the transition, and finish removes this screen so back
        // from MainActivity does not return to it.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }

    /**
     * ソフトキーボードを閉じる
     * @param view
     */
    public void closeKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token comes from the clicked view, which belongs to this window, so the
        // keyboard closes even though focus sits in an edit text.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
