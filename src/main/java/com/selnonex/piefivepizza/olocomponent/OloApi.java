/*
 * Builds the restaurants endpoint URL for the ordering API. The base address comes from the
 * current card when it has one, otherwise from production or staging resources plus a version
 * suffix. A restaurants path, formatted with the card's Android API key, is appended to it.
 */
package com.selnonex.piefivepizza.olocomponent;

import android.content.Context;

import com.selnonex.piefivepizza.R;
import com.galberia.application.GalberiaApplication;

public class OloApi {

	private Context context = null;

	public OloApi(Context context) {
		super();
		this.context = context;
	}

	private String getApiKey() {
		return GalberiaApplication.getAppliation().getCurrentCard().getOloApiKeyAndroid();
	}

	/**
	 * A non-null card URL wins even when the production flag is set, and it is returned as is,
	 * with no version suffix added.
	 */
	private String getBaseApi() {
		if(GalberiaApplication.getAppliation().getCurrentCard().getOloBaseUrl() != null) {
			return GalberiaApplication.getAppliation().getCurrentCard().getOloBaseUrl();
		}
		else if(context.getResources().getBoolean(R.bool.olo_isProduction) == true) {
			return  (context.getString(R.string.olo_api_production) + context.getString(R.string.olo_api_version));
		}
		else {
			return  (context.getString(R.string.olo_api_staging) + context.getString(R.string.olo_api_version));
		}
	}

	public String getRestaurants() {
		return this.getBaseApi() + (context.getString(R.string.olo_api_restaurants, this.getApiKey()));
	}
}
