/*
 * Callback interface whose single onTick method receives a long millisUntilFinished.
 */
package jp.belnonex.campuseme.tokoha.utils;

public interface OnTickListener {
    void onTick(long millisUntilFinished);
}
