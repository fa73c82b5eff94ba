package jp.belnonex.campuseme.tokoha.controller;

import jp.belnonex.campuseme.tokoha.enumerate.ApiNameEnum;

/**
 * コントローラの実処理終了後、呼び出すインタフェース
 */
public interface ControllerInterface {

    /**
     * 処理の実行後、呼び出すメソッド
     *
     * @param nextApi 実行したAPI名
     * @param errCode エラーコード
     * @param errMsg  エラーメッセージ
     */
    void onFinishDataFile(ApiNameEnum nextApi, String errCode, String errMsg);

    /**
     * 処理の実行後、呼び出すメソッド
     *
     * @param nextApi   実行したAPI名
     * @param errCode   エラーコード
     * @param errMsg    エラーメッセージ
     * @param hasRetry  再取得フラグ
     */
    void onFinishDataFileHasRetry(ApiNameEnum nextApi, String errCode, String errMsg, boolean hasRetry);

    /**
     * 処理の実行後、呼び出すメソッド
     * @param nextApi   実行したAPI名
     * @param errCode   エラーコード
     * @param errMsg    エラーメッセージ
     * @param result    返値
     */
    void onFinishDataFileHasResult(ApiNameEnum nextApi, String errCode, String errMsg, Object result);

}
