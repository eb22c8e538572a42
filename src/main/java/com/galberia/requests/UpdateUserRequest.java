/*
 * Sends a PUT to the user endpoint with whatever profile fields the caller puts into a string map,
 * signs it, and saves the returned User. Callers build the map with putParamInMap and the public
 * key constants, and use getFavLocationsArray to flatten location ids into one comma-separated
 * value. Volley's getBody calls getParams, including while getHeaders computes the digest.
 * getParams can cancel the request when a push-subscription opt-in meets disabled system
 * notifications, and it then calls the OnAppNotificationsOff callback. On success the reply is
 * parsed to a User and saved through User.saveUpdatedUser, and the server-updated flag is cached
 * before the listener runs.
 */
package com.galberia.requests;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.galberia.R;
import com.galberia.application.GalberiaApplication;
import com.galberia.config.AppSpecificConstatnts;
import com.galberia.models.User;
import com.galberia.services.CacheOnApp;
import com.galberia.utilities.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UpdateUserRequest<T> extends Request<T> {

	/**
	 * Public keys shared with callers that fill the params map; all of them name form fields of
	 * the update except Authorization, which is used as a header.
	 */
	public static final String UpdateUser_Param_Authorization = "Authorization";
	public static final String UpdateUser_Param_Android_token = "gcm_token";
	public static final String UpdateUser_Param_zip_code = "zip_code";
	public static final String UpdateUser_Param_wants_menu_notifications = "wants_menu_notifications";
	public static final String UpdateUser_Param_Param_preferred_menu_items = "preferred_menu_items[]";
	public static final String UpdateUser_Param_preferred_menu_items = "preferred_menu_items";
	public static final String UpdateUser_Param_email_subscription = "marketing_email_subscription";
	public static final String UpdateUser_Param_pn_subscription = "marketing_pn_subscription";
	public static final String UpdateUser_Param_birthday = "birthday";
	public static final String UpdateUser_Param_anniversary = "anniversary";
	public static final String UpdateUser_Param_address = "address_line1";
	public static final String UpdateUser_Param_phone = "phone";
	public static final String UpdateUser_Param_email = "email";
	public static final String UpdateUser_Param_Secondary_email = "secondary_email";
	public static final String UpdateUser_Param_Profile_Field_Answer = "profile_field_answers";
	public static final String UpdateUser_Param_gender = "gender";
	public static final String UpdateUser_Param_First_name = "first_name";
	public static final String UpdateUser_Param_Last_name = "last_name";
	public static final String UpdateUser_Param_CITY = "city";
	public static final String UpdateUser_Param_STATE = "state";
	public static final String UpdateUser_Param_currentPassword = "current_password";
	public static final String UpdateUser_Param_newPassword = "password";
	public static final String UpdateUser_Param_confirmPassword = "password_confirmation";
	public static final String UpdateUser_Param_promo_code = "invite_code";
	public static final String UpdateUser_Param_Preferred_Locale = "preferred_locale";
	public static final String UpdateUser_Param_AGE_VERIFIED = "age_verified";
	public static final String UpdateUser_Param_GCM_TOKEN_READABILITY = "gcm_token_readability";
	public static final String UpdateUser_Param_work_zip_code = "work_zipcode";
	public static final String UpdateUser_Param_card_number = "card_number";
	public static final String UpdateUser_Param_privacy_policy = "privacy_policy";
	public static final String UpdateUser_Param_terms_condition = "terms_and_conditions";
	public static final String UpdateUser_Param_favourite_locations = "favourite_locations";

	/**
	 * Query names added by getDetailedUrl; hash carries epochTime.
	 */
	private static final String PARAM_CLIENT_ID = "client";
	private static final String PARAM_HASH = "hash";

	private static final String PARAM_X_PCH_HEADER = "x-pch-digest";
	private static final String PARAM_X_PCH_HASH = "x-pch-hash";

	/**
	 * Held by reference: getParams replaces a null map with a new one and always returns this same
	 * instance.
	 */
	protected Context context = null;
	protected Map<String, String> params = null;

	private Priority priority = Priority.LOW;
	private Response.Listener<T> listener;

	private String epochTime;

	/**
	 * Called by getParams with no null check, so it must be set whenever the map can carry a push
	 * opt-in.
	 */
	private OnAppNotificationsOff onUpdateRequestCancel;

	public UpdateUserRequest(Context context, Map<String, String> params,
			Response.Listener<T> listener,
			Response.ErrorListener errorListener, String epochTime, OnAppNotificationsOff onUpdateRequestCancel) {
		// The request URL joins the base API and the API_User resource, while getHeaders signs a
		// URL from getEndPoint(R.string.API_User); both use the same epochTime.
		super(Method.PUT,
				getDetailedUrl(AppSpecificConstatnts.getBaseApi()
						+ context.getString(R.string.API_User), epochTime),
				errorListener);

		this.context = context;
		this.params = params;
		this.listener = listener;

		this.epochTime = epochTime;

		this.onUpdateRequestCancel = onUpdateRequestCancel;
		setRetryPolicy(new DefaultRetryPolicy(context.getResources()
				.getInteger(R.integer.api_timeout), context.getResources()
				.getInteger(R.integer.api_max_retries),
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	}

	public static String getDetailedUrl(String input, String epochTime) {

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		String cliendIdString = GalberiaApplication.getAppliation()
				.getHMacClientId();

		params.add(new BasicNameValuePair(PARAM_CLIENT_ID, cliendIdString));
		params.add(new BasicNameValuePair(PARAM_HASH, epochTime));
		return Util.getUrlWithParams(input, params);
	}

	/**
	 * Skips null values so optional fields stay out of the map; a key already present keeps its
	 * old value when value is null.
	 */
	public static void putParamInMap(String key, String value,
			Map<String, String> pramMap) {
		if (value != null)
			pramMap.put(key, value);
	}

	/**
	 * Joins ids with commas, e.g. [3, 7, 9] becomes "3,7,9" and [5] becomes "5". The first element
	 * is read outside the try, so an empty or null list throws to the caller, and a null element
	 * later in the list is appended as the text null.
	 */
	public static String getFavLocationsArray(ArrayList<Integer> locationListIds) {
		StringBuilder builder = new StringBuilder(locationListIds.get(0).toString());
		try {
			for (int i = 1; i < locationListIds.size(); i++) {
				builder.append(",");
				builder.append(locationListIds.get(i));
			}
		} catch (Exception e) {
			if (!GalberiaApplication.getAppliation().isRelease())
				e.printStackTrace();
		}
		return builder.toString();
	}

	@Override
	protected void deliverResponse(T response) {
		// Set before the listener so the listener sees the flag already cached; the base class
		// delivery is not called, so only this listener receives the result.
		CacheOnApp.getInstance().cache(true, "IS_SERVER_UPDATED");
		if (listener != null) {
			listener.onResponse(response);
		}

	}

	@Override
	public Map<String, String> getHeaders() {
		// Stays null and is still added under x-pch-digest if any step below throws.
		String calculatedDigest = null;
		Map<String, String> headers = Util.addAnalyticHeader(null);
		try {
			// Reads the application's current auth token when the headers are built, not a token
			// passed to the constructor.
			headers.put(UpdateUser_Param_Authorization, GalberiaApplication
					.getAppliation().getAuthToken());
			String completeTargetURL = getDetailedUrl(GalberiaApplication
					.getAppliation().getEndPoint(R.string.API_User), epochTime);
			// getBody calls getParams, so building the digest also runs the notification check
			// there; the digest covers the form-encoded map.
			String contentString = new String(getBody(), "UTF-8");
			calculatedDigest = Util.getXPCHSignature(completeTargetURL,
					contentString);
			headers.put(PARAM_X_PCH_HASH,
					Util.getMD5(GalberiaApplication.getAppliation()
							.getHMacSecretId() + epochTime));
		} catch (Exception e) {

			if (!GalberiaApplication.getAppliation().isRelease())
				e.printStackTrace();
		}
		headers.put(PARAM_X_PCH_HEADER, calculatedDigest);
		return headers;
	}

	@Override
	protected Map<String, String> getParams() {
		// Push subscription requested while notifications are disabled: cancel and let the caller prompt
		if (this.params == null)
			this.params = new HashMap<String, String>();
		else if (this.params.get(UpdateUser_Param_pn_subscription) != null
				&& (this.params.get(UpdateUser_Param_pn_subscription)
				.equalsIgnoreCase("true") || this.params
				.get(UpdateUser_Param_pn_subscription)
				.equalsIgnoreCase("1")) && !NotificationManagerCompat.from(context).areNotificationsEnabled()) {
			// The value must be true or 1 in any letter case (TRUE passes, yes does not), and the
			// check only runs when a map was supplied; once cancelled, Volley does not deliver a
			// later response to the listener.
			UpdateUserRequest.this.cancel();
			this.onUpdateRequestCancel.promptNotificationOff();
		}
		return params;
	}

	@Override
	public Priority getPriority() {
		return priority;
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {

		try {
			String json = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers));

			// Gson returns null for an empty body, and saveUpdatedUser is called with whatever was
			// parsed; any exception here becomes a ParseError.
			User user = new Gson().fromJson(json, User.class);

			User.saveUpdatedUser(user);
			return Response.success((T) user,
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			return Response.error(new ParseError(e));
		}
	}

	public void setPriority(Priority priority) {
		this.priority = priority;
	}

	/**
	 * Implemented by callers that should ask the user to enable notifications after an opt-in
	 * update is cancelled.
	 */
	public interface OnAppNotificationsOff {
		public void promptNotificationOff();
	}

}
