/*
 * Fetches the lesson history list as a Callable with no request parameters. The constructor signs
 * requests with the OAuth token and secret from shared preferences, and call() posts to the lesson
 * history endpoint, parses the envelope and parses its result into the lesson history bean. A
 * NetworkException comes back as a response with the network error code and message, and any other
 * exception is printed and becomes null.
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
import jp.belnonex.campuseme.tokoha.network.bean.ResApiLessonHistory;
import jp.belnonex.campuseme.tokoha.utils.NetworkException;
import jp.belnonex.campuseme.tokoha.utils.SharedPreferenceUtil;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;

public class A0304LessonHistoryListCallable implements Callable<ResApiBase<ResApiLessonHistory>> {
	
	private Context context;
	private OAuthConsumer mConsumer;
	
	/**
	 * コンストラクタ
	 * 
	 * @param context
	 */
	public A0304LessonHistoryListCallable(Context context) {
		
		this.context = context;
		
		mConsumer = new DefaultOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
		mConsumer.setTokenWithSecret(SharedPreferenceUtil.readStr(context, "accessToken"), SharedPreferenceUtil.readStr(context, "accessTokenSecret"));
	}
	
	@Override
	public ResApiBase<ResApiLessonHistory> call() {
		
		// Kept outside the try so the network-error branch has an object to fill.
		ResApiBase<ResApiLessonHistory> entityBase = new ResApiBase<ResApiLessonHistory>();
		
		try {
			
			// Request parameters
			Map <String, Object>params = new HashMap<String, Object>();
			
			// 通信
			String json = ExecuteApi.post("/api/lesson-history/list", mConsumer, params);
			
			// 結果値取得
			Type baseType = new TypeToken<ResApiBase<ResApiLessonHistory>>() {}.getType();
			entityBase = new Gson().fromJson(json, baseType);
			// The envelope's result is parsed again into the typed bean; a null envelope throws
			// here into the generic catch.
			entityBase.setData(new Gson().fromJson(entityBase.getResult(), ResApiLessonHistory.class));
			return entityBase;
			
		} catch (NetworkException ne) {
			
			ResApiBase.ApiError apiError = new ResApiBase.ApiError();
			apiError.setCode("ERROR_CD_NETWORK");
			apiError.setMessage(context.getString(R.string.EF99009));
			entityBase.setError(apiError);
			return entityBase;
			
		} catch (Exception e) {
			e.printStackTrace();
			// Callers must check for null as well as for an error, since any parse failure ends
			// here.
			return null;
		}
	}
}
