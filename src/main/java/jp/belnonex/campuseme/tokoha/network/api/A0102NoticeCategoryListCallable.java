/*
 * Requests the notice category list as a Callable with an empty parameter map. The constructor
 * signs requests with the OAuth token pair held in shared preferences, and call() posts, parses
 * the envelope, then parses its result into the category bean. A NetworkException becomes a
 * response with the network error code and a localized message, and every other exception is
 * printed and turned into null.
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
import jp.belnonex.campuseme.tokoha.network.bean.ResApiNoticeCategory;
import jp.belnonex.campuseme.tokoha.utils.NetworkException;
import jp.belnonex.campuseme.tokoha.utils.SharedPreferenceUtil;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;

public class A0102NoticeCategoryListCallable implements Callable<ResApiBase<ResApiNoticeCategory>> {
	
	private Context context;
	private OAuthConsumer mConsumer;
	
	/**
	 * コンストラクタ
	 * 
	 * @param context
	 */
	public A0102NoticeCategoryListCallable(Context context) {
		
		this.context = context;
		
		mConsumer = new DefaultOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
		mConsumer.setTokenWithSecret(SharedPreferenceUtil.readStr(context, "accessToken"), SharedPreferenceUtil.readStr(context, "accessTokenSecret"));
	}
	
	@Override
	public ResApiBase<ResApiNoticeCategory> call() {
		
		// Pre-built so the NetworkException branch can return it with only the error set.
		ResApiBase<ResApiNoticeCategory> entityBase = new ResApiBase<ResApiNoticeCategory>();
		
		try {
			
			// Request parameters
			Map <String, Object>params = new HashMap<String, Object>();
			
			// 通信
			String json = ExecuteApi.post("/api/notice/category/list", mConsumer, params);
			
			// 結果値取得
			Type baseType = new TypeToken<ResApiBase<ResApiNoticeCategory>>() {}.getType();
			entityBase = new Gson().fromJson(json, baseType);
			// A second Gson pass turns the envelope's result into the typed category bean and
			// stores it as data.
			entityBase.setData(new Gson().fromJson(entityBase.getResult(), ResApiNoticeCategory.class));
			return entityBase;
			
		} catch (NetworkException ne) {
			
			ResApiBase.ApiError apiError = new ResApiBase.ApiError();
			apiError.setCode("ERROR_CD_NETWORK");
			apiError.setMessage(context.getString(R.string.EF99009));
			entityBase.setError(apiError);
			return entityBase;
			
		} catch (Exception e) {
			// Callers must check for null as well as for an error, since a parse failure or a null
			// envelope ends here.
			e.printStackTrace();
			return null;
		}
	}
}
