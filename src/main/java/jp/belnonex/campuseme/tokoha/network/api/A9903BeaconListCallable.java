/*
 * Fetches beacon definitions, optionally only those changed since a stored date, and returns the
 * parsed envelope. The constructor signs with the stored access token and secret. call() builds
 * the parameters from a fixed os code and the beacon table's update date from DBCommon, posts
 * them, and decodes the envelope and then the ResApiBeacon payload. Any exception yields null.
 */
package jp.belnonex.campuseme.tokoha.network.api;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import jp.belnonex.campuseme.tokoha.db.DBCommon;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiBase;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiBeacon;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;
import jp.belnonex.campuseme.tokoha.utils.SharedPreferenceUtil;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;

public class A9903BeaconListCallable implements Callable<ResApiBase<ResApiBeacon>> {

    private Context context;
    private OAuthConsumer mConsumer;

    public A9903BeaconListCallable(Context context) {

        this.context = context;

        mConsumer = new DefaultOAuthConsumer("YOUR_CONSUMER_KEY",
                "YOUR_CONSUMER_SECRET");

        mConsumer.setTokenWithSecret(SharedPreferenceUtil.readStr(context, "accessToken"),
                SharedPreferenceUtil.readStr(context, "accessTokenSecret"));

    }

    @Override
    public ResApiBase<ResApiBeacon> call() {

        ResApiBase<ResApiBeacon> result = new ResApiBase<ResApiBeacon>();

        try {

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("os_cd", "02");

            // Only request beacons changed since the last local update, if any
            String updateDate = DBCommon.getTableUpdateDate("beacon");
            // A null or empty date leaves update_date out of the request entirely rather than
            // sending a blank value. For example, an empty string is skipped, while a stored date
            // is passed through unchanged.
            if (!CommonUtil.isNullOrEmpty(updateDate)) {
                params.put("update_date", updateDate);
            }

            String response = ExecuteApi.post("/api/beacon/list", mConsumer, params);

            Type typeBase = new TypeToken<ResApiBase<ResApiBeacon>>() {
            }.getType();

            result = new Gson().fromJson(response, typeBase);

            result.setData(new Gson().fromJson(result.getResult(), ResApiBeacon.class));

            return result;

        } catch (Exception e) {
            e.printStackTrace();
            // Errors are not split into network and other causes here: every exception, including
            // a failed database read for the update date, returns null.
            result = null;
        }

        return result;
    }
}
