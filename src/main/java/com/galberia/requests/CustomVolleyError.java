package com.galberia.requests;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.galberia.application.GalberiaApplication;
import com.galberia.services.JSONParser;

/**
 * A Volley error that reads the server's error message out of the response body.
 */
public class CustomVolleyError extends VolleyError {

	private final VolleyError error;

	public CustomVolleyError(VolleyError error) {
		super(error != null ? error.networkResponse : null);
		this.error = error;
	}

	/**
	 * With a response body, the message JSONParser.parseErrorMSg finds in it: the "error" string,
	 * the "errors" pairs, or the body itself when it is not such an object (a JSON array, plain
	 * text, or an "errors" string). With no body (timeout, no connection), the text
	 * VolleyErrorHelper gives for the error.
	 */
	public String getErrorMessage() {
		if (networkResponse != null && networkResponse.data != null && networkResponse.data.length > 0) {
			try {
				String body = new String(networkResponse.data,
						HttpHeaderParser.parseCharset(networkResponse.headers, "UTF-8"));
				return JSONParser.parseErrorMSg(body);
			} catch (Exception e) {
				if (!GalberiaApplication.getAppliation().isRelease())
					e.printStackTrace();
			}
		}
		return VolleyErrorHelper.getMessage(error, GalberiaApplication.getAppliation());
	}
}
