/*
 * Reports attendance for a lesson as a Callable. The constructor stores the beacon id, action date
 * and lesson id and builds an OAuth consumer from the access token and secret in shared
 * preferences; call() posts them to the attendance endpoint. The reply is parsed as an envelope
 * whose result is parsed again into the none bean. A NetworkException yields a response carrying
 * the network error code and a localized message, and any other exception yields null.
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

public class A0301SendAttendanceCallable implements Callable<ResApiBase<ResApiNone>> {
	
	private Context context;
	private OAuthConsumer mConsumer;
	private String beaconId;
	private String actionDate;
	/**
	 * Stored as given and sent unchanged; no format check is made on the date or ids.
	 */
	private String lessonId;
	
	/**
	 * コンストラクタ
	 * 
	 * @param context
	 */
	public A0301SendAttendanceCallable(Context context, String beaconId, String actionDate, String lessonId) {
		
		this.context = context;
		this.beaconId = beaconId;
		this.actionDate = actionDate;
		this.lessonId = lessonId;
		
		mConsumer = new DefaultOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
		// Reading the token here fixes it for the life of this object.
		mConsumer.setTokenWithSecret(SharedPreferenceUtil.readStr(context, "accessToken"), SharedPreferenceUtil.readStr(context, "accessTokenSecret"));
	}
	
	@Override
	public ResApiBase<ResApiNone> call() {
		
		// Exists before the try so the network-failure branch can return it with only the error
		// filled in.
		ResApiBase<ResApiNone> entityBase = new ResApiBase<ResApiNone>();
		
		try {
			
			// Request parameters
			Map <String, Object>params = new HashMap<String, Object>();
			params.put("beacon_id", beaconId);
			params.put("action_date", actionDate);
			// Keys must match the server's field names exactly; a null value is still put into the
			// map.
			params.put("lesson_id", lessonId);
			
			// 通信
			String json = ExecuteApi.post("/api/attendance/send", mConsumer, params);
			
			// 結果値取得
			Type baseType = new TypeToken<ResApiBase<ResApiNone>>() {}.getType();
			entityBase = new Gson().fromJson(json, baseType);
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
			// Parse errors and a null envelope end here, so a null return is separate from an
			// error response.
			return null;
		}
	}
}
