package com.galberia.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.galberia.BaseActivity;
import com.galberia.R;
import com.galberia.application.Analytic;
import com.galberia.models.User;
import com.galberia.utilities.GalberiaLogin;
import com.galberia.utilities.Util;

/**
 * This activity is used by SDK consumers for authenticating their users. The end user will be presented with the options
 * for logging in or signing up with Galberia, or signing up with Facebook through {@link FacebookActivity}.
 */
@Deprecated
public class GalberiaLoginActivity extends BaseActivity
{
	/**
	 * Three panels, of which at most one should be visible at a time; onBackPressed reads their
	 * visibility to decide where Back goes.
	 */
	protected View homeView;
	protected View loginView;
	protected View signUpView;

	/**
	 * Created in performDefaultAction, so it is null until onCreate has run.
	 */
	protected GalberiaLogin	galberiaLogin;	// Class responsible for authentication

	/*
	 * Called after a successful login
	 */
	protected void finishFacebookSignup()
	{
		// By default, use with Result OK with a null intent.
		if(startSignupFacebookActivity(8888))
			setResult(Activity.RESULT_OK);

		// The activity finishes whether or not the signup activity started; RESULT_OK is set only
		// when it did.
		finish();
	}
	
	/**
	 * Shows the given UI Panel and hides the others.
	 * 
	 * @param view - Any one of the three panel (Home, Login, Signup).
	 */
	protected void showSection(View view)
	{
		// All three panels are hidden first, so passing any one of them leaves exactly that one
		// visible.
		loginView.setVisibility(View.GONE);
		signUpView.setVisibility(View.GONE);
		homeView.setVisibility(View.GONE);

		view.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Login the user with Facebook.
	 */
	protected void loginWithFacebook()
	{
		showProgressDialog(null, getString(R.string.str_FetchingData), false);

		// Replaces any earlier listener. Only a successful login moves on; a failure does nothing
		// here.
		galberiaLogin.setOnLoginFinishListener(new GalberiaLogin.OnLoginPerformed()
		{
			@Override
			public void onLoginSuccess(User currentUser)
			{
				finishFacebookSignup();
			}

			@Override
			public void onLoginFailure(String errorMessage) {}
		});
		
		startFacebookActivity();
	}

	/**
	 * Called when the Facebook signup succeeded. This method can be overriden by the callers in case they need to 
	 * fork the logic of next view from the Authentication (for Facebook only).
	 * 
	 * @param signedInUser - The current signed in user object.
	 */
	@Override
	protected void onGalberiaFBSignUpSuccess(User signedInUser)
	{
		/*
		 * Send the result with RESULT_OK. For a new Facebook signup, send back a boolean
		 * indicating that it is a fresh signup.
		 */
		if(signedInUser.isNewFacebookSignUp())
		{
			Intent intent = new Intent();
			// The caller reads this extra to tell a new Facebook signup from a returning user.
			intent.putExtra("EXTRA_Intent_From_Invite_Code", true);
			setResult(Activity.RESULT_OK, intent);
		}
		else
			setResult(Activity.RESULT_OK);

		finish();
	}

	@Override
	protected boolean finishOnAuthFail()
	{
		return false;
	}

	@Override
	protected View addBottomBar()
	{
		return null;
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();

		// Log screen status > Send it to Firebase Analytics
		Analytic.sendFirebaseAnalyticsEvent(getString(R.string.ga_Screen_Login), null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// 8888 has to match the request code used in startFacebookActivity and
			// finishFacebookSignup. resultCode is not checked on this path.
			case 8888:
				
				signupWithFacebook(data != null ? data.getExtras() : null, 8888);
				break;

			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back from the login or signup panel goes to the home panel. Back from home leaves the
		// activity.
		if(loginView.getVisibility() == View.VISIBLE || signUpView.getVisibility() == View.VISIBLE)
			showSection(homeView);
		else
			super.onBackPressed();
	}
		
	/**
	 * Handle the events which are published on button clicks.
	 */
	public void onclick_Handler(View view)
	{
		if (view.getId() == R.id.LoginHome_BTN_FBSignUp)
		{
			loginWithFacebook();
		}
		else if (view.getId() == R.id.LoginHome_BTN_CreateAccount)
		{
			// Has the same effect as showSection(signUpView), then moves focus and the keypad into
			// the panel.
			signUpView.setVisibility(View.VISIBLE);
			homeView.setVisibility(View.GONE);
			loginView.setVisibility(View.GONE);

			// Clearing the old focus first lets requestFocus move into the newly shown panel.
			if(getCurrentFocus() != null)
				getCurrentFocus().clearFocus();

			// Focus on the view.
			signUpView.requestFocus(View.FOCUS_DOWN);
			Util.showKeypad(this, signUpView);
		}
		else if (view.getId() == R.id.LoginHome_BTN_LoginExistingAccnt
				|| view.getId() == R.id.LoginHome_btn_AlreadyAccntSignIn)
		{
			loginView.setVisibility(View.VISIBLE);
			signUpView.setVisibility(View.GONE);
			homeView.setVisibility(View.GONE);

			if(getCurrentFocus() != null)
				getCurrentFocus().clearFocus();
				
			// Perform the focus action first
			loginView.requestFocus(View.FOCUS_DOWN);
			Util.showKeypad(this, loginView);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Subclasses that override performDefaultAction still have to assign homeView, loginView,
		// signUpView and galberiaLogin, because the other methods use them without null checks.
		performDefaultAction();
	}
	
	/*
	 * Perform the default task, which is supposed to be performed within Login/SignUp Activity.
	 */
	protected void performDefaultAction()
	{
		// Set the Layout
		setContentView(R.layout.activity_login_signup);

		// Find views
		homeView = findViewById(R.id.LoginSignup_VIEW_Home);
		loginView = findViewById(R.id.LoginSignup_VIEW_Login);
		signUpView = findViewById(R.id.LoginSignup_VIEW_SignUp);

		// Create an object of GalberiaLogin for this session
		galberiaLogin = new GalberiaLogin(this);
		
		// Hide the keyboard on the home screen.
		Util.hideKeypad(this, homeView);
	}
	
	/**
	 * Starts a corresponding activity to login the user using Facebook.
	 */
	protected void startFacebookActivity()
	{
		Intent intention = new Intent(this, FacebookActivity.class);
		// The result comes back to onActivityResult under request code 8888.
		startActivityForResult(intention, 8888);				
	}

	/**
	 * Invoke signup flow for signing up the user. Finishes this activity if it could not be started.
	 * 
	 * @param requestCode - Used to demultiplex call source
	 */
	@Override
	protected boolean startSignupFacebookActivity(int requestCode)
	{
		boolean status = super.startSignupFacebookActivity(requestCode);

		// On failure this activity is finished here, before the caller sees false.
		if(!status)
			finish();

		return status;
	}
}
