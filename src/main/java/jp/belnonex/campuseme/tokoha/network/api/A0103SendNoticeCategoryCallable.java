/*
 * Sends one notice category choice to the server as a Callable. The category code and received
 * flag given to the constructor are stored and posted as category_code and received_flg when
 * call() runs. Requests are signed with the OAuth token and secret read from shared preferences at
 * construction time. The reply envelope is parsed, its result parsed again into the send-category
 * bean, a NetworkException is reported as an error response with the network code, and any other
 * exception returns null.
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
import jp.belnonex.campuseme.tokoha.network.bean.ResApiSendNoticeCategory;
import jp.belnonex.campuseme.tokoha.utils.NetworkException;
import jp.belnonex.campuseme.tokoha.utils.SharedPreferenceUtil;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;

public class A0103SendNoticeCategoryCallable implements Callable<ResApiBase<ResApiSendNoticeCategory>> {
	
	private Context context;
	private OAuthConsumer mConsumer;
	/**
	 * Passed through unchanged as request parameters; neither value is checked here.
	 */
	private String categoryCode;
	private String receivedFlg;
	
	/**
	 * コンストラクタ
	 * 
	 * @param context
	 */
	public A0103SendNoticeCategoryCallable(Context context, String categoryCode, String receivedFlg) {
		
		this.context = context;
		this.categoryCode = categoryCode;
		this.receivedFlg = receivedFlg;
		
		mConsumer = new DefaultOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
		mConsumer.setTokenWithSecret(SharedPreferenceUtil.readStr(context, "accessToken"), SharedPreferenceUtil.readStr(context, "accessTokenSecret"));
	}
	
	@Override
	public ResApiBase<ResApiSendNoticeCategory> call() {
		
		// Kept outside the try so a network failure still yields a response object.
		ResApiBase<ResApiSendNoticeCategory> entityBase = new ResApiBase<ResApiSendNoticeCategory>();
		
		try {
			
			// Request parameters
			Map <String, Object>params = new HashMap<String, Object>();
			params.put("category_code", categoryCode);
			// Both values are sent as given, so a null argument is put into the map as a null
			// value.
			params.put("received_flg", receivedFlg);
			
			// 通信
			String json = ExecuteApi.post("/api/notice/category/send", mConsumer, params);
			
			// 結果値取得
			Type baseType = new TypeToken<ResApiBase<ResApiSendNoticeCategory>>() {}.getType();
			entityBase = new Gson().fromJson(json, baseType);
			// Parsing happens in two steps: the envelope first, then its result into the typed
			// bean; a null envelope makes this throw into the generic catch.
			entityBase.setData(new Gson().fromJson(entityBase.getResult(), ResApiSendNoticeCategory.class));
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
