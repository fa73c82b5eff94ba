/*
 * Shows the app's about screen: the user name and user ID read from shared preferences, the
 * installed version name from the package manager, and two rows that open the user policy and
 * open-source license screens. onCreate fills the view fields first because setVersionName,
 * setFontAwesome and the text and click setup that follow all dereference them.
 */
package jp.belnonex.campuseme.tokoha.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.utils.SharedPreferenceUtil;

/**
 * TOKOHAについて画面
 */
public class OverviewActivity extends AppCompatActivity {

    /** 利用規約画面へのレイアウト */
    private LinearLayout layoutUserPolicy;
    /** オープンソースライセンス画面へのレイアウト */
    private LinearLayout layoutOpenSourceLicense;
    /** ユーザ名ビュー */
    private TextView userNameView;
    /** ユーザIDビュー */
    private TextView userIdView;
    /** バージョン表示 */
    private TextView versionView;

    /**
     * onCreate
     *
     * @param savedInstanceStage 前回保存した時の状態
     */
    @Override
    protected void onCreate(final Bundle savedInstanceStage) {

        super.onCreate(savedInstanceStage);
        setContentView(R.layout.activity_overview);
        setToolbar();
        setFindViewById();
        setVersionName();
        setFontAwesome();

        // The keys userName and userId are read as stored strings; this screen only displays them
        // and never writes them.
        this.userNameView.setText(SharedPreferenceUtil.readStr(this ,"userName"));
        this.userIdView.setText(SharedPreferenceUtil.readStr(this ,"userId"));

        this.layoutUserPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                goUserPolicyActivity();
            }
        });
        this.layoutOpenSourceLicense.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                goOpenSourceLisenceActivity();
            }
        });

    }
    /**
     * ツールバーの設定
     */
    private void setToolbar(){

        // ツールバーの設定
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

    }

    /**
     * onClick
     *
     * @param item メニューアイテム
     * @return boolean true:ok false:ng
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // The up button finishes the activity; the call then still goes on to the superclass, and
        // its result is returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * findViewById
     */
    private void setFindViewById() {

        this.layoutUserPolicy = findViewById(R.id.layout_user_policy);
        this.layoutOpenSourceLicense = findViewById(R.id.layout_open_source_license);
        this.userNameView = findViewById(R.id.user_name_view);
        this.userIdView = findViewById(R.id.user_id_view);
        this.versionView = findViewById(R.id.version_view);

    }

    /**
     * バージョン表示
     */
    private void setVersionName() {

        String version = null;

        PackageManager packageManager = getPackageManager();
        // Flags 0 ask for basic package info only. On NameNotFoundException the failed_get_version
        // string is used instead, and the finally block puts whichever value was set into the
        // view.
        try {
            PackageInfo info = packageManager.getPackageInfo(getPackageName(), 0);
            version = info.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version = getString(R.string.failed_get_version);
        } finally {

            // 画面表示
            this.versionView.setText(version);
        }

    }

    /**
     * フォントアイコンの設定
     */
    private void setFontAwesome() {

        // chevron right
        TextView chevronRightViewU = findViewById(R.id.chevron_right_view_u);
        TextView chevronRightViewO = findViewById(R.id.chevron_right_view_o);
        // The same icon font asset is applied to both chevrons, one per row.
        final Typeface type = Typeface.createFromAsset(getAssets(), "fa-solid-900.ttf");
        chevronRightViewU.setTypeface(type);
        chevronRightViewO.setTypeface(type);

    }

    /**
     * 利用規約画面へタッチしたら起動する
     */
    private void goUserPolicyActivity() {

        final Intent intent = new Intent(this, UserPolicyActivity.class);
        // Both rows start their screens with FLAG_ACTIVITY_NO_ANIMATION, so the transition is not
        // animated, and this activity stays on the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);

    }

    /**
     * オープンソースライセンスへタッチしたら起動する
     */
    private void goOpenSourceLisenceActivity() {

        final Intent intent = new Intent(this, OpenSourceLicenseActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);

    }

}
