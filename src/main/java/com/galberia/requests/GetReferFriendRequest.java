/*
 * Fetches referral-friend info for one check-in id with a GET request and delivers the raw
 * response text. The URL comes from ApiHandler for that check-in, plus the client and hash query
 * parameters. The signature endpoint is rebuilt in getHeaders from check-in path constants and the
 * stored checkinId. Authorization is added only when the stored token is non-blank, and the
 * request priority can be changed after construction.
 */
package com.galberia.requests;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.galberia.R;
import com.galberia.application.GalberiaApplication;
import com.galberia.config.AppSpecificConstatnts;
import com.galberia.services.ApiHandler;
import com.galberia.utilities.Util;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * request fires to server for Getting ReferFriendInfo from server.
 * 
 */
public class GetReferFriendRequest extends StringRequest {

	private static final String PARAM_HASH = "hash";
	private static final String PARAM_CLIENT_ID = "client";
	private static final String PARAM_X_PCH_HASH = "x-pch-hash";
	private static final String PARAM_X_PCH_HEADER = "x-pch-digest";
	private final String Param_Authorization = "Authorization";
	/**
	 * The HIGH default is replaced by the constructor's argument.
	 */
	private Request.Priority priority = Request.Priority.HIGH;
	private Response.Listener<String> listener;
	/**
	 * Kept so that getHeaders can rebuild the same check-in path it signs.
	 */
	private final String checkinId;
	private String epochTime=null;

	public GetReferFriendRequest(Context context, boolean version, final String checkinId, Type type,
			Response.Listener<String> listener,
			Response.ErrorListener errorListener, Request.Priority priority, String epochTime) {
		// Adds client and hash to the check-in-specific referral URL.
		super(Method.GET, getDetailedUrl(getAPI(checkinId), epochTime), listener, errorListener);
		this.priority = priority;
		this.listener = listener;
		this.checkinId = checkinId;
		this.priority = priority;
		this.epochTime = epochTime;
		setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(R.integer.api_timeout),
		context.getResources().getInteger(R.integer.api_max_retries), 
		DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	}

	/**
	 * gets ReferFriend Info API
	 * 
	 * @param checkinId
	 * @return
	 */
	private static String getAPI(String checkinId) {
		return ApiHandler.getInstance().getApiReferFriend(checkinId);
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
		lPairs.add(new BasicNameValuePair(PARAM_CLIENT_ID, GalberiaApplication.getAppliation().getHMacClientId()));
		lPairs.add(new BasicNameValuePair(PARAM_HASH, epochTime));
		return Util.getUrlWithParams(URL, lPairs);
	}

	@Override
	protected void deliverResponse(final String response) {
		// A null listener means the response is discarded.
		if (listener != null) {
			listener.onResponse(response);
		}

	}

	@Override
    public Map<String, String> getHeaders() {
		
		Map<String, String> headers = Util.addAnalyticHeader(null);
		String xPchDigest = null;
		try {
			String authToken = GalberiaApplication.getAppliation().getAuthToken();
			// A null token or a whitespace-only token such as "  " leaves out the Authorization
			// header entirely.
			if(authToken!=null && authToken.trim().length()!=0){
				headers.put(Param_Authorization,authToken);
			}
			// With checkinId "42", the path is the check-ins constant, then "/42", then the
			// referral constant.
			String referfriendCheckinEndpoint=AppSpecificConstatnts.API_User_Checkins+"/"+checkinId+AppSpecificConstatnts.API_Refferal_friends;
			// A GET has no body, so an empty string is signed.
			xPchDigest = Util.getXPCHSignature(getDetailedUrl(GalberiaApplication.getAppliation().getEndPoint(referfriendCheckinEndpoint),epochTime), "");
			headers.put(
					PARAM_X_PCH_HASH,
					Util.getMD5(GalberiaApplication.getAppliation()
							.getHMacSecretId() + epochTime));
		} catch (Exception e) {
			if (!GalberiaApplication.getAppliation().isRelease())
				e.printStackTrace();
		}
		// Present even if signing threw, with a null value.
		headers.put(PARAM_X_PCH_HEADER, xPchDigest);
		return headers;

	}

	@Override
	public Request.Priority getPriority() {
		// The queue reads this to order the request.
		return this.priority;
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		try {

			// The text is decoded with the response charset and returned as is, with its cache
			// headers.
			return Response.success(
					new String(
							response.data,
							HttpHeaderParser.parseCharset(response.headers)),
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			return Response.error(new ParseError(e));
		}
	}

	public void setPriority(Request.Priority priority) {
		this.priority = priority;
	}

}
