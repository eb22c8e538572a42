package com.galberia.base;

import android.content.Intent;
import android.os.Bundle;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galberia.BaseRedeemAnimationActivity;
import com.galberia.R;
import com.galberia.models.CheckinDetails;
import com.galberia.models.RedeemInfo;
import com.galberia.models.UserReward;
import com.galberia.utilities.Alert;
import com.galberia.utilities.CardGalberiaUtility;
import com.galberia.utilities.Util;
import com.galberia.views.PointBaseCardView;

import java.util.ArrayList;

public class GalberiaRedeemAnimationPointBased extends BaseRedeemAnimationActivity
{
	/** Layout : activity_galberia_animation */
	protected PointBaseCardView pointCardView = null;
	/**
	 * Stays null when the checkin request fails; it is passed to the card view either way.
	 */
	protected ArrayList<CheckinDetails> checkins = null;
	protected double pointsToRedeem = 0;
	protected boolean rewardIntent;
	protected long redeemableId = 0;
	protected long rewardId = 0;
	/** Set when this class's performDefaultAction requests the checkins and redeems in their callback. */
	private boolean redeemAfterCheckins = false;

	protected void startRedeem()
	{
		// On the points path rewardId is 0 and redeemableId comes from the intent.
		cardUtility.startRedeemProcess(pointsToRedeem, redeemableId, rewardId, rewardIntent, new CardGalberiaUtility.OnRedeemCompleted()
		{
			@Override
			public void hasRedeemFailed(int errorCode, String errorMessage)
			{
				Util.showNeedHelpDialog(GalberiaRedeemAnimationPointBased.this, errorMessage);
			}

			@Override
			public void hasRedeemSucceeded(RedeemInfo redeemInfo)
			{
				/*
				 * Set a listener to perform final details (Sound, Open Next Activity, IF etc) after animation is done
				 */
				pointCardView.setPointCardAnimationListener(new PointBaseCardView.OnCardAnimationListener()
				{	
					@Override
					public void hasAnimationCompleted()
					{
						// Play the sound
						soundPlayer.playSound(soundId);
						
						// Consume the Redeem for the badges satisfied by the user.
						consumeRedeemBadges(rewardIntent);

						// Open the Next screen - Post Animation
						openPostAnimation();
						// Finishing right after starting the next screen keeps Back from returning
						// to this animation.
						finish();
					}
				});
				
				// Fractional points are truncated for the animation, for example 2.5 becomes 2.
				pointCardView.setRedeemAnimation((int) pointsToRedeem);
				app.getCurrentUser().setRedeemInfo(redeemInfo);
			}
		});
	}

	protected void checkInternetAndRedeem()
	{
		if (Util.hasInternetAccess(this))
			startRedeem();
		else
		{
			// Without internet access an alert is shown and the activity closes without redeeming.
			Alert.showAlertView(this);
			finish();
		}
	}

	protected void readIntentExtras()
	{
		pointCardView.setCheckinsArray(checkins);
		
		rewardIntent = getIntent().getBooleanExtra(getString(R.string.str_reward_intent), false);

		if (rewardIntent)
		{
			UserReward userReward = (UserReward) getIntent().getSerializableExtra(getString(R.string.str_extra_serializable_reward));
			
			// A null amount keeps pointsToRedeem at 0. An empty or non-numeric string throws
			// NumberFormatException.
			if(userReward.getDiscountAmount() != null)
				pointsToRedeem = Double.parseDouble(userReward.getDiscountAmount());

			redeemableId = userReward.getRedeemableId();
			rewardId = userReward.getId();
		}
		else
		{
			// A missing extra defaults to 0, and the int is widened to double here and to long
			// below.
			pointsToRedeem = getIntent().getIntExtra("PointsToRedeem", 0);
			redeemableId = getIntent().getIntExtra("RedeemableId", 0);
			rewardId = 0;
		}
	}

	protected void openPostAnimation()
	{
		Intent intent = new Intent(getString(R.string.INTENT_REDEEM_POST_ANIMATION));
		startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		performDefaultAction();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		// Without the checkin request of performDefaultAction, the redeem starts here.
		if (!redeemAfterCheckins)
			checkInternetAndRedeem();
	}
	
	protected void performDefaultAction()
	{
		// Set the Layout
		setContentView(R.layout.activity_galberia_animation);
		// Has to be set before the checkin callbacks run, because readIntentExtras uses it.
		pointCardView = (PointBaseCardView) findViewById(R.id.cardView);

		/*
		 * Request Checkin information from Server, and once that is received (or failed)
		 * read the redeem details from the intent and redeem if internet access is available.
		 */
		redeemAfterCheckins = true;
		CheckinDetails.getCheckins(this, new Response.Listener<ArrayList<CheckinDetails>>()
		{
			@Override
			public void onResponse(ArrayList<CheckinDetails> response)
			{
				checkins = response;
				readIntentExtras();
				checkInternetAndRedeem();
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				checkins = null;
				readIntentExtras();
				checkInternetAndRedeem();
			}
		});
	}
}
