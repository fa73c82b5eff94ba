/*
 * An ArrayAdapter of KeyValuePair items whose normal and drop-down rows display each pair's value,
 * while getPosition(String) maps a key back to its index, for example to preselect the entry that
 * matches a stored key.
 */
package jp.belnonex.campuseme.tokoha.activity.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * KeyValuePairクラスのArrayAdapter
 */
public class KeyValuePairArrayAdapter extends ArrayAdapter<KeyValuePair> {
    public KeyValuePairArrayAdapter(@NonNull Context context, int resource) {
        super(context, resource);
    }

    public KeyValuePairArrayAdapter(@NonNull Context context, int resource,
                                    @NonNull List<KeyValuePair> objects) {
        super(context, resource, objects);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // The base adapter fills the TextView from the item's toString, and that text is then
        // replaced with the value; the resource must be a layout whose root is a TextView, since
        // the result is cast.
        TextView tv = (TextView) super.getView(position, convertView, parent);
        tv.setText(getItem(position).getValue());
        return tv;
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        TextView tv = (TextView) super.getDropDownView(position, convertView, parent);
        tv.setText(getItem(position).getValue());
        return tv;
    }

    /**
     * Scans linearly and compares keys with equals. It returns the first match, or -1 when none
     * matches; for example, keys a, b, c and the argument "b" give 1.
     */
    public int getPosition(String key){
        for (int i = 0; i < this.getCount(); i++) {
            if (this.getItem(i).getKey().equals(key)) {
                return i;
            }
        }
        return -1;
    }
}
