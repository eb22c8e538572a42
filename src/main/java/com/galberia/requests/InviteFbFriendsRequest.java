/*
 * Sends a POST inviting a list of Facebook friends, with the invitees carried as a JSON array in
 * the invitation query parameter, next to the client id and the epoch-time hash. getJson turns
 * each UserFilterList into an object with an empty email, first and last name and Facebook id.
 * getDetailedUrl places that array in the URL both when the constructor builds the request and
 * when getHeaders rebuilds the URL to sign it. The reply is passed on as raw text, and the queue
 * priority defaults to HIGH.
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
import com.galberia.models.UserFilterList;
import com.galberia.utilities.Util;

import java.util.ArrayList;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteFbFriendsRequest extends StringRequest {

	/**
	 * Keys of each invitee object and of the query parameter that carries the array.
	 */
	public static final String FIRST_NAME = "first_name";
	public static final String LAST_NAME = "last_name";
	public static final String EMAIL = "email";
	public static final String FB_UID = "fb_uid";
	public static final String INVITATION = "invitation";

	private Response.Listener<String> listener;
	private final String Param_Authorization = "Authorization";
	private static final String PARAM_CLIENT_ID = "client";
	private static final String PARAM_HASH = "hash";
	private static final String PARAM_X_PCH_HEADER = "x-pch-digest";
	private static final String PARAM_X_PCH_HASH = "x-pch-hash";
	/**
	 * Kept so getHeaders can rebuild the same invitation parameter; changing the list after
	 * construction would make the signed URL differ from the one sent.
	 */
	protected ArrayList<UserFilterList> invitedFriends;
	private String epochTime;
	private Priority priority = Priority.HIGH;

	public InviteFbFriendsRequest(Context context, ArrayList<UserFilterList> list, Response.Listener<String> listener,
			Response.ErrorListener errorListener, String epochTime) {
		// The request URL is the base API plus the endpoint resource, while getHeaders signs a URL
		// taken from getEndPoint for the same resource.
		super(Request.Method.POST,
				InviteFbFriendsRequest
						.getDetailedUrl(
								AppSpecificConstatnts.getBaseApi()
										+ context.getString(R.string.API_Invite_FB_Friends), list, epochTime),
				listener, errorListener);
		this.invitedFriends = list;
		this.listener = listener;
		this.epochTime = epochTime;
		setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(R.integer.api_timeout),
				context.getResources().getInteger(R.integer.api_max_retries), 1.0f));
	}

	/**
	 * Resolves the URL from a Context and appends only the invitation parameter, without client id
	 * or hash.
	 */
	private static String getDetailedUrl(Context context, ArrayList<UserFilterList> invitedFriends) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(INVITATION, getJson(invitedFriends)));

		String url = AppSpecificConstatnts.getBaseApi() + context.getString(R.string.API_Invite_FB_Friends);
		return Util.getUrlWithParams(url, params);
	}

	/**
	 * Parameters are added as invitation, client, hash; the constructor and getHeaders both go
	 * through here, so the signed query string keeps that order.
	 */
	public static String getDetailedUrl(String url, ArrayList<UserFilterList> invitedFriends, String hash) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(INVITATION, getJson(invitedFriends)));
		params.add(new BasicNameValuePair(PARAM_CLIENT_ID, GalberiaApplication.getAppliation().getHMacClientId()));
		params.add(new BasicNameValuePair(PARAM_HASH, hash));
		return Util.getUrlWithParams(url, params);
	}

	/**
	 * Builds one JSON object per friend in list order, e.g. two friends give a two-element array;
	 * an empty list gives [].
	 */
	private static String getJson(ArrayList<UserFilterList> invitedFriends) {
		JSONArray result = new JSONArray();
		for (int i = 0; i < invitedFriends.size(); i++) {
			JSONObject friend = new JSONObject();
			try {
				// The email key is filled with an empty string for every invitee.
				friend.put(EMAIL, "");

				friend.put(FIRST_NAME, invitedFriends.get(i).getFname());

				friend.put(LAST_NAME, invitedFriends.get(i).getLname());

				friend.put(FB_UID, invitedFriends.get(i).getFbid());

			} catch (JSONException e) {
				if (!GalberiaApplication.getAppliation().isRelease()) {
					e.printStackTrace();
				}
			}
			result.put(friend);
		}
		return result.toString();
	}

	@Override
	protected void deliverResponse(String response) {
		// With no listener the reply text is discarded.
		if (listener != null)
			listener.onResponse(response);
	}

	@Override
	public Map<String, String> getHeaders() {

		String authToken = GalberiaApplication.getAppliation().getAuthToken();
		String xPchSigniture = null;
		Map<String, String> headers = Util.addAnalyticHeader(null);
		try {
			// Authorization is left out when the token is null or blank.
			if (authToken != null && authToken.trim().length() != 0) {
				headers.put(Param_Authorization, authToken);
			}
			// This request has no form parameters, so Volley's getBody returns null and the digest
			// signs an empty string.
			byte[] body = getBody();
			xPchSigniture = Util.getXPCHSignature(getDetailedUrl(
					GalberiaApplication.getAppliation().getEndPoint(R.string.API_Invite_FB_Friends), invitedFriends,
					epochTime), body != null ? new String(body, "UTF-8") : "");
			headers.put(PARAM_X_PCH_HASH,
					Util.getMD5(GalberiaApplication.getAppliation().getHMacSecretId() + epochTime));
		} catch (Exception e) {
			if (!GalberiaApplication.getAppliation().isRelease()) {
				e.printStackTrace();
			}
		}
		// Set outside the try, so the digest key is present even with a null value when signing
		// failed.
		headers.put(PARAM_X_PCH_HEADER, xPchSigniture);
		return headers;
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		try {
			// The reply text is passed on unparsed; only an unsupported charset leads to a
			// ParseError.
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			return Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			return Response.error(new ParseError(e));
		}
	}

	@Override
	public Priority getPriority() {
		// Volley's queue serves higher-priority requests first.
		return priority;
	}

	/**
	 * Change this before the request is queued, because the queue orders requests when they are
	 * added.
	 */
	public void setPriority(Priority p) {
		this.priority = p;
	}
}
