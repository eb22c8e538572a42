/*
 * Posts a game, level, kind and score to the achievement endpoint as form fields, using an auth
 * token supplied by the caller. The URL and the signature headers follow the client/hash scheme:
 * Authorization, an x-pch-hash MD5 of the HMAC secret plus the epoch time, and an x-pch-digest
 * over the encoded body. Responses arrive as raw strings, and no API-guard header parsing is done
 * here.
 */
package com.galberia.requests;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.galberia.R;
import com.galberia.application.GalberiaApplication;
import com.galberia.services.ApiHandler;
import com.galberia.utilities.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GameAchievementRequest<T> extends StringRequest {
	private static final String PARAM_HASH = "hash";
	private static final String PARAM_CLIENT_ID = "client";
	private static final String PARAM_X_PCH_HASH = "x-pch-hash";
	private static final String PARAM_X_PCH_HEADER = "x-pch-digest";
	private static final String Param_Authorization = "Authorization";
	private static final String Param_GameName = "game";
	private static final String Param_GameKind = "kind";
	private static final String Param_GameLevel = "level";
	private static final String Param_GameScore = "score";
	/**
	 * Also handed to super, but deliverResponse uses this copy.
	 */
	Response.Listener<String> successListener;
	private String epochTime=null;
	/**
	 * Any of these may be null. getParams leaves out null game fields, while authToken is put into
	 * Authorization as given.
	 */
	private String game,level,kind,score,authToken;

	public GameAchievementRequest(final Context context, final String game,final String level,
			final String kind,final String score,final String authToken,
			final Response.Listener<String> listener, final Response.ErrorListener errorListener,String epochTime) {
		
		// Adds client and hash query parameters to the achievement URL from ApiHandler.
		super(Method.POST,getDetailedUrl(ApiHandler.getInstance().getGameAchievementApi(), epochTime),
				listener, errorListener);
		this.game = game;
		this.level = level;
		this.kind = kind;
		this.score = score;
		this.successListener = listener;
		this.authToken = authToken;
		this.epochTime = epochTime;
		
		// Retry settings are read through the passed Context rather than the application object.
		setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(R.integer.api_timeout),
				context.getResources().getInteger(R.integer.api_max_retries), DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	}
	
	/**
	 * Get detailed url
	 * 
	 * @param URL
	 * @param epochTime
	 * @return
	 */
	public static String getDetailedUrl(final String URL, final String epochTime) {
		final List<NameValuePair> lPairs = new ArrayList<NameValuePair>();
		lPairs.add(new BasicNameValuePair(PARAM_CLIENT_ID, GalberiaApplication
				.getAppliation().getHMacClientId()));
		lPairs.add(new BasicNameValuePair(PARAM_HASH, epochTime));
		return Util.getUrlWithParams(URL, lPairs);
	}
	
	@Override
	protected void deliverResponse(String response) {
		// Null responses are not forwarded.
		if(response != null){
			this.successListener.onResponse(response);
		}
	}
	
	@Override
	protected Map<String, String> getParams() {
		// Only non-null fields are sent. With game "g", score "10", and level and kind null, the
		// body holds just game and score.
		Map<String, String> params = new HashMap<String, String>();
		
		if(this.game != null){
			params.put(Param_GameName, this.game);
		}
		
		if(this.level != null){
			params.put(Param_GameLevel, this.level);
		}
		
		if(this.kind != null){
			params.put(Param_GameKind, this.kind);
		}
		
		if(this.score != null){
			params.put(Param_GameScore, this.score);
		}
		return params;
	}
	
	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		try {
			// The body is decoded with the charset from the response headers and returned
			// unchanged.
			String jsonString = new String(response.data,HttpHeaderParser.parseCharset(response.headers));
			return Response.success(jsonString,
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception ex) {
			return Response.error(new ParseError(ex));
		}
	}
	
	@Override
    public Map<String, String> getHeaders() {
		Map<String, String> headers = Util.addAnalyticHeader(null);
		
		String xPchDigest = null;
		try {
			headers.put(Param_Authorization,this.authToken);
			// The body text is decoded as UTF-8 so the digest matches the form fields posted.
			String body = new String(getBody(), "UTF-8");
			// The signed URL uses the achievements endpoint resource with the same client and hash
			// parameters.
			xPchDigest = Util.getXPCHSignature(getDetailedUrl(GalberiaApplication.getAppliation().getEndPoint(R.string.API_Gaming_Achievements), epochTime), body);
			headers.put(
					PARAM_X_PCH_HASH,
					Util.getMD5(GalberiaApplication.getAppliation().getHMacSecretId()
							+ epochTime));
		} catch (Exception e) {
			if(!GalberiaApplication.getAppliation().isRelease())
			e.printStackTrace();
		}

		// Written even when signing failed, in which case its value is null.
		headers.put(PARAM_X_PCH_HEADER, xPchDigest);
		return headers;
	}
	
}
