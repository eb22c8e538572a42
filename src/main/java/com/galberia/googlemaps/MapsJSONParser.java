package com.galberia.googlemaps;

import com.galberia.application.GalberiaApplication;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reads the geocoding service's JSON:
 * {"status": "OK", "results": [{"geometry": {"location": {"lat": .., "lng": ..}}, ..}, ..]}.
 */
public class MapsJSONParser {

	private MapsJSONParser() {
	}

	/**
	 * The status and the position of each result that has one. A missing status is "", and an
	 * answer that is not JSON gives status "" with no results.
	 */
	public static LocationAddress getLocationDetails(String response) {
		ArrayList<Result> results = new ArrayList<Result>();
		String status = "";
		try {
			JSONObject json = new JSONObject(response);
			status = json.optString("status", "");
			JSONArray array = json.optJSONArray("results");
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject geometry = array.getJSONObject(i).optJSONObject("geometry");
					JSONObject location = geometry != null ? geometry.optJSONObject("location") : null;
					if (location != null && location.has("lat") && location.has("lng")) {
						results.add(new Result(location.getDouble("lat"), location.getDouble("lng")));
					}
				}
			}
		} catch (Exception e) {
			if (!GalberiaApplication.getAppliation().isRelease())
				e.printStackTrace();
		}
		return new LocationAddress(status, results);
	}
}
