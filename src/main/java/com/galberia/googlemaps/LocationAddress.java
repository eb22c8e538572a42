package com.galberia.googlemaps;

import java.util.ArrayList;

/**
 * A geocoding answer: its status ("OK", "ZERO_RESULTS", ...) and the places found, best first.
 */
public class LocationAddress {

	private final String status;
	private final ArrayList<Result> result;

	public LocationAddress(String status, ArrayList<Result> result) {
		this.status = status;
		this.result = result;
	}

	public String getStatus() {
		return status;
	}

	public ArrayList<Result> getResult() {
		return result;
	}
}
