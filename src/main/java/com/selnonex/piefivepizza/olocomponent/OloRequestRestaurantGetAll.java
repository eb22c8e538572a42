/*
 * Fetches all restaurants with a GET to the URL from OloApi. On a 200 or 201 response it parses
 * the body with Gson into an OloRestaurantCollection and casts it unchecked to T.
 */
package com.selnonex.piefivepizza.olocomponent;

import android.content.Context;

import com.google.gson.Gson;

public class OloRequestRestaurantGetAll<T extends OloRestaurantCollection> extends OloRequestBase<T> {

	public OloRequestRestaurantGetAll(Context context, IOloRequestListener<T> pListener) {
		super(context, OloHttpMethod.GET, new OloApi(context).getRestaurants(), pListener);
	}

	@Override
	protected T performBackgroundParsing(OloMessenger messenger) {
		return (T) new Gson().fromJson(messenger.getResponseString(), OloRestaurantCollection.class);
	}

}
