/*
 * Backs a ListView of notices: each row shows the category, the formatted received date and the
 * content with the IF01005 text removed, drawn bold with a background view when unread. A tap on
 * the row's click area and a tap on the favorite button are both forwarded to the ListView's
 * performItemClick, each with a different fixed id, so one item click handler can tell them apart.
 * The favorite button updates its own image from its tag before forwarding, and the model's
 * favorite flag is only read when a row is bound.
 */
package jp.belnonex.campuseme.tokoha.activity.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import jp.belnonex.campuseme.tokoha.Model.NoticeModel;
import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;

/**
 * お知らせ一覧表示用のArrayAdapter
 */
public class NoticeListAdapter extends ArrayAdapter<NoticeModel> {

    /** 行クリック時にperformItemClickへ渡すID */
    private static final long LIST_ROW_POSITON = 2131230818L;

    /** お気に入りボタンクリック時にperformItemClickへ渡すID */
    private static final long LIST_FAVORITE_POSITON = 2131230861L;

    private LayoutInflater mLayoutInflater;

    private int resourcedId;

    private List<NoticeModel> objects;

    /** IF01005 */
    private String if01005;

    public List<NoticeModel> getObjects() {
        return objects;
    }

    public NoticeListAdapter(Context context, int resourcedId, List<NoticeModel> objects) {
        super(context, resourcedId, objects);
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.resourcedId = resourcedId;
        this.objects = objects;
        this.if01005 = context.getString(R.string.IF01005);
    }


    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolderDefault vhd;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(resourcedId, parent, false);
            vhd = new ViewHolderDefault();
            vhd.backgroundView = convertView.findViewById(R.id.background_view);
            vhd.categoryNameView = convertView.findViewById(R.id.category_name_view);
            vhd.receivedDateView = convertView.findViewById(R.id.received_date_view);
            vhd.contentView = convertView.findViewById(R.id.content_view);
            vhd.clickView = convertView.findViewById(R.id.click_view);
            vhd.favoriteButton = convertView.findViewById(R.id.favorite_button);
            convertView.setTag(vhd);
        } else {
            vhd = (ViewHolderDefault) convertView.getTag();
        }
        NoticeModel item = getItem(position);
        // カテゴリ名をセット
        vhd.categoryNameView.setText(item.getCategoryName());
        // お知らせの日付をセット
        vhd.receivedDateView.setText(CommonUtil.strFormatYmdHm(item.getReceivedDate()));
        // 文字列を置換した後にセット
        vhd.contentView.setText(item.getContent().replace(if01005, ""));
        // 行クリックイベントをセット
        vhd.clickView.setVisibility(View.VISIBLE);
        // The listener is recreated on each bind, so it carries this row's current position rather
        // than the one the recycled view was built for.
        vhd.clickView.setOnClickListener(clickViewListener(position, (ListView) parent));
        // お気に入りボタンをセット
        vhd.favoriteButton.setOnClickListener(null);
        //  「お気に入りフラグ」を元に「お気に入りアイコン」の「タグ」と「表示画像」を設定
        CommonUtil.setTagAndViewOfFavoriteBtn(vhd.favoriteButton, objects.get(position).getFavoriteFlg());
        // お気に入りボタンのクリックイベントをセット
        vhd.favoriteButton.setOnClickListener(favoriteButtonListener(position, (ListView) parent));
        // デフォルト設定
        vhd.categoryNameView.setTypeface(Typeface.DEFAULT_BOLD);
        // 既読フラグに応じて表示を変更
        if (CommonUtil.parseBool(item.getReadFlg())) {
            vhd.backgroundView.setVisibility(View.GONE);
            vhd.receivedDateView.setTypeface(Typeface.DEFAULT);
            vhd.contentView.setTypeface(Typeface.DEFAULT);
        }
        else {
            vhd.backgroundView.setVisibility(View.VISIBLE);
            vhd.receivedDateView.setTypeface(Typeface.DEFAULT_BOLD);
            vhd.contentView.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return convertView;
    }

    /**
     * 行クリックイベントをセットするメソッド
     *
     * @param position ビューのposition
     * @param parent リスト
     * @return ClickViewリスナー
     */
    private View.OnClickListener clickViewListener(final int position, final ListView parent) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.performItemClick(v, position, LIST_ROW_POSITON);
            }
        };
    }

    /**
     * お気に入りボタンのクリックイベントをセットするメソッド
     *
     * @param position ビューのposition
     * @param parent リスト
     * @return お気に入りボタンリスナー
     */
    private View.OnClickListener favoriteButtonListener(final int position, final ListView parent) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // お気に入りアイコンのタグをもとに表示画像を切替
                CommonUtil.reverseTagOfFavoriteBtn((ImageButton)v, (Integer)v.getTag());
                // listViewの行クリックイベントを実行させる
                parent.performItemClick(v, position, LIST_FAVORITE_POSITON);
            }
        };
    }

    @Override
    public int getItemViewType(int position) {
        // Reports the last position as a separate view type, so ListView recycles that row apart
        // from the others; getView binds both types the same way.
        return position == getCount() - 1 ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public NoticeModel getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }



    /** 通常行用のViewHolder */
    private class ViewHolderDefault {
        View backgroundView;
        TextView categoryNameView;
        TextView receivedDateView;
        TextView contentView;
        View clickView;
        ImageButton favoriteButton;
    }
}
