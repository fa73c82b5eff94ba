/*
 * Pairs a key string with a display value on top of android.util.Pair, exposing first as getKey
 * and second as getValue.
 */
package jp.belnonex.campuseme.tokoha.activity.adapter;

import android.util.Pair;

/**
 * KeyValuePairクラス
 */
public class KeyValuePair extends Pair<String, String> {
    public KeyValuePair(String key, String value) {
        super(key, value);
    }

    public String getKey() {
        return super.first;
    }

    public String getValue() {
        return super.second;
    }
}
