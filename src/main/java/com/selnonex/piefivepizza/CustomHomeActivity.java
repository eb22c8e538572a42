/*
 * Runs the rewards home screen. onCreate binds the views and fills the card from the current card
 * settings. Each resume calls refreshContent, which shows either the logged-in card layout or the
 * guest sign-up layout; for a logged-in user with dirty check-in data, updateScreen requests
 * balance details over Volley. A successful response passes through setPostCheckingData into
 * setCardView(BalanceDetails), which stores the details in the application, saves them as a
 * serialized preference and redraws points, arc and progress bar. The static isFavLocationCalled
 * flag and the stored "SHARE_PREF_FOR_POST_SSO" flag carry state across calls: the first keeps the
 * favourite-location or invite-code step from repeating until logout, and the second hides the tab
 * bar and drawer until a user exists, then clears itself and finishes the screen.
 */
package com.selnonex.piefivepizza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.selnonex.piefivepizza.utilities.Utils;
import com.selnonex.piefivepizza.utillity.CustomSpinKitDialogUtility;
import com.selnonex.piefivepizza.views.SeekArc;
import com.galberia.BaseAuthenticationActivity;
import com.galberia.HomePointBasedActivity;
import com.galberia.application.Analytic;
import com.galberia.application.MyVolley;
import com.galberia.application.GalberiaApplication;
import com.galberia.constants.Constants;
import com.galberia.models.BalanceDetails;
import com.galberia.models.BottomBarTab;
import com.galberia.models.DrawerRecord;
import com.galberia.models.User;
import com.galberia.recreated.util.HelperBottomBar;
import com.galberia.requests.BalanceRequest;
import com.galberia.requests.CustomVolleyError;
import com.galberia.requests.ValidateMigratedUserRequest;
import com.galberia.services.DeviceResourceHandler;
import com.galberia.services.Serializer;
import com.galberia.utilities.Alert;
import com.galberia.utilities.BadgeUtils;
import com.galberia.utilities.GalberiaLogin;
import com.galberia.utilities.Util;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomHomeActivity extends HomePointBasedActivity
        implements View.OnClickListener {
    public static final int REDEEM_LIMIT = 1;
    /**
     * Preference key that onGalberiaFBSignUpSuccess reads and then clears; while it is set, a new
     * Facebook sign-up goes back to this screen instead of to the invite-code screen.
     */
    public static String fromFbSignup = "from_fb_signup";
    /**
     * Static, so it outlives this instance: startFavoriteLocationandInviteCodeActivity sets it,
     * and only logoutUser clears it, so refreshContent does not relaunch that step on every
     * resume.
     */
    public static boolean isFavLocationCalled;
    private DeviceResourceHandler deviceResourceHandler;
    private RelativeLayout llCardLayout;
    private RelativeLayout llFBLayout;
    private ProgressDialog mProgressDialog;
    /**
     * Held so that onDestroy can cancel an in-flight balance request.
     */
    private BalanceRequest<BalanceDetails> mBalanceRequest;
    /**
     * Full arc span in the units mSeekArc takes as progress; fillCard takes the fraction balance /
     * redemption mark of it.
     */
    private double sweepAngle = 357;
    private SeekArc mSeekArc;
    private ProgressBar mProgressBar;
    private TextView mTxtNetBalance;
    private TextView mTxtbankReward;
    private TextView maxCardTxt;
    private TextView tvPointsEarned;
    private TextView textRedemptionMark;
    private ImageView menuTop;
    private TextView viewRedeemBadge;

    private void disableRedeemButton() {
    }

    private DrawerRecord drawerRecordTermsAndConditions() {
        return new DrawerRecord(getString(R.string.str_t_n_c), R.drawable.terms_icon, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This opens the terms URL inside WebUrlActivity; openTermsAndConditions sends
                // it to an external viewer instead.
                Intent intent = new Intent(CustomHomeActivity.this, WebUrlActivity.class);
                // The URL is read from the current card when the item is tapped, not when the
                // drawer record is built.
                intent.putExtra("url", GalberiaApplication.getAppliation()
                        .getCurrentCard().getTermsAndConditionsUrl());
                startActivity(intent);
            }
        });
    }

    /**
     * Restores full opacity along with the enabled state.
     */
    private void enableRedeemButton() {
        findViewById(R.id.HomeScreen_B_GalberiaRedeem).setEnabled(true);
        findViewById(R.id.HomeScreen_B_GalberiaRedeem).setAlpha(1);
    }

    /**
     * Drives the arc and the progress bar from the same balance. Example: with a redemption mark
     * of 7 and a balance of 3, 357 / 7 * 3 = 153, so the arc progress is 153; the bar gets max 7
     * and progress 3.
     */
    private void fillCard(int balance) {
        int max = GalberiaApplication.getAppliation().getCurrentCard().getRedemptionMark();
        // This local shadows the field, so the field always keeps the full span across calls.
        double sweepAngle = this.sweepAngle / max * balance;

        // setProgress needs an int, so the double is rounded through decimalFormat and parsed
        // back; 153.0 becomes "153" and then 153.
        mSeekArc.setProgress(Integer.valueOf(decimalFormat(sweepAngle)));

        String point = "";
        // The labels are written only when balance details exist, but the arc and the bar below
        // are updated either way.
        if (GalberiaApplication.getAppliation().getBalanceDetails() != null) {
            point = getString(R.string.point, "" + balance);
            // Singular only for exactly 1; 0 and 2 both get the "S" suffix.
            if (balance != 1) {
                point = point + "S";
            }
            mTxtNetBalance.setText(" " + point);
            Double rewardBank = GalberiaApplication.getAppliation().getBalanceDetails().getBankedRewards();
            mTxtbankReward.setText(" $" + Utils.formatDoubleValue(rewardBank));
        }
        // Uses the same redemption mark as the arc, so both indicators show the same fraction.
        mProgressBar.setMax(GalberiaApplication.getAppliation().getCurrentCard().getRedemptionMark());
        mProgressBar.setProgress(balance);
    }

    /**
     * Returns capture group 1 of every match, in order of appearance, with duplicates kept and an
     * empty list when nothing matches. The pattern must define at least one group, or group(1)
     * throws.
     */
    private static List<String> getTagValues(final String str, Pattern pattern) {
        final List<String> tagValues = new ArrayList<String>();
        final Matcher matcher = pattern.matcher(str);
        while (matcher.find()) {
            tagValues.add(matcher.group(1));
        }
        return tagValues;
    }

    /**
     * Switches to the guest layout. With no user and the post-SSO flag set, it also hides the tab
     * bar, locks the drawer and hides the menu icon; visibleCardLayout brings the icon back.
     */
    private void hideCardLayout() {
        llCardLayout.setVisibility(View.GONE);
        llFBLayout.setVisibility(View.VISIBLE);

        if(MyApplication.getMyApplication().getCurrentUser() == null && MyApplication.getMyApplication().getDeviceResourceHandler().
                getBooleanFromSharedPref("SHARE_PREF_FOR_POST_SSO",false)){
            hideTabBarForSSOLanding(true);
            menuTop.setVisibility(View.GONE);
        }
    }

    /**
     * Starts no new activity: it sets RESULT_OK and refreshes this screen and its drawer in place.
     */
    private void launchHomeActivity() {
        setResult(Activity.RESULT_OK);
        refreshContent();
        this.refreshDrawerContent();
    }

    /**
     * Acts only for guests, and does nothing when the intent carries a deep-link page name under
     * the link_str key. Migration and the tutorial are checked separately, so both can be started,
     * with the tutorial started second.
     */
    private void launchTutorialActivity() {
        if (MyApplication.getMyApplication().getCurrentUser() == null) {
            if (!TextUtils.isEmpty(getIntent().getStringExtra(getString(R.string.link_str)))) {
                return;
            }

            if (GalberiaApplication.getAppliation().getCurrentCard().isMigrationAllowed()) {
                Intent intent = new Intent(this, MigrationActivity.class);
                startActivity(intent);
            }

            if (getIntent().getBooleanExtra("showWelcome", false)) {
                Intent intent = new Intent(this, TutorialActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Binds every view field and click listener. It must run before refreshContent, onPostCreate
     * or any method that reads these fields.
     */
    private void performDefaultAction() {
        deviceResourceHandler = DeviceResourceHandler.getInstance(getApplicationContext());
        tvPointsEarned = (TextView) findViewById(R.id.tv_points_earned);
        textRedemptionMark = (TextView) findViewById(R.id.text_redemption_mark);
        mTxtbankReward = (TextView) findViewById(R.id.txt_BankReward);
        mTxtNetBalance = (TextView) findViewById(R.id.txt_netBalance);
        maxCardTxt = (TextView) findViewById(R.id.maxMardCard);
        menuTop = (ImageView) findViewById(R.id.menu_top);
        viewRedeemBadge = (TextView) findViewById(R.id.view_redeem_badge);

        mSeekArc = (SeekArc) findViewById(R.id.seekArc);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        Button buttionSignUp = (Button) findViewById(R.id.HomeScreen_B_SignUp);
        Button buttionLogIn = (Button) findViewById(R.id.HomeScreen_B_LogIn);
        Button buttionGalberiaEarn = (Button) findViewById(R.id.HomeScreen_B_GalberiaEarn);
        TextView buttionGalberiaRedeem = (TextView) findViewById(R.id.HomeScreen_B_GalberiaRedeem);

        buttionSignUp.setOnClickListener(this);
        buttionLogIn.setOnClickListener(this);
        buttionGalberiaEarn.setOnClickListener(this);
        buttionGalberiaRedeem.setOnClickListener(this);

        llCardLayout = (RelativeLayout) findViewById(R.id.llCardLayout);
        llFBLayout = (RelativeLayout) findViewById(R.id.llFBLayout);
        findViewById(R.id.llBtns).setOnClickListener(this);

        int start = 29;
        int end = 68;
        int color = Color.WHITE;
        String str = this.getString(R.string.str_terms_and_Condition);
        SpannableString ss = new SpannableString(str);

        // Tapping the spanned range calls openTermsAndConditions, which opens the card's terms URL
        // in an external viewer.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View arg0) {
                openTermsAndConditions();
            }
        };
        // setSpan throws when start or end lies outside the string, so the range must fit inside
        // the str_terms_and_Condition text.
        ss.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // setCardView writes the disclaimer, bonus text and any cached balance labels;
        // setCardDefaultValue then resets the arc to zero and writes the redemption mark.
        setCardView();
        setCardDefaultValue();
    }

    /**
     * Any exception from starting RedeemActivity is printed and swallowed, so a tap on Redeem
     * cannot crash this screen.
     */
    private void performRedeemAction() {
        try {
            Intent intent = new Intent(this, RedeemActivity.class);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when a user exists and the post-SSO flag is still true. It clears the flag first
     * so it runs once, then restores the tab bar and drawer, returns RESULT_OK to the caller and
     * closes this screen.
     */
    private void postSSOLanding() {
        if (MyApplication.getMyApplication().getCurrentUser() != null && deviceResourceHandler.
                getBooleanFromSharedPref("SHARE_PREF_FOR_POST_SSO", false)) {
            deviceResourceHandler.addToSharedPref("SHARE_PREF_FOR_POST_SSO", false);
            hideTabBarForSSOLanding(false);
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Success and error both go on to the verification screen; the error path also logs an
     * analytics event. The request is built first but only queued when the device is online;
     * offline, only the alert is shown. It reads the verification mode from the application's
     * current user, so that user must be set.
     */
    private void resendVerificationCode(final String email) {
        ValidateMigratedUserRequest m = new ValidateMigratedUserRequest(this, "",
                GalberiaApplication.getAppliation().getCurrentUser().getVerificationMode(), new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                dismissProgressDialog();
                startVerificationActivity(email);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                startVerificationActivity(email);
                Analytic.sendFirebaseAnalyticsEvent(getString(R.string.str_otp_failure_event), null);
            }
        }, String.valueOf(System.currentTimeMillis()), ValidateMigratedUserRequest.REQUEST_SEND_CODE);
        if (Util.hasInternetAccess(this)) {
            // The progress dialog is shown only when the request is queued, so each dialog is
            // dismissed by exactly one of the two listeners.
            showProgressDialog("", getString(R.string.str_please_wait), false);
            MyVolley.getRequestQueue().add(m);
        } else {
            Alert.showAlertView(this);
        }
    }

    /**
     * Writes the points count and the "/mark" label, then fillCard redraws the arc, the bar and
     * the balance text from the same points.
     */
    private void setBalanceAndPoints(String balance, int points) {
        tvPointsEarned.setText(String.valueOf(points));
        textRedemptionMark.setText(String.valueOf("/" + GalberiaApplication.getAppliation().getCurrentCard().getRedemptionMark()));
        fillCard(points);
    }

    private void setCardDefaultValue() {

        // getDimension returns pixels as a float; the int cast truncates them.
        int arcWidth = (int) getResources().getDimension(R.dimen.reward_screen_arc_width);
        int progressWidth = (int) getResources().getDimension(R.dimen.reward_screen_progress_width);

        mSeekArc.setProgress(0);
        mSeekArc.setArcWidth(arcWidth);
        mSeekArc.setProgressWidth(progressWidth);
        maxCardTxt.setText(String.valueOf(GalberiaApplication.getAppliation().getCurrentCard().getRedemptionMark()));
    }

    private void setCardView() {

        TextView txtView = (TextView) findViewById(R.id.txtBonusPoints);

        String sDisclaimer = GalberiaApplication.getAppliation().getCurrentCard()
                .getDeclaimer();
        // A null or empty disclaimer leaves both disclaimer views unchanged.
        if (sDisclaimer != null && !sDisclaimer.equals("")) {

            // The regex matches a literal backslash followed by "n" (two characters in the card
            // text) and replaces it with the platform line separator.
            sDisclaimer = sDisclaimer.replaceAll("\\\\n", System.getProperty("line.separator"));
            final Pattern pat = Pattern.compile("<b>(.+?)</b>");
            // The bold texts are collected from the raw HTML before Html.fromHtml strips the tags;
            // afterwards they can only be found again by searching the rendered text.
            final List<String> parts = getTagValues(sDisclaimer, pat);

            SpannableStringBuilder t = new SpannableStringBuilder(Html.fromHtml(sDisclaimer));

            // enlarge every text that was wrapped in <b> tags
            for (final String part : parts) {

                // indexOf finds only the first occurrence, so a bold text that appears twice
                // enlarges the same range twice. The inner text must also appear verbatim in the
                // rendered output for start to be a valid index.
                int start = t.toString().indexOf(part);
                int end = start + part.length();

                t.setSpan(new RelativeSizeSpan(2.81f), start, end,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            }
            ((TextView) llCardLayout.findViewById(R.id.tvDisclaimer)).setText(t);
            ((TextView) llFBLayout.findViewById(R.id.tvDisclaimer)).setText(t);
        }
        // The bonus line is hidden unless the card's Facebook gift count is above zero. It then
        // shows the card's facebook_signup HTML, or the earn_fb_gift_points resource filled with
        // the count when that text is empty or the literal "null".
        String facebook_signup = GalberiaApplication.getAppliation().getCurrentCard()
                .getFacebook_signup();
        txtView.setVisibility(View.GONE);
        int fbPoints = GalberiaApplication
                .getAppliation().getCurrentCard().getFbGiftCount();
        if (fbPoints > 0) {
            if (facebook_signup.equalsIgnoreCase("")
                    || facebook_signup.equalsIgnoreCase("null"))
                txtView.setText(Html.fromHtml(getResources().getString(R.string.earn_fb_gift_points, "" + fbPoints)));
            else
                txtView.setText(Html.fromHtml(facebook_signup));
            txtView.setVisibility(View.VISIBLE);
        }

        // Fills the labels from cached details. The points value is a double here, so 12 points
        // render as "12.0", and "S" is added only above 1, so 0 stays singular.
        if (GalberiaApplication.getAppliation().getBalanceDetails() != null) {
            double point = GalberiaApplication.getAppliation().getBalanceDetails().getPointsEarned();
            String pointText = getString(R.string.point, "" + point);
            if (point > 1)
                pointText = pointText + "S";
            mTxtNetBalance.setText(pointText);
            Double rewardBank = GalberiaApplication.getAppliation().getBalanceDetails().getBankedRewards();
            mTxtbankReward.setText("$" + rewardBank);
        }

    }

    /**
     * Handles a balance response. It stops the progress and pull-to-refresh indicators, makes the
     * details the application's current balance, and redraws with the points cast to int, which
     * truncates 12.9 to 12. It then saves the serialized details under "current_balance" and sets
     * the redeem button from the banked rewards.
     */
    private void setCardView(BalanceDetails details) {
        dismissProgressDialog();
        if (CustomHomeActivity.this.isPullRefreshing) {
            CustomHomeActivity.this.pullRefreshLayout.setRefreshing(false);
        }

        MyApplication.getMyApplication().setBalanceDetails(details);
        setBalanceAndPoints("$" + Utils.roundOffDecimalValueUpto2digits(MyApplication.getMyApplication().getBalanceDetails().getBankedRewards()), (int) MyApplication.getMyApplication().getBalanceDetails().getPointsBalance());
        MyApplication.getMyApplication().getDeviceResourceHandler().addToSharedPref("current_balance",
                Serializer.serialize(details));
        if (MyApplication.getMyApplication().getBalanceDetails().getBankedRewards() < 1)
            disableRedeemButton();
        else
            enableRedeemButton();
    }

    /**
     * Builds a dialog that cannot be dismissed by back or by an outside tap; only the OK button
     * closes it.
     */
    private void showDialog(String message, final String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(
                        getString(R.string.str_Ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        final AlertDialog alertDialog = builder.create();
        alertDialog.setTitle(title);
        alertDialog.show();
    }

    /**
     * Sets the static flag before launching, so the next refreshContent shows the card instead of
     * launching again. The favourite-location screen opens only when the handler exists and
     * SHOW_INVITE_CODE is true; every other case opens the invite-code screen.
     */
    private void startFavoriteLocationandInviteCodeActivity() {
        CustomHomeActivity.isFavLocationCalled = true;

        if (deviceResourceHandler != null && deviceResourceHandler.getBooleanFromSharedPref(
                "SHOW_INVITE_CODE", false)) {
            Intent intent = new Intent(getString(R.string.INTENT_FAVORITE_LOCATION));
            startActivity(intent);
        } else {
            Intent intent = new Intent(getString(R.string.INTENT_INVITE_CODE));
            startActivity(intent);
        }
    }

    private void startInviteCodeActivity() {
        Intent intent = new Intent(getString(R.string.INTENT_INVITE_CODE));
        startActivity(intent);
    }

    /**
     * Finishes this screen, so back from verification does not return here.
     */
    private void startVerificationActivity(final String email) {
        Intent intent = new Intent(this, VerificationCodeActivity.class);
        intent.putExtra("showCompleteProfile", true);
        startActivity(intent);
        finish();
    }

    /**
     * The welcome text and the logo swap places: logged in shows the logo, and a guest sees the
     * welcome text.
     */
    private void toggleHeader(boolean loggedIn) {
        if (loggedIn) {
            findViewById(R.id.txt_header_welcome).setVisibility(View.GONE);
            findViewById(R.id.image_header_logo).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.txt_header_welcome).setVisibility(View.VISIBLE);
            findViewById(R.id.image_header_logo).setVisibility(View.GONE);
        }
    }

    /**
     * Ends in postSSOLanding, which may finish this activity, so callers should not rely on the
     * screen staying open.
     */
    private void visibleCardLayout() {
        menuTop.setVisibility(View.VISIBLE);
        llCardLayout.setVisibility(View.VISIBLE);
        llFBLayout.setVisibility(View.GONE);
        postSSOLanding();
    }

    @Override
    protected void handleDeepLink() {
        // Uses the same link_str extra that launchTutorialActivity checks to skip its guest
        // screens.
        String pageName = getIntent().getStringExtra(getString(R.string.link_str));
        openDeepLinkTarget(this, pageName);
    }

    /**
     * Returns true when the page name was handled and false otherwise. Names are compared
     * case-insensitively with string resources, and logged-in users get a wider set of targets
     * than guests.
     */
    @Override
    protected boolean openDeepLinkTarget(Context c, String pageName) {
        if (GalberiaApplication.getAppliation().getCurrentUser() != null) {
            if (TextUtils.isEmpty(pageName))
                return false;

            Intent intent = null;
            if (pageName.equalsIgnoreCase(c.getString(R.string.edit_profile))) {
                intent = new Intent(c.getString(R.string.INTENT_EDIT_PROFILE));
            } else if (pageName.equalsIgnoreCase(c.getString(R.string.account_history))) {
                intent = new Intent(c.getString(R.string.INTENT_ACCOUNT_HISTORY));
            } else if (pageName.equalsIgnoreCase(c.getString(R.string.invite_friends))) {
                intent = new Intent(c.getString(R.string.INTENT_INVITE_FRIENDS));
            } else if (pageName.equalsIgnoreCase(c.getString(R.string.coupons)) && GalberiaApplication.getAppliation()
                    .getCurrentCard().isEnablePromotionalCoupons()) {
                intent = new Intent(c.getString(R.string.INTENT_COUPON_CODE));
            } else if (pageName.equalsIgnoreCase(c.getString(R.string.news))) {
                intent = new Intent(c.getString(R.string.INTENT_NEWS_OFFERS));
            } else if (pageName.equalsIgnoreCase(c.getString(R.string.locations))) {
                intent = new Intent(c.getString(R.string.INTENT_STORE_LOCATOR));
            } else if (pageName.equalsIgnoreCase(c.getString(R.string.online_ordering))) {
                Intent i = new Intent(this, MenuActivity.class);
                // REORDER_TO_FRONT brings an existing MenuActivity forward instead of stacking a
                // new one.
                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(i);
                return true;
            } else if (c.getString(R.string.online_ordering).equalsIgnoreCase("")
                    || pageName.equalsIgnoreCase(c.getString(R.string.menu))) {
                Intent i = new Intent(this, MenuActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(i);
                return true;
            } else if (pageName.equalsIgnoreCase(c.getString(R.string.offers))) {
                intent = new Intent(c.getString(R.string.INTENT_NEWS_OFFERS));
            } else if (pageName.equalsIgnoreCase(c.getString(R.string.menu_help))) {
                Analytic.sendFirebaseAnalyticsEvent(getString(R.string.ga_Screen_Rewards), null);
                Util.startEmailActivity(this);
                return true;
            } else {
                return false;
            }
            // intent is never null here: every branch above either assigns it or returns.
            c.startActivity(intent);
            return true;
        } else {
            // Guests can reach only locations, news, offers, online ordering, menu and help; any
            // other name returns false.
            if (TextUtils.isEmpty(pageName))
                return false;

            Intent intent = null;
            if (pageName.equalsIgnoreCase(c.getString(R.string.locations))) {
                intent = new Intent(c.getString(R.string.INTENT_STORE_LOCATOR));
            } else if (pageName.equalsIgnoreCase(c.getString(R.string.news))) {
                intent = new Intent(c.getString(R.string.INTENT_NEWS_OFFERS));
            } else if (pageName.equalsIgnoreCase(c.getString(R.string.offers))) {
                intent = new Intent(c.getString(R.string.INTENT_NEWS_OFFERS));
            } else if (pageName.equalsIgnoreCase(c.getString(R.string.online_ordering))) {
                Intent i = new Intent(this, MenuActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(i);
                return true;
            } else if (pageName.equalsIgnoreCase(c.getString(R.string.menu))) {
                Intent i = new Intent(this, MenuActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(i);
                return true;
            } else if (pageName.equalsIgnoreCase(c.getString(R.string.menu_help))) {
                Analytic.sendFirebaseAnalyticsEvent(getString(R.string.ga_Screen_Rewards), null);
                Util.startEmailActivity(this);
                return true;
            } else {
                return false;
            }
            c.startActivity(intent);
            return true;
        }
    }

    @Override
    protected void updateScreen(boolean isShowprogress) {

        if (Util.hasInternetAccess(this)) {
            if (isShowprogress) {
                showProgressDialog("", getString(R.string.fetching_details), false);
            }
            if (MyApplication.getMyApplication().getCurrentUser() != null) {

                // No request is sent while the stored transaction-push flag is true.
                if (!deviceResourceHandler.getBooleanFromSharedPref(Constants.SHARED_PREF_IS_TRANSACTION_PUSH_RECEIVED, false)) {
                    Response.Listener<BalanceDetails> listener = new Response.Listener<BalanceDetails>() {
                        @Override
                        public void onResponse(BalanceDetails response) {
                            dismissProgressDialog();
                            setPostCheckingData(response);
                        }
                    };

                    Response.ErrorListener errListener = new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dismissProgressDialog();
                            if (CustomHomeActivity.this.isPullRefreshing) {
                                CustomHomeActivity.this.pullRefreshLayout.setRefreshing(false);
                            }

                            try {
                                // Authorization failures produce no dialog here, and any exception
                                // while building the error dialog is printed and ignored.
                                if (!isAuthorizationFailure(error, true)) {
                                    showAlertDialog(CustomHomeActivity.this, null, new CustomVolleyError(error).getErrorMessage(),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    };
                    // Clearing the whole Volley cache removes any stored response, so the balance
                    // is not served from cache.
                    MyVolley.getRequestQueue().getCache().clear();
                    // The returned request is kept only so that onDestroy can cancel it.
                    mBalanceRequest = BalanceDetails.getBalance(getApplicationContext(), listener, errListener);
                }
            } else {
                if (isPullRefreshing) {
                    pullRefreshLayout.setRefreshing(false);
                }
                Toast.makeText(this, getString(R.string.not_logged_in),
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Alert.showAlertView(this);
        }

    }

    @Override
    protected void refreshContent() {
        if (MyApplication.getMyApplication().getCurrentUser() != null) {
            toggleHeader(true);

            if (Utils.getFavLocation() == null) {
                if (!CustomHomeActivity.isFavLocationCalled) {
                    startFavoriteLocationandInviteCodeActivity();
                } else {
                    visibleCardLayout();
                    if (GalberiaApplication.getAppliation().isCheckinDirty()) {
                        if (MyApplication.getMyApplication().getCurrentUser() == null) {
                            setBalanceAndPoints("$" + 0, 0);
                        } else
                            updateScreen(true);
                    }
                }

            } else {
                visibleCardLayout();
                if (GalberiaApplication.getAppliation().isCheckinDirty()) {
                    if (MyApplication.getMyApplication().getCurrentUser() == null) {
                        setBalanceAndPoints("$" + 0, 0);
                    } else
                        updateScreen(true);
                }


            }
        } else {
            hideCardLayout();
            toggleHeader(false);
        }

        // Redraws from cached details when they exist; without them it shows zero points, and a
        // guest returns early.
        if (MyApplication.getMyApplication().getBalanceDetails() != null) {
            setBalanceAndPoints("$" + Utils.roundOffDecimalValueUpto2digits(MyApplication.getMyApplication().getBalanceDetails().getBankedRewards()), (int) MyApplication.getMyApplication().getBalanceDetails().getPointsBalance());
            try {
                if (MyApplication.getMyApplication().getBalanceDetails().getBankedRewards() < 1)
                    disableRedeemButton();
                else
                    enableRedeemButton();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            setBalanceAndPoints("$" + 0, 0);
            if (MyApplication.getMyApplication().getCurrentUser() == null) {
                return;
            }
            try {
                if (MyApplication.getMyApplication().getBalanceDetails().getBankedRewards() < 1)
                    disableRedeemButton();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void updateCardView() {
        // Reapplies the disclaimer and bonus text after the base class has updated the card.
        super.updateCardView();
        setCardView();
    }

    @Override
    protected View addBottomBar() {
        // Four tabs are added in this order: locations, menu, rewards, news and offers; the bar
        // type from getBarType decides how they are drawn.
        helperBottomBar = new HelperBottomBar(this);

        helperBottomBar.addTab(bottomBarRecordStoreLocator());
        helperBottomBar.addTab(menuBottomBarTab());

        helperBottomBar.addTab(bottomBarRecordRewards());
        helperBottomBar.addTab(bottomBarRecordNewsAndOffers());

        return helperBottomBar.drawBottomBar(getBarType());
    }

    @Override
    protected BottomBarTab bottomBarRecordNewsAndOffers() {
        HelperBottomBar.OnBottomBarClick listener = new HelperBottomBar.OnBottomBarClick() {

            @Override
            public void onClick() {
                // Stores the read-via-app marker before opening news, so the next screen can tell
                // how the news was reached.
                GalberiaApplication.getAppliation().getDeviceResourceHandler().addToSharedPref(Constants.SHARED_PREF_READ_MARK_EVENT_TYPE, getResources().getString(R.string.str_read_via_app));
                Intent intent = new Intent(getString(R.string.INTENT_NEWS_OFFERS));
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        };

        BottomBarTab bottomBarTab = new BottomBarTab(R.drawable.news_icon, R.drawable.news_icon,
                getResources().getColor(R.color.color_tab_nonsel), getResources()
                .getColor(R.color.color_tab_unselected), getString(R.string.news_and_offers),
                getResources().getColor(R.color.theme_button_yellow), listener, false);
        bottomBarTab.setNewsTab(true);
        // If reading the badge count fails, the tab is returned without a badge count.
        try {
            bottomBarTab.setBadgeCount(BadgeUtils.getUserNewsBadgeCount(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bottomBarTab;
    }

    @Override
    protected BottomBarTab bottomBarRecordRewards() {
        // The rewards tab is the one for this screen and carries no click listener.
        return new BottomBarTab(R.drawable.rewards_icon, R.drawable.rewards_icon_sel, -1,
                Color.parseColor("#99ffffff"), getString(R.string.str_bottombar_rewards),
                getResources().getColor(R.color.transparent), null, true);
    }

    @Override
    protected BottomBarTab bottomBarRecordStoreLocator() {
        HelperBottomBar.OnBottomBarClick listener = new HelperBottomBar.OnBottomBarClick() {
            @Override
            public void onClick() {
                Intent intent = new Intent(getString(R.string.INTENT_STORE_LOCATOR));
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        };

        return new BottomBarTab(R.drawable.location_icon, R.drawable.location_icon, getResources()
                .getColor(R.color.color_tab_nonsel), getResources()
                .getColor(R.color.color_tab_unselected), getString(R.string.str_locations), getResources()
                .getColor(R.color.theme_button_yellow), listener, false);
    }

    @Override
    protected void confirmRedeem() {
        // Starts RedeemActivity directly, with no confirmation step on this screen.
        performRedeemAction();
    }

    @Override
    protected DrawerRecord buildPromoCodeRecord() {
        return new DrawerRecord(getString(R.string.str_promo_code), R.drawable.coupon_icon, false,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Connectivity is checked at tap time, not when the drawer is built.
                        if (Util.hasInternetAccess(CustomHomeActivity.this))
                            openCouponCode();
                        else
                            Toast.makeText(CustomHomeActivity.this,
                                    getString(R.string.no_network_access), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Pattern "0" prints no fraction digits, rounding half to even: 2.5 gives "2", 3.5 gives "4",
     * and 153.0 gives "153".
     */
    public String decimalFormat(double value) {
        DecimalFormat format = new DecimalFormat("0");
        return format.format(value);
    }

    @Override
    public void dismissProgressDialog() {
        try {
            CustomSpinKitDialogUtility.hideSpinKitDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected boolean finishOnAuthFail() {
        return false;
    }

    @Override
    protected DrawerRecord buildInfoRecord() {
        return new DrawerRecord(getString(R.string.text_Info), R.drawable.info_icon, false,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getString(R.string.INTENT_INFO_TAB));
                        startActivity(intent);
                    }
                });
    }

    @Override
    protected HelperBottomBar.BarType getBarType() {
        return HelperBottomBar.BarType.Images_WithText;
    }

    @Override
    protected BaseAuthenticationActivity.InviteType getInviteFrinedType(BaseAuthenticationActivity.InviteType mInviteType) {
        // Ignores the argument and always returns SHARE_POPUP.
        return BaseAuthenticationActivity.InviteType.SHARE_POPUP;
    }

    protected BottomBarTab menuBottomBarTab() {
        HelperBottomBar.OnBottomBarClick listener = new HelperBottomBar.OnBottomBarClick() {
            @Override
            public void onClick() {
                Intent i = new Intent(CustomHomeActivity.this, MenuActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(i);
            }
        };

        return new BottomBarTab(R.drawable.order_icon, R.drawable.order_icon, getResources()
                .getColor(R.color.color_tab_nonsel), getResources()
                .getColor(R.color.color_tab_nonsel), getString(R.string.str_bottombar_menu), getResources()
                .getColor(R.color.theme_button_yellow), listener, false);
    }

    /**
     * Posts to the UI thread, so it can be called from any thread. Hiding also locks the drawer
     * closed, and showing unlocks it; drawerLayout must already be set by initDrawer.
     */
    public void hideTabBarForSSOLanding(final boolean isHide) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isHide) {
                    findViewById(R.id.bottom_bar_tab_layout).setVisibility(View.GONE);
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    findViewById(R.id.bottom_bar_tab_layout).setVisibility(View.VISIBLE);
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }
            }
        });
    }

    protected DrawerRecord nutritionDrawerRecord() {
        return new DrawerRecord(getString(R.string.str_nutrition), R.drawable.coupon_icon, false,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Connectivity is checked when the item is tapped; offline, only a toast
                        // is shown.
                        if (Util.hasInternetAccess(CustomHomeActivity.this))
                            startActivity(new Intent(CustomHomeActivity.this, NutritionActivity.class));
                        else
                            Toast.makeText(CustomHomeActivity.this,
                                    getString(R.string.no_network_access), Toast.LENGTH_LONG).show();
                    }
                });
    }

    @Override
    public boolean isShowingProgressDialog() {
        try {
            return CustomSpinKitDialogUtility.isShowing();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected DrawerRecord buildNeedHelpRecord() {
        return new DrawerRecord(getString(R.string.str_need_help), R.drawable.need_help_icon, false,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytic.sendFirebaseAnalyticsEvent(getString(R.string.ga_Screen_Rewards), null);
                        Util.startEmailActivity(CustomHomeActivity.this);
                    }
                });
    }

    protected DrawerRecord tutorialDrawerRecord() {
        return new DrawerRecord(getString(R.string.str_tutorial), R.drawable.program_details_icon, false, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CustomHomeActivity.this, TutorialActivity.class);
                // Only guests get the fromDrawer extra.
                if (MyApplication.getMyApplication().getCurrentUser() == null) {
                    intent.putExtra("fromDrawer", true);
                }
                startActivity(intent);
            }
        });
    }

    /**
     * Opens the terms URL with ACTION_VIEW in whatever app handles it. With no current card, or a
     * null or empty URL, it does nothing.
     */
    protected void openTermsAndConditions() {
        if (GalberiaApplication.getAppliation().getCurrentCard() != null) {
            if (GalberiaApplication.getAppliation().getCurrentCard().getTermsAndConditionsUrl() != null && !GalberiaApplication.getAppliation().getCurrentCard().getTermsAndConditionsUrl().isEmpty()) {
                Uri webpage = Uri.parse(GalberiaApplication.getAppliation().getCurrentCard().getTermsAndConditionsUrl());
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                startActivity(intent);
            }
        }
    }

    protected void loginWithFacebookAndSignUp() {
        // The listener is registered before loginWithFacebook starts. Success continues in
        // onGalberiaFBSignUpSuccess, and the failure callback is empty.
        showProgressDialog(null, getString(R.string.str_FetchingData), false);
        galberiaLogin.setOnLoginFinishListener(new GalberiaLogin.OnLoginPerformed() {

            @Override
            public void onLoginSuccess(User user) {
                onGalberiaFBSignUpSuccess(user);
            }

            @Override
            public void onLoginFailure(String message) {
            }
        });

        loginWithFacebook();
    }

    public void launchInviteCodeActivity() {

        // With the post-SSO flag set, the invite-code screen is started with "postSSOisON" and
        // this screen stays. Otherwise CLEAR_TOP is used and this screen finishes.
        if (MyApplication.getMyApplication().getDeviceResourceHandler().
                getBooleanFromSharedPref("SHARE_PREF_FOR_POST_SSO", false)) {
            Intent intent = new Intent(getString(R.string.INTENT_INVITE_CODE));
            intent.putExtra("postSSOisON", true);
            startActivity(intent);
        } else {
            Intent intent = new Intent(getString(R.string.INTENT_INVITE_CODE));
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected ArrayList<DrawerRecord> buildDrawerRecords() {
        ArrayList<DrawerRecord> records = new ArrayList<DrawerRecord>();
        if (getResources().getBoolean(R.bool.doShowAccountHistory) && GalberiaApplication.getAppliation().getCurrentUser() != null) {
            records.add(buildAccountHistoryRecord());
        }
        if (GalberiaApplication.getAppliation().getCurrentUser() != null && GalberiaApplication.getAppliation()
                .getCurrentCard().isEnablePromotionalCoupons()) {
            records.add(buildPromoCodeRecord());
        }
        if (getResources().getBoolean(R.bool.doShowInviteCode) && GalberiaApplication.getAppliation().getCurrentUser() != null) {
            records.add(buildInviteFriendsRecord());
        }

        records.add(tutorialDrawerRecord());
        if (GalberiaApplication.getAppliation().getCurrentUser() != null)
            records.add(buildEditProfileRecord());
        records.add(drawerRecordTermsAndConditions());
        records.add(nutritionDrawerRecord());
        records.add(buildNeedHelpRecord());
        if (GalberiaApplication.getAppliation().getCurrentUser() == null)
            records.add(buildLoginRecord());
        else
            records.add(buildLogoutRecord());
        return records;
    }

    @Override
    public void onClick(View v) {
        // Sign up and log in open the same login intent and differ only in the "From" extra. Earn
        // opens the QR screen for a result with request code 30, and llBtns starts the Facebook
        // flow.
        Intent intent;
        switch (v.getId()) {
            case R.id.HomeScreen_B_SignUp:
                intent = new Intent(getString(R.string.INTENT_LOGIN));
                intent.putExtra("From", "SignUp");
                startActivity(intent);
                break;
            case R.id.HomeScreen_B_LogIn:
                intent = new Intent(getString(R.string.INTENT_LOGIN));
                intent.putExtra("From", "LogIn");
                startActivity(intent);
                break;
            case R.id.HomeScreen_B_GalberiaEarn:
                intent = new Intent(this, QRDisplayCodeActivity.class);
                this.startActivityForResult(intent, 30);
                break;
            case R.id.HomeScreen_B_GalberiaRedeem:
                confirmRedeem();
                break;
            case R.id.llBtns:
                loginWithFacebookAndSignUp();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are bound first because everything later reads these fields.
        performDefaultAction();
        // The tutorial and migration screens are skipped while the post-SSO flag is set.
        if(!MyApplication.getMyApplication().getDeviceResourceHandler().
                getBooleanFromSharedPref("SHARE_PREF_FOR_POST_SSO", false)){
            launchTutorialActivity();
        }

    }

    @Override
    protected void onDestroy() {
        // Cancelling the Volley request keeps its listeners from being delivered after this
        // activity is gone.
        if (mBalanceRequest != null) {
            mBalanceRequest.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Picks the layout once creation is complete; for a logged-in user this can finish the
        // screen through postSSOLanding.
        if (MyApplication.getMyApplication().getCurrentUser() != null) {
            visibleCardLayout();
        } else {
            hideCardLayout();
        }
    }

    @Override
    protected void onGalberiaFBSignUpSuccess(User user) {

        // A non-empty verification mode sends a code and goes to verification. An unknown user is
        // sent to edit the Facebook details. Otherwise the fromFbSignup flag decides between the
        // invite-code screen and refreshing this one.
        if (!TextUtils.isEmpty(user.getVerificationMode())) {
            resendVerificationCode(user.getEmailId());
        } else {
            if (GalberiaApplication.getAppliation().isUserNotExist(user)) {
                GalberiaApplication.getAppliation().getDeviceResourceHandler().addToSharedPref(Constants.SHARED_PREF_CHECK_FOR_CURRENT_USER, getResources().getString(R.string.str_galberia_user_login));
                Intent intent = new Intent(getString(R.string.INTENT_EDIT_FACEBOOK_DETAILS));
                startActivity(intent);

            } else {
                boolean isNewFacebookSignup = user.isNewFacebookSignUp();
                DeviceResourceHandler deviceResourceHandler = DeviceResourceHandler.getInstance(getApplicationContext());
                boolean fromFb = deviceResourceHandler.getBooleanFromSharedPref(fromFbSignup, false);
                // The flag is read and then cleared, so it affects only one sign-up.
                deviceResourceHandler.clearSharedPref(fromFbSignup);
                if (isNewFacebookSignup && !fromFb) {
                    launchInviteCodeActivity();
                } else {
                    launchHomeActivity();
                }
            }
        }
    }

    @Override
    protected void onReceiveNotification(Context context, Intent intent) {
        super.onReceiveNotification(context, intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the balance details are null, the exception is caught and the refresh below still
        // runs.
        try {
            if (MyApplication.getMyApplication().getBalanceDetails().getBankedRewards() < 1)
                disableRedeemButton();
        } catch (Exception e) {
            e.printStackTrace();
        }
        refreshContent();
        refreshDrawerContent();
        CustomHomeActivity.this.sendBroadcast(new Intent("action_finish"));
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytic.sendFirebaseAnalyticsEvent(getString(R.string.ga_Screen_Rewards), null);
    }

    @Override
    protected void logoutUser() {

        // The base logout runs first; the static flag is then cleared so the favourite-location
        // step can run again for the next login.
        super.logoutUser();

        CustomHomeActivity.isFavLocationCalled = false;
        deviceResourceHandler.addToSharedPref("SHOW_INVITE_CODE", false);

        MyApplication.getMyApplication().setBalanceDetails(null);
        MyApplication.getMyApplication().clearBirthDayFieldsAndBadgeCount();
        hideCardLayout();
        mTxtbankReward.setText(" $0.00");
        mTxtNetBalance.setText(" 0 Points");
        Utils.reCreateReactInstance();

    }

    @Override
    protected void initDrawer(DrawerLayout.DrawerListener listener) {
        // drawerLayout must be assigned before refreshDrawerContent and before
        // hideTabBarForSSOLanding use it.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        refreshDrawerContent();
        if (listener != null)
            drawerLayout.addDrawerListener(listener);
    }

    @Override
    protected void setBadgeCounter() {
        super.setBadgeCounter();
        // News badges go on the bottom bar tab; reward badges go on the redeem badge view, which
        // is hidden when the count is 0 or less.
        helperBottomBar.setBadgeCount(BadgeUtils.getUserNewsBadgeCount(this));
        if (BadgeUtils.getUserRewardBadgeCount(this) > 0) {
            viewRedeemBadge.setVisibility(View.VISIBLE);
            viewRedeemBadge.setText(String.valueOf(BadgeUtils.getUserRewardBadgeCount(this)));
        } else {
            viewRedeemBadge.setVisibility(View.GONE);
        }
    }

    public void setPostCheckingData(BalanceDetails response) {
        if (isPullRefreshing) {
            pullRefreshLayout.setRefreshing(false);
        }
        // Always resets the refreshing flag, even when no pull-to-refresh was running.
        isPullRefreshing = false;
        setCardView(response);
    }

    @Override
    public void showProgressDialog(String title, String message, boolean cancelable) {
        try {
            CustomSpinKitDialogUtility.hideSpinKitDialog();
            CustomSpinKitDialogUtility.showSpinKitDialog(this, cancelable, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void signupWithFacebook(Bundle params, int type) {
        // On a response, sign-up handling runs first, then the registration event is logged, and
        // the progress dialog is dismissed last.
        connectWithFacebook(params, new Response.Listener<User>() {
            @Override
            public void onResponse(User response) {
                onGalberiaFBSignUpSuccess(response);
                logCompletedRegistrationEvent(getString(R.string.fb_signup_event));
                dismissProgressDialog();
            }
        });

    }

    @Override
    protected void startLoginActivityForLoginOnly() {
    }

    @Override
    protected void refreshDrawerContent() {
        super.refreshDrawerContent();
        // After the base refresh, a guest gets the guest avatar image.
        if(GalberiaApplication.getAppliation().getCurrentUser()==null){
            ImageView profileImage = (ImageView) findViewById(R.id.drawer_avatar);
            profileImage.setImageResource(R.drawable.guest_user_img);
        }
    }
}
