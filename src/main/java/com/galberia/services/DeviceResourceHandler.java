package com.galberia.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;

/**
 * The app's own key/value store on the device (one SharedPreferences file), used for the saved
 * user, push tokens, flags and cached values, plus a dip to pixel conversion for the device's
 * display.
 */
public class DeviceResourceHandler {

	private static final String PREFS_NAME = "galberia_device_resources";

	private static DeviceResourceHandler instance;

	private final Context context;
	private final SharedPreferences prefs;

	private DeviceResourceHandler(Context context) {
		this.context = context;
		this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * One instance per application, bound to the application context whatever context is passed.
	 */
	public static synchronized DeviceResourceHandler getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		if (appContext == null)
			appContext = context;
		if (instance == null || instance.context != appContext) {
			instance = new DeviceResourceHandler(appContext);
		}
		return instance;
	}

	public void addToSharedPref(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}

	public void addToSharedPref(String key, boolean value) {
		prefs.edit().putBoolean(key, value).apply();
	}

	public void addToSharedPref(String key, int value) {
		prefs.edit().putInt(key, value).apply();
	}

	public void addToSharedPref(String key, long value) {
		prefs.edit().putLong(key, value).apply();
	}

	/**
	 * The stored string, or null when the key is absent (or holds another type).
	 */
	public String getDataFromSharedPref(String key) {
		try {
			return prefs.getString(key, null);
		} catch (ClassCastException e) {
			return null;
		}
	}

	public boolean getBooleanFromSharedPref(String key, boolean defaultValue) {
		try {
			return prefs.getBoolean(key, defaultValue);
		} catch (ClassCastException e) {
			return defaultValue;
		}
	}

	public int getIntegerFromSharedPref(String key, int defaultValue) {
		try {
			return prefs.getInt(key, defaultValue);
		} catch (ClassCastException e) {
			return defaultValue;
		}
	}

	public long getLongFromSharedPref(String key, long defaultValue) {
		try {
			return prefs.getLong(key, defaultValue);
		} catch (ClassCastException e) {
			return defaultValue;
		}
	}

	public void clearSharedPref(String key) {
		prefs.edit().remove(key).apply();
	}

	/**
	 * Density-independent pixels to whole pixels on this device, rounded.
	 */
	public int convertDIPToPX(int dip) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
				context.getResources().getDisplayMetrics()));
	}
}
