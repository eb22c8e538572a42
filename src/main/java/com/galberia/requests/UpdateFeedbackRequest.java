/*
 * Updates feedback for a check-in with a signed PUT and parses the JSON reply with Gson into the
 * caller-given type, which is then delivered to a Feedback listener. Every value travels in the
 * URL query: client id, epochTime, check-in id, the application's feedback id when non-empty, and
 * the photo and video URLs when non-empty. The path ends in the check-in id. getHeaders rebuilds
 * that URL on the feedback endpoint resource and signs it with an empty body.
 */
package com.galberia.requests;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.galberia.R;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.Feedback;
import com.galberia.services.ApiHandler;
import com.galberia.utilities.Util;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UpdateFeedbackRequest<T> extends Request<T> {
	private static final String PARAM_HASH = "hash";
	private static final String PARAM_CLIENT_ID = "client";
	private static final String PARAM_X_PCH_HEADER = "x-pch-digest";
	private static final String PARAM_X_PCH_HASH = "x-pch-hash";
	private final String Param_Authorization = "Authorization";
	private Priority priority = Priority.HIGH;
	private Response.Listener<Feedback> onSuccess;
	/**
	 * Passed to Gson in parseNetworkResponse; deliverResponse casts the result to Feedback, so
	 * this must describe Feedback or a subtype of it.
	 */
	private Type type;
	private Gson mGson;
	/**
	 * Kept together with photoUrl, videoUrl and epochTime so that getHeaders can rebuild the same
	 * query.
	 */
	private String checkinId;
	private String photoUrl;
	private String videoUrl;
	private String epochTime;

	public UpdateFeedbackRequest(Context context, String checkinId, String photoUrl, String videoUrl,
			Type type, Response.Listener<Feedback> listener, Response.ErrorListener errorListener,
			Priority priority, String epochTime) {
		super(
				Method.PUT,
				getDetailedUrl(ApiHandler.getInstance().getApiUserFeedback(), checkinId, photoUrl, videoUrl, epochTime),
				errorListener);
		this.onSuccess = listener;
		this.type = type;
		this.mGson = new Gson();

		this.checkinId = checkinId;
		this.photoUrl = photoUrl;
		this.videoUrl = videoUrl;
		this.epochTime = epochTime;
		this.priority = priority;

		final int timeout = context.getResources().getInteger(R.integer.api_timeout);
		final int maxRetires = context.getResources().getInteger(R.integer.api_max_retries);
		setRetryPolicy(
				new DefaultRetryPolicy(timeout, maxRetires, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	}

	/**
	 * photoUrl and videoUrl must be non-null, and an empty string leaves out its pair. For
	 * example, photo "p" with video "" gives client, hash, checkin_id, feedback_id if set, and
	 * photo_url=p, with no video_url.
	 */
	private static String getDetailedUrl(String api, String checkinId, String photoUrl, String videoUrl,
			String epochTime) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair(PARAM_CLIENT_ID,
				GalberiaApplication.getAppliation().getHMacClientId()));
		nameValuePairs.add(new BasicNameValuePair(PARAM_HASH, epochTime));
		nameValuePairs.add(new BasicNameValuePair("checkin_id", checkinId));

		// The feedback id is read from the application on each call, once at construction and
		// again in getHeaders, so a change between the two makes the signed URL differ from the
		// sent one.
		if (GalberiaApplication.getAppliation() != null
				&& GalberiaApplication.getAppliation().getCreateFeedbackId().length() > 0)
			nameValuePairs.add(
					new BasicNameValuePair("feedback_id", GalberiaApplication.getAppliation().getCreateFeedbackId()));

		if (photoUrl.length() > 0)
			nameValuePairs.add(new BasicNameValuePair("photo_url", photoUrl));

		if (videoUrl.length() > 0)
			nameValuePairs.add(new BasicNameValuePair("video_url", videoUrl));

		// The check-in id appears both as the last path segment and as the checkin_id query pair.
		return Util.getUrlWithParams(api + "/" + checkinId, nameValuePairs);
	}

	@Override
	public void deliverError(VolleyError error) {
		super.deliverError(error);
	}

	@SuppressWarnings({ "unchecked" })
	@Override
	protected void deliverResponse(T response) {
		if (onSuccess != null)
			onSuccess.onResponse((Feedback) response);
	}

	@Override
	public Map<String, String> getHeaders() {
		Map<String, String> params = null;
		String xpchSignature = null;
		params = Util.addAnalyticHeader(null);
		String authToken = GalberiaApplication.getAppliation().getAuthToken();
		try {
			// Authorization is added only for a non-blank token, read from the application when
			// headers are built.
			if (authToken != null && authToken.trim().length() != 0)
				params.put(Param_Authorization, authToken);

			String url = GalberiaApplication.getAppliation().getEndPoint(R.string.API_Feedback);
			url = getDetailedUrl(url, this.checkinId, this.photoUrl, this.videoUrl, this.epochTime);

			// This PUT sends no body, so the digest covers the URL and an empty string.
			xpchSignature = Util.getXPCHSignature(url, "");
			params.put(PARAM_X_PCH_HASH, Util.getMD5(GalberiaApplication.getAppliation().getHMacSecretId() + epochTime));
		} catch (Exception e) {
			if (!(GalberiaApplication.getAppliation().isRelease())) {
				e.printStackTrace();
			}
		}
		// Set outside the try so the key is always present, null if signing threw.
		params.put(PARAM_X_PCH_HEADER, xpchSignature);
		return params;
	}

	@Override
	public Priority getPriority() {
		return priority;
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			// A decoding or Gson failure is printed outside release builds and returned as a
			// ParseError.
			return Response.success((T) mGson.fromJson(json, type), HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			if (!(GalberiaApplication.getAppliation().isRelease())) {
				e.printStackTrace();
			}
			return Response.error(new ParseError(e));
		}
	}

	public void setPriority(Priority priority) {
		this.priority = priority;
	}
}
