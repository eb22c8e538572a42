package com.galberia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.galberia.application.Analytic;
import com.galberia.application.GalberiaApplication;
import com.galberia.base.FacebookActivity;
import com.galberia.facebook.FacebookUser;
import com.galberia.models.Card;
import com.galberia.models.User;
import com.galberia.models.UserNotification;
import com.galberia.models.UserReward;
import com.galberia.requests.CustomVolleyError;
import com.galberia.requests.NewsOfferRequestHandler;
import com.galberia.services.DeviceResourceHandler;
import com.galberia.services.GalberiaLoginService;
import com.galberia.utilities.BadgeUtils;

import java.util.ArrayList;

/**
 * Adds to ConfigCheckActivity what screens need around the user's account: Facebook login and
 * sign-up (FacebookActivity, then the loyalty server), completing the profile afterwards, loading
 * the new user's badges before the rewards screen opens, and inviting friends.
 */
public class BaseAuthenticationActivity extends ConfigCheckActivity {

    /**
     * Request code of FacebookActivity; its result carries the FacebookUser.
     */
    private static final int FACEBOOK_REQUEST_CODE = 8888;

    /**
     * How "invite friends" is offered.
     */
    public enum InviteType {
        /**
         * Opens the invite-friends screen (R.string.INTENT_INVITE_FRIENDS).
         */
        INVITE_SCREEN,
        /**
         * Shows the share popup in place (callInviteFrndPopup).
         */
        SHARE_POPUP
    }

    /**
     * Picks how friends are invited. The default keeps the type it is given.
     *
     * @param previousType the type that would be used otherwise
     */
    protected InviteType getInviteFrinedType(InviteType previousType) {
        return previousType;
    }

    /**
     * Invites friends: a guest is asked to log in first.
     */
    protected void startFacebookInvitaion() {
        if (GalberiaApplication.getAppliation().getCurrentUser() == null) {
            startLoginActivityForLoginOnly();
            return;
        }
        if (getInviteFrinedType(InviteType.INVITE_SCREEN) == InviteType.SHARE_POPUP) {
            callInviteFrndPopup();
        } else {
            startActivity(new Intent(getString(R.string.INTENT_INVITE_FRIENDS)));
        }
    }

    /**
     * Opens the login screen.
     */
    protected void startLoginActivityForLoginOnly() {
        startActivity(new Intent(getString(R.string.INTENT_LOGIN)));
    }

    /**
     * Shows the invite popup: share on Facebook (when the card allows it) or through any app that
     * sends text.
     */
    protected void callInviteFrndPopup() {
        final String message = getInviteMessage();
        Card card = GalberiaApplication.getAppliation().getCurrentCard();
        final boolean withFacebook = card != null && card.isFacebookSharing();
        String[] choices = withFacebook
                ? new String[]{getString(R.string.str_share_on_facebook), getString(R.string.str_share_via_apps)}
                : new String[]{getString(R.string.str_share_via_apps)};
        new AlertDialog.Builder(this).setTitle(getString(R.string.text_InviteFriends))
                .setItems(choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (withFacebook && which == 0) {
                            shareOnFacebook(message);
                        } else {
                            Intent send = new Intent(Intent.ACTION_SEND);
                            send.setType("text/plain");
                            send.putExtra(Intent.EXTRA_TEXT, message);
                            startActivity(Intent.createChooser(send, getString(R.string.text_InviteFriends)));
                        }
                    }
                })
                .setNegativeButton(getString(R.string.str_Cancel), null)
                .show();
    }

    /**
     * The invite text: the card's invite description (or its promo title) with the
     * {{referral_code}}, {{first_name}} and {{last_name}} placeholders filled, then the card's
     * marketing link.
     */
    private String getInviteMessage() {
        Card card = GalberiaApplication.getAppliation().getCurrentCard();
        User user = GalberiaApplication.getAppliation().getCurrentUser();
        StringBuilder message = new StringBuilder();
        if (card != null) {
            String template = card.getShareInviteCodeDescription();
            if (TextUtils.isEmpty(template)) {
                template = card.getSharePromoCodeTitle();
            }
            if (!TextUtils.isEmpty(template)) {
                template = template.replace("{{referral_code}}", nonNull(user == null ? null : user.getReferralCode()))
                        .replace("{{first_name}}", nonNull(user == null ? null : user.getFirstName()))
                        .replace("{{last_name}}", nonNull(user == null ? null : user.getLastName()));
                message.append(Html.fromHtml(template).toString().trim());
            }
            if (!TextUtils.isEmpty(card.getMarketingLink())) {
                if (message.length() > 0) {
                    message.append('\n');
                }
                message.append(card.getMarketingLink());
            }
        }
        return message.toString();
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * Shares the card's marketing link on Facebook with fbShareMsg as its quote.
     */
    protected void shareOnFacebook(String fbShareMsg) {
        Card card = GalberiaApplication.getAppliation().getCurrentCard();
        if (card == null || TextUtils.isEmpty(card.getMarketingLink())) {
            return;
        }
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(card.getMarketingLink()))
                    .setQuote(fbShareMsg)
                    .build();
            new ShareDialog(this).show(linkContent, ShareDialog.Mode.AUTOMATIC);
        }
    }

    /**
     * Starts the Facebook login; its result comes back to onActivityResult, which signs up on the
     * loyalty server (signupWithFacebook).
     */
    protected void loginWithFacebook() {
        startActivityForResult(new Intent(this, FacebookActivity.class), FACEBOOK_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FACEBOOK_REQUEST_CODE) {
            // The same code also returns from the profile details screen, which sends no
            // Facebook user.
            if (resultCode == RESULT_OK && data != null && data.hasExtra(getString(R.string.facebook_user))) {
                signupWithFacebook(data.getExtras(), requestCode);
            } else {
                dismissProgressDialog();
            }
        }
    }

    /**
     * Signs the Facebook user up (or in) on the loyalty server.
     *
     * @param params the extras of FacebookActivity's result
     * @param type   the request code the Facebook login ran under
     */
    public void signupWithFacebook(Bundle params, int type) {
        connectWithFacebook(params, new Response.Listener<User>() {
            @Override
            public void onResponse(User user) {
                dismissProgressDialog();
                onGalberiaFBSignUpSuccess(user);
                logCompletedRegistrationEvent(getString(R.string.fb_signup_event));
            }
        });
    }

    /**
     * Sends the FacebookUser in params (and an optional "card_number") to the loyalty server; the
     * signed-in user goes to listener. A failure is shown to the user.
     */
    protected void connectWithFacebook(Bundle params, Response.Listener<User> listener) {
        FacebookUser fbUser = params == null ? null
                : (FacebookUser) params.getSerializable(getString(R.string.facebook_user));
        if (fbUser == null) {
            dismissProgressDialog();
            return;
        }
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                showAlertDialog(BaseAuthenticationActivity.this, getString(R.string.str_Error),
                        new CustomVolleyError(error).getErrorMessage(), null);
            }
        };
        showProgressDialog(null, getString(R.string.str_logging_in), false);
        GalberiaLoginService.performFacebookSignUp(this, fbUser.getFirstName(), fbUser.getLastName(), fbUser.getEmail(),
                fbUser.getBirthDay(), fbUser.getFbAccessToken(), fbUser.getUserId(),
                DeviceResourceHandler.getInstance(this).getDataFromSharedPref("GCM_TOKEN"),
                params.getString("card_number"), listener, errorListener);
    }

    /**
     * Records a completed registration under the event name given.
     */
    protected void logCompletedRegistrationEvent(String registrationEvent) {
        Analytic.sendFirebaseAnalyticsEvent(registrationEvent, null);
    }

    /**
     * Called once the Facebook user is signed in on the loyalty server: a profile that lacks
     * details goes to the details screen, otherwise the badges are loaded and the rewards screen
     * opens.
     */
    protected void onGalberiaFBSignUpSuccess(User user) {
        if (!startSignupFacebookActivity(FACEBOOK_REQUEST_CODE)) {
            updateBadgeForUser();
        }
    }

    /**
     * Opens the profile details screen when the signed-in user's details are incomplete.
     *
     * @return true when the screen was started
     */
    protected boolean startSignupFacebookActivity(int requestCode) {
        User user = GalberiaApplication.getAppliation().getCurrentUser();
        if (user == null || !GalberiaApplication.getAppliation().isUserNotExist(user)) {
            return false;
        }
        try {
            performEditFacebookDetailActivityLaunch(requestCode);
            return true;
        } catch (android.content.ActivityNotFoundException e) {
            if (!GalberiaApplication.getAppliation().isRelease()) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Loads the signed-in user's news and offers to set the badge counts, then opens the rewards
     * screen (launchRewardScreen).
     */
    protected void updateBadgeForUser() {
        if (!getResources().getBoolean(R.bool.allowBadgeforOtherTab)) {
            launchRewardScreen();
            return;
        }
        // [0]: offers loaded, [1]: news loaded
        final boolean[] loaded = new boolean[2];
        NewsOfferRequestHandler handler = new NewsOfferRequestHandler(this, new NewsOfferRequestHandler.NewsOfferResponseCallback() {
            @Override
            public void onOfferSuccess(ArrayList<UserReward> offers) {
                loaded[0] = true;
                if (loaded[1]) {
                    dismissProgressDialog();
                    launchRewardScreen();
                }
            }

            @Override
            public void onNewsSuccess(ArrayList<UserNotification> news) {
                // News without a read time count as unread.
                int unread = 0;
                for (UserNotification notification : news) {
                    if (notification.getReadAt() == null) {
                        unread++;
                    }
                }
                BadgeUtils.setUserNewsBadgeCount(BaseAuthenticationActivity.this, unread);
                loaded[1] = true;
                if (loaded[0]) {
                    dismissProgressDialog();
                    launchRewardScreen();
                }
            }
        });
        showProgressDialog(null, getString(R.string.str_logging_in), false);
        handler.fetchNewsOffer();
    }

    /**
     * Opens the rewards (home) screen and closes this one with RESULT_OK.
     */
    protected void launchRewardScreen() {
        Intent intent = new Intent(getString(R.string.INTENT_HOME));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        setResult(RESULT_OK);
        finish();
    }
}
