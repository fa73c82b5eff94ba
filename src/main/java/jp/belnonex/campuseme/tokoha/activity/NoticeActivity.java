/*
 * Shows notices stored in the local database as a list that the user filters by a read-state
 * segment (すべて/未読/お気に入り), a category spinner and a free-word search. Screen start, a
 * "reloadNotice" broadcast and swipe-refresh all call reloadView, which restores the controls from
 * valSegment, valCategory and valFreeWord and starts NoticeController. Its onFinishDataFile
 * callback then calls setResultNotice, which builds parameterised where clauses, queries DBAdapter
 * and rebinds the ListView. A push-notice ID read from ObiconApplication makes the screen reset
 * the filters and open that notice's detail screen, or show an error when the notice is not in the
 * result.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.List;

import jp.belnonex.campuseme.tokoha.Model.NoticeModel;
import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.activity.adapter.NoticeListAdapter;
import jp.belnonex.campuseme.tokoha.application.ObiconApplication;
import jp.belnonex.campuseme.tokoha.controller.ControllerInterface;
import jp.belnonex.campuseme.tokoha.controller.NoticeController;
import jp.belnonex.campuseme.tokoha.controller.SendNoticeReadController;
import jp.belnonex.campuseme.tokoha.db.DBAdapter;
import jp.belnonex.campuseme.tokoha.enumerate.ApiNameEnum;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;
import jp.belnonex.campuseme.tokoha.utils.SharedPreferenceUtil;

/**
 * お知らせ一覧画面
 *
 */
public class NoticeActivity extends AppCompatActivity implements ControllerInterface {

    private SegmentedGroup segmentGroup; //セグメント
    private RadioButton buttonAll ; //ボタン「すべて」
    private RadioButton buttonUnread ; //ボタン「未読」
    private RadioButton buttonFavorite ; //ボタン「お気に入り」
    private Spinner categorySpinner; //カテゴリー選択スピナー
    private EditText freeWordEditText; //フリーワード入力欄
    private SwipeRefreshLayout swipeLayout; // 画面リロード用
    private ListView listView; //お知らせリスト表示領域
    private RelativeLayout waitView; //処理中画面
    private View grayoutView; //テキストち入力時の背景画面
    private FrameLayout backgroundLayout; //テキストち入力時の背景画面
    /**
     * Replaced on every search, and the item click handler, updateFavoriteFlg and
     * goNoticeDetailActivity index it by list position, so positions are valid only for the result
     * of the latest query.
     */
    private List<NoticeModel> noticeList = new ArrayList<NoticeModel>(); //取得データを格納するNoticeModel
    private NoticeListAdapter nlAdapter; //ListViewにデータセットするアダプタ
    private DBAdapter dbAdapter; //データベースアクセスクラス

    // 検索条件
    private String valSegment; //セグメント(すべて/未読/お気に入り)
    /**
     * Holds the spinner's display text; getNoticeListBySearch treats the literal すべてのカテゴリ as no
     * filter, so R.string.all_category must hold that same text.
     */
    private String valCategory; //カテゴリー
    private String valFreeWord; //フリーワード

    private ReloadNoticeReceiver reloadNoticeReceiver; // 画面リロード要求を受け取るレシーバー
    /**
     * Copy of the application's push ID taken in reloadView; a value above zero means the screen
     * was opened from a push notification, and setResultNotice refreshes it from the application
     * after handling.
     */
    private int pushNoticeId; //pushNoticeId

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);

        // Must run before any view field is used, because setFindViewById is what assigns
        // segmentGroup and the other widgets touched below.
        setToolbar();
        setFindViewById();

        //セグメント設定
        segmentGroup.setTintColor(getResources().getColor(R.color.fontDark));

        //データベースアクセスクラス取得
        dbAdapter = DBAdapter.getInstance();

        //プルアップ設定
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
        swipeLayout.setColorSchemeColors(
                getResources().getColor(R.color.colorPrimary));
        // A pull-down gesture goes through reloadView, so it resets nothing except when a push ID
        // is pending.
        swipeLayout.setOnRefreshListener(swipeRefreshListener);

        //Viewのフォーカスを外す
        backgroundLayout.requestFocus();

        //各検索値の初期値
        resetSearchVal();

        // プッシュ通知ONかつdeviceTokenなしの場合、メッセージを表示
        if (NotificationManagerCompat.from(this).areNotificationsEnabled()
                && SharedPreferenceUtil.contain(this, "deviceToken") == false) {
            // Shown when the system allows notifications but no "deviceToken" key is saved in
            // shared preferences yet.
            CommonUtil.showDialogOk(this, getString(R.string.alert_title_error), getString(R.string.EF99013));
        }

        //お知らせ受け取り用レシーバーの設定
        settingReceiver();

        // 各リスナーの設定
        settingListener();
    }

    @Override
    protected void onStart(){
        super.onStart();

        // Runs each time the screen becomes visible, including on return from the detail or
        // category screens, so the list and category spinner are rebuilt from the database every
        // time.
        reloadView();
    }

    @Override
    protected void onDestroy() {
        //Receiverの削除
        try {
            // Throws IllegalArgumentException when the receiver is not registered; it is caught so
            // that onDestroy still reaches super.onDestroy.
            unregisterReceiver(reloadNoticeReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * レシーバーの登録
     */
    private void settingReceiver() {
        // The action string must match the one used by whoever sends the reload broadcast.
        IntentFilter intentFilter = new IntentFilter("reloadNotice");
        reloadNoticeReceiver = new ReloadNoticeReceiver();
        // Registered in onCreate and removed only in onDestroy, so broadcasts are still handled
        // while the screen is stopped.
        registerReceiver(reloadNoticeReceiver, intentFilter);
    }

    /**
     * リスナーの設定
     */
    private void settingListener() {
        // フォーカスを受け取った場合背景を暗転させる
        freeWordEditText.setOnFocusChangeListener(freeWordFocusChangeListener());
        // フリーワード入力欄入力値を更新
        freeWordEditText.addTextChangedListener(freeWordTextChangeListener());
        // エンターキー押下イベント
        freeWordEditText.setOnKeyListener(freeWordOnKeyListener());
        //背景クリックイベント
        grayoutView.setOnClickListener(grayoutClickListener());
    }

    /**
     * 画面リロード
     */
    private void reloadView() {
        //処理中画面
        waitView.setVisibility(View.VISIBLE);

        // プッシュ通知からの場合初期化
        if (ObiconApplication.getInstance().getPushNoticeId() != 0) {
            // Clears the filters so that the notified notice is not hidden by the default 未読
            // segment, a category or a free word.
            resetSearchVal();
        }

        //セグメント設定(すべて/未読/お気に入り)
        setSegmentButton();

        //フリーワード入力欄
        freeWordEditText.setText(valFreeWord);

        //カテゴリーセレクトボックス
        setCategorySpinner();

        // プッシュ通知データIDの取得
        pushNoticeId = ObiconApplication.getInstance().getPushNoticeId();

        //一覧取得
        importNoticeList();
    }

    // お知らせインポート
    private void importNoticeList(){
        // お知らせコントローラ
        // お知らせインポート
        new NoticeController(this, this).execute();
    }

    /**
     * 一覧取得後の処理
     */
    @Override
    public void onFinishDataFile(ApiNameEnum apiNameEnum, final String errorCode, final String errorMessage) {
        // プッシュ通知データIDの初期化
        CommonUtil.clearPushInfo();
        // プッシュ通知からの場合でエラーが返った場合、エラーメッセージを表示する
        if (pushNoticeId > 0 && !CommonUtil.isNullOrEmpty(errorCode)) {
            // Checked before the other error cases, so an error after a push always shows EF01004
            // and skips the auth-error handling below; waitView is hidden on each early return
            // because setResultNotice normally hides it.
            CommonUtil.showDialogOk(this, getString(R.string.alert_title_error), getString(R.string.EF01004));
            waitView.setVisibility(View.GONE);
            return;
        }
        // アクセストークンエラーの場合
        if (!CommonUtil.isNullOrEmpty(errorCode) && errorCode.equals("ERROR_CD_AUTH") ) {
            // The auth error code gets its own dialog instead of the server message.
            CommonUtil.showAccessTokenErrorDialog(this);
            waitView.setVisibility(View.GONE);
            return;
        }
        // エラーコードが返った場合エラーを表示する
        if (!CommonUtil.isNullOrEmpty(errorCode)) {
            // For other errors the dialog's OK button, for A0101_NOTICE_LIST, still shows the
            // notices already stored locally.
            showDialogOkForNext(this, getString(R.string.alert_title_error), errorMessage, apiNameEnum);
            waitView.setVisibility(View.GONE);
            return;
        }
        // 処理中画面を消してお知らせ一覧を表示する
        setResultNotice(null);
    }

    /**
     * Left empty; calls to this callback change nothing on this screen.
     */
    @Override
    public void onFinishDataFileHasRetry(ApiNameEnum apiNameEnum, String errorCode, String errorMessage, boolean isRetry) {
    }

    @Override
    public void onFinishDataFileHasResult(ApiNameEnum apiNameEnum, String errorCode, String errorMessage, Object object) {

    }

    /**
     * セグメントボタンの設定
     * (すべて/未読/お気に入り)
     */
    private void setSegmentButton() {
        // The listener is detached while the checked state is set from code, so onCheckedChanged
        // does not run a second query; it is attached again at the end of the method.
        segmentGroup.setOnCheckedChangeListener(null);

        // 未読、すべて、お気に入りの値によってセグメントボタンの状態を表示
        switch (valSegment) {
            // The labels must match those in segmentChangeListener and setWhereSegment; a value
            // matching no case leaves the buttons as they are.
            case "すべて":
                buttonAll.setChecked(true);
                break;
            case "未読":
                buttonUnread.setChecked(true);
                break;
            case "お気に入り":
                buttonFavorite.setChecked(true);
                break;
        }

        segmentGroup.setOnCheckedChangeListener(segmentChangeListener());
    }

    /***
     * セグメントボタン変更時の実行処理
     * @return
     */
    private RadioGroup.OnCheckedChangeListener segmentChangeListener() {
        return new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps the checked button's ID to the label that setWhereSegment turns into a
                // where clause.
                switch (checkedId) {
                    case R.id.button_all:
                        valSegment = "すべて";
                        break;
                    case R.id.button_unread:
                        valSegment = "未読";
                        break;
                    case R.id.button_favorite:
                        valSegment = "お気に入り";
                        break;
                }
                // フリーワード入力中(背景暗転中)は一覧を更新しない
                if (grayoutView.isShown()) {
                    // While the free-word overlay is visible, only the choice is stored; the query
                    // runs when the overlay closes through Enter or a tap on the overlay.
                    return;
                }

                setResultNotice(null);
            }
        };
    }

    /**
     * カテゴリーセレクトボックス
     */
    private void setCategorySpinner() {
        // Detached while the adapter and selection are replaced, and attached again once the
        // selection is restored.
        categorySpinner.setOnItemSelectedListener(null);

        // カテゴリ一覧取得
        ArrayList<String> noticeCategoryList = dbAdapter.getNoticeCategoryName(null, null);
        // 先頭のみ固定値(すべてのカテゴリ)
        String[] categoryList = new String[noticeCategoryList.size() + 1];
        // Index 0 is the fixed "all categories" entry and database names are shifted by one; for
        // example, names [A, B] give [all, A, B].
        categoryList[0] = getString(R.string.all_category);
        //DBから取得した値をリストに加える
        for (int i = 1; i < noticeCategoryList.size()+1; i++) {
            // i-1 maps array slot i back to list index i-1, so the loop covers every database
            // name.
            categoryList[i] = noticeCategoryList.get(i-1);
        }

        // アダプターの作成
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, categoryList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(adapter);

        // 前回選択してたカテゴリをセレクトボックスに設定
        for (int i = 0; i < categoryList.length; i++) {
            // Restores the previous choice by matching its text; with no match the new adapter
            // keeps its first entry selected.
            if (categoryList[i].equals(valCategory)) {
                categorySpinner.setSelection(i, false);
                break;
            }
        }

        categorySpinner.setOnItemSelectedListener(categorySelectedListener);
    }

    /**
     * Each selection runs a new query, and setResultNotice rebuilds this spinner, detaching and
     * re-attaching this same listener.
     */
    private android.widget.AdapterView.OnItemSelectedListener categorySelectedListener =
            new android.widget.AdapterView.OnItemSelectedListener(){
                //セレクトボックスが選択されたときの処理
                @Override
                public void onItemSelected(android.widget.AdapterView<?> parent, View view,
                                           int position, long id) {

                    // Stores the item's display text, which is what getNoticeListBySearch compares
                    // and binds as CATEGORY_NAME.
                    valCategory = (String)categorySpinner.getSelectedItem();
                    setResultNotice(null);
                }
                //アイテムが選択されなかったときの処理
                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            };


    /**
     * エラーダイアログ
     */
    public void showDialogOkForNext(final Context context,
                                    final String title, final String message,
                                    final ApiNameEnum apiName) {

        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            // Posted to the main looper so the dialog is built on the UI thread even if this is
            // called from a controller callback.
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton(context.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // apiNameEnumによる処理の分岐
                        switch (apiName) {
                            // Only a notice-list API error goes on to show the local list; for any
                            // other API, OK just closes the dialog.
                            case A0101_NOTICE_LIST:
                                setResultNotice(null);
                                break;
                            default:
                                break;
                        }
                    }
                });
                // Not cancellable, so the follow-up action depends only on OK.
                builder.setCancelable(false);
                builder.show();
            }
        });
    }

    /**
     * 確認ダイアログ
     */
    public void showDialogCancelOkForNext(final Context context,
                                          final String title, final String message,
                                          final View view, final int position, final int[] selectPos) {

        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            // Posted to the main looper for the same reason as showDialogOkForNext.
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton(context.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    // On OK the favorite change goes ahead with the position and scroll offsets
                    // captured when the button was tapped.
                    public void onClick(DialogInterface dialog, int which) {

                        // お気に入り・お気に入り解除処理
                        updateFavoriteFlg(view, position, selectPos);
                    }
                }).setNegativeButton(context.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    // Cancel puts the button's tag and image back, since the flag was not written
                    // to the database.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // お気に入りボタンの状態を元に戻す
                        CommonUtil.reverseTagOfFavoriteBtn((ImageButton)view, (Integer)view.getTag());
                    }
                });
                // The dialog cannot be cancelled, so one of the two buttons always runs.
                builder.setCancelable(false);
                builder.show();
            }
        });
    }

    /**
     * 一覧取得
     */
    private void setResultNotice(int[] selectPos) {

        //「すべて」の一覧を表示
        if (pushNoticeId > 0) {
            // When the segment listener is attached, checking this button runs
            // segmentChangeListener, which sets valSegment to すべて and re-enters setResultNotice
            // before this call goes on.
            buttonAll.setChecked(true);
        }

        //お知らせ情報取得
        getNoticeListBySearch();

        //カテゴリセレクトボックスの設定
        setCategorySpinner();

        //アダプタ作成
        nlAdapter = new NoticeListAdapter(this,
                R.layout.list_notice, noticeList);

        //アダプタセット
        listView.setAdapter(nlAdapter);

        // 前回スクロールした位置で一覧を表示
        if (!CommonUtil.isNull(selectPos)) {
            // selectPos is {first visible position, top offset of the first visible child},
            // captured before a favorite update, so the rebuilt list scrolls back to where it was.
            listView.setSelectionFromTop(selectPos[0], selectPos[1]);
        }

        // ListViewの各要素に対するClick Listenerの追加
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position,
                                    long row) {
                // お気に入りボタンのクリックかどうか
                boolean isFavoriteButton = false;

                // Only the image area and the favorite button are handled; a tap on any other view
                // ID returns without doing anything.
                switch (view.getId()) {
                    //画像部分
                    case R.id.click_view:
                        isFavoriteButton = false;
                        break;
                    //お気に入りボタン
                    case R.id.favorite_button:
                        isFavoriteButton = true;
                        break;
                    default:
                        return;
                }

                // For a non-favorite notice (tag 0) whose display limit date has passed, a
                // confirmation dialog with IF01001 appears before the flag is set; in all other
                // cases the flag is toggled at once.
                if (isFavoriteButton) {
                    // 選択位置を变数に保管
                    int[] selectPos = new int[]{listView.getFirstVisiblePosition(), listView.getChildAt(0).getTop()};

                    // お気に入りのボタンの場合
                    if (!CommonUtil.parseBool((Integer) view.getTag()) // タグが0(お気に入りフラグが0の場合)
                            && !CommonUtil.isDateIn(noticeList.get(position).getAppDisplayLimitDate())) { // 表示期限が切れている場合
                        // アラートを出す
                        showDialogCancelOkForNext(view.getContext(), "", getString(R.string.IF01001), view, position, selectPos);
                    } else {
                        // お気に入り・お気に入り解除処理
                        updateFavoriteFlg(view, position, selectPos);
                    }
                } else {
                    // Any tap on the image area opens the detail screen for that row.
                    goNoticeDetailActivity(position);
                }
            }
        });

        // 一覧が取得できなかった場合表示するテキスト
        TextView noResultView = (TextView) findViewById(R.id.no_result_view);
        // The no-result text is shown in place of the list whenever the adapter has no rows.
        listView.setEmptyView(noResultView);

        // プッシュ通知からの場合
        if (pushNoticeId > 0) {
            // 取得したお知らせの中に通知してきたお知らせがあるか確認
            int noticeIndex = -1;
            // Linear search by notice ID; the first match wins.
            for (int i = 0; i < noticeList.size(); i++) {
                if (pushNoticeId == noticeList.get(i).getId()) {
                    noticeIndex = i;
                    break;
                }
            }
            // 通知してきたお知らせがある場合
            if (noticeIndex >= 0) {
                // プッシュ通知データIDの初期化
                pushNoticeId = ObiconApplication.getInstance().getPushNoticeId();

                // Opens the notified notice using its index in the filtered list, and therefore
                // the whole list as its neighbours.
                goNoticeDetailActivity(noticeIndex);

                // 処理中画面を消す
                waitView.setVisibility(View.GONE);
            }else{
                // プッシュ通知データIDの初期化
                pushNoticeId = ObiconApplication.getInstance().getPushNoticeId();

                // 取得したお知らせの中に通知してきたデータがない場合エラーアラートを出す
                CommonUtil.showDialogOk(this, getString(R.string.alert_title_error), getString(R.string.EF01004));
            }
        }
        // Runs on every path, so the wait view is hidden even after the not-found dialog.
        waitView.setVisibility(View.GONE);
    }


    private View.OnFocusChangeListener freeWordFocusChangeListener() {
        return new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The gray overlay marks free-word editing; segmentChangeListener checks its
                // visibility to hold back queries.
                if (hasFocus) {
                    grayoutView.setVisibility(View.VISIBLE);
                } else {
                    grayoutView.setVisibility(View.GONE);
                }
            }
        };
    }

    private TextWatcher freeWordTextChangeListener() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only stores the text; the search itself runs on Enter or on a tap on the
                // overlay.
                valFreeWord = s.toString();
            }
        };
    }

    private View.OnKeyListener freeWordOnKeyListener() {
        return new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter is handled and consumed; the other key events return
                // false and keep their default handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        closeKeyboard(v);
                        //Viewのフォーカスを外す
                        backgroundLayout.requestFocus();
                        // The overlay is hidden before the query, even though the focus move above
                        // may already hide it through the focus listener.
                        grayoutView.setVisibility(View.GONE);
                        setResultNotice(null);
                        return true;
                    }
                }
                return false;
            }
        };
    }

    /**
     * 背景をクリックされた場合
     */
    private View.OnClickListener grayoutClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the tapped view's window token to hide the soft keyboard for this window.
                closeKeyboard(v);

                //Viewのフォーカスを外す
                backgroundLayout.requestFocus();

                grayoutView.setVisibility(View.GONE);
                setResultNotice(null);
            }
        };
    }

    /**
     * 画面リロード要求を受け取るレシーバー
     */
    private class ReloadNoticeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                public void run() {
                    // Posted to the main thread because reloadView changes views.
                    reloadView();
                }
            });
        }
    }

    // SWIPE REFRESH
    private SwipeRefreshLayout.OnRefreshListener swipeRefreshListener =
            new SwipeRefreshLayout.OnRefreshListener() {

                @Override
                public void onRefresh() {
                    // The swipe spinner stops at once; progress is shown by waitView instead.
                    swipeLayout.setRefreshing(false);
                    reloadView();
                }
            };

    /**
     * お知らせ一覧取得
     */
    private void getNoticeListBySearch() {
        // 各検索条件に一致するお知らせ一覧を取得
        ArrayList<String> args = new ArrayList<String>();
        // Conditions use positional "?" placeholders, so each value must be added to args in the
        // same order as its "?" appears across the clauses added to whereAnd: segment, then
        // category, then free word.
        ArrayList<String> whereAnd = new ArrayList<String>();

        //未読/すべて/お気に入り
        setWhereSegment(whereAnd, args);

        //カテゴリーセレクトボックス
        if (!valCategory.equals("すべてのカテゴリ")) {
            // Exact match on the category name.
            whereAnd.add("CATEGORY_NAME = ?");
            args.add(valCategory);
        }

        //フリーワード
        setWhereFreeWord(whereAnd, args);

        noticeList = new ArrayList<NoticeModel>();

        noticeList = dbAdapter.getNotice(whereAnd, args);
        // A null result is treated as a database error: the list is shown empty and EF99011 is
        // displayed.
        if (noticeList == null) {
            noticeList = new ArrayList<NoticeModel>();
            CommonUtil.showDialogOk(this, getString(R.string.alert_title_error), getString(R.string.EF99011));
        }
    }

    private void setWhereFreeWord(ArrayList<String> whereAnd, ArrayList<String> args) {
        if (!CommonUtil.isNullOrEmpty(valFreeWord)) {
            // 全角スペースを半角に変換し、先頭と最後のスペースを除去する。
            String freeWord = valFreeWord.replace("　", " ").trim();
            // 「/」は「-」と一致させる。
            freeWord = freeWord.replace("/", "-").trim();

            // Checked again after trimming, because input made only of spaces becomes empty and
            // must add no clause.
            if (!CommonUtil.isNullOrEmpty(freeWord)) {
                // スペースを区切り文字扱いでフリーワードを配列に分割する（連続するスペースは一つの区切り）。
                String array[] = freeWord.split(" +");

                //where句作成
                // 日付の検索。日付の where句「or」用のリスト。
                ArrayList<String> whereDate = new ArrayList<String>();
                // 引数
                for (String value : array) {
                    // A notice matches when any token appears in its received date, or when every
                    // token appears in its content.
                    whereDate.add("RECEIVED_DATE like ?");
                    args.add("%" + value + "%");
                }
                // 「or」で連結。
                StringBuilder strWhereDate = new StringBuilder("");
                for (String value : whereDate) {
                    strWhereDate.append(value);
                    strWhereDate.append(" or ");
                }
                // (RECEIVED_DATE like ? or RECEIVED_DATE like ?)
                String strWhereDateFin = "(" + strWhereDate.substring(0, strWhereDate.lastIndexOf(" or ")) + ")";

                // お知らせ本文の where句「and」用のリスト。
                ArrayList<String> whereContent = new ArrayList<String>();
                // 引数
                for (String value : array) {
                    whereContent.add("CONTENT like ?");
                    args.add("%" + value + "%");
                }

                // 「and」で連結。
                StringBuilder strWhereContent = new StringBuilder("");
                for (String value : whereContent) {
                    strWhereContent.append(value);
                    strWhereContent.append(" and ");
                }
                // (CONTENT like ? and CONTENT like ?）
                String strWhereContentFin =  "(" + strWhereContent.substring(0, strWhereContent.lastIndexOf(" and ")) + ")";

                // ( 日付の検索文 or お知らせ本文の検索文) 「or」で連結。
                whereAnd.add("(" + strWhereDateFin + " or " + strWhereContentFin + ")");
            }
        }
    }

    /**
     * セグメント(未読/すべて/お気に入り)
     * @param whereAnd
     * @param args
     */
    private void setWhereSegment(ArrayList<String> whereAnd, ArrayList<String> args) {
        // Labels that match no case add nothing, which gives the same unfiltered result as すべて.
        switch (valSegment) {
            case "すべて":
                break;
            case "未読":
                // Unread means READ_FLG 0 and favorite means FAVORITE_FLG 1, both bound as text
                // arguments.
                whereAnd.add("READ_FLG = " + "?");
                args.add("0");
                break;
            case "お気に入り":
                whereAnd.add("FAVORITE_FLG = " + "?");
                args.add("1");
                break;
        }
    }

    /**
     * お気に入りのトグル処理
     * @param view       お気に入りタグを持つView
     * @param position    ListViewでの表示位置
     */
    private void updateFavoriteFlg(View view, int position, int[] selectPos){
        // お気に入りフラグを更新
        int noticeId = noticeList.get(position).getId();
        // Passes the favorite button's current tag as the flag to store. On success the list is
        // queried again and scrolled back to selectPos; on failure the tag is reverted and the
        // error dialog uses OTHER, so its OK does nothing further.
        if (dbAdapter.updateNotice(noticeId, (Integer) view.getTag())) {
            //一覧取得
            setResultNotice(selectPos);
        } else {
            // お気に入りボタンの処理を反転させる
            CommonUtil.reverseTagOfFavoriteBtn((ImageButton) view, (Integer) view.getTag());

            // エラーアラートを出す
            showDialogOkForNext(this, getString(R.string.alert_title_error), getString(R.string.EF99011), ApiNameEnum.OTHER);
        }
    }

    /**
     * キーボードクローズ
     */
    public void closeKeyboard(View v) {
        // Hides the soft keyboard using the given view's window token.
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * 各検索値の初期値
     */
    private void resetSearchVal() {
        // Unread is the default segment both on first start and after a push reset.
        valSegment = "未読";
        valCategory = "すべてのカテゴリ";
        valFreeWord = "";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_notice, menu);
        // Returning true shows the inflated menu.
        return true;
    }

    private void setToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar exists here because setSupportActionBar has just installed the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                //画面を閉じる
                NoticeActivity.this.finish();
                return true;
            // On return from the category screen, onStart rebuilds the list and spinner.
            case R.id.action_notice_category:
                goNoticeCategoryActivity();
                return true;
            case R.id.action_all_read:
                // 処理中画面
                waitView.setVisibility(View.VISIBLE);


                // お知らせIDを取得(未読のみの配列)
                StringBuilder ids = new StringBuilder();
                // Reads every stored notice without filters; this local list hides the noticeList
                // field, so the displayed list is left unchanged.
                ArrayList<NoticeModel> noticeList = dbAdapter.getNotice(null, null);
                if (CommonUtil.isNullOrEmpty(noticeList)) {
                    // 処理中画面を非表示に
                    waitView.setVisibility(View.GONE);
                    return true;
                }else{
                    for(NoticeModel n : noticeList){
                        if (n.getReadFlg() == 0) {
                            ids.append(n.getId()).append(",");
                        }
                    }
                }
                // IDs are collected as "id," pairs, for example unread notices 3 and 5 give
                // "3,5,", and the last comma is removed below to give "3,5".
                String noticeIds = ids.toString();

                // 通信のためのお知らせIDの成型
                if (CommonUtil.isNullOrEmpty(noticeIds)) {
                    // 処理中画面を非表示に
                    waitView.setVisibility(View.GONE);
                    // With no unread notice no request is sent, and the wait view is hidden again.
                    return true;
                }else{
                    // 最後の「,」は省く
                    noticeIds = noticeIds.substring(0, noticeIds.length() - 1);
                }

                // 既読送信コントローラ
                // 既読送信
                new SendNoticeReadController(this, this).execute(noticeIds);

                // The wait view is left visible; the controller receives this activity as its
                // callback target.
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     *コンポーネントの紐づけ
     */
    private void setFindViewById() {
        // Assigns every widget field used elsewhere; onCreate calls this before any of them is
        // touched.
        segmentGroup = (SegmentedGroup) findViewById(R.id.group_segment);
        buttonAll = (RadioButton) findViewById(R.id.button_all);
        buttonUnread = (RadioButton) findViewById(R.id.button_unread);
        buttonFavorite = (RadioButton) findViewById(R.id.button_favorite);
        categorySpinner = (Spinner) findViewById(R.id.category_spinner);
        freeWordEditText = (EditText) findViewById(R.id.free_word_edit_text);
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
        listView = (ListView) findViewById(R.id.notice_list_view);
        waitView = (RelativeLayout) findViewById(R.id.wait_view);
        grayoutView = findViewById(R.id.grayout_view);
        backgroundLayout = (FrameLayout) findViewById(R.id.layout_background);

    }

    /**
     * お知らせカテゴリ一覧画面遷移
     */
    private void goNoticeCategoryActivity() {
        // Opens the category screen with no extras.
        Intent intent = new Intent(NoticeActivity.this,
                NoticeCategoryActivity.class);
        startActivity(intent);
    }

    // タップしたお知らせ詳細画面表示
    private void goNoticeDetailActivity(int position) {
        Intent intent = new Intent(NoticeActivity.this,
                NoticeDetailActivity.class);
        // Sends the tapped notice's ID and the IDs of the whole current list in display order; for
        // example, with IDs [7, 3, 9] a tap at position 1 sends 3 and [7, 3, 9].
        intent.putExtra("noticeId", noticeList.get(position).getId());
        ArrayList<Integer> noticeIdList = new ArrayList<>();
        for (int i = 0; i < noticeList.size(); i++) {
            noticeIdList.add(noticeList.get(i).getId());
        }
        intent.putIntegerArrayListExtra("noticeIdList", noticeIdList);
        startActivity(intent);
    }

}
