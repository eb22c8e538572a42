/*
 * Runs a point-based or reward-based redemption. performDefaultAction reads the points, the reward
 * flag, the list flag and an optional UserReward from the intent, and startRedeem passes these to
 * CustomCardGalberiaUtility. On success the RedeemInfo is stored on the current user and the
 * post-animation screen opens; in reward mode the reward badge and stored offer badge counts first
 * drop by one. On failure a non-cancelable dialog offers account history for status 406 or a help
 * email otherwise. onStop cancels redemptionRequest if it is set, and onDestroy dismisses the
 * dialog.
 */
package com.selnonex.piefivepizza;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selnonex.piefivepizza.utilities.CustomCardGalberiaUtility;
import com.selnonex.piefivepizza.utilities.Utils;
import com.galberia.application.GalberiaApplication;
import com.galberia.base.GalberiaRedeemAnimationPointBased;
import com.galberia.models.RedeemInfo;
import com.galberia.models.UserReward;
import com.galberia.requests.RedemptionListRequest;
import com.galberia.utilities.BadgeUtils;
import com.galberia.utilities.CardGalberiaUtility;
import com.galberia.utilities.Util;

import java.util.ArrayList;

public class CustomGalberiaRedeemAnimationPointBased extends
	 GalberiaRedeemAnimationPointBased 
{
	/**
	 * Starts from the "PointsToRedeem" extra (default 0); in reward mode it is replaced by the
	 * reward's discount when that is non-null.
	 */
	private Double mPointsToRedeem = 0.0;
	/**
	 * Stays 0 unless reward mode supplies a UserReward.
	 */
	private long mRewardId = 0;
	
	private RedeemInfo redeemInfo;
	
	/**
	 * Kept as a field so that onDestroy can dismiss it.
	 */
	private Dialog dialog;
	
	/**
	 * When true, the 406 "view code" action does not open account history.
	 */
	private Boolean mIsFromList = false;
	private MyApplication mAppState;
	private UserReward userReward;

	
	protected RelativeLayout redeemRewardsLayout;
	protected RelativeLayout cardParentLayout;
	protected RedemptionListRequest<ArrayList<RedeemInfo>> redemptionRequest;

	/**
	 * Starts the redemption and handles its result.
	 */
	@Override
	protected void startRedeem() {
		// cardUtility and rewardIntent are inherited fields set in performDefaultAction, so that
		// method must run before this one.
		cardUtility.startRedeemProcess(mPointsToRedeem, redeemableId,
				mRewardId, rewardIntent, new CardGalberiaUtility.OnRedeemCompleted() {

					@Override
					public void hasRedeemSucceeded(RedeemInfo redeemInfo) {

						CustomGalberiaRedeemAnimationPointBased.this.redeemInfo = redeemInfo;
						// When rewardIntent is false, the result is stored on the user and the post-animation
						// screen opens. Otherwise the badge counts are lowered first.
						if (!rewardIntent) {
							mAppState.getCurrentUser().setRedeemInfo(redeemInfo);
							showRedeemPostAnimation(redeemInfo);
						} else {

							// Update reward badge icon count
							BadgeUtils.setUserRewardBadgeCount(CustomGalberiaRedeemAnimationPointBased.this, BadgeUtils.getUserRewardBadgeCount(CustomGalberiaRedeemAnimationPointBased.this) - 1);


							// Reduce stored offer badge count
							int totalBadgeCount = Utils.readWriteBadge(CustomGalberiaRedeemAnimationPointBased.this
									, true, 0, GalberiaApplication.getAppliation().getCurrentUser().getUserId(), "SHARED_PREF_BADGE_OFFER");
							// The first call reads the stored offer count and this call writes it
							// back one lower. For example, a stored 3 becomes 2.
							Utils.readWriteBadge(CustomGalberiaRedeemAnimationPointBased.this, false, totalBadgeCount-1
									, GalberiaApplication.getAppliation().getCurrentUser().getUserId(), "SHARED_PREF_BADGE_OFFER");


							CustomGalberiaRedeemAnimationPointBased.this.redeemInfo = redeemInfo;
							mAppState.getCurrentUser().setRedeemInfo(redeemInfo);
							showRedeemPostAnimation(redeemInfo);
							finish();

						}
					}

					// The OK button always finishes the activity. The second button gets the
					// caller's label and action.
					private void showAleartDialogOnError(String title, String message, String positiveButtonLabel, View.OnClickListener positiveBtnAction) {
                        dialog = new Dialog(CustomGalberiaRedeemAnimationPointBased.this);
                        dialog.setContentView(R.layout.dialog_redemption_failure);
                        dialog.setTitle(title);
                        dialog.setCancelable(false);
                        Button buttonOK, buttonHelpORViewCode;
                        buttonOK = (Button) dialog.findViewById(R.id.redemption_btn_ok);
                        buttonHelpORViewCode = (Button) dialog.findViewById(R.id.redemption_btn_help);
                        buttonHelpORViewCode.setText(positiveButtonLabel);

                        TextView tvErrMsg = (TextView) dialog.findViewById(R.id.redemption_tv_errormsg);
                        tvErrMsg.setText(message);

                        buttonOK.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                CustomGalberiaRedeemAnimationPointBased.this.finish();
                            }
                        });

                        buttonHelpORViewCode.setOnClickListener(positiveBtnAction);

                        dialog.show();

                    }

					@Override
					public void hasRedeemFailed(int aStatusCode, String aErrorMessage) {
						String title, aLabel;
						View.OnClickListener ocl=null;
						// Status 406 offers "view code", which opens account history only with
						// network access and not from a list. Other codes offer a help email. Both
						// actions then finish the activity.
						if (aStatusCode == 406) {
							title = getString(R.string.str_Error);
							aLabel = getString(R.string.str_ViewCode);
							ocl = new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (Util.hasInternetAccess(CustomGalberiaRedeemAnimationPointBased.this)) {

										if (!mIsFromList) {
											Intent intent = new Intent(getString(R.string.INTENT_ACCOUNT_HISTORY));
											startActivity(intent);
											dialog.dismiss();
										}
									} else {
										Toast.makeText(CustomGalberiaRedeemAnimationPointBased.this, getString(R.string.no_network_access), Toast.LENGTH_SHORT).show();
									}
									CustomGalberiaRedeemAnimationPointBased.this.finish();
								}
							};
						} else {
							title = getString(R.string.str_Error);
							aLabel = getString(R.string.str_need_help);
							ocl = new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									Util.startEmailActivity(
											CustomGalberiaRedeemAnimationPointBased.this);
									CustomGalberiaRedeemAnimationPointBased.this.finish();
								}
							};
						}

						showAleartDialogOnError(title, aErrorMessage, aLabel, ocl);

					}

				});
			
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}
	
	@Override
	protected void onDestroy() {
		
		// Cleared after dismissing so that the field no longer refers to the dialog.
		if( dialog != null ) {
			dialog.dismiss();
			dialog=null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onStop()
	{	
		// Cancels only a request that is set and not already cancelled.
		if(redemptionRequest != null)
		{	
			if(!redemptionRequest.isCanceled())
			{
				redemptionRequest.cancel();
			}
		}
		super.onStop();
		
	}

	@Override
	protected void performDefaultAction() {
		setContentView(R.layout.activity_galberia_animation);
		// The cast requires the app's Application class to be MyApplication.
		mAppState = (MyApplication)getApplicationContext();
		mPointsToRedeem = getIntent().getDoubleExtra("PointsToRedeem", 0);
		redeemRewardsLayout = (RelativeLayout) findViewById(R.id.layout_redeem_rewards);
		// The key for the reward flag comes from a string resource; the flag defaults to false.
		rewardIntent=getIntent().getBooleanExtra(getString(R.string.str_reward_intent), false);
		cardUtility = new CustomCardGalberiaUtility(CustomGalberiaRedeemAnimationPointBased.this);
		mIsFromList = getIntent().getBooleanExtra("Is_From_List", false);
		// For a reward (the offer detail's redeem), the reward's id is used, and its discount
		// replaces the intent points only when it is non-null.
		if (rewardIntent) {
			// Both branches hide the rewards layout; reward mode also binds the card parent
			// layout.
			redeemRewardsLayout.setVisibility(View.GONE);
			cardParentLayout = (RelativeLayout) findViewById(R.id.RedeemAnimation_rl_CardParent);
			userReward = (UserReward)getIntent().getSerializableExtra(getString(R.string.str_extra_serializable_reward));

			if(userReward!=null){
				mRewardId = userReward.getId();
                // The discount is converted with Double.valueOf. For example, a discount of 5
                // gives 5.0 points, replacing the intent value.
                if (userReward.getDiscountAmount()!=null)
					mPointsToRedeem = Double.valueOf(userReward.getDiscountAmount());
			}
		} else {
			redeemRewardsLayout.setVisibility(View.GONE);
		}
	}

	protected void showRedeemPostAnimation(RedeemInfo info) {
		// Passes the RedeemInfo under the resource-named extra key, then finishes this screen.
		Intent intent = new Intent(getString(R.string.INTENT_REDEEM_POST_ANIMATION));
		intent.putExtra(getString(R.string.INTENT_Extra_RedeemInfo), info);
		startActivity(intent);
		finish();
	}
}
