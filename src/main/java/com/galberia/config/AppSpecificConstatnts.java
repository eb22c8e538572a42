package com.galberia.config;

import android.content.Context;

import com.galberia.R;
import com.galberia.application.GalberiaApplication;

/**
 * Settings of this app's loyalty program: the loyalty server's base URL (R.string.galberia_end_point),
 * API paths that are put together in code, and cache names.
 */
public class AppSpecificConstatnts {

	/**
	 * Check-ins path, the same value as R.string.API_User_Checkins; used where a path below it is
	 * built in code.
	 */
	public static final String API_User_Checkins = "/api/v1/checkins";
	/** Appended to API_User_Checkins + "/" + check-in id: the friends referred through that check-in. */
	public static final String API_Refferal_friends = "/referral_friends";

	/** CacheOnApp key of the cached check-ins list. */
	public static final String FILE_User_Checkins = "FILE_User_Checkins";

	/** Folder of the file cache (CacheOnApp.cacheInFile); the app's cache folder once configured. */
	public static String SERVER_CACHE_DIRECTORY = null;

	private static String baseApi = null;

	/**
	 * Reads the settings from the app's resources. Called at start by the splash screen; the base
	 * URL is also read on first use when this has not run yet.
	 */
	public static synchronized void setGalberiaConfigs(Context context) {
		baseApi = readBaseApi(context);
		SERVER_CACHE_DIRECTORY = context.getCacheDir().getAbsolutePath();
	}

	/**
	 * Base URL of the loyalty server without a trailing "/"; API paths, which start with "/", are
	 * appended to it.
	 */
	public static synchronized String getBaseApi() {
		if (baseApi == null)
			baseApi = readBaseApi(GalberiaApplication.getAppliation());
		return baseApi;
	}

	private static String readBaseApi(Context context) {
		String endPoint = context.getString(R.string.galberia_end_point).trim();
		if (endPoint.endsWith("/"))
			endPoint = endPoint.substring(0, endPoint.length() - 1);
		return endPoint;
	}
}
