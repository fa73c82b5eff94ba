/*
 * Holds the access token and its secret that Gson reads from the access-token result, exposed
 * through getters only.
 */
package jp.belnonex.campuseme.tokoha.network.bean;

/**
 * アクセストークン取得(A9908)の応答<br>
 */
public class ResApiAccessToken {
    private String oauthToken; // アクセストークン
    private String oauthTokenSecret; // アクセストークンシークレット

    public String getOauthToken() {
        return oauthToken;
    }

    public String getOauthTokenSecret() {
        return oauthTokenSecret;
    }
}
