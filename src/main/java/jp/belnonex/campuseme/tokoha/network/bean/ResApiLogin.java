/*
 * Holds the login result that Gson parses: the verifier code, the user's group and the user's
 * name. Each is readable through a getter and is null if absent.
 */
package jp.belnonex.campuseme.tokoha.network.bean;

/**
 * ログイン(A9905)の応答<br>
 */
public class ResApiLogin {
    private String oauthVerifier; // 認証コード
    private String userGroup; // ユーザ所属グループ
    private String userName; // ユーザ名

    public String getOauthVerifier() {
        return oauthVerifier;
    }

    public String getUserGroup() {
        return userGroup;
    }

    public String getUserName() {
        return userName;
    }
}
