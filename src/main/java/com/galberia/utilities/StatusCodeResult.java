package com.galberia.utilities;

/**
 * A server answer's decoded body with its HTTP status code.
 */
public class StatusCodeResult {

	public final String body;

	public final int statusCode;

	public StatusCodeResult(String body, int statusCode) {
		this.body = body;
		this.statusCode = statusCode;
	}
}
