/*
 * Fetches notice icons as a Callable, sending the stored update date of the notice icon table when
 * one exists. The constructor signs requests with the OAuth token pair taken from shared
 * preferences, and call() posts, parses the envelope and parses its result into the icon bean.
 * This call has no network-error branch: every exception, network failures included, is printed
 * and returned as null.
 */
package jp.belnonex.campuseme.tokoha.network.api;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import jp.belnonex.campuseme.tokoha.db.DBCommon;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiBase;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiNoticeIcon;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;
import jp.belnonex.campuseme.tokoha.utils.SharedPreferenceUtil;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;

public class A0105NoticeIconListCallable implements Callable<ResApiBase<ResApiNoticeIcon>> {
	
	private Context context;
	private OAuthConsumer mConsumer;
	
	/**
	 * コンストラクタ
	 * 
	 * @param context
	 */
	public A0105NoticeIconListCallable(Context context) {
		
		this.context = context;
		
		mConsumer = new DefaultOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
		mConsumer.setTokenWithSecret(SharedPreferenceUtil.readStr(context, "accessToken"), SharedPreferenceUtil.readStr(context, "accessTokenSecret"));
	}
	
	@Override
	public ResApiBase<ResApiNoticeIcon> call() {
		
		// Any exception discards this object, since the only catch returns null.
		ResApiBase<ResApiNoticeIcon> entityBase = new ResApiBase<ResApiNoticeIcon>();
		
		try {
			
			// Request parameters
			Map <String, Object>params = new HashMap<String, Object>();
			
			String lastTime = DBCommon.getTableUpdateDate("notice_icon");
			// Without a stored date the last_time_date key is omitted rather than sent empty.
			if (CommonUtil.isNullOrEmpty(lastTime)) {
				// 値がない場合は送信しない
			} else {
				params.put("last_time_date", lastTime);
			}
			
			// 通信
			String json = ExecuteApi.post("/api/notice/icon", mConsumer, params);
			
			// 結果値取得
			Type baseType = new TypeToken<ResApiBase<ResApiNoticeIcon>>() {}.getType();
			entityBase = new Gson().fromJson(json, baseType);
			// The result part of the envelope is parsed a second time into the icon bean; a null
			// envelope throws here and lands in the catch.
			entityBase.setData(new Gson().fromJson(entityBase.getResult(), ResApiNoticeIcon.class));
			return entityBase;
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
