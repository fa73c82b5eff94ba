/*
 * Callback interface with one method, onFinish, that takes no arguments.
 */
package jp.belnonex.campuseme.tokoha.utils;

public interface OnFinishListener {
    //終了したときのリスナー
    void onFinish();
}
