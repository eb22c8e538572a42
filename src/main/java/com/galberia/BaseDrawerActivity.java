/*
 * Provides the shared side drawer for its subclass screens. It builds a list of DrawerRecord
 * entries that depends on whether a user is logged in and on boolean resource flags, wraps them in
 * an AdaptorDrawerMenu, and shows them under the user's avatar, name, email and a version line.
 * setDrawer() finds the DrawerLayout and fills it through refreshDrawerContent(), which runs again
 * on onRestart() and after logout so the menu follows the login state. Logout clears the Volley
 * cache and badge counts. An optional scroll-down arrow shows only while the list has items below
 * the visible area.
 */
package com.galberia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galberia.adaptor.AdaptorDrawerMenu;
import com.galberia.application.Analytic;
import com.galberia.application.MyVolley;
import com.galberia.application.GalberiaApplication;
import com.galberia.config.AppSpecificConstatnts;
import com.galberia.models.DrawerRecord;
import com.galberia.models.User;
import com.galberia.services.CacheOnApp;
import com.galberia.utilities.BadgeUtils;
import com.galberia.utilities.GalberiaLogin;
import com.galberia.utilities.Util;

import java.util.ArrayList;

/**
 *The top-level activity that deals with the built-in drawer of the app. That drawer visible
 *in activities that derives from this base class.
 *
 *It will inherits all the features in the first-parent class @see BaseActivity
 */
public abstract class BaseDrawerActivity extends BaseActivity {

    /**
     * the drawer layout
     */
    protected DrawerLayout drawerLayout;

    /**
     * the drawer menu adaptor that control the list of menu items
     */
    protected AdaptorDrawerMenu drawerMenuAdaptor;

    /**
     * Zeroes all three stored badge counts; logoutUser() calls this before setBadgeCounter() so
     * the badges drawn on screen drop to zero for the logged-out state.
     */
    protected void resetBadgeCounts() {
        BadgeUtils.setUserRewardBadgeCount(this, 0);
        BadgeUtils.setUserNewsBadgeCount(this, 0);
        BadgeUtils.setUserTotalOfferCount(this, 0);
    }

    /**
     * Clear specifically the Volley cache.
     */
    protected void clearVolleyCache() {
        // Empties the shared request queue's response cache, so responses cached for the previous
        // user are not served after logout.
        MyVolley.getRequestQueue().getCache().clear();
    }

    /**
     * get the drawer gravity, default value is Gravity.LEFT for left handed one. To change the
     * appearance to right handed one, overrive this method.
     *
     * @return the drawer gravity
     */
    protected int getDrawerGravity() {
        // Both openDrawerMenu() and the login/logout records' closeDrawer calls use this value, so
        // an override moves opening and closing together.
        return Gravity.LEFT;
    }

    /**
     * show the logout dialog to ask user for confirmation
     */
    protected void showLogoutDialog()
    {
        // Prefers the presentable email and falls back to the complete username when no email is
        // available, so the confirmation always names the account.
        String email = User.getPresentableEmail(GalberiaApplication.getAppliation().getCurrentUser());
        if  (email ==  null)
        {
            email = User.getCompleteUsername(GalberiaApplication.getAppliation().getCurrentUser());
        }

        // The message is the confirmation string, a space, the email or username, then a question
        // mark.
        new AlertDialog.Builder(this).setTitle(getString(R.string.str_Logout)).setMessage(getString(R.string.str_LogoutConfirmation)
                + " " + email + "?").setNegativeButton(getString(R.string.str_Cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setPositiveButton(getString(R.string.str_Ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Logout runs only on the positive button, after the dialog is dismissed; Cancel
                // just dismisses.
                logoutUser();
            }
        }).show();

    }

    protected DrawerRecord buildPromoCodeRecord() {
        // The record is added only when a user is logged in and the card allows promotional
        // coupons; openCouponCode() checks the user again at click time.
        return new DrawerRecord(getString(R.string.str_promo_code), R.drawable.coupon_icon, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCouponCode();
            }
        });

    }

    protected DrawerRecord buildAccountHistoryRecord() {
        return new DrawerRecord(getString(R.string.str_account_history), R.drawable.account_history, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the screen event before starting the activity registered for the account
                // history intent action.
                Analytic.sendFirebaseAnalyticsEvent(getString(R.string.ga_screen_AccountHistory), null);
                startActivity(new Intent(getString(R.string.INTENT_ACCOUNT_HISTORY)));
            }
        });

    }

    protected DrawerRecord buildEditProfileRecord() {
        return new DrawerRecord(getString(R.string.text_EditProfile), R.drawable.edit_profile, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the edit event even though openEditProfile() does nothing when no user is
                // logged in.
                Analytic.sendFirebaseAnalyticsEvent(getString(R.string.ga_action_ProfileEdition), null);
                openEditProfile();
            }
        });

    }

    protected DrawerRecord buildInfoRecord() {
        return new DrawerRecord(getString(R.string.text_Info), R.drawable.info_icon, false, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Info is added for every user, logged in or not.
                Analytic.sendFirebaseAnalyticsEvent(getString(R.string.ga_Screen_Info), null);
                startActivity(new Intent(getString(R.string.INTENT_INFO)));
            }
        });
    }

    /**
     * Added when the invite-code flag is off, or, when it is on, only for a logged-in user.
     */
    protected DrawerRecord buildInviteFriendsRecord() {
        return new DrawerRecord(getString(R.string.text_InviteFriends), R.drawable.invite_friends_icon, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFacebookInvitaion();
            }
        });
    }

    protected DrawerRecord buildLogoutRecord() {
        return new DrawerRecord(getString(R.string.str_Logout), R.drawable.logout_icon, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawer closes right after the dialog is shown; the dialog stays up and
                // decides whether logout happens.
                showLogoutDialog();
                drawerLayout.closeDrawer(getDrawerGravity());
            }
        });
    }

    protected DrawerRecord buildNeedHelpRecord() {
        return new DrawerRecord(getString(R.string.str_need_help), R.drawable.need_help_icon, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Bundle bundle = new Bundle();
                // The bundle holds a single entry whose key and value both come from string
                // resources, and it is sent under the rewards screen event name.
                bundle.putString(getString(R.string.ga_event_NeedHelp), getString(R.string.ga_action_NeedHelp));

                Analytic.sendFirebaseAnalyticsEvent(getString(R.string.ga_Screen_Rewards), bundle);
                Util.startEmailActivity(BaseDrawerActivity.this);
            }
        });
    }

    protected DrawerRecord buildRedemptionHistoryRecord() {
        return new DrawerRecord(getString(R.string.str_RedemptionHistory), R.drawable.history_icon, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks connectivity first; without network access only a short toast appears and
                // no screen opens.
                if (Util.hasInternetAccess(BaseDrawerActivity.this)) {
                    openRedemptionHistory();
                } else {
                    Toast.makeText(BaseDrawerActivity.this, getString(R.string.no_network_access), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    protected DrawerRecord buildLoginRecord() {
        return new DrawerRecord(getString(R.string.str_LoginSignup), R.drawable.login_icon, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the drawer before starting login so it is not left open on return.
                drawerLayout.closeDrawer(getDrawerGravity());
                startLoginActivityForLoginOnly();
            }
        });
    }

    /**
     * build the list of records that define the appearance of the list in the drawer section.
     *
     * @see DrawerRecord
     * @see AdaptorDrawerMenu
     * @return the list of drawer records
     */
    protected ArrayList<DrawerRecord> buildDrawerRecords() {
        // Order is fixed: invite, promo, profile, redemption history, account history, info, help,
        // then login or logout. Example: a guest with the invite flag on gets Info, Need Help,
        // Login (3 records); a logged-in user with coupons and both history flags on gets all
        // eight, ending in Logout.
        ArrayList<DrawerRecord> drawerRecordList = new ArrayList<DrawerRecord>();


        if ((!getResources().getBoolean(R.bool.doShowInviteCode))||(GalberiaApplication.getAppliation().getCurrentUser() != null))
        {
            drawerRecordList.add(buildInviteFriendsRecord());
        }

        if(GalberiaApplication.getAppliation().getCurrentUser() != null){
            // getCurrentCard() is queried only inside the logged-in branch.
            if(GalberiaApplication.getAppliation().getCurrentCard().isEnablePromotionalCoupons()) {
                drawerRecordList.add(buildPromoCodeRecord());
            }
        }

        if (GalberiaApplication.getAppliation().getCurrentUser() != null) {
            drawerRecordList.add(buildEditProfileRecord());
            if(getResources().getBoolean(R.bool.doShowRedemptionHistory)){
                drawerRecordList.add(buildRedemptionHistoryRecord());
            }
            if(getResources().getBoolean(R.bool.doShowAccountHistory)){
                drawerRecordList.add(buildAccountHistoryRecord());
            }
        }

        drawerRecordList.add(buildInfoRecord());
        drawerRecordList.add(buildNeedHelpRecord());

        // Exactly one of Login or Logout is always the last record.
        if (GalberiaApplication.getAppliation().getCurrentUser() == null) {
            drawerRecordList.add(buildLoginRecord());
        } else {
            drawerRecordList.add(buildLogoutRecord());
        }

        return drawerRecordList;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set the app state in order to access all information available around the app
        this.mAppState = (GalberiaApplication) getApplicationContext();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Rebuilds the drawer whenever the activity comes back from stopped, so a login or logout
        // done on another screen shows up here.
        refreshDrawerContent();
    }

    /**
     * The handler of the event when the menu button is pressed.
     *
     * @param v the pressed view
     */
    public void openDrawerMenu(View v) {
        try {
            // Hides the soft keyboard first so it does not cover the drawer.
            Util.hideKeypad(getApplicationContext(), v);
            // Before initDrawer() runs the layout is still null, so the button does nothing; any
            // exception is swallowed and printed only in non-release builds.
            if (this.drawerLayout != null) {
                // fire an event for counting times/users access this drawer menu
                Analytic.sendFirebaseAnalyticsEvent(getString(R.string.ga_event_OpenDrawerMenu), null);
                this.drawerLayout.openDrawer(getDrawerGravity());
            }
        } catch (Exception ex) {
            if (!GalberiaApplication.getAppliation().isRelease())
                ex.printStackTrace();
        }
    }

    /**
     * Creates a scroll listener that hides the scroll-down view once the end of the list is visible.
     *
     * @param mScrollDown the scroll-down view
     * @return the scroll listener
     */
    @NonNull
    protected AbsListView.OnScrollListener createScrollListener(final View mScrollDown) {
        return new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The end of the list is visible when first + visible equals the total. Example:
                // first 3, visible 5, total 8 gives 8 and hides the arrow; with total 10 the arrow
                // shows.
                if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
                    mScrollDown.setVisibility(View.GONE);
                } else {
                    mScrollDown.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    /**
     * Creates a task that hides the scroll-down view when the whole list fits on screen,
     * otherwise shows it and attaches the given scroll listener.
     *
     * @param lv the drawer list
     * @param mScrollDown the scroll-down view
     * @param scrollListener the listener attached when the list can scroll
     * @return the task
     */
    @NonNull
    protected Runnable makeScrollCheckRunnable(final ListView lv, final View mScrollDown,
                                               final AbsListView.OnScrollListener scrollListener) {
        return new Runnable() {
            // Posted to the list so it runs after layout, when visible positions and child bounds
            // are known.
            public void run() {
                // Useful to check whether any results were shown
                int lastVisable = lv.getLastVisiblePosition();
                // The arrow hides only when the last item is visible and its bottom fits inside
                // the list height. Otherwise the arrow shows and the scroll listener is attached,
                // so it hides later once the end scrolls into view.
                if ((lastVisable == lv.getCount() - 1)
                        && (lv.getChildAt(lastVisable).getBottom() <= lv.getHeight())) {
                    mScrollDown.setVisibility(View.GONE);
                } else {
                    mScrollDown.setVisibility(View.VISIBLE);
                    lv.setOnScrollListener(scrollListener);
                }
            }
        };
    }

    /**
     * log out user
     */
    protected void logoutUser()
    {
        GalberiaLogin logoutSession = new GalberiaLogin(this);
        logoutSession.logout();

        // finishOnAuthFail() comes from the class hierarchy; screens returning true run the
        // auth-fail launch, others stay and rebuild the drawer as a guest. Both paths then clear
        // the caches and badges below.
        if (finishOnAuthFail()) {
            performLaunchOnAuthFail();
        }
        else
        {
            refreshDrawerContent();
        }

        // we need to clear all caches related to the previous user
        clearVolleyCache();
        resetBadgeCounts();
        setBadgeCounter();
    }

    /**
     * Creates the drawer menu adaptor from the current drawer records.
     */
    protected void createDrawerAdaptor() {
        // A fresh adaptor is built on every call, so the records reflect the login state at that
        // moment.
        drawerMenuAdaptor = new AdaptorDrawerMenu(this, buildDrawerRecords());
    }

    protected void initDrawer(DrawerLayout.DrawerListener listener) {
        // Must be assigned before any record's click handler runs, since the login and logout
        // handlers call closeDrawer on this field.
        drawerLayout = findViewById(R.id.drawer_layout);
        refreshDrawerContent();
        // The shadow is set for Gravity.START whatever getDrawerGravity() returns.
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        if (listener != null) {
            drawerLayout.setDrawerListener(listener);
        }
    }

    @Override
    protected void setDrawer() {
        initDrawer(new DrawerLayout.DrawerListener() {

            public void onDrawerSlide(View drawerView, float slideOffset) {
                // On every slide frame the drawer view is raised above the content and a relayout
                // is requested, so it draws on top while moving.
                drawerLayout.bringChildToFront(drawerView);
                drawerLayout.requestLayout();
            }

            public void onDrawerOpened(View drawerView) {
            }

            public void onDrawerClosed(View drawerView) {
            }

            public void onDrawerStateChanged(int status) {
            }
        });
    }

    protected void refreshDrawerContent() {

        ImageView userImage = findViewById(R.id.drawer_avatar);
        TextView usernameT = findViewById(R.id.drawer_username);
        TextView emailT = findViewById(R.id.drawer_useremail);
        ListView drawerList = findViewById(R.id.content_list);

        // The adaptor is recreated and reattached on each refresh instead of updating the old one.
        createDrawerAdaptor();
        drawerList.setAdapter(drawerMenuAdaptor);

        setVersionText(findViewById(R.id.drawer_version));

        if (GalberiaApplication.getAppliation().getCurrentUser() != null) {

            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .showImageForEmptyUri(R.drawable.com_facebook_profile_picture_blank_square)
                    .showImageOnFail(R.drawable.com_facebook_profile_picture_blank_square)
                    .cacheOnDisc(true).build();

            // A Facebook user id takes priority: it is formatted into the graph URL string
            // resource. Otherwise the stored profile image URL is used only if profile image
            // editing is enabled; with neither, the image view keeps whatever it already showed.
            if (GalberiaApplication.getAppliation().getCurrentUser().getFbUserId() != null) {
                ImageLoader
                        .getInstance()
                        .displayImage(getResources().getString(R.string.str_fb_graph_url,
                                GalberiaApplication.getAppliation().getCurrentUser().getFbUserId()), userImage, options);
            }
            else if (getResources().getBoolean(R.bool.enableEditProfileImageEditing)) {
                ImageLoader
                        .getInstance()
                        .displayImage(GalberiaApplication.getAppliation().getCurrentUser().getProfileImageUrl(), userImage, options);
            }

            usernameT.setText(User.getCompleteUsername(GalberiaApplication.getAppliation().getCurrentUser()));
            String email = User.getPresentableEmail(GalberiaApplication.getAppliation().getCurrentUser());
            // Logged-in users without an email get INVISIBLE, which keeps the row's space. Guests
            // get GONE, which removes it.
            if (email != null) {
                if (emailT.getVisibility() != View.VISIBLE)
                    emailT.setVisibility(View.VISIBLE);
                emailT.setText(email);
            } else
                emailT.setVisibility(View.INVISIBLE);
        } else {
            userImage.setImageResource(R.drawable.com_facebook_profile_picture_blank_square);
            usernameT.setText(getString(R.string.text_GuestUser));
            emailT.setVisibility(View.GONE);
        }
        // The whole scroll-arrow setup runs only when the resource flag is on; any exception in it
        // is printed only in non-release builds.
        if(getResources().getBoolean(R.bool.showScrollBottomArrowInSideMenu)) try {
            final View mScrollDown = findViewById(R.id.view_scroll_bottom);
            // A layout without the arrow view just ends the refresh here; everything else is
            // already done.
            if (mScrollDown == null) return;
            setupScrollBottomButton(drawerList, mScrollDown);
            final AbsListView.OnScrollListener scrollListener = createScrollListener(mScrollDown);
            // The check is posted so it runs after the list has laid out the new adaptor.
            drawerList.post(makeScrollCheckRunnable(drawerList, mScrollDown, scrollListener));
        } catch (Exception e) {
            if (!GalberiaApplication.getAppliation().isRelease()) e.printStackTrace();
        }
    }

    protected void setupScrollBottomButton(final ListView lv, final View mScrollDown) {
        mScrollDown.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mScrollDown.setVisibility(View.GONE);
                // Hides the arrow at once and smooth-scrolls using the record count as the target
                // position.
                lv.smoothScrollToPosition(drawerMenuAdaptor.getCount());
            }
        });
    }

    protected void setVersionText(TextView versionT) {
        String versionStr = null;
        try {
            // Stays null if the package lookup throws.
            versionStr = getText(R.string.version_Name) + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            if (!GalberiaApplication.getAppliation().isRelease())
                e.printStackTrace();
        }

        // on non-production builds, append the backend API URL that the device is using
        if (!AppSpecificConstatnts.getBaseApi().contains(getString(R.string.BASE_PRODUCTION_API))) {
            try {
                String baseServerStr;
                if (!TextUtils.isEmpty(CacheOnApp.getInstance().fetch("GALBERIA_ADMIN_URL"))) {
                    baseServerStr = CacheOnApp.getInstance().fetch("GALBERIA_ADMIN_URL");
                } else if (CacheOnApp.getInstance().fetchBoolean("SP_CACHE_IS_SERVER_SAVED")) {
                    baseServerStr = CacheOnApp.getInstance().fetch("SP_CACHE_SERVER");
                } else {
                    baseServerStr = getResources().getString(R.string.BASE_DEVELOPMENT_API);
                }

                // Package info is looked up again here for both the version code and version name.
                versionStr += "\n Points to: " + baseServerStr
                        + ",\nVersion Code: " + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode
                        + ",\nVersion Name: " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName
                        + ",\nFramework Version : 3.2";
            } catch (Resources.NotFoundException | PackageManager.NameNotFoundException e) {
                if (!GalberiaApplication.getAppliation().isRelease())
                    e.printStackTrace();
            }
        }
        versionT.setText(versionStr);
    }

    protected void openCouponCode() {
        // Does nothing when no user is logged in.
        if (GalberiaApplication.getAppliation().getCurrentUser() != null) {
            startActivity(new Intent(getString(R.string.INTENT_COUPON_CODE)));
        }
    }

    /**
     * handle routing to Edit Profile activity
     */
    protected void openEditProfile() {
        // Does nothing when no user is logged in, so the menu click cannot open the profile for a
        // guest.
        if (GalberiaApplication.getAppliation().getCurrentUser() != null) {
            startActivity(new Intent(getString(R.string.INTENT_EDIT_PROFILE)));
        }
    }

    /**
     * handle routing to reddemption history activity
     */
    protected void openRedemptionHistory() {
        // Does nothing when no user is logged in; the menu handler has already checked network
        // access.
        if (GalberiaApplication.getAppliation().getCurrentUser() != null) {
            startActivity(new Intent(getString(R.string.INTENT_REDEMPTION_HISTORY)));
        }
    }

}
