/*
 * Exchanges an OAuth token and verifier for an access token. The constructor signs with the
 * request token and secret passed in, not with anything from shared preferences. call() sends
 * oauth_token and oauth_verifier as GET parameters, then decodes the JSON envelope and its result
 * into ResApiAccessToken. Nothing here stores the returned token; that is left to the caller. A
 * NetworkException gives an error envelope, and other exceptions give null.
 */
package jp.belnonex.campuseme.tokoha.network.api;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiAccessToken;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiBase;
import jp.belnonex.campuseme.tokoha.utils.NetworkException;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;

public class A9908AccessTokenCallable implements Callable<ResApiBase<ResApiAccessToken>> {

    private Context context;

    private OAuthConsumer mConsumer;

    private String oauthToken;
    private String oauthVerifier;

    /**
     * requestToken and requestSecret are used only for signing and are not kept as fields;
     * oauthToken is sent separately as a parameter.
     */
    public A9908AccessTokenCallable(Context context, String oauthToken, String oauthVerifier, String requestToken, String requestSecret) {

        this.context = context;

        this.oauthToken = oauthToken;
        this.oauthVerifier = oauthVerifier;

        mConsumer = new DefaultOAuthConsumer("YOUR_CONSUMER_KEY",
                "YOUR_CONSUMER_SECRET");

        mConsumer.setTokenWithSecret(requestToken, requestSecret);

    }

    @Override
    public ResApiBase<ResApiAccessToken> call() {

        ResApiBase<ResApiAccessToken> result = new ResApiBase<ResApiAccessToken>();

        try {

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("oauth_token", oauthToken);
            params.put("oauth_verifier", oauthVerifier);

            // Uses the get overload that takes a parameter map, unlike the app-auth call, which
            // sends none.
            String response = ExecuteApi.get("/api/oauth/access-token", mConsumer, params);

            Type typeBase = new TypeToken<ResApiBase<ResApiAccessToken>>() {
            }.getType();

            result = new Gson().fromJson(response, typeBase);

            result.setData(new Gson().fromJson(result.getResult(), ResApiAccessToken.class));

            return result;

        } catch (NetworkException e) {
            // Network failures return a non-null envelope coded ERROR_CD_NETWORK with a localized
            // message.
            ResApiBase.ApiError apiError = new ResApiBase.ApiError();
            apiError.setCode("ERROR_CD_NETWORK");
            apiError.setMessage(context.getString(R.string.EF99009));
            result.setError(apiError);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }
}
