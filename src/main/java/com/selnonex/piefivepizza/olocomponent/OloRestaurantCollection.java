/*
 * Gson target for a restaurants response; the list stays null when the JSON has no restaurants
 * key.
 */
package com.selnonex.piefivepizza.olocomponent;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class OloRestaurantCollection {


	@SerializedName("restaurants")
	private ArrayList<OloRestaurant> restaurants;

	public ArrayList<OloRestaurant> getRestaurants() {
		return restaurants;
	}

	public void setRestaurants(ArrayList<OloRestaurant> restaurants) {
		this.restaurants = restaurants;
	}

	
}
