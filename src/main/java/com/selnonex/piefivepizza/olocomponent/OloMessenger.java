/*
 * Carries the outcome of one network call from the background worker to the listener: the HTTP
 * status or one of OloUtility's custom error codes, the raw body text, and an optional parsed
 * OloError.
 */
package com.selnonex.piefivepizza.olocomponent;

import java.net.HttpURLConnection;

public class OloMessenger {

	private int httpStatusCode;
	private String responseString;
	private OloError oloError = null;

	public int getHttpStatusCode() {
		return httpStatusCode;
	}

	public OloError getOloError() {
		return oloError;
	}

	public String getResponseString() {
		return responseString;
	}

	/**
	 * The custom codes 2001 to 2003 are never 200 or 201, so a call that got no response always
	 * reports false here.
	 */
	public boolean hasSuccessResponse() {
		return httpStatusCode == HttpURLConnection.HTTP_OK || httpStatusCode == HttpURLConnection.HTTP_CREATED;
	}

	public void setHttpStatusCode(int httpStatusCode) {
		this.httpStatusCode = httpStatusCode;
	}

	public void setOloError(OloError oloError) {
		this.oloError = oloError;
	}

	public void setResponseString(String responseString) {
		this.responseString = responseString;
	}

	public void setStatusInOloError(Object ResponseObject) {
		if (ResponseObject != null) {
			if (ResponseObject instanceof OloError) {
				// Copy this response's HTTP status code into the error object.
				((OloError) ResponseObject).setHttpStatusCode(this.getHttpStatusCode());
			}
		}
	}

}
