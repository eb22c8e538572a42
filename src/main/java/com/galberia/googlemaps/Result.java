package com.galberia.googlemaps;

/**
 * One place found by the geocoding service: the position of its geometry.location.
 */
public class Result {

	private final double latitude;
	private final double longitude;

	public Result(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
