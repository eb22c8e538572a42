/*
 * Builds a Volley POST to the base API plus a fixed path, with the caller's token in the
 * Authorization header and an empty form body. The raw NetworkResponse goes unparsed to the
 * success listener. Failures reach the error listener through the Volley base class, and the queue
 * order comes from the priority given at construction.
 */
package com.selnonex.piefivepizza.request;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.selnonex.piefivepizza.R;
import com.galberia.config.AppSpecificConstatnts;
import com.galberia.utilities.Util;

import java.util.HashMap;
import java.util.Map;

public class SendVerfiyMailRequest extends Request<NetworkResponse> {
	public static String API_Survey_Details =  "/api/v1/users/send_verify_email";
	private Priority priority = Priority.NORMAL;
	private Response.Listener<NetworkResponse> onSuccess = null;
	protected Map<String, String> params = null;
	private String authToken;
	private static final String Param_Authorization = "Authorization";

	public SendVerfiyMailRequest(Context context, String authToken, Response.Listener<NetworkResponse> onSuccess, Response.ErrorListener onError, Priority priority){
		// The URL is fixed when the request is built, from the base API and the public, non-final
		// path field, so changing that field only affects requests built afterwards.
		super(Method.POST, AppSpecificConstatnts.getBaseApi() + API_Survey_Details, onError);
		this.priority = priority;
		this.onSuccess = onSuccess;
		this.authToken = authToken;

		// The timeout in milliseconds comes from a resource integer; the retry count and backoff
		// multiplier are Volley's defaults.
		setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(R.integer.api_timeout),
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	}

	@Override
	public Priority getPriority() {
		return priority;
	}

	@Override
	public void deliverError(VolleyError error) {
		super.deliverError(error);
	}

	@Override
	protected void deliverResponse(NetworkResponse response) {
		// A null response is dropped without calling either listener; a non-null one needs
		// onSuccess to be non-null.
		if (response != null) {
			onSuccess.onResponse(response);
		}
	}

	@Override
	public Map<String, String> getHeaders() {
		Map<String, String> map = null;
		// The map starts as null, so the put below relies on addAnalyticHeader returning a map
		// when it is given null.
		map = Util.addAnalyticHeader(map);
		map.put(Param_Authorization, authToken);
		return map;
	}

	@Override
	protected Map<String, String> getParams() {
		// Created lazily and left empty, so the body carries no form fields unless a subclass
		// fills the protected map.
		if (params == null) {
			params = new HashMap<String, String>();
		}
		return params;
	}

	@Override
	protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
		try {
			return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			return Response.error(new ParseError(e));
		}
	}

}
