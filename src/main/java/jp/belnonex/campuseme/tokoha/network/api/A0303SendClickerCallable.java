/*
 * Sends a clicker answer for one question as a Callable. The constructor keeps the beacon id,
 * question number, answer, action date and lesson id and builds an OAuth consumer from the stored
 * access token and secret. call() posts these five values to the clicker endpoint, then parses the
 * envelope and its result into the none bean. A NetworkException is turned into a response
 * carrying the network error code and a localized message, while other exceptions are printed and
 * return null.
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

public class A0303SendClickerCallable implements Callable<ResApiBase<ResApiNone>> {
	
	private Context context;
	private OAuthConsumer mConsumer;
	private String beaconId;
	private String questionNo;
	/**
	 * Question number and answer are kept as strings and posted unchanged; nothing here checks
	 * their range or format.
	 */
	private String answer;
	private String actionDate;
	private String lessonId;
	
	/**
	 * コンストラクタ
	 * 
	 * @param context
	 */
	public A0303SendClickerCallable(Context context, String beaconId, String questionNo, String answer, String actionDate, String lessonId) {
		
		this.context = context;
		this.beaconId = beaconId;
		this.questionNo = questionNo;
		this.answer = answer;
		this.actionDate = actionDate;
		this.lessonId = lessonId;
		
		mConsumer = new DefaultOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
		// The token pair is read once at construction, so later changes to shared preferences do
		// not affect this call.
		mConsumer.setTokenWithSecret(SharedPreferenceUtil.readStr(context, "accessToken"), SharedPreferenceUtil.readStr(context, "accessTokenSecret"));
	}
	
	@Override
	public ResApiBase<ResApiNone> call() {
		
		// Built before the try so a network failure still returns a response rather than null.
		ResApiBase<ResApiNone> entityBase = new ResApiBase<ResApiNone>();
		
		try {
			
			// Request parameters
			Map <String, Object>params = new HashMap<String, Object>();
			params.put("beacon_id", beaconId);
			params.put("question_no", questionNo);
			params.put("answer", answer);
			params.put("action_date", actionDate);
			// A null argument is still put into the map under its key.
			params.put("lesson_id", lessonId);
			
			// 通信
			String json = ExecuteApi.post("/api/clicker/send", mConsumer, params);
			
			// 結果値取得
			Type baseType = new TypeToken<ResApiBase<ResApiNone>>() {}.getType();
			entityBase = new Gson().fromJson(json, baseType);
			// Two Gson passes run in order: envelope first, then its result into the none bean; a
			// null envelope throws here.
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
			// Other failures such as malformed JSON are printed and returned as null.
			return null;
		}
	}
}
