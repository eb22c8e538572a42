package com.galberia.utilities;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

/**
 * A Volley request that hands the listener the decoded body together with the HTTP status code.
 */
public class StatusCodeResultRequest extends Request<StatusCodeResult>
{
	/** The m listener. */
	private final Listener<StatusCodeResult>	mListener;

	/**
	 * Instantiates a new status code result request.
	 *
	 * @param method
	 *            the method
	 * @param url
	 *            the url
	 * @param listener
	 *            the listener
	 * @param errorListener
	 *            the error listener
	 */
	public StatusCodeResultRequest(int method, String url,
		Listener<StatusCodeResult> listener, ErrorListener errorListener)
	{
		super(method, url, errorListener);
		mListener = listener;
	}

	/**
	 * Instantiates a new GET status code result request.
	 *
	 * @param url
	 *            the url
	 * @param listener
	 *            the listener
	 * @param errorListener
	 *            the error listener
	 */
	public StatusCodeResultRequest(String url, Listener<StatusCodeResult> listener,
		ErrorListener errorListener)
	{
		this(Method.GET, url, listener, errorListener);
	}

	@Override
	protected void deliverResponse(StatusCodeResult response)
	{
		// With no listener, the parsed result is dropped.
		if (mListener != null) mListener.onResponse(response);
	}

	@Override
	protected Response<StatusCodeResult> parseNetworkResponse(NetworkResponse response)
	{
		String parsed;
		try
		{
			// Decodes with the charset from the Content-Type header; Volley's parser defaults to
			// ISO-8859-1 when none is given.
			parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
		}
		catch (UnsupportedEncodingException e)
		{
			// An unsupported charset name falls back to the platform default charset.
			parsed = new String(response.data);
		}
		return Response.success(new StatusCodeResult(parsed, response.statusCode),
				HttpHeaderParser.parseCacheHeaders(response));
	}
}
