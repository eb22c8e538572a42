/*
 * Extends Volley's StringRequest to send a PUT that marks notifications read. Its form body is
 * built in getParams from whichever of the single id, the id list and the read-via text are
 * non-null. getHeaders encodes that same body through getBody and signs it together with the
 * endpoint URL carrying the client id and epoch query; it then adds the token and the MD5 of
 * secret id plus epoch. The listener is also kept in onSuccess so the overridden deliverResponse
 * can skip it when null, while parseNetworkResponse returns the raw body text.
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
import com.galberia.config.AppSpecificConstatnts;
import com.galberia.utilities.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * PUT that marks news and rewards as read at the server, saying how they were opened (the
 * str_read_via_app or str_read_via_push text). Either one reward id or a comma-joined list of
 * news ids is given; the other is null. Both listeners may be null.
 */
public class NotificationStatusRequest extends StringRequest {

	/**
	 * The same path feeds the request URL through getBaseApi and the signature through
	 * getEndPoint.
	 */
	public static final String API_Notification_Status = "/api/v1/users/notifications/read";

	private static final String Param_Notification_Id = "notification_id";
	private static final String Param_Notification_Ids = "notification_ids";
	private static final String Param_Read_Via = "read_via";
	private static final String PARAM_CLIENT_ID = "client";
	private static final String PARAM_HASH = "hash";
	private static final String PARAM_X_PCH_HEADER = "x-pch-digest";
	private static final String PARAM_X_PCH_HASH = "x-pch-hash";
	private static final String Param_Authorization = "Authorization";

	private Response.Listener<String> onSuccess;
	private String notificationId;
	/**
	 * The list is sent as one form value exactly as given; this class does not split or join it.
	 */
	private String notificationIds;
	/**
	 * Sent as read_via when non-null; the text is chosen by the caller.
	 */
	private String readVia;
	private String epochTime;

	public NotificationStatusRequest(Context context, String notificationId, String notificationIds, String readVia,
			Response.Listener<String> listener, Response.ErrorListener errorListener, String epochTime) {
		// The listener is also handed to StringRequest, but the overridden deliverResponse below
		// is the one that calls it.
		super(Method.PUT, getDetailedUrl(AppSpecificConstatnts.getBaseApi() + API_Notification_Status, epochTime),
				listener, errorListener);
		// A separate copy is needed because deliverResponse is overridden and calls this field.
		this.onSuccess = listener;
		this.notificationId = notificationId;
		this.notificationIds = notificationIds;
		this.readVia = readVia;
		this.epochTime = epochTime;
		setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(R.integer.api_timeout),
				context.getResources().getInteger(R.integer.api_max_retries), DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	}

	public static String getDetailedUrl(String url, String epochTime) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(PARAM_CLIENT_ID, GalberiaApplication.getAppliation().getHMacClientId()));
		params.add(new BasicNameValuePair(PARAM_HASH, epochTime));
		return Util.getUrlWithParams(url, params);
	}

	@Override
	protected void deliverResponse(String response) {
		// With a null listener the server's answer is discarded, so callers that only need the
		// side effect can pass null.
		if (onSuccess != null) {
			onSuccess.onResponse(response);
		}
	}

	@Override
	public Map<String, String> getHeaders() {
		Map<String, String> headers = Util.addAnalyticHeader(null);
		String xPchDigest = null;
		try {
			// The token is read at send time from the application object, not stored at
			// construction.
			headers.put(Param_Authorization, GalberiaApplication.getAppliation().getAuthToken());
			// The digest covers the URL and the form body built from getParams.
			xPchDigest = Util.getXPCHSignature(getDetailedUrl(GalberiaApplication.getAppliation()
					.getEndPoint(API_Notification_Status), epochTime), new String(getBody(), "UTF-8"));
			// The MD5 is over the secret id and the epoch only, so it does not change with the ids
			// sent.
			headers.put(PARAM_X_PCH_HASH,
					Util.getMD5(GalberiaApplication.getAppliation().getHMacSecretId() + epochTime));
		} catch (Exception e) {
			if (!GalberiaApplication.getAppliation().isRelease())
				e.printStackTrace();
		}
		headers.put(PARAM_X_PCH_HEADER, xPchDigest);
		return headers;
	}

	/**
	 * Null ids are left out of the body, so only the ids that were given are sent.
	 */
	@Override
	protected Map<String, String> getParams() {
		// For example, notificationId null and notificationIds "12,15" give a body with
		// notification_ids=12%2C15; the comma is percent-encoded by Volley's form encoding.
		Map<String, String> params = new HashMap<String, String>();
		if (notificationId != null)
			params.put(Param_Notification_Id, notificationId);
		if (notificationIds != null)
			params.put(Param_Notification_Ids, notificationIds);
		if (readVia != null)
			params.put(Param_Read_Via, readVia);
		// If all three fields are null, the map is empty and Volley's default getBody returns
		// null, so the PUT goes out with no body.
		return params;
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		try {
			// The raw text is what the listener receives; this class parses no JSON.
			String data = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			return Response.success(data, HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			// A charset the platform cannot decode ends here as a ParseError, with no stack trace
			// printed.
			return Response.error(new ParseError(e));
		}
	}
}
