/*
 * Shows the user's news and offers list, fetched with a Volley NewsRequest, inside a screen that
 * has a four-tab bottom bar and a side drawer. The drawer's entries depend on login state and
 * resource flags. refreshNewsList loads the list, marks it read, clears the news badge and passes
 * it to displayNews, which binds a CustomNewsAdapter. onResume and onPause use isFavLocationCalled
 * to send a logged-in user with no favorite location to the favorite-location screen, and logout
 * resets that flag.
 */
package com.selnonex.piefivepizza;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.selnonex.piefivepizza.adapter.CustomNewsAdapter;
import com.selnonex.piefivepizza.utilities.Utils;
import com.selnonex.piefivepizza.utillity.CustomSpinKitDialogUtility;
import com.galberia.NewsActivity;
import com.galberia.application.MyVolley;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.BottomBarTab;
import com.galberia.models.DrawerRecord;
import com.galberia.models.User;
import com.galberia.models.UserNotification;
import com.galberia.recreated.util.HelperBottomBar;
import com.galberia.requests.CustomVolleyError;
import com.galberia.requests.NewsRequest;
import com.galberia.utilities.Alert;
import com.galberia.utilities.BadgeUtils;
import com.galberia.utilities.Util;

import java.util.ArrayList;

public class CustomNewsActivity extends NewsActivity {

    /**
     * Set when the favorite-location screen is started. It is cleared in onPause while no favorite
     * location is stored and on logout, and either one lets the prompt open again on a later
     * resume.
     */
    public boolean isFavLocationCalled = false;

    @Override
    protected void displayNews(final ArrayList<UserNotification> userNotifications) {
        // The edit button is shown only when the list has at least one notification.
        if (userNotifications.size() == 0) {
            editButton.setVisibility(View.GONE);
        } else {
            editButton.setVisibility(View.VISIBLE);
        }

        // Hides the spinner that a splash refresh showed, once the list is ready to bind.
        CustomSpinKitDialogUtility.hideSpinKitDialog();
        //Create the adapter
        newsAdapter = new CustomNewsAdapter(userNotifications, CustomNewsActivity.this, editMode, editButton);

        //Bind the adapter to the news list
        newsRecyclerView.setAdapter(newsAdapter);
        newsRecyclerView.setEmptyView(findViewById(R.id.NoNewsOfferInfo));
    }

    protected BottomBarTab bottomBarRecordMenu() {
        HelperBottomBar.OnBottomBarClick onBottomBarClick = new HelperBottomBar.OnBottomBarClick() {
            @Override
            public void onClick() {
                Intent intent = new Intent(CustomNewsActivity.this, MenuActivity.class);
                // REORDER_TO_FRONT brings an existing MenuActivity in the task forward instead of
                // creating another instance, and the store-locator tab uses the same flag.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        };
        return new BottomBarTab(R.drawable.order_icon,R.drawable.order_icon, getResources().getColor(R.color.color_tab_nonsel), getResources().getColor(R
                .color.color_tab_unselected), getString(R.string.str_bottombar_menu), getResources().getColor(R.color.theme_button_yellow), onBottomBarClick,
                false);
    }

    private DrawerRecord drawerRecordTermsAndConditions() {
        // Create the Drawer Record
        DrawerRecord drawerRecord = new DrawerRecord(getString(R.string.str_t_n_c), R.drawable.terms_icon, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Show T&C for selected Card
                Intent intent = new Intent(CustomNewsActivity.this, WebUrlActivity.class);
                // The terms URL is read from the current card when the entry is tapped, not when
                // the drawer is built, so it follows a later change of card.
                intent.putExtra("url", GalberiaApplication.getAppliation().getCurrentCard().getTermsAndConditionsUrl());
                CustomNewsActivity.this.startActivity(intent);
            }
        });

        return drawerRecord;
    }

    protected DrawerRecord createNutritionRecord() {
        DrawerRecord drawerRecord = new DrawerRecord(getString(R.string.str_nutrition), R.drawable.coupon_icon, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The nutrition screen opens only when there is network access. Offline, a long
                // toast reports the missing connection and nothing is started.
                if (Util.hasInternetAccess(CustomNewsActivity.this)) {
                    Intent intent = new Intent(CustomNewsActivity.this, NutritionActivity.class);
                    CustomNewsActivity.this.startActivity(intent);
                } else {
                    Toast.makeText(CustomNewsActivity.this, CustomNewsActivity.this.getString(R.string.no_network_access), Toast.LENGTH_LONG).show();
                }
            }
        });
        return drawerRecord;
    }

    protected DrawerRecord createTutorialRecord() {
        DrawerRecord drawerRecord = new DrawerRecord(getString(R.string.str_tutorial), R.drawable.program_details_icon, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CustomNewsActivity.this, TutorialActivity.class);
                CustomNewsActivity.this.startActivity(intent);
            }
        });
        return drawerRecord;
    }

    @Override
    protected View addBottomBar() {
        helperBottomBar = new HelperBottomBar(this);
        // The tabs go on the bar in the order locations, menu, rewards, then news and offers,
        // drawn in the image-with-text style that getBarType returns.
        helperBottomBar.addTab(bottomBarRecordStoreLocator());
        helperBottomBar.addTab(bottomBarRecordMenu());
        helperBottomBar.addTab(bottomBarRecordRewards());
        helperBottomBar.addTab(bottomBarRecordNewsAndOffers());
        return helperBottomBar.drawBottomBar(getBarType());
    }

    @Override
    protected BottomBarTab bottomBarRecordNewsAndOffers() {
        HelperBottomBar.OnBottomBarClick onBottomBarClick = null;
        // Unlike the other tabs, this one has no click handler and passes true as its final flag.
        // Its colors are given as -1 and a fixed translucent white.
        return new BottomBarTab(R.drawable.inbox_sel, R.drawable.inbox_sel, -1, Color.parseColor("#99ffffff"), getString(R.string.news_and_offers), getResources()
                .getColor(R.color.color_bottom_bar), onBottomBarClick,true);
    }

    @Override
    protected BottomBarTab bottomBarRecordRewards() {
        HelperBottomBar.OnBottomBarClick onBottomBarClick = new HelperBottomBar.OnBottomBarClick() {
            @Override
            public void onClick() {

                // The rewards tab opens the activity named by launcherOnAuthFail and clears
                // anything above it if it is already in the task.
                Intent intent = new Intent(launcherOnAuthFail());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        };
        BottomBarTab bottomBarTab = new BottomBarTab(R.drawable.rewards_icon,R.drawable.rewards_icon, getResources().getColor(R.color.color_tab_nonsel),
                getResources().getColor(R.color.color_tab_unselected), getString(R.string.str_bottombar_rewards), getResources().getColor(R.color.theme_button_yellow), onBottomBarClick, false);
        bottomBarTab.setRewardTab(true);
        // If reading the reward badge count fails, the error is printed and the tab is still
        // returned, only without a badge count.
        try {
            bottomBarTab.setBadgeCount(BadgeUtils.getUserRewardBadgeCount(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bottomBarTab;
    }

    @Override
    protected BottomBarTab bottomBarRecordStoreLocator() {
        HelperBottomBar.OnBottomBarClick onBottomBarClick = new HelperBottomBar.OnBottomBarClick() {
            @Override
            public void onClick() {
                Intent intent = new Intent(getString(R.string.INTENT_STORE_LOCATOR));
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        };
        return new BottomBarTab(R.drawable.location_icon,R.drawable.location_icon, getResources().getColor(R.color.color_tab_nonsel),
                getResources().getColor(R.color.color_tab_unselected), getString(R.string.str_locations), getResources().getColor(R.color.theme_button_yellow), onBottomBarClick,
                false);
    }

    @Override
    protected DrawerRecord buildPromoCodeRecord() {
        // Create the Drawer Record
        DrawerRecord drawerRecord = new DrawerRecord(getString(R.string.str_promo_code), R.drawable.coupon_icon, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Util.hasInternetAccess(CustomNewsActivity.this)) {
                    // Like the nutrition entry, the coupon code screen needs network access, and
                    // offline only a toast is shown.
                    openCouponCode();
                } else {
                    Toast.makeText(CustomNewsActivity.this, CustomNewsActivity.this.getString(R.string.no_network_access), Toast.LENGTH_LONG).show();
                }
            }
        });

        return drawerRecord;
    }

    @Override
    protected DrawerRecord buildInfoRecord() {
        // Create the Drawer Record
        DrawerRecord drawerRecord = new DrawerRecord(getString(R.string.text_Info), R.drawable.info_icon, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Show info Activity in tab
                Intent intent = new Intent(getString(R.string.INTENT_INFO_TAB));
                CustomNewsActivity.this.startActivity(intent);
            }
        });

        return drawerRecord;
    }

    @Override
    protected HelperBottomBar.BarType getBarType() {
        return HelperBottomBar.BarType.Images_WithText;
    }

    @Override
    protected ArrayList<DrawerRecord> buildDrawerRecords() {
        // Records are listed as account history, promo code, invite, tutorial, edit profile,
        // terms, nutrition, help, then logout or login. The entries that need a logged-in user
        // drop out for a guest, so a guest gets tutorial, terms, nutrition, help and login.
        ArrayList<DrawerRecord> drawerRecords = new ArrayList();

        // If enabled show the Account history
        if (getResources().getBoolean(R.bool.doShowAccountHistory) && GalberiaApplication.getAppliation().getCurrentUser() != null)
            drawerRecords.add(buildAccountHistoryRecord());

        // The current card is read only when a user is logged in, because && stops at the
        // null-user check. The promo entry also needs promotional coupons enabled on that card.
        if (GalberiaApplication.getAppliation().getCurrentUser() != null && GalberiaApplication.getAppliation().getCurrentCard().isEnablePromotionalCoupons()) {
            drawerRecords.add(buildPromoCodeRecord());
        }

        // if invite
        if (getResources().getBoolean(R.bool.doShowInviteCode) && GalberiaApplication.getAppliation().getCurrentUser() != null)
            drawerRecords.add(buildInviteFriendsRecord());

        //tutorial to drawer navigation
        drawerRecords.add(createTutorialRecord());

        if (GalberiaApplication.getAppliation().getCurrentUser() != null) {
            drawerRecords.add(buildEditProfileRecord());
        }

        drawerRecords.add(drawerRecordTermsAndConditions());
        drawerRecords.add(createNutritionRecord());
        drawerRecords.add(buildNeedHelpRecord());

        // if logged in show the Logout record OR show Login
        if (GalberiaApplication.getAppliation().getCurrentUser() != null)
            drawerRecords.add(buildLogoutRecord());
        else
            drawerRecords.add(buildLoginRecord());

        return drawerRecords;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The flag is cleared here while no favorite is stored. So leaving for the
        // favorite-location screen without choosing one makes onResume start it again on return.
        if (Utils.getFavLocation() == null)
            isFavLocationCalled = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // All three conditions must hold: a logged-in user, no stored favorite location, and no
        // prompt started since the flag was last cleared.
        if (MyApplication.getMyApplication().getCurrentUser()!=null&&Utils.getFavLocation() == null && isFavLocationCalled == false) {
            startFavoriteLocationActivity();
        }
    }

    private void startFavoriteLocationActivity() {
        isFavLocationCalled = true;
        Intent intent = new Intent(this, FavoriteLocationActivity.class);
        intent.putExtra("isFromInvite",true);
        startActivity(intent);
    }

    @Override
    protected void logoutUser() {
        super.logoutUser();

        // After the base logout, the React instance is recreated and the favorite-location flag is
        // cleared, so the next user who logs in is checked afresh.
        Utils.reCreateReactInstance();

        isFavLocationCalled = false;
    }

    @Override
    protected void initDrawer(DrawerLayout.DrawerListener drawerListener) {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer content is refreshed before the optional listener is added, and a null
        // listener leaves the drawer without one.
        refreshDrawerContent();

        // Set the drawer toggle Listener
        if (drawerListener != null)
            drawerLayout.addDrawerListener(drawerListener);
    }

    @Override
    protected void setBadgeCounter() {
        try {
            // With allowBadgeforOtherTab set, the rewards tab gets the reward count and the bar's
            // own badge gets the news count. Otherwise the bar badge uses User.fetchBadgeCount
            // alone. Any exception is printed and the badges are left as they were.
            if (getResources().getBoolean(R.bool.allowBadgeforOtherTab)) {
                helperBottomBar.setBadgeCountOnRewardTab(BadgeUtils.getUserRewardBadgeCount(CustomNewsActivity.this));
                helperBottomBar.setBadgeCount(BadgeUtils.getUserNewsBadgeCount(CustomNewsActivity.this));
            }
            else helperBottomBar.setBadgeCount(User.fetchBadgeCount(CustomNewsActivity.this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void startLoginActivityForLoginOnly() {
        // Login-only requests from this screen open the home intent action.
        startActivity(new Intent(getString(R.string.INTENT_HOME)));
    }

    @Override
    protected void refreshDrawerContent() {
        // The guest avatar is set after super, so for a logged-out user it is the last image
        // applied to drawer_avatar.
        super.refreshDrawerContent();

        if (GalberiaApplication.getAppliation().getCurrentUser() == null) {
            ImageView imgAvtar = (ImageView) findViewById(R.id.drawer_avatar);
            imgAvtar.setImageResource(R.drawable.guest_user_img);
        }
    }

    @Override
    protected void refreshNewsList(boolean isSplash) {
        // The spinner is shown only for splash loads. displayNews, the error listener or the
        // offline branch hides it.
        RequestQueue mLocationQueue = MyVolley.getRequestQueue();
        if (isSplash) {
            CustomSpinKitDialogUtility.showSpinKitDialog(CustomNewsActivity.this, false, true);
        }
        if (Util.hasInternetAccess(CustomNewsActivity.this)) {
            // Request the news list
            NewsRequest jsObjRequest = new NewsRequest<ArrayList<UserNotification>>(CustomNewsActivity.this,
                    new Response.Listener<ArrayList<UserNotification>>() {
                        @Override
                        public void onResponse(ArrayList<UserNotification> userNotifications) {

                            // An empty response sets the no-offers text. The list is still marked
                            // read, the badge cleared and displayNews called, and that call hides
                            // the edit button.
                            if (userNotifications.size() == 0) {
                                noNewsText.setText(getResources().getString(R.string.news_offer_unavailable_v2));
                            }

                            // After getting the List of userNotification Stop the refreshLayout
                            if (refreshLayout != null && refreshLayout.isRefreshing())
                                refreshLayout.setRefreshing(false);

                            // Mark all news as read
                            markNewsAsRead(userNotifications);

                            //update the newsReadList
                            updateNewsReadList(userNotifications);

                            // The news badge is cleared only after the list has been marked read
                            // and the read list updated.
                            clearNewsBadge();

                            displayNews(userNotifications);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On a failed request, the pull-to-refresh indicator and the spinner
                            // are both stopped before the error text from CustomVolleyError is
                            // shown in an alert.
                            if (refreshLayout != null && refreshLayout.isRefreshing())
                                refreshLayout.setRefreshing(false);
                            CustomSpinKitDialogUtility.hideSpinKitDialog();
                            CustomVolleyError customVolleyError = new CustomVolleyError(error);
                            showAlertDialog(CustomNewsActivity.this, null, customVolleyError.getErrorMessage(), null);

                        }
                    }, String.valueOf(System.currentTimeMillis()));

            // Add the request to the RequestQueue.
            mLocationQueue.add(jsObjRequest);
        } else {
            // Offline, no request is made. The spinner is hidden, the no-network alert is shown,
            // and the empty-state text depends on whether a user is logged in.
            CustomSpinKitDialogUtility.hideSpinKitDialog();
            Alert.showAlertView(CustomNewsActivity.this);
            if (GalberiaApplication.getAppliation().getCurrentUser() != null) {
                noNewsText.setText(getResources().getString(R.string.news_offer_unavailable_v2));
            } else {
                noNewsText.setText(getResources().getString(R.string.news_not_logged_in));
            }
        }
    }
}
