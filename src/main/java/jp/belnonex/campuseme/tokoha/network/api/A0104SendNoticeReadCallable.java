/*
 * Marks notices as read on the server as a Callable. The constructor keeps the ids string and
 * builds an OAuth consumer from the stored access token pair; call() posts the ids under
 * notice_id, parses the envelope and attaches an empty-bodied result bean. A NetworkException
 * produces a response carrying the network error code and message, and any other exception
 * produces null.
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
import jp.belnonex.campuseme.tokoha.network.bean.ResApiNone;
import jp.belnonex.campuseme.tokoha.utils.NetworkException;
import jp.belnonex.campuseme.tokoha.utils.SharedPreferenceUtil;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;

public class A0104SendNoticeReadCallable implements Callable<ResApiBase<ResApiNone>> {
	
	private Context context;
	private OAuthConsumer mConsumer;
	/**
	 * All ids travel as this single string, so any joining of several ids is done by the caller.
	 */
	private String ids;
	
	/**
	 * コンストラクタ
	 * 
	 * @param context
	 */
	public A0104SendNoticeReadCallable(Context context, String ids) {
		
		this.context = context;
		this.ids = ids;
		
		mConsumer = new DefaultOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
		mConsumer.setTokenWithSecret(SharedPreferenceUtil.readStr(context, "accessToken"), SharedPreferenceUtil.readStr(context, "accessTokenSecret"));
	}
	
	@Override
	public ResApiBase<ResApiNone> call() {
		
		// Pre-created so the error branch has somewhere to record the network failure.
		ResApiBase<ResApiNone> entityBase = new ResApiBase<ResApiNone>();
		
		try {
			
			// Request parameters
			Map <String, Object>params = new HashMap<String, Object>();
			params.put("notice_id", ids);
			
			// 通信
			String json = ExecuteApi.post("/api/notice/read/send", mConsumer, params);
			
			// 結果値取得
			Type baseType = new TypeToken<ResApiBase<ResApiNone>>() {}.getType();
			entityBase = new Gson().fromJson(json, baseType);
			// The response has no payload of interest, yet the result is still parsed into the
			// none bean so data is set like in the other calls.
			entityBase.setData(new Gson().fromJson(entityBase.getResult(), ResApiNone.class));
			return entityBase;
			
		} catch (NetworkException ne) {
			
			ResApiBase.ApiError apiError = new ResApiBase.ApiError();
			apiError.setCode("ERROR_CD_NETWORK");
			apiError.setMessage(context.getString(R.string.EF99009));
			entityBase.setError(apiError);
			return entityBase;
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
