/*
 * Opens the social page that matches the tapped button through an intent action taken from a
 * string resource. Each button sets its own flag to true, the other two to false, and adds that
 * network's page or handle. Taps on any other view return without starting anything or logging the
 * analytics event.
 */
package com.selnonex.piefivepizza;

import android.content.Intent;
import android.view.View;

import com.galberia.application.Analytic;
import com.galberia.base.FBTwitterLikeActivity;

public class GetSocialActivity extends FBTwitterLikeActivity {
    @Override
    public void onClickHandler(View v) {
        // The action string is read from resources, so the receiving screen is chosen by that
        // value, not by a class name.
        Intent intentSocialSites = new Intent(getResources().getString(R.string.INTENT_SOCIAL_SITES_INTEGRATION));
        if (v.getId() == R.id.btn_fb) {
            intentSocialSites.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentSocialSites.putExtra("isTwitter", false);
            intentSocialSites.putExtra("isFB", true);
            intentSocialSites.putExtra("isInstaGram", false);
            // facebookPage, twitterHandle and instagramPage come from FBTwitterLikeActivity.
            intentSocialSites.putExtra("Facebook_Page", this.facebookPage);
        } else if (v.getId() == R.id.btn_twitter) {
            intentSocialSites.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentSocialSites.putExtra("isTwitter", true);
            intentSocialSites.putExtra("isFB", false);
            intentSocialSites.putExtra("isInstaGram", false);
            intentSocialSites.putExtra("Twitter_Handle", twitterHandle);
        } else if (v.getId() == R.id.btn_instagram) {
            intentSocialSites.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentSocialSites.putExtra("isInstaGram", true);
            intentSocialSites.putExtra("isFB", false);
            intentSocialSites.putExtra("isTwitter", false);
            intentSocialSites.putExtra("Instagram_Page", instagramPage);
        } else return;
        startActivity(intentSocialSites);
        // The event is logged under the feedback screen name after every social page launch.
        Analytic.sendFirebaseAnalyticsEvent(getString(R.string.ga_Screen_Feedback), null);
    }
}
