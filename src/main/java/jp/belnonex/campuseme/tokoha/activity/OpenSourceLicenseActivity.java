/*
 * Shows the open-source license screen with a toolbar whose home (up) button closes it.
 */
package jp.belnonex.campuseme.tokoha.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import jp.belnonex.campuseme.tokoha.R;

/**
 * オープンソースライセンス画面
 * <p>
 * アプリが使用しているライブラリとそのライセンスを表示する。
 */
public class OpenSourceLicenseActivity extends AppCompatActivity {

    /**
     * onCreate
     *
     * @param savedInstanceStage 前回保存した時の状態
     */
    @Override
    protected void onCreate(final Bundle savedInstanceStage) {

        super.onCreate(savedInstanceStage);
        // The layout must be set first; setToolbar looks up the toolbar view inside it.
        setContentView(R.layout.activity_open_source_license);
        setToolbar();

    }

    /**
     * ツールバーの設定
     */
    private void setToolbar() {

        // ツールバーの設定
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar only after the setSupportActionBar call just
        // above.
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

        // Only the home button is handled here; every other item goes straight to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // After finish(), control still falls through to the superclass, and its result is
        // returned for every item, home included.
        return super.onOptionsItemSelected(item);

    }

}
