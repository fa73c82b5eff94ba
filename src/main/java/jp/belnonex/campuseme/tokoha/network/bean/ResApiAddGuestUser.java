/*
 * Receives the verifier code and user group that Gson parses from the guest registration result,
 * with getters only.
 */
package jp.belnonex.campuseme.tokoha.network.bean;

/**
 * ゲストユーザ登録(A9909)の応答<br>
 */
public class ResApiAddGuestUser {
    private String oauthVerifier; // 認証コード
    private String userGroup; // ユーザ所属グループ

    public String getOauthVerifier() {
        return oauthVerifier;
    }

    public String getUserGroup() {
        return userGroup;
    }
}
