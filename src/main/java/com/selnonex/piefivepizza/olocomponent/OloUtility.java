/*
 * Supplies the default request headers and user agent for ordering-service calls, plus custom
 * status codes that the worker stores when no HTTP response arrives.
 */
package com.selnonex.piefivepizza.olocomponent;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.selnonex.piefivepizza.R;
import com.galberia.services.DeviceId;

import java.util.HashMap;
import java.util.Map;

public class OloUtility {

	/**
	 * These four-digit values can never equal a three-digit HTTP status.
	 */
	public interface CustomErrorCode {
		public static final int ERROR_Technical = 2001;
		public static final int ERROR_Technical_With_Retry = 2002;
		public static final int ERROR_NoInternetConnection = 2003;
	}

	public interface HeaderKey {
		public static final String Accept = "Accept";
		public static final String Device_Id = "X-Device-Id";
		public static final String User_Agent = "User-Agent";
	}

	public interface HeaderValue {
		public static final String Accept_application_json = "application/json";
	}

	protected static String getAppVersionName(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Fills the given map in place, or a new one when it is null, and returns it. Any existing
	 * Accept, User-Agent and X-Device-Id entries are overwritten.
	 */
	public static Map<String, String> getDefaultRequestHeaders(Context context, Map<String, String> headers) {
		if (headers == null) {
			headers = new HashMap<String, String>();
		}

		headers.put(HeaderKey.Accept, HeaderValue.Accept_application_json);
		headers.put(HeaderKey.User_Agent, getOloUserAgent(context));
		headers.put(HeaderKey.Device_Id, DeviceId.getId(context));
		return headers;
	}

	/**
	 * Joins the app name and version name with a slash, so name "App" and version "2.1" give
	 * "App/2.1". If the version lookup fails, the result ends with the slash.
	 */
	public static String getOloUserAgent(Context context) {
		return context.getString(R.string.galberia_app_name) + "/" + getAppVersionName(context);
	}
}
