package com.selnonex.piefivepizza.olocomponent;

import com.google.gson.annotations.SerializedName;

/**
 * One restaurant of the Olo restaurant list (see OloRestaurantCollection).
 */
public class OloRestaurant {

	/**
	 * The restaurant's external reference, which matches the loyalty store number. Null when the
	 * response has no "extref" key.
	 */
	@SerializedName("extref")
	private String extref;

	public String getExtref() {
		return extref;
	}
}
