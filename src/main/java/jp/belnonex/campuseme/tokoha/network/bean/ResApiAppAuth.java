/*
 * Carries the request token and its secret parsed from the app authentication result, readable
 * only through getters.
 */
package jp.belnonex.campuseme.tokoha.network.bean;

/**
 * アプリ認証(A9907)の応答<br>
 */
public class ResApiAppAuth {
    private String oauthToken; // リクエストトークン
    private String oauthTokenSecret; // リクエストトークンシークレット

    public String getOauthToken() {
        return oauthToken;
    }

    public String getOauthTokenSecret() {
        return oauthTokenSecret;
    }
}
