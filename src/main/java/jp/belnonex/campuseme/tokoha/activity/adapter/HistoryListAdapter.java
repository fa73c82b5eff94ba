/*
 * Feeds an ExpandableListView of lesson history from two parallel lists of string maps: groups[i]
 * describes group i, and children[i] holds that group's child rows. A group map with a non-empty
 * "section" value becomes an "unsent" or "sent" header row. Any other group shows an action icon
 * chosen by "summaryActionType", a caution icon, the date, lesson info and an expand arrow. Every
 * view is inflated fresh on each call, and convertView is not reused. The refresh icon's click
 * listener is the context cast to LessonHistoryActivity, so that activity must be the context
 * whenever an unsent section is shown.
 */
package jp.belnonex.campuseme.tokoha.activity.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.activity.LessonHistoryActivity;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;

/**
 * リスト用ExpandableListAdapter
 */
public class HistoryListAdapter extends BaseExpandableListAdapter {

    /** コンテキスト */
    private Context context = null;

    /** 親グループのリスト */
    private ArrayList<HashMap<String, String>> groups;

    /** 子要素のリスト */
    private ArrayList<ArrayList<HashMap<String, String>>> children;

    LayoutInflater mLayoutInflater;

    public HistoryListAdapter(Context context,
                            ArrayList<HashMap<String, String>> groups,
                            ArrayList<ArrayList<HashMap<String, String>>> children) {
        super();
        this.context = context;
        this.groups = groups;
        this.children = children;
    }

    /**
     * グループの要素を返す
     *
     * @param groupPosition グループポジション
     * @return グループ要素
     */
    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    /**
     * 指定したグループ内の子要素の行数を返す
     *
     * @param groupPosition グループポジション
     * @return 子要素
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        return children.get(groupPosition).size();
    }

    /**
     * 指定した子要素を返す
     *
     * @param groupPosition グループポジション
     * @param childPosition 子ポジション
     * @return 子要素
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition);
    }

    /**
     * 指定したグループIDを返す
     *
     * @param groupPosition グループポジション
     * @return グループID
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * 指定したグループ内の指定した子要素IDを返す
     *
     * @param groupPosition グループポジション
     * @param childPosition 子ポジション
     * @return 子要素ID
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * グループが持つIDが常に一定かどうかを返す
     *
     * @return 表示する値
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * セクション行、または親グループのビューを返す
     *
     * @param groupPosition グループポジション
     * @param isExpanded    親要素が展開済みかどうか
     * @param convertView   ビュー
     * @param parent        リスト
     * @return 親ビュー
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // The summary layout is inflated and its views looked up first; for section groups it is
        // discarded and replaced below.
        View view = LayoutInflater.from(context).inflate(R.layout.list_lesson_history_parent, null);
        ImageView actionView = view.findViewById(R.id.action_view);
        ImageView cautionView = view.findViewById(R.id.action_caution_view);
        TextView summaryDateView = view.findViewById(R.id.summary_date_view);
        TextView summaryLessonInfoView = view.findViewById(R.id.summary_lesson_info_view);
        TextView summaryQuestionNumberView = view.findViewById(R.id.summary_question_number);

        Map<String, String> historyData = groups.get(groupPosition);
        // A section value other than "unsent" or "sent" still returns the section layout, with the
        // layout's own default text and refresh visibility.
        if (!CommonUtil.isNullOrEmpty(historyData.get("section"))) {
            view = LayoutInflater.from(context).inflate(R.layout.list_lesson_history_section, null);
            TextView sectionView = view.findViewById(R.id.section_view);
            ImageView refreshView = view.findViewById(R.id.action_refresh);
            if (historyData.get("section").equals("unsent")) {
                // 「未送信」
                sectionView.setText(R.string.label_unsent);
                refreshView.setVisibility(View.VISIBLE);
                // LessonHistoryActivity must implement View.OnClickListener for this cast, and it
                // receives the refresh taps.
                refreshView.setOnClickListener((LessonHistoryActivity)context);
            } else if (historyData.get("section").equals("sent")) {
                // 「送信済み」
                sectionView.setText(R.string.label_sent);
                refreshView.setVisibility(View.GONE);
            }
            return view;
        }
        // The question number is shown only for type C02; unknown codes keep it hidden and keep
        // the layout's default icon. "summaryActionType" must be present in every non-section
        // group, because a switch on a null String throws NullPointerException.
        summaryQuestionNumberView.setVisibility(View.GONE);
        // 通知種別に応じてアイコン設定
        switch (historyData.get("summaryActionType")) {
            // 出席確認
            case "C01":
                actionView.setImageResource(R.drawable.ic_image_attendance);
                break;
            // 演習・アンケート
            case "C03":
                actionView.setImageResource(R.drawable.ic_image_comment);
                break;
            // Clickerボタン用
            case "C02":
                actionView.setImageResource(R.drawable.ic_image_clicker);
                summaryQuestionNumberView.setVisibility(View.VISIBLE);
                summaryQuestionNumberView.setText(historyData.get("summaryQuestionNumber"));
                break;
            default:
                break;
        }

        // 注意喚起の表示・非表示を設定
        if (historyData.get("summaryCaution").equals("1")) {
            cautionView.setVisibility(View.VISIBLE);
        } else {
            cautionView.setVisibility(View.GONE);
        }
        actionView.setVisibility(View.VISIBLE);

        // 日時
        summaryDateView.setText(historyData.get("summaryDate"));
        // 内容
        summaryLessonInfoView.setText(historyData.get("summaryLessonInfo"));

        // 矢印表示設定
        TextView accordionStatusView = view.findViewById(R.id.accordion_status_view);
        // The arrow text uses the fa-solid-900.ttf font from assets, which is loaded again on
        // every call.
        Typeface fa = Typeface.createFromAsset(context.getAssets(), "fa-solid-900.ttf");
        accordionStatusView.setTypeface(fa);
        // 折り畳まれていれば上向き
        if (isExpanded) {
            accordionStatusView.setText(R.string.fa_chevron_down);
        } else {
            accordionStatusView.setText(R.string.fa_chevron_up);
        }

        return view;
    }

    /**
     * 指定したグループ、グループ内の指定した子要素に対応するViewを返す
     *
     * @param groupPosition     グループポジション
     * @param childPosition     子ポジション
     * @param isLastChild       子要素がグループ内の最後かどうか
     * @param convertView       ビュー
     * @param parent            リスト
     * @return  表示するView
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Each child row is inflated new with no parent. The teacher and detail lines collapse
        // when their value is null or empty, and the error text shows only when the child's
        // "summaryCaution" is "1".
        View view = LayoutInflater.from(context).inflate(R.layout.list_lesson_history_child, null);
        TextView errorView = view.findViewById(R.id.error_textview);
        TextView placeInfoView = view.findViewById(R.id.place_info_view);
        TextView lessonInfoView = view.findViewById(R.id.lesson_info_view);
        TextView teacherNameView = view.findViewById(R.id.teacher_name_view);
        TextView detailView = view.findViewById(R.id.detail_view);

        Map<String, String> childData = children.get(groupPosition).get(childPosition);
        // 場所
        placeInfoView.setText(childData.get("placeInfo"));
        // 内容
        lessonInfoView.setText(childData.get("lessonInfo"));
        if (CommonUtil.isNullOrEmpty(childData.get("teacher"))) {
            teacherNameView.setVisibility(View.GONE);
        } else {
            teacherNameView.setText(childData.get("teacher"));
            teacherNameView.setVisibility(View.VISIBLE);
        }
        // クリッカー連動時の解答等の追加情報
        if (CommonUtil.isNullOrEmpty(childData.get("detail"))) {
            detailView.setVisibility(View.GONE);
        } else {
            detailView.setText(childData.get("detail"));
            detailView.setVisibility(View.VISIBLE);
        }
        // 注意喚起の表示・非表示を設定
        if (childData.get("summaryCaution").equals("1")) {
            errorView.setVisibility(View.VISIBLE);
        } else {
            errorView.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * 指定したグライプ内の指定した行ポジションを選択可か返す
     *
     * @param groupPosition グループポジション
     * @param childPosition 子ポジション
     * @return 選択可能かどうか
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child is reported as selectable, so the list can deliver child click events.
        return true;
    }

    /**
     * グループの数を返す
     *
     * @return グループの数
     */
    @Override
    public int getGroupCount() {
        // The group count comes from the children list, not from groups.
        return children.size();
    }
}
