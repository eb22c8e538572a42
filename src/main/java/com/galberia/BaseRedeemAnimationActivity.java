package com.galberia;

import android.os.Bundle;

import com.galberia.application.Analytic;
import com.galberia.application.GalberiaApplication;
import com.galberia.services.Dialogs;
import com.galberia.services.SoundPlayer;
import com.galberia.utilities.BadgeUtils;
import com.galberia.utilities.CardGalberiaUtility;

/**
 * Base activity of the card redeem animation screens.
 *
 */
public abstract class BaseRedeemAnimationActivity extends ConfigCheckActivity{

    /**
     * the soundId of the activity.
     */
    protected int soundId = -1;

    protected GalberiaApplication app;

    /**
     * The sound controller.
     */
    protected SoundPlayer soundPlayer = null;

    /**
     * the id of the retailer location, passed in the intent
     */
    protected String locationId = null;

    /**
     * the card utility of the activity.
     */
    protected CardGalberiaUtility cardUtility = null;

    /**
     * initialize the sound
     */
    protected void initSound()
    {
        app = (GalberiaApplication) getApplicationContext();
        new Dialogs(this);

        soundPlayer = new SoundPlayer(this);
        // soundId stays -1 until this load returns an id.
        soundId = soundPlayer.loadSoundFile(R.raw.cash_register_drawer_open);
    }
    /**
     * Consume the number of new badges
     *
     * @param doRedeem pass in "true" if the number of redeem rewards has been increased. Otherwise,
     *                 pass in "false".
     */
    protected void consumeRedeemBadges(boolean doRedeem)
    {
        // Decrements only when doRedeem is true and the reward count is above zero. The
        // total-offer count drops alongside it and never goes below zero. Example: reward 2, total
        // 5 becomes 1, 4.
        int numberOfRedeems = BadgeUtils.getUserRewardBadgeCount(this);
        if (doRedeem && (numberOfRedeems > 0)) {
            --numberOfRedeems;
            BadgeUtils.setUserRewardBadgeCount(this, numberOfRedeems);
            int totalOfferCount = BadgeUtils.getUserTotalOfferCount(this);
            if (totalOfferCount>0){
                --totalOfferCount;
                BadgeUtils.setUserTotalOfferCount(this, totalOfferCount);
            }
        }
    }

    protected boolean finishOnAuthFail()
    {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.cardUtility = new CardGalberiaUtility(this);
        // Null when the intent carries no location id extra.
        this.locationId = getIntent().getStringExtra(getString(R.string.location_id));
        initSound();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Logs the screen event on every start, including returns from the background.
        Analytic.sendFirebaseAnalyticsEvent(getString(R.string.ga_Screen_CardRedeemAnimation), null);
    }

}
