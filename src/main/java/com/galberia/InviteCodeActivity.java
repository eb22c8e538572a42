/*
 * Lets the user enter an invite code and sends it as an invite_code user update through the shared
 * Volley queue. submitInviteCode checks for non-blank input and connectivity and shows a progress
 * dialog; whichever callback runs dismisses it and shows a result dialog. Success leads home on
 * OK, while failure shows the server's message through getErrorMsg. The back key is consumed, so
 * the screen is left only through skip or a successful submit.
 */
package com.galberia;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galberia.application.Analytic;
import com.galberia.application.MyVolley;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.User;
import com.galberia.requests.UpdateUserRequest;
import com.galberia.requests.VolleyErrorHelper;
import com.galberia.services.Dialogs;
import com.galberia.utilities.Alert;
import com.galberia.utilities.Util;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class InviteCodeActivity extends BaseActivity {

	protected EditText inviteCodeInput;
	protected Dialogs dialogs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_code);
		dialogs = new Dialogs(this);
		inviteCodeInput = (EditText) findViewById(R.id.edittext_invite_code);
	}

	@Override
	protected View addBottomBar() {
		return null;
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytic.sendFirebaseAnalyticsEvent(getString(R.string.ga_screen_inviteCode), null);
	}

	protected void showMessage(String title, String message) {
		dialogs.showDialog(message, title);
	}
	
	/**
	 * CLEAR_TOP brings an existing home instance forward by clearing the activities above it;
	 * finish also closes this screen.
	 */
	protected void goHome(){
		final Intent homeIntent = new Intent(getString(R.string.INTENT_HOME));
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(homeIntent);
		finish();
	}
	
	/**
	 * Only OK with doGoToHome set leaves the screen; cancelling, or OK after an error, keeps the
	 * user here to retry.
	 */
	protected void showResultDialog(String title, String message, final boolean doGoToHome) {
		dialogs.showDialog(title, message, false, new Dialogs.DialogListner() {

			@Override
			public void onOkListner(String enteredText) {
				if (doGoToHome) {
					goHome();
				}
			}

			@Override
			public void onCancelListner() {

			}
		});
	}

	protected void submitInviteCode() {
		Response.Listener<User> invitationListener = new Response.Listener<User>() {
			@Override
			public void onResponse(User user) {
				dismissProgressDialog();
				showResultDialog(getString(R.string.str_success), getString(R.string.str_invite_code_success), true);
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Prefers the raw response body decoded as UTF-8. When there is no network
				// response or decoding throws, it falls back to VolleyErrorHelper's message. Stack
				// traces print only in non-release builds.
				dismissProgressDialog();
				String errorMessage = null;
				try {
					String responseBody = null;
					if (error.networkResponse != null) {
						responseBody = new String(error.networkResponse.data, "utf-8");
					}
					errorMessage = responseBody;
				} catch (Exception e) {
					if (!GalberiaApplication.getAppliation().isRelease()) {
						e.printStackTrace();
					}
				}
				if (errorMessage == null) {
					errorMessage = VolleyErrorHelper.getMessage(error, InviteCodeActivity.this);
				}
				showResultDialog(getString(R.string.str_Error), getErrorMsg(errorMessage), false);
			}
		};
		HashMap<String, String> params = new HashMap<String, String>();
		// The trimmed input must be non-empty: a blank code shows an error and sends nothing, and
		// being offline shows the connectivity alert instead of sending.
		if (inviteCodeInput != null && inviteCodeInput.getText().toString().trim().length() > 0) {
			if (Util.hasInternetAccess(this)) {
				showProgressDialog("", getString(R.string.str_verifying_invite), false);
				UpdateUserRequest.putParamInMap("invite_code", inviteCodeInput.getText().toString().trim(), params);
				MyVolley.getRequestQueue().add(new UpdateUserRequest<User>(this, params, invitationListener, errorListener, String.valueOf(System.currentTimeMillis()), null));
			} else {
				Alert.showAlertView(this);
			}
		} else {
			showMessage(getString(R.string.str_Error), getString(R.string.info_text_blank_invite_code));
		}
	}
	
	@Override
	protected String getErrorMsg(String errorMessage){
		try {
			JSONArray jObject = new JSONArray(errorMessage);
			if (jObject.length() > 0) {
				errorMessage = jObject.get(0).toString();
			}
		} catch (JSONException exJson) {
			if (!GalberiaApplication.getAppliation().isRelease()) {
				exJson.printStackTrace();
			}
		}
		return errorMessage;
	}

	public void onClickHandler(View clickedView) {
		Util.hideKeypad(this, clickedView);
		if (clickedView.getId() == R.id.btn_submit) {
			submitInviteCode();
		} else if (clickedView.getId() == R.id.invite_code_btn_skip) {
			goHome();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming back keeps the user on this step until they submit or skip.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
