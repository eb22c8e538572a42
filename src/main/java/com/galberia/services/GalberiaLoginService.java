package com.galberia.services;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.galberia.application.MyVolley;
import com.galberia.models.User;
import com.galberia.requests.ForgotPasswordRequest;
import com.galberia.requests.LoginGalberiaRequest;
import com.galberia.requests.SignUpGalberiaRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the sign-in, sign-up and password requests from form values and queues them. The
 * requests themselves sign the call and save the returned user.
 */
public class GalberiaLoginService {

	private static final String PARAM_FB_UID = "user[fb_uid]";
	private static final String PARAM_FB_ACCESS_TOKEN = "user[access_token]";
	private static final String PARAM_ENROLL_SOURCE = "user[enroll_source]";

	private static String epochTime() {
		return String.valueOf(System.currentTimeMillis());
	}

	/**
	 * Puts the value only when it is not empty.
	 */
	private static void put(Map<String, String> params, String key, String value) {
		if (!TextUtils.isEmpty(value))
			params.put(key, value);
	}

	public static void performCustomerLogin(Context context, String email, String password, String gcmToken,
			Listener<User> listener, ErrorListener errorListener) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(LoginGalberiaRequest.Param_EMAIL_ID_LOGIN, email);
		params.put(LoginGalberiaRequest.Param_PASSWORD_LOGIN, password);
		performCustomerLogin(context, params, gcmToken, listener, errorListener);
	}

	/**
	 * params holds the form's user[...] values; the push token is added to it when there is one.
	 */
	public static void performCustomerLogin(Context context, HashMap<String, String> params, String gcmToken,
			Listener<User> listener, ErrorListener errorListener) {
		put(params, LoginGalberiaRequest.Param_GCM_TOKEN, gcmToken);
		MyVolley.getRequestQueue().add(
				new LoginGalberiaRequest<User>(context, params, listener, errorListener, epochTime()));
	}

	/**
	 * birthday is sent as given, followed by "/" and birthYear when a year is given. Empty values
	 * are left out.
	 */
	public static void performCustomerSignUp(Context context, String firstName, String lastName, String email,
			String password, String birthday, String birthYear, String zipCode, String phone, String gender,
			String anniversary, String gcmToken, String cardNumber, Listener<User> listener,
			ErrorListener errorListener) {
		performCustomerSignUp(context, firstName, lastName, email, password, birthday, birthYear, zipCode, phone,
				gender, anniversary, gcmToken, cardNumber, null, listener, errorListener);
	}

	/**
	 * As above, with the channel the user enrolled through.
	 */
	public static void performCustomerSignUp(Context context, String firstName, String lastName, String email,
			String password, String birthday, String birthYear, String zipCode, String phone, String gender,
			String anniversary, String gcmToken, String cardNumber, String enrollSource, Listener<User> listener,
			ErrorListener errorListener) {
		HashMap<String, String> params = new HashMap<String, String>();
		put(params, SignUpGalberiaRequest.SIGN_UP_FIRST_NAME, firstName);
		put(params, SignUpGalberiaRequest.SIGN_UP_LAST_NAME, lastName);
		put(params, SignUpGalberiaRequest.SIGN_UP_EMAIL_ID, email);
		put(params, SignUpGalberiaRequest.SIGN_UP_PASSWORD, password);
		put(params, SignUpGalberiaRequest.SIGN_UP_PASSWORD_CONFIRM, password);
		if (!TextUtils.isEmpty(birthday))
			params.put(SignUpGalberiaRequest.SIGN_UP_BIRTHDAY,
					TextUtils.isEmpty(birthYear) ? birthday : birthday + "/" + birthYear);
		put(params, SignUpGalberiaRequest.SIGN_UP_ZIP_CODE, zipCode);
		put(params, SignUpGalberiaRequest.SIGN_UP_PHONE, phone);
		put(params, SignUpGalberiaRequest.SIGN_UP_GENDER, gender);
		put(params, SignUpGalberiaRequest.SIGN_UP_ANNIVERSARY, anniversary);
		put(params, SignUpGalberiaRequest.SIGN_UP_GCM_TOKEN, gcmToken);
		put(params, SignUpGalberiaRequest.SIGN_UP_CARD_NUMBER, cardNumber);
		put(params, PARAM_ENROLL_SOURCE, enrollSource);
		performCustomerSignUp(context, params, listener, errorListener);
	}

	/**
	 * params holds the form's user[...] values as they are to be sent.
	 */
	public static void performCustomerSignUp(Context context, Map<String, String> params, Listener<User> listener,
			ErrorListener errorListener) {
		MyVolley.getRequestQueue().add(
				new SignUpGalberiaRequest<User>(context, params, listener, errorListener, epochTime()));
	}

	/**
	 * Signs up (or in) with the profile and token Facebook gave for this user.
	 */
	public static void performFacebookSignUp(Context context, String firstName, String lastName, String email,
			String birthday, String fbAccessToken, String fbUserId, String gcmToken, String cardNumber,
			Listener<User> listener, ErrorListener errorListener) {
		HashMap<String, String> params = new HashMap<String, String>();
		put(params, SignUpGalberiaRequest.SIGN_UP_FIRST_NAME, firstName);
		put(params, SignUpGalberiaRequest.SIGN_UP_LAST_NAME, lastName);
		put(params, SignUpGalberiaRequest.SIGN_UP_EMAIL_ID, email);
		put(params, SignUpGalberiaRequest.SIGN_UP_BIRTHDAY, birthday);
		put(params, PARAM_FB_ACCESS_TOKEN, fbAccessToken);
		put(params, PARAM_FB_UID, fbUserId);
		put(params, SignUpGalberiaRequest.SIGN_UP_GCM_TOKEN, gcmToken);
		put(params, SignUpGalberiaRequest.SIGN_UP_CARD_NUMBER, cardNumber);
		performCustomerSignUp(context, params, listener, errorListener);
	}

	/**
	 * Asks the server to mail a password reset to the address. The listener gets the raw body.
	 */
	public static void sendPassword(String email, Listener<String> listener, ErrorListener errorListener) {
		MyVolley.getRequestQueue().add(
				new ForgotPasswordRequest<String>(email, listener, errorListener, epochTime()));
	}
}
