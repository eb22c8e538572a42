package com.galberia.googlemaps;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.galberia.R;
import com.galberia.application.MyVolley;

/**
 * Calls to the Google geocoding service. Its base URL is R.string.google_geocode_url.
 */
public class GoogleMaps {

	private GoogleMaps() {
	}

	/**
	 * Looks up the places matching a typed address or place name. The listener gets the service's
	 * JSON answer (read it with MapsJSONParser.getLocationDetails). The API key is added only when
	 * there is one.
	 */
	public static void findAddressFromLocationString(Context context, String location,
			Response.Listener<String> listener, Response.ErrorListener errorListener, String apiKey) {
		Uri.Builder builder = Uri.parse(context.getString(R.string.google_geocode_url)).buildUpon()
				.appendQueryParameter("address", location);
		if (apiKey != null && apiKey.length() > 0) {
			builder.appendQueryParameter("key", apiKey);
		}
		StringRequest request = new StringRequest(StringRequest.Method.GET, builder.build().toString(),
				listener, errorListener);
		request.setShouldCache(false);
		MyVolley.getRequestQueue().add(request);
	}
}
