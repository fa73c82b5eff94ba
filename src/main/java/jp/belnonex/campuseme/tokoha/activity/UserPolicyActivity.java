/*
 * Shows the external-transmission policy screen in one of two modes, chosen by the stored
 * "userPolicyOkFlg" preference. When the flag is not set, the margin and the agree button are
 * shown, and tapping the button stores the flag and restarts the app flow at LoginActivity in a
 * cleared task. Once the flag is set, the margin and button row are hidden and the toolbar's up
 * button is enabled, so the screen can simply be closed. The flag is the only state kept between
 * runs, and setFindViewById must run before onCreate touches the view fields.
 */
package jp.belnonex.campuseme.tokoha.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.utils.SharedPreferenceUtil;

/**
 * 外部送信規定Activity
 */
public class UserPolicyActivity extends AppCompatActivity {
    /**
     * マージン
     */
    private TextView marginView;

    /**
     * 同意ボタン行のレイアウト
     */
    private LinearLayout layoutOkButton;

    /**
     * 「同意する」ボタン
     */
    private Button okButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_policy);
        setFindViewById();
        // No toolbar setup happens in this branch, so the up action is not enabled while the user
        // has not yet agreed.
        if (!SharedPreferenceUtil.readBool(this, "userPolicyOkFlg")) {
            marginView.setVisibility(View.VISIBLE);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickOkButton();
                }
            });
        } else {
            marginView.setVisibility(View.GONE);
            layoutOkButton.setVisibility(View.GONE);
            setToolbar();
        }
    }

    /**
     * 「同意する」ボタン押下時の処理
     */
    private void clickOkButton() {
        // The flag is written before navigating, so the next time this screen opens, onCreate
        // takes the already-agreed branch.
        SharedPreferenceUtil.storeBool(this, "userPolicyOkFlg", true);
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK removes this activity and everything under it from the
        // back stack, so Back from the login screen cannot return here; finish() then ends this
        // instance as well.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * ツールバー設定
     */
    private void setToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            // Handles the up arrow enabled in setToolbar by closing the screen, which returns to
            // whatever opened it.
            case android.R.id.home: {
                finish();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * findViewById設定
     */
    private void setFindViewById() {
        marginView = findViewById(R.id.margin_view);
        layoutOkButton = findViewById(R.id.layout_ok_button);
        okButton = findViewById(R.id.ok_button);
    }
}
