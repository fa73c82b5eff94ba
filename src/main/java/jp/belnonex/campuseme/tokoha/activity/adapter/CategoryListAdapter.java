/*
 * Backs a ListView of notice categories, where each row shows a name, a receive switch and a
 * required marker, and the last position is drawn from a separate notes layout. Toggling a switch
 * does not change the model here. Instead, the listener disables the switch, stores the new state
 * as the button's tag and forwards the event through the ListView's performItemClick with a fixed
 * id, so the list's item click handler decides what happens. The errFlg given at construction
 * makes the switches non-clickable.
 */
package jp.belnonex.campuseme.tokoha.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;

import jp.belnonex.campuseme.tokoha.Model.NoticeCategoryModel;
import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;

/**
 * カテゴリ一覧表示用のArrayAdapter
 */
public class CategoryListAdapter extends ArrayAdapter<NoticeCategoryModel> {

    /** SwitchButton押下時にperformItemClickへ渡すID */
    private static final long LIST_SWITCH_POSITON = 2131231030L;

    private LayoutInflater mLayoutInflater;

    private int resourcedId;

    /**
     * The same list given to the ArrayAdapter base; getCount, getItem and the switch states all
     * read it directly.
     */
    private List<NoticeCategoryModel> objects;

    /** エラーフラグ */
    private boolean errFlg;

    public List<NoticeCategoryModel> getObjects() {
        return objects;
    }

    public CategoryListAdapter(Context context, int resourcedId, List<NoticeCategoryModel> objects, boolean errFlg) {
        super(context, resourcedId, objects);
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.resourcedId = resourcedId;
        this.objects = objects;
        this.errFlg = errFlg;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolderDefault vhd;
        // Type 0 is every normal row and type 1 is the last position, per getItemViewType;
        // ListView only hands back a convertView of the same type, so the ViewHolderDefault cast
        // from getTag matches the layout.
        switch (getItemViewType(position)) {
            // 通常の行
            case 0:
                if (convertView == null) {
                    convertView = mLayoutInflater.inflate(resourcedId, parent, false);
                    vhd = new ViewHolderDefault();
                    vhd.categoryNameView = convertView.findViewById(R.id.category_name_view);
                    vhd.switchButton = convertView.findViewById(R.id.switch_button);
                    vhd.enableView = convertView.findViewById(R.id.enable_view);
                    convertView.setTag(vhd);
                } else {
                    vhd = (ViewHolderDefault)convertView.getTag();
                }
                vhd.categoryNameView.setText(getItem(position).getName());
                // Clearing the listener before setChecked stops a recycled row's old listener from
                // firing for a different position while the state is restored.
                vhd.switchButton.setOnCheckedChangeListener(null);
                // The received flag is a string parsed with CommonUtil.parseBool, so the switch
                // shows the stored model value, not the last tap.
                vhd.switchButton.setChecked(CommonUtil.parseBool(objects.get(position).getReceivedFlg()));
                if (CommonUtil.parseBool(objects.get(position).getRequiredFlg())) {
                    vhd.enableView.setVisibility(View.VISIBLE);
                }
                else {
                    vhd.enableView.setVisibility(View.GONE);
                }
                // エラー発生時はボタンを無効化
                if (errFlg) {
                    vhd.switchButton.setClickable(false);
                }
                // Attached only after setChecked, so restoring the state never triggers
                // performItemClick; it is recreated on each bind so it carries the current
                // position.
                vhd.switchButton.setOnCheckedChangeListener(switchButtonListener(position, (ListView)parent));
                break;
            // 注意書きの行
            case 1:
                if (convertView == null) {
                    convertView = mLayoutInflater.inflate(R.layout.list_notes, parent, false);
                    ViewHolderNotes vhn = new ViewHolderNotes();
                    vhn.notesView = convertView.findViewById(R.id.notes_view);
                }
                break;
            default:
                break;
        }
        return convertView;
    }

    /**
     * SwitchButton押下イベント登録
     *
     * @param position ビューのposition
     * @param parent リスト
     * @return SwitchButtonリスナー
     */
    private CompoundButton.OnCheckedChangeListener switchButtonListener(final int position, final ListView parent) {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // クリック無効化
                buttonView.setClickable(false);
                // タグと受信フラグを合わせる
                buttonView.setTag(CommonUtil.parseInt(isChecked));
                // listViewの行クリックイベントを実行させる
                parent.performItemClick(buttonView, position, LIST_SWITCH_POSITON);
            }
        };
    }


    @Override
    public int getItemViewType(int position) {
        // With 5 objects, position 4 returns 1 (the notes row) and positions 0 to 3 return 0, so
        // the last entry in objects is never drawn as a category.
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
    public NoticeCategoryModel getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }



    /** 通常行用のViewHolder */
    private class ViewHolderDefault {
        TextView categoryNameView;
        Switch switchButton;
        View enableView;
    }

    /** 注意書き用のViewHolder */
    static class ViewHolderNotes {
        TextView notesView;
    }
}
