/*
 * Holds one map marker for the Maps clustering library, with a fixed position and name plus a
 * brand that getPosition, getName and getBrand expose.
 */
package com.galberia.models;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class MarkerItem implements ClusterItem {
	private final LatLng mPosition;
	public final String name;
	/**
	 * Stays empty unless the three-argument constructor sets it; the field is public and not
	 * final, so callers can also change it later.
	 */
	public String brand = "";

	public MarkerItem(LatLng latLng, String name) {
		this.name = name;
		this.mPosition = latLng;
	}

	public MarkerItem(LatLng latLng, String name, String brand) {
		this.name = name;
		this.brand = brand;
		this.mPosition = latLng;
	}

	public String getBrand() {
		return brand;
	}

	public String getName() {
		return name;
	}

	@Override
	public LatLng getPosition() {
		return mPosition;
	}
}
