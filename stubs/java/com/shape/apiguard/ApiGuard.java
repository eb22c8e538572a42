package com.shape.apiguard;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the outside anti-bot API guard SDK (not served): it adds no headers to requests and
 * keeps nothing from responses. Only the members ShapeNetworkUtils calls are here.
 */
public class ApiGuard {

	public ApiGuard(Context context) {
	}

	/**
	 * Headers the guard wants on a request to the URL; none in this stand-in.
	 */
	public Map<String, String> getRequestHeaders(String url) {
		return new HashMap<String, String>();
	}

	/**
	 * Lets the guard read the headers of a server answer; this stand-in ignores them.
	 */
	public void parseResponseHeaders(Map<String, String> headers) {
	}
}
