/*
 * Requests the link menu list for the current user group and returns the parsed envelope. The
 * constructor signs with the stored access token and secret. call() reads the group from shared
 * preferences, posts it, and decodes the reply in two passes: envelope, then ResApiLinkMenu
 * payload. Any exception yields null.
 */
package jp.belnonex.campuseme.tokoha.network.api;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import jp.belnonex.campuseme.tokoha.network.bean.ResApiBase;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiLinkMenu;
import jp.belnonex.campuseme.tokoha.utils.SharedPreferenceUtil;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;

public class A9902LinkMenuListCallable implements Callable<ResApiBase<ResApiLinkMenu>> {

    private Context context;
    private OAuthConsumer mConsumer;

    public A9902LinkMenuListCallable(Context context) {

        this.context = context;

        mConsumer = new DefaultOAuthConsumer("YOUR_CONSUMER_KEY",
                "YOUR_CONSUMER_SECRET");

        mConsumer.setTokenWithSecret(SharedPreferenceUtil.readStr(context, "accessToken"),
                SharedPreferenceUtil.readStr(context, "accessTokenSecret"));

    }

    @Override
    public ResApiBase<ResApiLinkMenu> call() {

        ResApiBase<ResApiLinkMenu> result = new ResApiBase<ResApiLinkMenu>();

        try {

            Map<String, Object> params = new HashMap<String, Object>();
            // The group is read when call() runs, not at construction, so a group saved between
            // the two is the one sent.
            params.put("user_group", SharedPreferenceUtil.readStr(context, "userGroup"));

            String response = ExecuteApi.post("/api/menu/list", mConsumer, params);

            Type typeBase = new TypeToken<ResApiBase<ResApiLinkMenu>>() {
            }.getType();

            result = new Gson().fromJson(response, typeBase);

            // The result field is decoded a second time into the menu bean. If the envelope itself
            // decoded to null, this line throws and the method returns null.
            result.setData(new Gson().fromJson(result.getResult(), ResApiLinkMenu.class));

            return result;

        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }
}
