package com.galberia.models;

import android.content.Context;
import android.text.TextUtils;

import com.galberia.R;
import com.galberia.application.GalberiaApplication;
import com.galberia.services.DeviceResourceHandler;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A loyalty user as answered by the sign-in, sign-up and user endpoints. The signed-in user is
 * GalberiaApplication's current user and is saved with Serializer, so it is Serializable. How the
 * user signed in, the last check-in and the last redemption are kept on it by the app.
 */
public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    /** How the user signed in: e-mail and password, Facebook, or e-mail later linked to Facebook. */
    public enum LoginType {
        GALBERIA, FB, FB_UPGRADED
    }

    /** Shared preference key of the badge count, followed by the user id. */
    private static final String PREF_BADGE_COUNT = "BADGE_COUNT_";

    private String user_id;
    private String auth_token;
    /** Token the ordering service accepts for this user. */
    private String access_token;
    private String first_name;
    private String last_name;
    private String email;
    private String secondary_email;
    private String phone;
    private String birthday;
    private String anniversary;
    private String zip_code;
    private String profile_image_url;
    /** The linked Facebook user id; null when none. */
    private String fb_uid;
    private String referral_code;
    /** Code shown as a QR code for scanning at the store. */
    private String user_code;
    private String qrcode_validator;
    /** Whether several check-ins are allowed within the card's visit period. */
    private boolean allow_multiple;
    private boolean wants_menu_notifications;
    /** How a migrated account is verified ("email", "phone"...); empty when no check is needed. */
    private String verification_mode;
    private boolean has_migrated;
    /** True when this Facebook sign-in created the account. */
    private boolean new_facebook_signup;
    /** Ids of the favourite stores, comma separated, e.g. "3,17". */
    private String favourite_locations;
    /** Marketing e-mail and push subscriptions as the server gives them ("true"/"false"); null when not given. */
    private String marketing_email_subscription;
    private String marketing_pn_subscription;
    /** Whether the server created or updated the user; false when the answer could not be read. */
    private boolean creation_status = true;

    private LoginType loginType;
    private String fbAccessToken;
    private CheckinDetails lastCheckinDetails;
    private RedeemInfo redeemInfo;

    /**
     * Makes a freshly signed-in user the current user: records how the user signed in and, when
     * given, the Facebook id and token, then stores the user in the application.
     */
    public static void saveUser(User user, LoginType loginType, String fbUid, String fbAccessToken) {
        user.loginType = loginType;
        if (!TextUtils.isEmpty(fbUid)) {
            user.fb_uid = fbUid;
        }
        if (!TextUtils.isEmpty(fbAccessToken)) {
            user.fbAccessToken = fbAccessToken;
        }
        GalberiaApplication.getAppliation().initCurrentUser(user, true);
    }

    /**
     * Makes a user answered by a profile update or refresh the current user. What the answer does
     * not carry is kept from the current user: the auth and access tokens, the sign-in type, the
     * Facebook id and token, the last check-in and the last redemption.
     */
    public static void saveUpdatedUser(User updatedUser) {
        User currentUser = GalberiaApplication.getAppliation().getCurrentUser();
        saveUpdatedUser(updatedUser, currentUser != null ? currentUser.loginType : null);
    }

    /**
     * As saveUpdatedUser(User), with the given sign-in type.
     */
    public static void saveUpdatedUser(User updatedUser, LoginType loginType) {
        if (updatedUser == null) {
            return;
        }
        User currentUser = GalberiaApplication.getAppliation().getCurrentUser();
        if (currentUser != null) {
            if (TextUtils.isEmpty(updatedUser.auth_token)) {
                updatedUser.auth_token = currentUser.auth_token;
            }
            if (TextUtils.isEmpty(updatedUser.access_token)) {
                updatedUser.access_token = currentUser.access_token;
            }
            if (TextUtils.isEmpty(updatedUser.fb_uid)) {
                updatedUser.fb_uid = currentUser.fb_uid;
            }
            if (updatedUser.fbAccessToken == null) {
                updatedUser.fbAccessToken = currentUser.fbAccessToken;
            }
            if (updatedUser.lastCheckinDetails == null) {
                updatedUser.lastCheckinDetails = currentUser.lastCheckinDetails;
            }
            if (updatedUser.redeemInfo == null) {
                updatedUser.redeemInfo = currentUser.redeemInfo;
            }
        }
        updatedUser.loginType = loginType;
        GalberiaApplication.getAppliation().initCurrentUser(updatedUser, true);
    }

    /**
     * The e-mail to show for the user: the placeholder address of a Facebook account is replaced
     * by the secondary e-mail, or null when there is none. Null for no user.
     */
    public static String getPresentableEmail(User user) {
        if (user == null) {
            return null;
        }
        String email = user.email;
        String facebookDomain = GalberiaApplication.getAppliation().getString(R.string.facebook_email_domain);
        if (TextUtils.isEmpty(email) || email.contains(facebookDomain)) {
            return TextUtils.isEmpty(user.secondary_email) ? null : user.secondary_email;
        }
        return email;
    }

    /**
     * First and last name joined by a space, leaving out a missing part, e.g. "Ana Lopez" or
     * "Ana". Empty for no user.
     */
    public static String getCompleteUsername(User user) {
        if (user == null) {
            return "";
        }
        StringBuilder name = new StringBuilder();
        if (!TextUtils.isEmpty(user.first_name)) {
            name.append(user.first_name.trim());
        }
        if (!TextUtils.isEmpty(user.last_name)) {
            if (name.length() > 0) {
                name.append(" ");
            }
            name.append(user.last_name.trim());
        }
        return name.toString();
    }

    /**
     * @return the badge count saved for the current user, 0 when none is saved or no one is
     * signed in
     */
    public static int fetchBadgeCount(Context context) {
        User currentUser = GalberiaApplication.getAppliation().getCurrentUser();
        if (currentUser == null) {
            return 0;
        }
        return DeviceResourceHandler.getInstance(context)
                .getIntegerFromSharedPref(PREF_BADGE_COUNT + currentUser.getUserId(), 0);
    }

    public static void saveBadgeCount(Context context, int count, String userId) {
        DeviceResourceHandler.getInstance(context).addToSharedPref(PREF_BADGE_COUNT + userId, count);
    }

    /**
     * A redeemed reward is no longer pending, so the current user's badge count goes down by one;
     * it never goes below zero.
     */
    public static void updateBadgeCountForRewardRedemption(Context context) {
        User currentUser = GalberiaApplication.getAppliation().getCurrentUser();
        if (currentUser == null) {
            return;
        }
        int count = fetchBadgeCount(context);
        if (count > 0) {
            saveBadgeCount(context, count - 1, currentUser.getUserId());
        }
    }

    /**
     * Marks the current card's stores selected exactly when they are among the current user's
     * favourite locations, then stores the card again.
     */
    public static void updateSelectedLocations() {
        GalberiaApplication application = GalberiaApplication.getAppliation();
        User currentUser = application.getCurrentUser();
        Card card = application.getCurrentCard();
        if (currentUser == null || card == null || card.getBusinessLocation() == null) {
            return;
        }
        ArrayList<String> favourites = currentUser.getFavouriteLocations();
        for (BusinessLocation location : card.getBusinessLocation()) {
            location.setSelected(favourites.contains(String.valueOf(location.getLocationId())));
        }
        application.setCurrentCard(card);
    }

    public String getUserId() {
        return user_id;
    }

    public String getAuthToken() {
        return auth_token;
    }

    public String getAccessToken() {
        return access_token;
    }

    public String getFirstName() {
        return first_name;
    }

    public String getLastName() {
        return last_name;
    }

    public String getEmailId() {
        return email;
    }

    public String getSecondaryEmail() {
        return secondary_email;
    }

    public String getPhoneNumber() {
        return phone;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getWeddingAnniversary() {
        return anniversary;
    }

    public String getZipCode() {
        return zip_code;
    }

    public String getProfileImageUrl() {
        return profile_image_url;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profile_image_url = profileImageUrl;
    }

    public String getFbUserId() {
        return fb_uid;
    }

    public String getReferralCode() {
        return referral_code;
    }

    public String getUserCode() {
        return user_code;
    }

    public String getQrcodeValidator() {
        return qrcode_validator;
    }

    public boolean isAllowMultiple() {
        return allow_multiple;
    }

    public boolean isWantsMenuNotifications() {
        return wants_menu_notifications;
    }

    public String getVerificationMode() {
        return verification_mode;
    }

    public void setVerificationMode(String verificationMode) {
        this.verification_mode = verificationMode;
    }

    public boolean getHasMigrated() {
        return has_migrated;
    }

    public boolean isNewFacebookSignUp() {
        return new_facebook_signup;
    }

    public void setNewFacebookSignUp(boolean newFacebookSignUp) {
        this.new_facebook_signup = newFacebookSignUp;
    }

    public String getMarketingEmailSubscription() {
        return marketing_email_subscription;
    }

    public String getMarketingPnSubscription() {
        return marketing_pn_subscription;
    }

    public String getRawFavouriteLocations() {
        return favourite_locations;
    }

    public void setFavouriteLocations(String favouriteLocations) {
        this.favourite_locations = favouriteLocations;
    }

    /**
     * The favourite location ids from the raw comma separated text, blanks left out: "3, 17,"
     * gives ["3", "17"]; none gives an empty list.
     */
    public ArrayList<String> getFavouriteLocations() {
        ArrayList<String> ids = new ArrayList<String>();
        if (favourite_locations != null) {
            for (String id : favourite_locations.split(",")) {
                if (id.trim().length() > 0) {
                    ids.add(id.trim());
                }
            }
        }
        return ids;
    }

    public void setCreationStatus(boolean creationStatus) {
        this.creation_status = creationStatus;
    }

    public LoginType getLoginType() {
        return loginType;
    }

    public boolean isFbUser() {
        return loginType == LoginType.FB || loginType == LoginType.FB_UPGRADED;
    }

    public boolean isGalberiaUser() {
        return loginType == LoginType.GALBERIA;
    }

    public boolean isUpgradedFbUser() {
        return loginType == LoginType.FB_UPGRADED;
    }

    public CheckinDetails getLastCheckinDetails() {
        return lastCheckinDetails;
    }

    public void setLastCheckinDetails(CheckinDetails lastCheckinDetails) {
        this.lastCheckinDetails = lastCheckinDetails;
    }

    public RedeemInfo getRedeemInfo() {
        return redeemInfo;
    }

    public void setRedeemInfo(RedeemInfo redeemInfo) {
        this.redeemInfo = redeemInfo;
    }
}
