/*
 * Fetches the campus list as a Callable. The constructor signs with the access token and secret
 * stored in shared preferences. call() posts an empty parameter map, has Gson decode the JSON
 * envelope through a TypeToken, and then decodes its result into ResApiCampus. Any exception is
 * printed and null is returned.
 */
package jp.belnonex.campuseme.tokoha.network.api;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.concurrent.Callable;

import jp.belnonex.campuseme.tokoha.network.bean.ResApiBase;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiCampus;
import jp.belnonex.campuseme.tokoha.utils.SharedPreferenceUtil;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;

public class A9904CampusListCallable implements Callable<ResApiBase<ResApiCampus>> {

    private Context context;
    private OAuthConsumer mConsumer;

    public A9904CampusListCallable(Context context) {

        this.context = context;

        mConsumer = new DefaultOAuthConsumer("YOUR_CONSUMER_KEY",
                "YOUR_CONSUMER_SECRET");

        // The tokens are captured once here, so a later token change needs a new instance.
        mConsumer.setTokenWithSecret(SharedPreferenceUtil.readStr(context, "accessToken"),
                SharedPreferenceUtil.readStr(context, "accessTokenSecret"));

    }

    @Override
    public ResApiBase<ResApiCampus> call() {

        ResApiBase<ResApiCampus> result = new ResApiBase<ResApiCampus>();

        try {
            HashMap<String, Object> params = new HashMap<String, Object>();

            String response = ExecuteApi.post("/api/campus/list", mConsumer, params);

            Type typeBase = new TypeToken<ResApiBase<ResApiCampus>>() {}.getType();

            result = new Gson().fromJson(response, typeBase);

            // The payload arrives inside the envelope's result field, so it is decoded separately
            // and stored as data.
            result.setData(new Gson().fromJson(result.getResult(), ResApiCampus.class));

            return result;

        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

}
