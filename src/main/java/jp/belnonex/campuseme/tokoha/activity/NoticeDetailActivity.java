/*
 * Shows one notice stored in the local database and lets the user page through the notices whose
 * IDs arrive in the launching intent, either with the two chevron buttons or by swiping the scroll
 * view. getNoticeByAppAndSetView loads a notice by ID, records it as the current noticeId and
 * passes it to setView. setView fills the reused views, recomputes the pager buttons and, for an
 * unread notice, starts SendNoticeReadController with the wait view shown; onFinishDataFile ends
 * that request. The favorite button keeps its flag as an int in its tag, which is flipped on tap
 * and written to the database through updateFavoriteFlg, with a confirmation dialog in one case.
 */
package jp.belnonex.campuseme.tokoha.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.belnonex.campuseme.tokoha.Model.NoticeIconModel;
import jp.belnonex.campuseme.tokoha.Model.NoticeModel;
import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.controller.ControllerInterface;
import jp.belnonex.campuseme.tokoha.controller.SendNoticeReadController;
import jp.belnonex.campuseme.tokoha.db.DBAdapter;
import jp.belnonex.campuseme.tokoha.enumerate.ApiNameEnum;
import jp.belnonex.campuseme.tokoha.receiver.OnSwipeTouchListener;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;

/**
 * お知らせ詳細画面
 */
public class NoticeDetailActivity extends AppCompatActivity implements ControllerInterface {

    /** お知らせカテゴリ名 */
    private TextView categoryNameView;
    /** 受信日時 */
    private TextView receivedDateView;
    /** コンテント（内容） */
    private TextView contentView;
    /** リンク */
    private LinearLayoutCompat linkLayout;
    /** リンクアイコン */
    private ImageView linkIconView;
    /** リンクタイトル */
    private TextView linkTitleView;
    /** リンク全体クリック位置 */
    private View linkClickView;
    /** お気に入りボタン */
    private ImageButton favoriteButton;
    /** chevron_right */
    private TextView chevronRightView;
    /** 「次のお知らせ」ボタン */
    private TextView chevronNextButton;
    /** 「前のお知らせ」ボタン */
    private TextView chevronBeforeButton;
    /** 待ちビュー */
    private RelativeLayout waitView;
    /** scrollビュー */
    private ScrollView scrollView;
    /** お知らせIDリスト */
    private List<Integer> noticeIdList;
    /** お知らせid */
    private int noticeId;
    /** 表示期限日 */
    private String appDisplayLimitDate;

    /**
     * onCreate
     *
     * @param savedInstanceState 前回保存した時の状態
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_detail);
        this.setToolBar();
        this.setFindViewById();
        Intent intent = getIntent();
        // Paging works from the position of noticeId within this list, and the ID defaults to 0
        // when the extra is absent. For a list [5, 8, 9] and noticeId 8 the position is 1, so both
        // neighbours, 5 and 9, can be reached.
        this.noticeIdList = intent.getIntegerArrayListExtra("noticeIdList");
        this.noticeId = intent.getIntExtra("noticeId", 0);
        // The view fields are looked up just above because setFontAwesome, setPagerButton and the
        // listener calls below dereference them.
        this.setFontAwesome();
        setPagerButton();
        this.chevronNextButton.setOnClickListener(this.changeViewListener);
        this.chevronBeforeButton.setOnClickListener(this.changeViewListener);

        this.scrollView.setOnTouchListener(swipeTouchListener());

        // The first notice is loaded last, after the listeners are in place; if it is not found,
        // an error dialog is shown and the views keep their layout defaults.
        getNoticeByAppAndSetView(this.noticeId);

    }

    /**
     * フォントアイコンの設定
     */
    private void setFontAwesome() {

        // chevron right
        final Typeface type = Typeface.createFromAsset(getAssets(), "fa-solid-900.ttf");
        this.chevronRightView.setTypeface(type);
        this.chevronNextButton.setTypeface(type);
        this.chevronBeforeButton.setTypeface(type);

    }

    /**
     * 「次のお知らせ」ボタンと「前のお知らせ」ボタンの設定
     */
    private void setPagerButton() {

        // indexOf returns 0 for the first entry and -1 for an ID not in the list; both hide the
        // next button, because nextNoticeView only moves to the entry at position index - 1.
        if (this.noticeIdList.indexOf(this.noticeId) <= 0){
            this.chevronNextButton.setVisibility(View.GONE);
        }
        else {
            this.chevronNextButton.setVisibility(View.VISIBLE);
        }
        // The last position hides the before button, which moves to index + 1. With [5, 8, 9] and
        // noticeId 9 the index is 2, equal to size - 1, so the button is hidden; an ID not in the
        // list (-1) leaves it visible, but beforeNoticeView then does nothing because it requires
        // index >= 0.
        if (this.noticeIdList.indexOf(this.noticeId) >= this.noticeIdList.size() - 1){
            this.chevronBeforeButton.setVisibility(View.GONE);
        }
        else {
            this.chevronBeforeButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * OnSwipeTouchListener設定
     *
     * @return OnSwipeTouchListener情報を返す
     */
    private OnSwipeTouchListener swipeTouchListener () {

        // A right swipe acts like the next button and a left swipe like the before button, each
        // moving one position in noticeIdList.
        return new OnSwipeTouchListener(this) {
            public void onSwipeRight() {
                nextNoticeView();
            }
            public void onSwipeLeft() {
                beforeNoticeView();
            }

        };
    }

    /**
     * 「次のお知らせ」ページ表示
     */
    private void nextNoticeView() {

        // The position is read from this.noticeId, which getNoticeByAppAndSetView replaces after a
        // successful load, so repeated taps keep stepping from the notice now shown. With [5, 8,
        // 9] and noticeId 8 this loads 5; at position 0 or for an unknown ID nothing happens.
        int index = this.noticeIdList.indexOf(this.noticeId);
        if (index > 0 && index <= this.noticeIdList.size() - 1){
            getNoticeByAppAndSetView(this.noticeIdList.get(index - 1));
        }

    }

    /**
     * 「前のお知らせ」ページ表示
     */
    private void beforeNoticeView() {

        // With [5, 8, 9] and noticeId 8 this loads 9; at the last position or for an unknown ID
        // (-1) nothing happens.
        int index = this.noticeIdList.indexOf(this.noticeId);
        if (index >= 0 && index < this.noticeIdList.size() - 1){
            getNoticeByAppAndSetView(this.noticeIdList.get(index + 1));
        }

    }

    /**
     * 画面表示（DBから一つのお知らせを取得～設定）
     *
     * @param noticeId お知らせID
     */
    private void getNoticeByAppAndSetView(int noticeId) {

        NoticeIconModel noticeIcon;
        final DBAdapter dbAdapter = DBAdapter.getInstance();

        // The query is built as a condition list with a matching argument list, with the ID bound
        // as a string to the single placeholder.
        ArrayList<String> conditionList = new ArrayList<>(Collections.singletonList("ID = ?"));
        ArrayList<String> selectArgList = new ArrayList<>(Collections.singletonList(String.valueOf(noticeId)));

        ArrayList<NoticeModel> notice = dbAdapter.getNotice(conditionList, selectArgList);
        // When no row matches, the error dialog is shown and the method returns before noticeId
        // changes, so the previous notice stays on screen and paging still starts from it.
        if (CommonUtil.isNullOrEmpty(notice) || CommonUtil.isNull(notice.get(0))) {
            CommonUtil.showDialogOk(this, getString(R.string.alert_title_error) , getString(R.string.EF99001));
            return;
        }
        NoticeModel noticeModel = notice.get(0);
        // Storing the loaded ID here is what moves the current position for the pager methods, and
        // it is the ID that updateFavoriteFlg writes to. The display limit date is kept for the
        // favorite check in the click listener.
        this.noticeId = noticeModel.getId();
        this.appDisplayLimitDate = noticeModel.getAppDisplayLimitDate();
        // An icon code of 0 skips the icon lookup; otherwise the icon is fetched by its CODE. A
        // missing row also yields a null icon, which setView treats as no icon.
        if (noticeModel.getIconCode() != 0) {
            ArrayList<String> conditionList2 = new ArrayList<>(Collections.singletonList("CODE = ?"));
            ArrayList<String> selectArgList2 = new ArrayList<>(Collections.singletonList(String.valueOf(noticeModel.getIconCode())));
            ArrayList<NoticeIconModel> noticeIconList = dbAdapter.getNoticeIcon(conditionList2, selectArgList2);
            if (CommonUtil.isNullOrEmpty(noticeIconList) || CommonUtil.isNull(noticeIconList.get(0))) {
                noticeIcon = null;
                setView(noticeModel, noticeIcon);
            } else {
                noticeIcon = noticeIconList.get(0);
                setView(noticeModel, noticeIcon);
            }
        } else {
            noticeIcon = null;
            setView(noticeModel, noticeIcon);
        }
    }

    /**
     * 画面表示（一つのお知らせを設定）
     *
     * @param noticeModel お知らせ
     * @param noticeIcon　お知らせアイコン
     */
    private void setView(NoticeModel noticeModel, NoticeIconModel noticeIcon) {

        this.categoryNameView.setText(noticeModel.getCategoryName());
        this.receivedDateView.setText(CommonUtil.strFormatYmdHm(noticeModel.getReceivedDate()));
        // The link block, with its icon and title, is only filled when the notice has a link URL;
        // otherwise it is hidden and its inner views are left as they were.
        if (CommonUtil.isNullOrEmpty(noticeModel.getLinkUrl())) {
            this.linkLayout.setVisibility(View.GONE);
        } else {
            this.linkLayout.setVisibility(View.VISIBLE);

            if (!CommonUtil.isNull(noticeIcon)) {
                this.linkIconView.setVisibility(View.VISIBLE);
                String iconImage = noticeIcon.getImage();

                // Base64 decode to image
                try {
                    // On a decode failure the icon view is hidden, so the image of the notice shown
                    // before is not kept (the same views are reused when paging).
                    byte[] decodeString = Base64.decode(iconImage.getBytes(), Base64.DEFAULT);
                    Bitmap decodeByte =
                            BitmapFactory.decodeByteArray(decodeString, 0, decodeString.length);
                    this.linkIconView.setImageBitmap(decodeByte);
                } catch (Exception e) {
                    e.printStackTrace();
                    this.linkIconView.setVisibility(View.GONE);
                }

            } else {
                this.linkIconView.setVisibility(View.GONE);
            }

            // An empty title clears the text left from the notice shown before.
            if (!CommonUtil.isNullOrEmpty(noticeModel.getLinkTitle())) {
                this.linkTitleView.setText(noticeModel.getLinkTitle());
            } else {
                this.linkTitleView.setText("");
            }

            if (!CommonUtil.isNullOrEmpty(noticeModel.getLinkUrl())) {
                // The URL is carried in the view's tag so the listener can read it at click time;
                // the listener is set again for each notice shown.
                linkClickView.setTag(noticeModel.getLinkUrl());
                this.linkClickView.setOnClickListener(linkClickListener());
            }
        }
        this.contentView.setText(noticeModel.getContent());
        CommonUtil.setTagAndViewOfFavoriteBtn(this.favoriteButton,noticeModel.getFavoriteFlg());

        // お気に入りボタンリスナー追加
        this.favoriteButton.setOnClickListener(favoriteButtonClickListener());

        // The buttons are recomputed here because noticeId may have changed since onCreate.
        setPagerButton();

        // Only unread notices trigger the read request; the wait view shown here is hidden again
        // in onFinishDataFile whatever the outcome.
        if (!CommonUtil.parseBool(noticeModel.getReadFlg())) {

            waitView.setVisibility(View.VISIBLE);
            // 既読送信
            new SendNoticeReadController(this, this).execute(String.valueOf(noticeModel.getId()));
        }

    }

    /**
     * リンククリックリスナーのオブジェクトを返す
     *
     * @return リンククリックリスナーのオブジェクト
     */
    private View.OnClickListener linkClickListener() {

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is not opened here; it is sent as a broadcast with action showWeb and
                // the extra URL.
                final Intent intent = new Intent("showWeb");
                intent.putExtra("URL", (String)v.getTag());
                sendBroadcast(intent);
            }
        };
    }

    /**
     * お気に入りボタンクリックリスナーのオブジェクトを返す
     *
     * @return お気に入りボタンクリックリスナーのオブジェクト
     */
    private View.OnClickListener favoriteButtonClickListener() {

        // reverseTagOfFavoriteBtn is called before the check, so every getTag below reads the flag
        // after that flip, which is the state the user asked for.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // お気に入りフラグ反転
                CommonUtil.reverseTagOfFavoriteBtn((ImageButton)v, (int)v.getTag());
                // お気ろフラグ変更
                if (!CommonUtil.parseBool((int)v.getTag()) && !CommonUtil.isDateIn(appDisplayLimitDate)) {
                    // Confirmation is asked only when the new flag is false (removing a favorite)
                    // and isDateIn returns false for the stored display limit date; in every other
                    // case the flag is written at once.
                    showDialogCancelOkForNext(v.getContext(),
                            "", getString(R.string.IF01001), v);
                } else {
                    updateFavoriteFlg( v);
                }


            }
        };
    }

    /**
     * 確認ダイアログ表示（OKでお気に入りフラグ更新、キャンセルで反転を戻す）
     *
     * @param context　画面フレイム
     * @param dialogTitle ダイアログタイトル
     * @param dialogMsg ダイアログメッセージ
     * @param view お気に入りボタン
     */
    public void showDialogCancelOkForNext(final Context context, final String dialogTitle, final String dialogMsg,
                                          final View view) {
        // The dialog is built inside a Runnable posted to a main-looper Handler, so it is created
        // on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(
                new Runnable() {
                    public void run() {

                        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(dialogTitle);
                        builder.setMessage(dialogMsg);
                        // OK writes the flipped flag; Cancel flips the tag back without touching
                        // the database.
                        builder.setPositiveButton(context.getString(R.string.btn_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        updateFavoriteFlg(view);
                                    }
                                })
                                .setNegativeButton(context.getString(R.string.btn_cancel),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                // お気ろフラグ反転返す
                                                CommonUtil.reverseTagOfFavoriteBtn ((ImageButton)view, (int)view.getTag());
                                            }
                                        });
                        // The dialog cannot be cancelled, so one of the two buttons always runs.
                        builder.setCancelable(false);
                        builder.show();
                    }
                }
        );

    }

    /**
     * お気に入りフラグ
     *
     * @param view viewのオブジェクト
     */
    private void updateFavoriteFlg(View view) {

        // Writes the tag's flag for the current noticeId. On success the button's look follows the
        // tag; on failure the tag is flipped back so it again matches the stored value, and
        // EF99011 is shown.
        if (DBAdapter.getInstance().updateNotice(this.noticeId, (int)view.getTag())) {
            // お気ろフラグ変更する
            CommonUtil.setViewOfFavoriteBtn((ImageButton) view, (int) view.getTag());
        } else {
            // お気ろフラグ変更しない
            CommonUtil.reverseTagOfFavoriteBtn((ImageButton) view, (int) view.getTag());
            // エラーメッセージ表示
            CommonUtil.showDialogOk(view.getContext(),
                    getString(R.string.alert_title_error), getString(R. string.EF99011));
        }

    }

    /**
     * ツールバーの設定
     */
    private void setToolBar(){

        // ツールバーの設定
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    /**
     * {@inheritDoc}
     *
     * @param menuItem メニューアイテム
     * @return 戻り値
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {

        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(menuItem);

    }

    /**
     * Shared by both chevron buttons, which it tells apart by view ID.
     */
    private final View.OnClickListener changeViewListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.chevron_next_button:
                    nextNoticeView();
                    break;
                case R.id.chevron_before_button:
                    beforeNoticeView();
                    break;
            }
        }
    };

    /**
     * findViewById
     */
    private void setFindViewById() {

        // Each field must be assigned here before any other method uses it; onCreate calls this
        // right after setToolBar.
        this.categoryNameView = findViewById(R.id.category_name_view);
        this.receivedDateView = findViewById(R.id.received_date_view);
        this.contentView = findViewById(R.id.content_view);
        this.linkLayout = findViewById(R.id.layout_link);
        this.linkIconView = findViewById(R.id.link_icon_view);
        this.linkTitleView = findViewById(R.id.link_title_view);
        this.linkClickView = findViewById(R.id.link_click_view);
        this.favoriteButton = findViewById(R.id.favorite_button);
        this.chevronRightView = findViewById(R.id.chevron_right_view);
        this.chevronNextButton = findViewById(R.id.chevron_next_button);
        this.chevronBeforeButton = findViewById(R.id.chevron_before_button);
        this.scrollView = findViewById(R.id.scroll_view);
        this.waitView = findViewById(R.id.wait_view);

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
        // Reports the end of the read request sent from setView, which is the only request this
        // class starts.
        if (!CommonUtil.isNullOrEmpty(errorItemCode) && errorItemCode.equals("ERROR_CD_AUTH")){

            CommonUtil.showAccessTokenErrorDialog(this);

        } else if (!CommonUtil.isNullOrEmpty(errorItemCode)) {

            // Any other error code shows the fixed EF01002 message; the errorMessage passed to
            // this callback is not shown.
            CommonUtil.showDialogOk(this, getString(R.string.alert_title_error), getString(R.string.EF01002));

        }
        // The wait view is hidden on every path, including the auth error, balancing the one shown
        // before the request.
        waitView.setVisibility(View.GONE);
    }

    /**
     * {@inheritDoc}
     *
     * @param apiNameEnum   APIの種類
     * @param errorItemCode エラーコード
     * @param errorMessage  エラーメッセージ
     * @param resultData    API結果
     */
    @Override
    public void onFinishDataFileHasResult(ApiNameEnum apiNameEnum, String errorItemCode, String errorMessage, Object resultData) {
    }

    /**
     * {@inheritDoc}
     *
     * @param apiNameEnum   APIの種類
     * @param errorItemCode エラーコード
     * @param errorMessage  エラーメッセージ
     * @param hasNext       次があるかどうか
     */
    @Override
    public void onFinishDataFileHasRetry(ApiNameEnum apiNameEnum, String errorItemCode, String errorMessage, boolean hasNext) {

    }

}
