package com.galberia.services;

import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;

/**
 * A stable id for this installation, sent to the ordering API. It is made once, kept under
 * "DEVICE_ID" in the device resources and returned unchanged afterwards.
 */
public class DeviceId {

	private static final String KEY_DEVICE_ID = "DEVICE_ID";

	public static synchronized String getId(Context context) {
		DeviceResourceHandler handler = DeviceResourceHandler.getInstance(context);
		String id = handler.getDataFromSharedPref(KEY_DEVICE_ID);
		if (TextUtils.isEmpty(id)) {
			id = UUID.randomUUID().toString();
			handler.addToSharedPref(KEY_DEVICE_ID, id);
		}
		return id;
	}
}
