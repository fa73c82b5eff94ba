/*
 * Ends the server session for the stored access token and returns the parsed reply. The
 * constructor signs with the token and secret from shared preferences. call() posts an empty
 * parameter map, so the only request data is the OAuth signature over that token. The reply is
 * decoded as an envelope with a ResApiNone payload. A NetworkException gives an error envelope,
 * and other exceptions return null.
 */
package jp.belnonex.campuseme.tokoha.network.api;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.concurrent.Callable;

import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiBase;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiNone;
import jp.belnonex.campuseme.tokoha.utils.NetworkException;
import jp.belnonex.campuseme.tokoha.utils.SharedPreferenceUtil;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;

public class A9906LogoutCallable implements Callable<ResApiBase<ResApiNone>> {

    private Context context;

    private OAuthConsumer mConsumer;

    public A9906LogoutCallable(Context context) {

        this.context = context;

        mConsumer = new DefaultOAuthConsumer("YOUR_CONSUMER_KEY",
                "YOUR_CONSUMER_SECRET");

        // The tokens are read here, so this instance must be built before any code clears the
        // stored token.
        mConsumer.setTokenWithSecret(SharedPreferenceUtil.readStr(context, "accessToken"),
                SharedPreferenceUtil.readStr(context, "accessTokenSecret"));

    }

    @Override
    public ResApiBase<ResApiNone> call() {

        ResApiBase<ResApiNone> result = new ResApiBase<ResApiNone>();

        try {

            HashMap<String, Object> params = new HashMap<String, Object>();

            String response = ExecuteApi.post("/api/oauth/logout", mConsumer, params);

            Type typeBase = new TypeToken<ResApiBase<ResApiNone>>() {
            }.getType();

            result = new Gson().fromJson(response, typeBase);

            result.setData(new Gson().fromJson(result.getResult(), ResApiNone.class));

            return result;

        } catch (NetworkException e) {
            // A network failure still returns a non-null envelope, coded ERROR_CD_NETWORK with a
            // localized message, so callers can tell it from the null returned for other errors.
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
