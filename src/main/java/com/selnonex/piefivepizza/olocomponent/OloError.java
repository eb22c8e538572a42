/*
 * Holds an error returned by the ordering service, filled by Gson from code, message and num, plus
 * an HTTP status that is set separately.
 */
package com.selnonex.piefivepizza.olocomponent;

import com.google.gson.annotations.SerializedName;

import java.net.HttpURLConnection;

public class OloError {

	@SerializedName("code")
	protected int code;

	@SerializedName("message")
	protected String message = "";

	@SerializedName("num")
	protected int num;

	private int httpStatusCode;

	public int getCode() {
		return code;
	}

	public int getHttpStatusCode() {
		return httpStatusCode;
	}

	public String getMessage() {
		return message;
	}

	public int getNum() {
		return num;
	}

	/**
	 * True only for 200 OK and 201 Created; any other value, including an unset 0, counts as
	 * failure.
	 */
	public boolean hasSuccessResponse() {
		return httpStatusCode == HttpURLConnection.HTTP_OK || httpStatusCode == HttpURLConnection.HTTP_CREATED;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setHttpStatusCode(int httpStatusCode) {
		this.httpStatusCode = httpStatusCode;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setNum(int num) {
		this.num = num;
	}
}
