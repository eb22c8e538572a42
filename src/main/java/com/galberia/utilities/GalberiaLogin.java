/*
 * Runs login, sign-up, Facebook sign-up and password-reset requests through GalberiaLoginService
 * while a progress dialog is shown, then reports the outcome to a registered callback. Each
 * request method builds a Volley success listener and error listener, shows the dialog, and hands
 * both listeners to the service. Each listener dismisses the dialog before doing anything else.
 * For login and sign-up, CustomVolleyError turns an error into a message, and loginFailed
 * normalises it before it reaches OnLoginPerformed.onLoginFailure. Register with
 * setOnLoginFinishListener before starting a request, because results are dropped while
 * mOnLoginPerformed is null. The dialog style is fixed for each instance by a boolean resource
 * read in the constructor.
 */
package com.galberia.utilities;

import com.selnonex.piefivepizza.utillity.CustomSpinKitDialogUtility;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.galberia.R;
import com.galberia.application.GalberiaApplication;
import com.galberia.facebook.FacebookUser;
import com.galberia.models.User;
import com.galberia.requests.CustomVolleyError;
import com.galberia.requests.VolleyErrorHelper;
import com.galberia.services.DeviceResourceHandler;
import com.galberia.services.JSONParser;
import com.galberia.services.GalberiaLoginService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one context, one dialog reference and one login callback, so overlapping requests on the
 * same instance share the same dialog and the same callback.
 */
public class GalberiaLogin
{
	/** The app context. */
	protected Context context;
	/** The on login perfomed. */
	public OnLoginPerformed mOnLoginPerformed;
	/** The dev res manager. */
	public DeviceResourceHandler mDevResManager;
	/**
	 * Set once in the constructor and used only by logout.
	 */
	protected GalberiaApplication galberiaApplication;
	/**
	 * Used only when spinKitEnabled is false; it is replaced on each show and still points at the
	 * last dialog after that dialog is dismissed.
	 */
	protected ProgressDialog progressDialog = null;
	/** The Constant LOGIN_REQUEST_CODE. */
	public static final int LOGIN_REQUEST_CODE = 23456;
	/**
	 * Read once from the showSpinkitDialog resource; it chooses which dialog showProgressDialog
	 * opens and which one dismissProgressDialog closes.
	 */
	protected boolean spinKitEnabled;

	public GalberiaLogin(Context context)
	{
		this.context = context;
		spinKitEnabled = context.getResources().getBoolean(R.bool.showSpinkitDialog);
		// The application context must be a GalberiaApplication, or this cast throws.
		galberiaApplication = (GalberiaApplication) this.context.getApplicationContext();
		// Supplies the stored "GCM_TOKEN" value that the login and sign-up requests send.
		mDevResManager = DeviceResourceHandler.getInstance(this.context);
	}

	/**
	 * Clear fb session.
	 *
	 * @param activity
	 *            the activity
	 */
	public static void clearFBSession(Activity activity)
	{
		// Any exception, including one from a null current user, is caught and printed only
		// outside release builds.
		try
		{
			// Logs out of the Facebook SDK only when the current app user is a Facebook user and
			// an SDK access token exists; in every other case nothing happens.
			if (GalberiaApplication.getAppliation().getCurrentUser().isFbUser() && AccessToken.getCurrentAccessToken() != null) LoginManager.getInstance().logOut();
		}
		catch (Exception e)
		{
			if (!GalberiaApplication.getAppliation().isRelease()) e.printStackTrace();
		}
	}

	/**
	 * Show progress dialog.
	 *
	 * @param title
	 *            the title
	 * @param message
	 *            the message
	 * @param cancelable
	 *            whether the dialog can be cancelled
	 */
	protected void showDefaultProgressDialog(String title, String message, boolean cancelable)
	{
		// Closes any dialog that is already open, so repeated calls do not stack dialogs.
		dismissProgressDialog();
		try
		{
			// Shows an indeterminate dialog; any exception from show is swallowed, which leaves no
			// new dialog and leaves progressDialog unchanged.
			progressDialog = ProgressDialog.show(context, title, message, true, cancelable);
		}
		catch (Exception e)
		{
			if (!GalberiaApplication.getAppliation().isRelease()) e.printStackTrace();
		}
	}

	protected void showProgressDialog(String title, String message, boolean cancelable)
	{
		// Only the default dialog uses the title and message.
		if (spinKitEnabled) showSpinKitProgressDialog(title, message, cancelable);
		else
			showDefaultProgressDialog(title, message, cancelable);
	}

	protected void showSpinKitProgressDialog(String title, String message, boolean cancelable)
	{
		dismissProgressDialog();
		// Neither the title nor the message is passed to the spin-kit dialog.
		CustomSpinKitDialogUtility.showSpinKitDialog(context, cancelable, true);
	}

	/**
	 * Dismiss progress dialog.
	 */
	protected void dismissProgressDialog()
	{
		try
		{
			// The branch follows spinKitEnabled, not which dialog is actually open, so it relies
			// on the flag staying fixed between show and dismiss; only the constructor sets the
			// flag.
			if (spinKitEnabled)
			{
				CustomSpinKitDialogUtility.hideSpinKitDialog();
			}
			else if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
		}
		catch (Exception e)
		{
			if (!GalberiaApplication.getAppliation().isRelease()) e.printStackTrace();
		}
	}

	/**
	 * Connect with facebook.
	 *
	 * @param bundle
	 *            the bundle
	 */
	public void connectWithFacebook(Bundle bundle)
	{
		// The bundle must hold a FacebookUser under the key from the facebook_user string
		// resource; otherwise fbUser is null and the sign-up call below throws.
		FacebookUser fbUser = (FacebookUser) bundle.getSerializable(GalberiaApplication.getAppliation().getString(R.string.facebook_user));
		Listener<User> listener = new Listener<User>()
		{

			@Override
			public void onResponse(User user)
			{
				dismissProgressDialog();
				if (mOnLoginPerformed != null) mOnLoginPerformed.onLoginSuccess(user);
			}
		};
		ErrorListener errorListener = new ErrorListener()
		{

			@Override
			public void onErrorResponse(VolleyError error)
			{
				dismissProgressDialog();
				// Unlike the other request methods, this path reports nothing when no callback is
				// registered. On an internal failure it calls loginFailed(null), which turns into
				// the generic login-failed string.
				if (mOnLoginPerformed != null)
				{
					try
					{
						String errorMessage = new CustomVolleyError(error).getErrorMessage();
						loginFailed(errorMessage);
					}
					catch (Exception e)
					{
						if (!GalberiaApplication.getAppliation().isRelease()) e.printStackTrace();
						loginFailed(null);
					}
				}
			}
		};
		// The dialog is not cancelable, so it stays open until one of the listeners dismisses it.
		showProgressDialog(null, context.getString(R.string.str_logging_in), false);
		// Also forwards the optional "card_number" string from the same bundle; Bundle.getString
		// gives null when that key is absent.
		GalberiaLoginService.performFacebookSignUp(context, fbUser.getFirstName(), fbUser.getLastName(), fbUser.getEmail(), fbUser.getBirthDay(),
		        fbUser.getFbAccessToken(), fbUser.getUserId(), mDevResManager.getDataFromSharedPref("GCM_TOKEN"),
		        bundle.getString("card_number"), listener, errorListener);
	}

	/**
	 * Login failed.
	 *
	 * @param errorMessage
	 *            the error message
	 */
	public void loginFailed(String errorMessage)
	{
		// The message is expected to be a JSON object that either wraps a field map under "errors"
		// or is the field map itself, with each field mapping to an array of messages. Plain text
		// fails to parse and is passed on unchanged.
		if (errorMessage == null) errorMessage = context.getString(R.string.str_login_failed_try_again);
		try
		{
			JSONObject jsonErrors;
			JSONArray jsonArray;
			String key;
			if (new JSONObject(errorMessage).has("errors"))
				jsonErrors = new JSONObject(errorMessage).getJSONObject("errors");
			else
				jsonErrors = new JSONObject(errorMessage);

			// Only the first message of each field is kept, and each key overwrites the previous
			// result, so with several fields the last key the iterator returns wins. For example,
			// {"errors":{"email":["has already been taken"]}} yields Util.getCamelCase("email") +
			// " has already been taken".
			Iterator<?> keys = jsonErrors.keys();
			while (keys.hasNext())
			{
				key = (String) keys.next();
				jsonArray = jsonErrors.getJSONArray(key);
				errorMessage = jsonArray.getString(0);
				// Messages under the "base" key, and messages that already contain their field
				// name, are kept as they are.
				if (!key.equalsIgnoreCase("base"))
					if (!errorMessage.toLowerCase().contains(key.toLowerCase()))
					{
						errorMessage = Util.getCamelCase(key) + " " + errorMessage;
					}
			}
		}
		catch (Exception e)
		{
			// If parsing fails partway, errorMessage keeps whatever it held last: either the raw
			// string or the last extracted message.
			e.printStackTrace();
		}
		// No dialog is dismissed here; the error listeners close it before calling this method.
		if (mOnLoginPerformed != null) mOnLoginPerformed.onLoginFailure(errorMessage);
	}

	/**
	 * Perform customer sign up.
	 *
	 * @param firstName
	 *            the first name
	 * @param lastName
	 *            the last name
	 * @param email
	 *            the email
	 * @param month
	 *            the month
	 * @param year
	 *            the year
	 */
	public void performCustomerSignUp(String firstName, String lastName, String email, String password, String month, String year)
	{
		// This overload and the other performCustomerSignUp overloads funnel into the
		// eight-argument performCustomerSignUpGalberia, passing null for the values they omit.
		performCustomerSignUpGalberia(firstName, lastName, email, password, month, year, null, null);
	}

	public void performCustomerSignUp(String firstName, String lastName, String email, String password, String month)
	{
		// Here year is an empty string rather than the null the other overloads pass.
		performCustomerSignUpGalberia(firstName, lastName, email, password, month, "", null, null);
	}

	/**
	 * Perform customer sign up.
	 *
	 * @param firstName
	 *            the first name
	 * @param lastName
	 *            the last name
	 * @param email
	 *            the email
	 */
	public void performCustomerSignUp(String firstName, String lastName, String email, String password)
	{
		performCustomerSignUpGalberia(firstName, lastName, email, password, null, null, null, null);
	}

	/**
	 * Sends the month and the card number, with year and zip code left null.
	 */
	public void performCustomerSignUpForMigration(String firstName, String lastName, String email, String password, String month, String cardNumber)
	{
		performCustomerSignUpGalberia(firstName, lastName, email, password, month, cardNumber);
	}

	public void performCustomerSignUpGalberia(String firstName, String lastName, String email, String password, String month, String cardNumber)
	{

		performCustomerSignUpGalberia(firstName, lastName, email, password, month, null, null, cardNumber);
	}

	/**
	 * This is the core sign-up path; the three nulls after zipCode fill service parameters this
	 * class never sets. When no error message can be built from the VolleyError, it reports the
	 * connection_lost string.
	 */
	public void performCustomerSignUpGalberia(String firstName, String lastName, String email, String password, String month, String year, String zipCode,
	        String cardNumber)
	{
		Listener<User> listener = new Listener<User>()
		{

			@Override
			public void onResponse(User user)
			{
				dismissProgressDialog();
				if (mOnLoginPerformed != null) mOnLoginPerformed.onLoginSuccess(user);
			}
		};
		ErrorListener errorListener = new ErrorListener()
		{

			@Override
			public void onErrorResponse(VolleyError error)
			{
				dismissProgressDialog();
				try
				{
					String errorMessage = new CustomVolleyError(error).getErrorMessage();
					loginFailed(errorMessage);
				}
				catch (Exception e)
				{
					if (!GalberiaApplication.getAppliation().isRelease()) e.printStackTrace();
					loginFailed(context.getString(R.string.connection_lost));
				}
			}
		};
		showProgressDialog(null, context.getString(R.string.str_logging_in), false);
		GalberiaLoginService.performCustomerSignUp(context, firstName, lastName, email, password, month, year, zipCode, null, null, null,
		        mDevResManager.getDataFromSharedPref("GCM_TOKEN"), cardNumber, listener, errorListener);
	}

	/**
	 * Follows the same flow as the eight-argument version, and also forwards enrollSource through
	 * a different service overload.
	 */
	public void performCustomerSignUpGalberia(String firstName, String lastName, String email, String password, String month, String year, String zipCode,
	        String cardNumber, String enrollSource)
	{
		Listener<User> listener = new Listener<User>()
		{

			@Override
			public void onResponse(User user)
			{
				dismissProgressDialog();
				if (mOnLoginPerformed != null) mOnLoginPerformed.onLoginSuccess(user);
			}
		};
		ErrorListener errorListener = new ErrorListener()
		{

			@Override
			public void onErrorResponse(VolleyError error)
			{
				dismissProgressDialog();
				try
				{
					String errorMessage = new CustomVolleyError(error).getErrorMessage();
					loginFailed(errorMessage);
				}
				catch (Exception e)
				{
					if (!GalberiaApplication.getAppliation().isRelease()) e.printStackTrace();
					loginFailed(context.getString(R.string.connection_lost));
				}
			}
		};
		showProgressDialog(null, context.getString(R.string.str_logging_in), false);
		GalberiaLoginService.performCustomerSignUp(context, firstName, lastName, email, password, month, year, zipCode, null, null, null,
		        mDevResManager.getDataFromSharedPref("GCM_TOKEN"), cardNumber, enrollSource, listener, errorListener);
	}

	/**
	 * Unlike the other sign-up methods, this one sends whatever fields the caller put in params.
	 */
	public void performCustomerSignUpGalberia(Map<String, String> params)
	{
		Listener<User> listener = new Listener<User>()
		{

			@Override
			public void onResponse(User user)
			{
				dismissProgressDialog();
				if (mOnLoginPerformed != null) mOnLoginPerformed.onLoginSuccess(user);
			}
		};
		ErrorListener errorListener = new ErrorListener()
		{

			@Override
			public void onErrorResponse(VolleyError error)
			{
				dismissProgressDialog();
				try
				{
					String errorMessage = new CustomVolleyError(error).getErrorMessage();
					loginFailed(errorMessage);
				}
				catch (Exception e)
				{
					if (!GalberiaApplication.getAppliation().isRelease()) e.printStackTrace();
					loginFailed(context.getString(R.string.connection_lost));
				}
			}
		};
		showProgressDialog(null, context.getString(R.string.str_logging_in), false);
		// This modifies the caller's map: a non-empty stored token is written under
		// "user[gcm_token]" and replaces any value already there. An empty or missing token leaves
		// the map untouched.
		if (!TextUtils.isEmpty(mDevResManager.getDataFromSharedPref("GCM_TOKEN")))
			params.put("user[gcm_token]", mDevResManager.getDataFromSharedPref("GCM_TOKEN"));
		GalberiaLoginService.performCustomerSignUp(context, params, listener, errorListener);
	}

	/**
	 * Perform customer login.
	 *
	 * @param email
	 *            the email
	 * @param password
	 *            the password
	 */
	public void performCustomerLogin(String email, String password)
	{
		// Sends the stored GCM token with the credentials; errors go through loginFailed with the
		// connection_lost fallback, as in sign-up.
		Listener<User> listener = new Listener<User>()
		{

			@Override
			public void onResponse(User user)
			{
				dismissProgressDialog();
				if (mOnLoginPerformed != null) mOnLoginPerformed.onLoginSuccess(user);
			}
		};
		ErrorListener errorListener = new ErrorListener()
		{

			@Override
			public void onErrorResponse(VolleyError error)
			{
				dismissProgressDialog();
				try
				{
					String errorMessage = new CustomVolleyError(error).getErrorMessage();
					loginFailed(errorMessage);
				}
				catch (Exception e)
				{
					if (!GalberiaApplication.getAppliation().isRelease()) e.printStackTrace();
					loginFailed(context.getString(R.string.connection_lost));
				}
			}
		};
		showProgressDialog(null, context.getString(R.string.str_logging_in), false);
		GalberiaLoginService.performCustomerLogin(context, email, password, mDevResManager.getDataFromSharedPref("GCM_TOKEN"), listener,
		        errorListener);
	}

	/**
	 * Unlike the map-based sign-up, this passes the token as a separate argument instead of
	 * inserting it into params.
	 */
	public void performCustomerLogin(HashMap<String, String> params)
	{
		Listener<User> listener = new Listener<User>()
		{

			@Override
			public void onResponse(User user)
			{
				dismissProgressDialog();
				if (mOnLoginPerformed != null) mOnLoginPerformed.onLoginSuccess(user);
			}
		};
		ErrorListener errorListener = new ErrorListener()
		{

			@Override
			public void onErrorResponse(VolleyError error)
			{
				dismissProgressDialog();
				try
				{
					String errorMessage = new CustomVolleyError(error).getErrorMessage();
					loginFailed(errorMessage);
				}
				catch (Exception e)
				{
					if (!GalberiaApplication.getAppliation().isRelease()) e.printStackTrace();
					loginFailed(context.getString(R.string.connection_lost));
				}
			}
		};
		showProgressDialog(null, context.getString(R.string.str_logging_in), false);
		GalberiaLoginService.performCustomerLogin(context, params, mDevResManager.getDataFromSharedPref("GCM_TOKEN"), listener, errorListener);
	}

	/**
	 * Logout.
	 */
	public void logout()
	{
		// Passes the context as an Activity when it is one and null otherwise, so
		// GalberiaApplication.logout must handle both cases.
		if (context instanceof Activity) galberiaApplication.logout((Activity) context);
		else
			galberiaApplication.logout(null);
	}

	/**
	 * Send password.
	 *
	 * @param email
	 *            the email
	 */
	public void sendPassword(String email, final OnActionComplete onActionComplete)
	{
		// onActionComplete must not be null, because both listeners call it without a check. A
		// success response is read as a JSON array and its first string is reported; for example,
		// ["Email sent"] gives "Email sent". If the response is not a JSON array, the raw response
		// is reported instead.
		Listener<String> listener = new Listener<String>()
		{

			@Override
			public void onResponse(String response)
			{
				dismissProgressDialog();
				try
				{
					JSONArray jObj = new JSONArray(response);
					onActionComplete.onSuccess(jObj.getString(0));
				}
				catch (JSONException e)
				{
					onActionComplete.onSuccess(response);
					if (!GalberiaApplication.getAppliation().isRelease()) e.printStackTrace();
				}
			}
		};
		ErrorListener errorListener = new ErrorListener()
		{

			@Override
			public void onErrorResponse(VolleyError error)
			{
				// The error text is cut from VolleyErrorHelper's message by
				// JSONParser.getStringBetweenQuotes; when that yields null, the outcome is
				// reported through the message-less onSuccess.
				String errorMessage = JSONParser.getStringBetweenQuotes(VolleyErrorHelper.getMessage(error, context));
				dismissProgressDialog();
				if (errorMessage != null) onActionComplete.onFailure(errorMessage);
				else
					onActionComplete.onSuccess();
			}
		};
		showProgressDialog(null, context.getString(R.string.str_please_wait), false);
		GalberiaLoginService.sendPassword(email, listener, errorListener);
	}

	/**
	 * Sets the form data.
	 *
	 * @param formMessage
	 *            the new form data
	 */
	public void setFormData(String formMessage)
	{
		// Only shows a short toast with the message; nothing is stored.
		Toast.makeText(context, formMessage, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Sets the on action finish listener.
	 *
	 * @param onActionComplete
	 *            the new on action finish listener
	 */
	public void setOnActionFinishListener(OnActionComplete onActionComplete)
	{

	}

	/**
	 * Sets the on sign up finish listener.
	 *
	 * @param onSignUpPerformed
	 *            the new on sign up finish listener
	 */
	public void setOnLoginFinishListener(OnLoginPerformed onSignUpPerformed)
	{
		// Holds a single callback: a later call replaces the earlier one, and passing null drops
		// all login results.
		mOnLoginPerformed = onSignUpPerformed;
	}

	/**
	 * The listener interface for receiving login results.
	 */
	public interface OnLoginPerformed
	{

		/**
		 * On success.
		 *
		 * @param user
		 *            the customer
		 */
		public void onLoginSuccess(User user);

		/**
		 * On failure.
		 *
		 * @param errorMessage
		 *            the error message
		 */
		public void onLoginFailure(String errorMessage);
	}

	/**
	 * The listener interface for receiving the result of an action.
	 */
	public interface OnActionComplete
	{

		/**
		 * On success.
		 *
		 * @param responseMessage
		 *            the response message
		 */
		public void onSuccess(String responseMessage);

		/**
		 * On failure.
		 *
		 * @param errorMessage
		 *            the error message
		 */
		public void onFailure(String errorMessage);

		/**
		 * Called by sendPassword when its error path yields no extractable text.
		 */
		public void onSuccess();
	}

}
