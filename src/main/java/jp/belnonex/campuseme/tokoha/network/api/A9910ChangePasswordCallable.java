/*
 * Reads the token pair once, in the constructor, so call signs with the values saved at
 * construction time. call parses the response in two passes. First, Gson fills status, error and
 * the raw result element. Then that element alone is converted to ResApiNone and stored as data,
 * which the first pass never sets.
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

/**
 * パスワード変更(A9910)<br>
 * 保存済みのアクセストークンで署名し、現在のパスワードと新しいパスワードを送る。戻り値は A9906 と同じく、
 * data が ResApiNone の応答、通信エラーだけを持つ応答、その他の失敗では null。
 */
public class A9910ChangePasswordCallable implements Callable<ResApiBase<ResApiNone>> {

    private Context context;

    private OAuthConsumer mConsumer;

    private String oldPassword;
    private String newPassword;

    public A9910ChangePasswordCallable(Context context, String oldPassword, String newPassword) {

        this.context = context;
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;

        mConsumer = new DefaultOAuthConsumer("YOUR_CONSUMER_KEY",
                "YOUR_CONSUMER_SECRET");

        mConsumer.setTokenWithSecret(SharedPreferenceUtil.readStr(context, "accessToken"),
                SharedPreferenceUtil.readStr(context, "accessTokenSecret"));

    }

    @Override
    public ResApiBase<ResApiNone> call() {

        // Created before the request so the network catch has an object to attach its error to. A
        // successful parse replaces it.
        ResApiBase<ResApiNone> result = new ResApiBase<ResApiNone>();

        try {

            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("old_password", oldPassword);
            params.put("new_password", newPassword);

            // post also registers both passwords on mConsumer as signature parameters, so they are
            // covered by the OAuth signature.
            String response = ExecuteApi.post("/api/oauth/change-password", mConsumer, params);

            Type typeBase = new TypeToken<ResApiBase<ResApiNone>>() {
            }.getType();

            // An empty response body makes Gson return null. The next line then throws, and the
            // general catch turns that into a null result.
            result = new Gson().fromJson(response, typeBase);

            // When the response has no result, or an empty-string result that EmptyStringAsNull
            // maps to null, data stays null.
            result.setData(new Gson().fromJson(result.getResult(), ResApiNone.class));

            return result;

        } catch (NetworkException e) {
            ResApiBase.ApiError apiError = new ResApiBase.ApiError();
            apiError.setCode("ERROR_CD_NETWORK");
            // Uses the localized EF99009 string, the same code ExecuteApi puts into its
            // NetworkException.
            apiError.setMessage(context.getString(R.string.EF99009));
            result.setError(apiError);
        } catch (Exception e) {
            e.printStackTrace();
            // Any other failure ends here and returns null. This includes an OAuth signing error,
            // which ExecuteApi rethrows as IllegalStateException, and a JSON parse error. Callers
            // must handle null separately from an error result.
            result = null;
        }

        return result;
    }
}
