package com.galberia.utilities;

import com.android.volley.NetworkResponse;
import com.shape.apiguard.ApiGuard;

import java.util.HashMap;
import java.util.Map;

/**
 * Passes sign-in, sign-up and password requests through the anti-bot API guard: its headers are
 * added to the request and the server's answer headers are handed back to it.
 */
public class ShapeNetworkUtils {

	private ShapeNetworkUtils() {
	}

	/**
	 * The request's own headers plus the guard's headers for the URL. The guard's value wins when
	 * both name the same header. With no guard the headers are returned as they are.
	 */
	public static Map<String, String> getRequestHeaders(String url, Map<String, String> headers, ApiGuard apiGuard) {
		Map<String, String> result = headers != null ? headers : new HashMap<String, String>();
		if (apiGuard != null) {
			Map<String, String> guardHeaders = apiGuard.getRequestHeaders(url);
			if (guardHeaders != null) {
				result.putAll(guardHeaders);
			}
		}
		return result;
	}

	/**
	 * Hands the answer's headers to the guard. Nothing happens without a response (a timeout or
	 * no connection) or without a guard.
	 */
	public static void parseResponseHeaders(NetworkResponse response, ApiGuard apiGuard) {
		if (response == null || response.headers == null || apiGuard == null) {
			return;
		}
		apiGuard.parseResponseHeaders(response.headers);
	}
}
