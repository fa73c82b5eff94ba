/*
 * Reports a received beacon event to the server and returns the parsed reply. The constructor
 * captures the beacon id, three flags and an action date, and signs with the access token and
 * secret stored in shared preferences. call() posts these values, decodes the JSON envelope and
 * then its result into ResApiBeaconReceived. A NetworkException is turned into an envelope
 * carrying an error, while any other exception yields null.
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
import jp.belnonex.campuseme.tokoha.network.bean.ResApiBase;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiBeaconReceived;
import jp.belnonex.campuseme.tokoha.utils.NetworkException;
import jp.belnonex.campuseme.tokoha.utils.SharedPreferenceUtil;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;

public class A9901BeaconReceivedCallable implements Callable<ResApiBase<ResApiBeaconReceived>> {

    private Context context;

    private OAuthConsumer mConsumer;

    /**
     * Request values are kept as strings and forwarded unchanged; none is validated or formatted
     * here.
     */
    private String strBeaconId;
    private String lessonFlg;
    private String noticeFlg;
    private String vacancyFlg;
    private String actionDate;

    public A9901BeaconReceivedCallable(Context context, String strBeaconId, String lessonFlg, String noticeFlg, String vacancyFlg, String actionDate) {

        this.context = context;
        this.strBeaconId = strBeaconId;
        this.lessonFlg = lessonFlg;
        this.noticeFlg = noticeFlg;
        this.vacancyFlg = vacancyFlg;
        this.actionDate = actionDate;

        mConsumer = new DefaultOAuthConsumer("YOUR_CONSUMER_KEY",
                "YOUR_CONSUMER_SECRET");

        mConsumer.setTokenWithSecret(SharedPreferenceUtil.readStr(context, "accessToken"),
                SharedPreferenceUtil.readStr(context, "accessTokenSecret"));

    }

    @Override
    public ResApiBase<ResApiBeaconReceived> call() {

        // Created before the try so the NetworkException branch has an envelope to attach its
        // error to, even when the request never returned.
        ResApiBase<ResApiBeaconReceived> result = new ResApiBase<>();

        try {

            Map<String, Object> params = new HashMap<>();
            params.put("beacon_id", strBeaconId);
            params.put("lesson_flg", lessonFlg);
            params.put("notice_flg", noticeFlg);
            params.put("vacancy_flg", vacancyFlg);
            params.put("action_date", actionDate);

            String response = ExecuteApi.post("/api/beacon-received", mConsumer, params);

            Type typeBase = new TypeToken<ResApiBase<ResApiBeaconReceived>>(){}.getType();
            result = new Gson().fromJson(response, typeBase);
            // This is the second pass: the envelope's result field holds the payload, which is
            // decoded separately into the concrete bean and stored as data.
            result.setData(new Gson().fromJson(result.getResult(), ResApiBeaconReceived.class));

            return result;

        } catch (NetworkException e) {
            // Connectivity failures produce a non-null result with code ERROR_CD_NETWORK and a
            // localized message, so callers can tell them apart from the null returned for other
            // errors. This catch must stay above the general one.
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
