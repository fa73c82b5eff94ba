/*
 * Posts a comment tied to a beacon and lesson as a Callable. The constructor stores the beacon id,
 * comment text, action date and lesson id and signs with the OAuth token pair from shared
 * preferences. call() sends all four to the comment endpoint, parses the envelope and then its
 * result into the none bean. A NetworkException becomes an error response with the network code
 * and message, and every other exception is printed and returns null.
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

public class A0302SendCommentCallable implements Callable<ResApiBase<ResApiNone>> {
	
	private Context context;
	private OAuthConsumer mConsumer;
	private String beaconId;
	/**
	 * Sent as given; no length or empty check is done here, so an empty comment is still posted.
	 */
	private String comment;
	private String actionDate;
	private String lessonId;
	
	/**
	 * コンストラクタ
	 * 
	 * @param context
	 */
	public A0302SendCommentCallable(Context context, String beaconId, String comment, String actionDate, String lessonId) {
		
		this.context = context;
		this.beaconId = beaconId;
		this.comment = comment;
		this.actionDate = actionDate;
		this.lessonId = lessonId;
		
		mConsumer = new DefaultOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
		mConsumer.setTokenWithSecret(SharedPreferenceUtil.readStr(context, "accessToken"), SharedPreferenceUtil.readStr(context, "accessTokenSecret"));
	}
	
	@Override
	public ResApiBase<ResApiNone> call() {
		
		// Allocated up front so the error branch has a response to return.
		ResApiBase<ResApiNone> entityBase = new ResApiBase<ResApiNone>();
		
		try {
			
			// Request parameters
			Map <String, Object>params = new HashMap<String, Object>();
			params.put("beacon_id", beaconId);
			params.put("comment", comment);
			params.put("action_date", actionDate);
			// Each value is put under its own key; null arguments are put as null values.
			params.put("lesson_id", lessonId);
			
			// 通信
			String json = ExecuteApi.post("/api/comment/send", mConsumer, params);
			
			// 結果値取得
			Type baseType = new TypeToken<ResApiBase<ResApiNone>>() {}.getType();
			entityBase = new Gson().fromJson(json, baseType);
			// The envelope is parsed before its result, so a null envelope throws on this line and
			// reaches the generic catch.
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
			// Any non-network failure gives null, which callers must handle apart from an error
			// response.
			return null;
		}
	}
}
