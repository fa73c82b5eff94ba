/*
 * Performs the app authentication step with a signed GET that carries no parameters and no token,
 * and returns the parsed ResApiAppAuth reply. call() decodes the JSON envelope through a
 * TypeToken, then decodes its result field into the payload bean. A NetworkException yields an
 * envelope with the network error code and a localized message; any other exception yields null.
 */
package jp.belnonex.campuseme.tokoha.network.api;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.concurrent.Callable;

import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiAppAuth;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiBase;
import jp.belnonex.campuseme.tokoha.utils.NetworkException;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;

public class A9907AppAuthCallable implements Callable<ResApiBase<ResApiAppAuth>> {

    private Context context;

    private OAuthConsumer mConsumer;

    public A9907AppAuthCallable(Context context) {

        this.context = context;

        // Only consumer credentials are set, so this request is signed without any token.
        mConsumer = new DefaultOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
    }

    @Override
    public ResApiBase<ResApiAppAuth> call() {

        ResApiBase<ResApiAppAuth> result = new ResApiBase<ResApiAppAuth>();

        try {

            String response = ExecuteApi.get("/api/oauth/app-auth", mConsumer);

            Type typeBase = new TypeToken<ResApiBase<ResApiAppAuth>>() {
            }.getType();
            result = new Gson().fromJson(response, typeBase);
            result.setData(new Gson().fromJson(result.getResult(), ResApiAppAuth.class));

            return result;

        } catch (NetworkException e) {
            // The error is attached to the envelope built before the try, so the result is
            // non-null on this path.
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
