/*
 * Fetches the classroom list from the server as a Callable. The constructor builds an OAuth
 * consumer and loads the stored access token and secret. call() posts an empty parameter map,
 * parses the JSON envelope with Gson, and then parses the envelope's result a second time into the
 * classroom payload.
 */
package jp.belnonex.campuseme.tokoha.network.api;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.concurrent.Callable;

import jp.belnonex.campuseme.tokoha.network.bean.ResApiBase;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiClassroom;
import jp.belnonex.campuseme.tokoha.utils.SharedPreferenceUtil;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;

public class A0305ClassroomListCallable implements Callable<ResApiBase<ResApiClassroom>> {

    private Context context;
    private OAuthConsumer mConsumer;

    public A0305ClassroomListCallable(Context context) {

        this.context = context;

        mConsumer = new DefaultOAuthConsumer("YOUR_CONSUMER_KEY",
                "YOUR_CONSUMER_SECRET");

        // The token and secret are read once here, so a token saved after construction is not used
        // by this instance.
        mConsumer.setTokenWithSecret(SharedPreferenceUtil.readStr(context, "accessToken"),
                SharedPreferenceUtil.readStr(context, "accessTokenSecret"));

    }

    @Override
    public ResApiBase<ResApiClassroom> call() {

        ResApiBase<ResApiClassroom> result = new ResApiBase<ResApiClassroom>();

        try {
            HashMap<String, Object> params = new HashMap<String, Object>();

            String response = ExecuteApi.post("/api/classroom/list", mConsumer, params);

            // The anonymous TypeToken subclass keeps the generic argument that erasure would drop,
            // so Gson builds a ResApiBase holding ResApiClassroom.
            Type typeBase = new TypeToken<ResApiBase<ResApiClassroom>>() {}.getType();

            result = new Gson().fromJson(response, typeBase);

            result.setData(new Gson().fromJson(result.getResult(), ResApiClassroom.class));

            return result;

        } catch (Exception e) {
            e.printStackTrace();
            // Every failure ends here, including a Gson parse error or an empty body that makes
            // Gson return null before setData. Callers must treat null as failure.
            result = null;
        }

        return result;
    }
}
