/*
 * Posts a JSON object to the Heartland token endpoint and hands the parsed JSON reply to the
 * success listener. Authorization is Basic auth built from the current card's payment-credential
 * API key, Base64-encoded in URL-safe form without line breaks. No client id, hash or digest is
 * added to this request.
 */
package com.galberia.requests;

import android.util.Base64;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.galberia.R;
import com.galberia.application.GalberiaApplication;
import com.galberia.services.ApiHandler;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HeartlandTokenRequest extends JsonObjectRequest {
	private Response.Listener<JSONObject> onSuccess = null;
	private final Gson mGson;
	private Type type;
	private final String Param_Authorization = "Authorization";

	public HeartlandTokenRequest(JSONObject jsonRequest, Type type, Response.Listener<JSONObject> onSuccess,
			Response.ErrorListener errorListener) {
		super(Request.Method.POST, ApiHandler.getInstance().getApiHeartlandToken(), jsonRequest, onSuccess,
				errorListener);
		this.onSuccess = onSuccess;
		mGson = new Gson();
		this.type = type;
		setRetryPolicy(new DefaultRetryPolicy(
				GalberiaApplication.getAppliation().getResources().getInteger(R.integer.api_timeout),
				GalberiaApplication.getAppliation().getResources().getInteger(R.integer.api_max_retries), 1.0f));
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		// A null result is dropped, so no listener is called for it.
		if (response != null)
			onSuccess.onResponse(response);
	}

	@Override
	public void deliverError(VolleyError error) {
		super.deliverError(error);
	}

	public String getAuthToken(String apiKey) {

		// Encodes the API key's bytes in the platform default charset; URL_SAFE uses - and _ in
		// place of + and /, and NO_WRAP keeps the value on one header line. A null apiKey throws
		// here.
		return ("Basic " + Base64.encodeToString(apiKey.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));

	}

	@Override
	public Map<String, String> getHeaders() {

		// Reads the current card each time headers are built, dereferencing the card and its
		// payment credential without checks, so both must exist before the request is sent.
		String authToken = getAuthToken(
				GalberiaApplication.getAppliation().getCurrentCard().getPaymentCredential().getApiKey());
		Map<String, String> headers = new HashMap<String, String>();

		// The token always starts with "Basic ", so the header is set whenever getAuthToken
		// returns.
		if (authToken != null && authToken.trim().length() != 0) {
			headers.put(Param_Authorization, authToken);
		}

		return headers;

	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			// A reply that is not a JSON object, such as an array, throws and becomes a ParseError
			// after the trace is printed in non-release builds.
			return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			if (!GalberiaApplication.getAppliation().isRelease()) {
				e.printStackTrace();
			}
			return Response.error(new ParseError(e));
		}
	}
}
