package com.galberia.models;

import android.content.Context;

import com.android.volley.Response;
import com.galberia.application.GalberiaApplication;
import com.galberia.application.MyVolley;
import com.galberia.requests.CardAccountsRequest;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The loyalty card (program) of the business: its rules (punches, points, redemption mark), its
 * stores, reward menu, challenges and profile questions, texts for sharing and the keys of the
 * services the app talks to. The current card is kept by GalberiaApplication and passed in
 * intents, so Serializable.
 */
public class Card implements Serializable {

    private static final long serialVersionUID = 1L;

    /** How a check-in at the store is validated: by scanning a bar code or by a receipt image. */
    public enum ValidationType {
        BAR_CODE, IMAGE
    }

    /** Credentials of the payment provider. */
    public static class PaymentCredential implements Serializable {

        private static final long serialVersionUID = 1L;

        private String api_key;

        public String getApiKey() {
            return api_key;
        }
    }

    private ArrayList<BusinessLocation> locations;
    private ArrayList<RedeemableItem> redeemables;
    private ArrayList<Challenge> challenges;
    private ArrayList<ProfileFields> profile_fields;

    /** Punches needed for a reward on a punch card. */
    private int required_punches;
    private int punches_on_first_row;
    /** Points needed for a reward on a points card. */
    private int redemption_mark;
    /** Dollar value of one banked reward. */
    private int banked_reward_value;
    private float max_redemption_amount;
    /** Smallest receipt amount accepted for a check-in, as text. */
    private String min_checkin_amt;
    /** Shortest time between two check-ins, in milliseconds. */
    private long visit_period;
    /** Radius of the store search, in miles. */
    private int max_store_distance_radius;
    /** Whether reading an offer lowers the rewards badge. */
    private boolean decrease_badge_count;
    private boolean enable_promotional_coupons;
    private boolean facebook_sharing;
    private boolean migration_allowed;
    private boolean show_force_update;

    private String disclaimer;
    private String app_disclaimer;
    private String terms_and_conditions_url;
    private String refer_friend_message;
    private String share_promo_code_title;
    private String share_invite_code_description;
    /** JSON text with extra program texts, e.g. tutorial_1 or confirm_details_text. */
    private String misc1;

    private String marketing_title;
    private String marketing_message;
    private String marketing_info;
    private String marketing_link;
    private String marketing_image_url;
    private String facebook_signup;
    private int fb_gift_count;
    private String[] fb_permission;
    private String fb_page;
    private String twitter_handle;

    private String aws_access_key_id;
    private String aws_secret_access_key;
    private String aws_bucket_name;
    private String android_geocode_api_key;
    private String uber_client_id;
    private String olo_base_url;
    private String olo_api_key_android;
    private String olo_provider_key;
    private PaymentCredential payment_credential;

    /** When this copy was fetched, in epoch milliseconds; set by getCardBasedOnKey. */
    private long cardLastUpdatedOn;

    /**
     * Fetches the business's card(s); the request makes the first card the application's current
     * card. Before the listener runs, that card gets the time it was fetched (see
     * getCardLastUpdatedOn) and is stored again with it. Returns the queued request so the caller
     * can cancel it.
     */
    public static CardAccountsRequest<ArrayList<Card>> getCardBasedOnKey(Context context,
            final Response.Listener<ArrayList<Card>> listener, Response.ErrorListener errorListener) {
        Response.Listener<ArrayList<Card>> onResponse = new Response.Listener<ArrayList<Card>>() {
            @Override
            public void onResponse(ArrayList<Card> cards) {
                if (cards != null && cards.size() > 0 && cards.get(0) != null) {
                    Card card = cards.get(0);
                    card.cardLastUpdatedOn = System.currentTimeMillis();
                    GalberiaApplication.getAppliation().setCurrentCard(card);
                }
                if (listener != null) {
                    listener.onResponse(cards);
                }
            }
        };
        CardAccountsRequest<ArrayList<Card>> request = new CardAccountsRequest<ArrayList<Card>>(context,
                onResponse, errorListener, String.valueOf(System.currentTimeMillis()));
        MyVolley.getRequestQueue().add(request);
        return request;
    }

    public ArrayList<BusinessLocation> getBusinessLocation() {
        return locations;
    }

    public ArrayList<RedeemableItem> getRedeemables() {
        return redeemables;
    }

    public ArrayList<Challenge> getChallenges() {
        return challenges;
    }

    public ArrayList<ProfileFields> getArrPrfileFields() {
        return profile_fields;
    }

    public int getRequiredPunches() {
        return required_punches;
    }

    public int getPunchesOnFirstRow() {
        return punches_on_first_row;
    }

    public int getRedemptionMark() {
        return redemption_mark;
    }

    public int getBankedRewardValue() {
        return banked_reward_value;
    }

    public float getMaxRedemptionAmount() {
        return max_redemption_amount;
    }

    public String getMinCheckinAmt() {
        return min_checkin_amt;
    }

    public long getVisitPeriod() {
        return visit_period;
    }

    public int getMaxStoreDistanceRadius() {
        return max_store_distance_radius;
    }

    public boolean decreaseBadgeCount() {
        return decrease_badge_count;
    }

    public boolean isEnablePromotionalCoupons() {
        return enable_promotional_coupons;
    }

    public boolean isFacebookSharing() {
        return facebook_sharing;
    }

    public boolean isMigrationAllowed() {
        return migration_allowed;
    }

    public boolean showForceUpdate() {
        return show_force_update;
    }

    public String getDeclaimer() {
        return disclaimer;
    }

    public String getAppDisclaimer() {
        return app_disclaimer;
    }

    public String getTermsAndConditionsUrl() {
        return terms_and_conditions_url;
    }

    public String getReferFriendMessage() {
        return refer_friend_message;
    }

    public String getSharePromoCodeTitle() {
        return share_promo_code_title;
    }

    public String getShareInviteCodeDescription() {
        return share_invite_code_description;
    }

    public String getMisc1() {
        return misc1;
    }

    public String getMarketingTitle() {
        return marketing_title;
    }

    public String getMarketingMessage() {
        return marketing_message;
    }

    public String getMarketingInfo() {
        return marketing_info;
    }

    public String getMarketingLink() {
        return marketing_link;
    }

    public String getMarketingImageURL() {
        return marketing_image_url;
    }

    public String getFacebook_signup() {
        return facebook_signup;
    }

    public int getFbGiftCount() {
        return fb_gift_count;
    }

    public String[] getFbPermission() {
        return fb_permission;
    }

    public String getFbPage() {
        return fb_page;
    }

    public String getTwitterHandle() {
        return twitter_handle;
    }

    public String getAwsAccessKeyId() {
        return aws_access_key_id;
    }

    public String getAwsSecretAccessKey() {
        return aws_secret_access_key;
    }

    public String getAwsBucketName() {
        return aws_bucket_name;
    }

    public String getAndroidGeocodeApiKey() {
        return android_geocode_api_key;
    }

    public String getUberClientId() {
        return uber_client_id;
    }

    public String getOloBaseUrl() {
        return olo_base_url;
    }

    public String getOloApiKeyAndroid() {
        return olo_api_key_android;
    }

    public String getOloProviderKey() {
        return olo_provider_key;
    }

    public PaymentCredential getPaymentCredential() {
        return payment_credential;
    }

    public long getCardLastUpdatedOn() {
        return cardLastUpdatedOn;
    }
}
