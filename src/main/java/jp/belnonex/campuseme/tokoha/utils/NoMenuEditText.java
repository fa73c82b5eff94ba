/*
 * EditText that blocks copy and paste. Every constructor disables long press.
 * onTextContextMenuItem catches copy and paste actions that still arrive and shows a warning
 * dialog through CommonUtil.showDialogOk instead of acting. All other actions go to the default
 * handling.
 */
package jp.belnonex.campuseme.tokoha.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import jp.belnonex.campuseme.tokoha.R;

/**
 * クリップボード関係のポップアップ表示を無効に
 * するためのEditTextです。
 */
public class NoMenuEditText extends AppCompatEditText {
    /**
     * Kept for showing the warning dialogs and reading their strings.
     */
    private final Context context;

    public NoMenuEditText(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public NoMenuEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public NoMenuEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    private void init() {
        //longClickを無効にしておきます。
        //コピー・貼り付けはonTextContextMenuItemでも止めます。
        setLongClickable(false);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        switch (id) {
            case android.R.id.paste:
                CommonUtil.showDialogOk(context,
                        context.getString(R.string.alert_title_error),
                        context.getString(R.string.msg_warn_paste));
                // Returning false reports the action as not handled, so nothing is read from or
                // written to the clipboard.
                return false;
            case android.R.id.copy:
                CommonUtil.showDialogOk(context,
                        context.getString(R.string.alert_title_error),
                        context.getString(R.string.msg_warn_copy));
                return false;
        }
        return super.onTextContextMenuItem(id);
    }
}
