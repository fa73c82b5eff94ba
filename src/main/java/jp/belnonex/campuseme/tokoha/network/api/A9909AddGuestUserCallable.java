/*
 * Creates a guest user on the server and returns the parsed reply. The constructor takes the new
 * id and password, the device model, the OS version and a request token, and signs with the
 * consumer credentials alone. call() posts these as form parameters under the same names the login
 * call uses, then decodes the JSON envelope and its ResApiAddGuestUser payload. A NetworkException
 * becomes an error envelope, and other exceptions return null.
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
import jp.belnonex.campuseme.tokoha.network.bean.ResApiAddGuestUser;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiBase;
import jp.belnonex.campuseme.tokoha.utils.NetworkException;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;

public class A9909AddGuestUserCallable implements Callable<ResApiBase<ResApiAddGuestUser>> {

    private Context context;

    private OAuthConsumer mConsumer;

    private String userId;
    private String password;
    private String deviceModel;
    private String osVersion;
    private String requestToken;

    /**
     * The argument order is id, password, device model, OS version, request token, matching the
     * login callable.
     */
    public A9909AddGuestUserCallable(Context context, String userId, String password, String deviceModel, String osVersion, String requestToken) {

        this.context = context;
        this.userId = userId;
        this.password = password;
        this.deviceModel = deviceModel;
        this.osVersion = osVersion;
        this.requestToken = requestToken;

        mConsumer = new DefaultOAuthConsumer("YOUR_CONSUMER_KEY",
                "YOUR_CONSUMER_SECRET");
    }

    @Override
    public ResApiBase<ResApiAddGuestUser> call() {

        ResApiBase<ResApiAddGuestUser> result = new ResApiBase<ResApiAddGuestUser>();

        try {

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("id", userId);
            params.put("password", password);
            params.put("device_model", deviceModel);
            params.put("os_version", osVersion);
            // The request token travels as a plain parameter, since the consumer has no token set.
            params.put("oauth_token", requestToken);

            String response = ExecuteApi.post("/api/guest-user/create", mConsumer, params);

            Type typeBase = new TypeToken<ResApiBase<ResApiAddGuestUser>>() {
            }.getType();
            result = new Gson().fromJson(response, typeBase);
            result.setData(new Gson().fromJson(result.getResult(), ResApiAddGuestUser.class));

            return result;


        } catch (NetworkException e) {
            // Network failures leave a non-null envelope coded ERROR_CD_NETWORK with a localized
            // message, separating them from the null returned for parse or other errors.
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
