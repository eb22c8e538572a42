package com.galberia.requests;

import android.content.Context;

import com.android.volley.NetworkError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.galberia.R;

/**
 * Turns a Volley error into text that can be shown to the user.
 */
public class VolleyErrorHelper {

	/**
	 * A timeout or a failed connection gives the unable-to-connect text. An error that carries a
	 * response body gives that body as it came (the server's JSON error). Anything else gives the
	 * technical-issue text.
	 */
	public static String getMessage(VolleyError error, Context context) {
		if (error instanceof TimeoutError || error instanceof NetworkError) {
			return context.getString(R.string.str_unableToConnect);
		}
		if (error != null && error.networkResponse != null && error.networkResponse.data != null
				&& error.networkResponse.data.length > 0) {
			try {
				return new String(error.networkResponse.data,
						HttpHeaderParser.parseCharset(error.networkResponse.headers, "UTF-8"));
			} catch (Exception e) {
				return context.getString(R.string.str_TechnicalIssue);
			}
		}
		return context.getString(R.string.str_TechnicalIssue);
	}
}
