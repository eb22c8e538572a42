package com.galberia.base;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galberia.BaseRedeemAnimationActivity;
import com.galberia.R;
import com.galberia.application.MyVolley;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.RedeemInfo;
import com.galberia.models.UserReward;
import com.galberia.requests.CustomVolleyError;
import com.galberia.requests.GalberiaRedemptionRequest;
import com.galberia.utilities.Util;
import com.galberia.views.GalberiaBaseCardView;

import java.util.HashMap;
import java.util.Map;

/**
 * Redeem Animation Screen.
 * <p>
 * Sends the redeem request to the server (for a Reward or for points), then plays the card
 * animation and opens the post-redeem screen.
 * <p>
 * For any custom view or sequence of action, override the methods specifically. Also, change
 * in the animation can be done here.
 *
 * @attr layout: activity_redeem_animation
 */
public class GalberiaRedeemAnimationPagePunchBased extends BaseRedeemAnimationActivity
{
	/**
	 * Names of the POST parameters in the redeem request.
	 */
	private static final String POINTS_TO_REDEEM  	= "redeemed_points";
	private static final String REDEEMABLE_ID     	= "redeemable_id";
	private static final String REWARD_ID				 						 = "reward_id";
	private static final String BUSINESS_ID							 = "business_id";
	private static final String LOCATION_ID						 = "location_id";
	private static final String LATITUDE				= "latitude";
	private static final String LONGITUDE							= "longitude";
	private static final String LOCATION_ACCURACY	 = "gps_accuracy";
	private static final String ADDITIONAL_PROPERTIES	= "additional_properties";
	
	protected View cardView = null;
	protected RelativeLayout cardParent;
	protected ImageView cashRegisterView = null;
	protected RedeemInfo redeemInfo;
	/**
	 * Read in onPostCreate from the intent. It is false when the extra is absent, which selects
	 * the points path.
	 */
	protected boolean rewardIntent;  // If the intent is a Redeem process / Checkin Process
	protected UserReward reward; // Reward Object, which might be redeemed / checkin.

	/**
	 * Places values in the post parameters, only if the values exist.
	 * 
	 * @param key - Server slot name
	 * @param value - Value to be inserted
	 * @param mappedParams - Post paramters
	 */
	private void putParamInMap(String key, String value, Map<String, String> mappedParams)
	{
		// Null values are left out, so the key does not appear in the request. Empty strings are
		// still added.
		if (value != null)
			mappedParams.put(key, value);
	}

	/**
	 * Sends a request to the server for redeeming points.
	 */
	protected void requestRedemption()
	{
		// reward is only set on the reward path, so here it is normally null and only location
		// fields are sent.
		Map<String, String> params = buildRedeemParams(reward);

		Response.Listener<RedeemInfo> successCallback = new Response.Listener<RedeemInfo>()
		{
			@Override
			public void onResponse(RedeemInfo response)
			{
				// Stored before the animation starts, because onAnimationEnd stores it on the user
				// again before leaving.
				redeemInfo = response;

				// Consume the Redeem for the badges satisfied by the user.
				consumeRedeemBadges(rewardIntent);

				// Add it in Application context, which would be even more useful for the next screen
				GalberiaApplication.getAppliation().getCurrentUser().setRedeemInfo(redeemInfo);

				playCardAnimation();
			}
		};

		Response.ErrorListener errorCallback = new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				String msg = Util.getErrorMsg(new CustomVolleyError(error).getErrorMessage());

				if (msg == null)
					msg = getString(R.string.str_RedemptionFailed);

				Util.showNeedHelpDialog(GalberiaRedeemAnimationPagePunchBased.this, msg);
			}
		};

		// The last argument is the current time in milliseconds as a string, so it differs between
		// calls.
		GalberiaRedemptionRequest<RedeemInfo> redeemRequest = new GalberiaRedemptionRequest<RedeemInfo>(this, params,
				successCallback, errorCallback, String.valueOf(System.currentTimeMillis()));

		// Add the request to queue for execution
		MyVolley.getRequestQueue().add(redeemRequest);
	}

	/**
	 * Sends a request to the server for redeeming the given reward.
	 */
	protected void redeemReward(UserReward reward)
	{
		Map<String, String> params = buildRedeemParams(reward);

		Response.Listener<RedeemInfo> successCallback = new Response.Listener<RedeemInfo>()
		{
			@Override
			public void onResponse(RedeemInfo response)
			{
				redeemInfo = response;

				// Add it in Application context, which would be even more useful for the next screen
				GalberiaApplication.getAppliation().getCurrentUser().setRedeemInfo(redeemInfo);

				playCardAnimation();
			}
		};

		Response.ErrorListener errorCallback = new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				String msg = Util.getErrorMsg(new CustomVolleyError(error).getErrorMessage());

				if (msg == null)
					msg = getString(R.string.str_RedemptionFailed);

				Util.showNeedHelpDialog(GalberiaRedeemAnimationPagePunchBased.this, msg);
			}
		};

		GalberiaRedemptionRequest<RedeemInfo> redeemRequest = new GalberiaRedemptionRequest<RedeemInfo>(this, params,
				successCallback, errorCallback, String.valueOf(System.currentTimeMillis()));

		// Add the request to queue for execution
		MyVolley.getRequestQueue().add(redeemRequest);
	}
	
	/**
	 * Default function used for getting the last known location.
	 * 
	 * @return GPS location
	 */
	protected Location getLastLocation()
	{
		// May return null; buildRedeemParams then leaves out all three location fields.
		return GalberiaApplication.getAppliation().getLocation();
	}

	/**
	 * Build post-parameters for the redeem request.
	 * <p>
	 * In case of any change in the slot name or its redeem behavior, override the method in class
	 * extending this and place proper values there. When the redeem request is built, post parameters
	 * are taken from this method.
	 * 
	 * @param reward - The reward for which the redemption is requested.
	 * 
	 * @return Post parameters
	 */
	protected Map<String, String> buildRedeemParams(UserReward reward)
	{
		Map<String, String> postParams = new HashMap<String, String>();

		Location lastKnownLocation = getLastLocation();

		if (lastKnownLocation != null)
		{
			// Accuracy is scaled and truncated, for example 20.0 m becomes 21 (21.8 truncated).
			int gpsAccuracy = (int)(1.09f * (lastKnownLocation.getAccuracy()));
			putParamInMap(LATITUDE, String.valueOf(lastKnownLocation.getLatitude()), postParams);
			putParamInMap(LONGITUDE, String.valueOf(lastKnownLocation.getLongitude()), postParams);
			putParamInMap(LOCATION_ACCURACY, String.valueOf(gpsAccuracy), postParams);
		}

		// Location ID, if known
		if (locationId != null)
			putParamInMap(LOCATION_ID, locationId, postParams);

		/*
		 * If the redemption is being done with a Reward, send its discount value and its ID.
		 */
		if (reward != null)
		{
			// The discount is passed through Double, so "5" is sent as "5.0". A non-numeric value
			// throws NumberFormatException. The reward ID is sent even when the discount is empty.
			if (!TextUtils.isEmpty(reward.getDiscountAmount()))
				putParamInMap(POINTS_TO_REDEEM, String.valueOf(Double.valueOf(reward.getDiscountAmount())), postParams);

			// Unique ID for the reward
			putParamInMap(REWARD_ID, String.valueOf(reward.getId()), postParams);
		}

		return postParams;
	}
	
	/**
	 * Plays the Card animation. At the end of the animation, opens the post-redeem screen.
	 */
	protected void playCardAnimation()
	{
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_redeem_translate);
		// The listener hides the card, plays the sound and opens the next screen when the
		// animation ends.
		animation.setAnimationListener(animationListener);
		// Raises the card above its siblings so it is drawn over the cash register image while it
		// moves.
		cardParent.bringToFront();

		// Start the animation
		cardParent.startAnimation(animation);
	}
	
	protected Animation.AnimationListener animationListener = new Animation.AnimationListener()
	{
		@Override
		public void onAnimationEnd(Animation animation)
		{
			cardParent.setVisibility(View.GONE);

			// A soundId of 0 means no sound is loaded, so playback is skipped.
			if (soundId != 0)
				soundPlayer.playSound(soundId);

			cashRegisterView.setBackgroundResource(R.drawable.cash_register_closed);

			GalberiaApplication.getAppliation().getCurrentUser().setRedeemInfo(redeemInfo);
			
			// Also finishes this activity.
			launchPostRedeemScreen();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {}

		@Override
		public void onAnimationStart(Animation animation)
		{
			cardParent.bringToFront();
		}
	};
	
	/**
	 * This is called on successful completion of redeem animation. By default, this leads to the next screen
	 * and finishes this one.
	 */
	protected void launchPostRedeemScreen()
	{
		// Launch the next screen
		Intent intent = new Intent(getString(R.string.INTENT_REDEEM_POST_ANIMATION));
		startActivity(intent);

		finish();		
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Has to run before setContentView in performDefaultAction. Requesting a window feature
		// after the content is added throws.
		this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		
		performDefaultAction();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		// The request is sent here rather than in onCreate, so the views from performDefaultAction
		// already exist when a response triggers playCardAnimation.
		rewardIntent = getIntent().getBooleanExtra(getResources().getString(R.string.str_reward_intent), false);

		if (rewardIntent)
		{
			reward = (UserReward) getIntent().getSerializableExtra(getResources().getString(R.string.str_extra_serializable_reward));
			// If the extra is missing, reward is null and the request carries only location
			// fields.
			redeemReward(reward);
		}
		else
			requestRedemption();
	}
	
	/**
	 * Default action which would be performed by the Activity subclasses.
	 */
	protected void performDefaultAction()
	{
		// Set the Layout
		setContentView(R.layout.activity_redeem_animation);

		// Find Views
		cashRegisterView = (ImageView) findViewById(R.id.RedeemAnimation_iv_CashRegister);
		cardView = new GalberiaBaseCardView(this).getGalberiaCardView(7);
		cardParent = (RelativeLayout) findViewById(R.id.RedeemAnimation_rl_CardParent);
		// The card is built in code and placed in cardParent, which is the view that gets
		// animated.
		cardParent.addView(cardView);
	}
}
