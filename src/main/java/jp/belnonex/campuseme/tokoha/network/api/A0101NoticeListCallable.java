/*
 * Fetches the notice list as a Callable meant to run off the calling thread. The constructor
 * builds an OAuth consumer from the access token and secret stored in shared preferences, and
 * call() posts to the notice list endpoint and parses the JSON reply into a typed response. The
 * stored update date of the notice table is sent when one exists. A network failure comes back as
 * a response carrying a network error code and message, while any other exception yields null.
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
import jp.belnonex.campuseme.tokoha.db.DBCommon;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiBase;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiNotice;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;
import jp.belnonex.campuseme.tokoha.utils.NetworkException;
import jp.belnonex.campuseme.tokoha.utils.SharedPreferenceUtil;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;

public class A0101NoticeListCallable implements Callable<ResApiBase<ResApiNotice>> {
	
	private Context context;
	private OAuthConsumer mConsumer;
	
	/**
	 * コンストラクタ
	 * 
	 * @param context
	 */
	public A0101NoticeListCallable(Context context) {
		
		this.context = context;
		
		mConsumer = new DefaultOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
		// The token is read once, here, so a token saved after this object is built is not used by
		// call().
		mConsumer.setTokenWithSecret(SharedPreferenceUtil.readStr(context, "accessToken"), SharedPreferenceUtil.readStr(context, "accessTokenSecret"));
	}
	
	@Override
	public ResApiBase<ResApiNotice> call() {
		
		// Created before the try so the network-failure branch has an object to attach its error
		// to.
		ResApiBase<ResApiNotice> entityBase = new ResApiBase<ResApiNotice>();
		
		try {
			
			// Request parameters
			Map <String, Object>params = new HashMap<String, Object>();
			String lastTime = DBCommon.getTableUpdateDate("notice");
			// A null or empty date leaves last_time_date out of the request instead of sending a
			// blank value.
			if (CommonUtil.isNullOrEmpty(lastTime)) {
				// 値がない場合は送信しない
			} else {
				params.put("last_time_date", lastTime);
			}
			
			// 通信
			String json = ExecuteApi.post("/api/notice/list", mConsumer, params);
			
			// 結果値取得
			Type baseType = new TypeToken<ResApiBase<ResApiNotice>>() {}.getType();
			entityBase = new Gson().fromJson(json, baseType);
			// The envelope is parsed first, then its result part is parsed again into the notice
			// bean; if the first parse yields null, this line throws and the generic catch returns
			// null.
			entityBase.setData(new Gson().fromJson(entityBase.getResult(), ResApiNotice.class));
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
