/*
 * Customizes the store locator screen, which has map, list and search tabs, a four-tab bottom bar
 * and a navigation drawer whose entries depend on whether a user is logged in. Text typed in the
 * search field drives the map fragment and store list. A non-blank query can be searched or used
 * to filter the list. Clearing the field resets the map and re-sorts stores by distance.
 * performDefaultAction must run before the search handlers and logoutUser, because it caches
 * topLayout and deviceResourceHandler and resets searchPerformed. On each resume, a logged-in user
 * with no favorite location is sent to FavoriteLocationActivity, with isFavLocationCalled and
 * onPause controlling when that happens again.
 */
package com.selnonex.piefivepizza;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.selnonex.piefivepizza.fragments.CustomMapFragment;
import com.selnonex.piefivepizza.fragments.CustomGalberiaMapStoreListFragment;
import com.selnonex.piefivepizza.utilities.Utils;
import com.galberia.BaseAuthenticationActivity;
import com.galberia.MapStoresActivity;
import com.galberia.application.GalberiaApplication;
import com.galberia.constants.Constants;
import com.galberia.models.BottomBarTab;
import com.galberia.models.DrawerRecord;
import com.galberia.recreated.util.HelperBottomBar;
import com.galberia.services.DeviceResourceHandler;
import com.galberia.utilities.BadgeUtils;
import com.galberia.utilities.Util;

import java.util.ArrayList;

public class CustomMapActivity extends MapStoresActivity {

    /**
     * Found in performDefaultAction; onSearchClick makes it invisible while the search layout is
     * open, and onSearchDoneClick shows it again.
     */
    private RelativeLayout topLayout;
    /**
     * True only after performSearch runs with a non-blank query while enableLocationFiltering is
     * on; any text change sets it back to false, and isSearchPerformed exposes it.
     */
    private boolean searchPerformed;
    /**
     * Set when FavoriteLocationActivity is launched; onPause clears it again whenever
     * Utils.getFavLocation() is still null.
     */
    public boolean isFavLocationCalled = false;
    /**
     * Assigned in performDefaultAction; logoutUser dereferences it, so it must be set before a
     * logout happens here.
     */
    DeviceResourceHandler deviceResourceHandler;

    private DrawerRecord drawerRecordTermsAndConditions() {
        return new DrawerRecord(getString(R.string.str_t_n_c), R.drawable.terms_icon, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CustomMapActivity.this, WebUrlActivity.class);
                // The URL is read from the current card when the item is tapped, not when the
                // record is built, so a card change between the two is picked up.
                intent.putExtra("url", GalberiaApplication.getAppliation().getCurrentCard().getTermsAndConditionsUrl());
                startActivity(intent);
            }
        });
    }

    /**
     * The onPause that follows this launch finds no favorite location yet and clears the flag, so
     * each return to this screen without one opens the favorite screen again.
     */
    private void startFavoriteLocationActivity() {
        isFavLocationCalled = true;
        Intent intent = new Intent(CustomMapActivity.this, FavoriteLocationActivity.class);
        intent.putExtra("isFromInvite", true);
        startActivity(intent);
    }

    @Override
    protected void showStoreList() {
        // The map fragment is only hidden, so its state survives. The list container instead
        // receives a freshly created list fragment every time, replacing any earlier instance,
        // including the one from initFragments.
        getSupportFragmentManager().beginTransaction().hide(mapFragment).commit();
        storeListFragment = CustomGalberiaMapStoreListFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.view_fragment_container1, storeListFragment).commit();
        setActiveTab(storeListButton, R.drawable.list_selected);
        Util.hideKeypad(this, searchLayout);
        currentTab = TabMap.LIST;
    }

    @Override
    protected void showMap() {
        // Skips the remove when the list fragment was never created or is already detached.
        if (storeListFragment != null && !storeListFragment.isDetached()) {
            getSupportFragmentManager().beginTransaction().remove(storeListFragment).commit();
        }

        getSupportFragmentManager().beginTransaction().show(mapFragment).commit();
        setActiveTab(mapButton, R.drawable.map_selected);
        Util.hideKeypad(this, searchLayout);
        currentTab = TabMap.MAP;
    }

    @Override
    protected void showSearch() {

        if (storeListFragment != null && !storeListFragment.isDetached()) {
            getSupportFragmentManager().beginTransaction().remove(storeListFragment).commit();
        }
        getSupportFragmentManager().beginTransaction().show(mapFragment).commit();
        showSearchLayout();
        // searchButton matches neither tab id in setActiveTab, so only its background changes and
        // no text color is touched.
        setActiveTab(searchButton, R.drawable.map_selected);
        showKeypad();
        currentTab = TabMap.SEARCH;
        searchLocationEditText.requestFocus();
    }

    @Override
    protected void initFragments() {
        mapFragment = CustomMapFragment.newInstance();
        storeListFragment = CustomGalberiaMapStoreListFragment.newInstance();
    }

    @Override
    protected void performSearch() {
        // The query is trimmed first, so input such as "   " has length 0 and nothing happens. The
        // trimmed text is what reaches the map fragment.
        if (searchLocationEditText.getText().toString().trim().length() > 0) {
            // The searched state is recorded only when location filtering is enabled in resources;
            // the map search itself runs either way.
            if(getResources().getBoolean(R.bool.enableLocationFiltering))
            {
                searchPerformed = true;
            }
            mapFragment.performSearchAction(searchLocationEditText.getText().toString().trim());
        }
    }

    @Override
    protected void showSearchLayout() {
        searchLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void setActiveTab(Button tabClicked, int drawablePath) {
        // Both tabs are reset to the unselected background before the clicked one is styled. Text
        // color is only ever set to white here; the other tab's text color is left as it was.
        storeListButton.setBackgroundResource(R.drawable.map_tab_unselected);
        mapButton.setBackgroundResource(R.drawable.map_tab_unselected);

        if (tabClicked.getId() == R.id.view_button_store_list) {
            storeListButton.setTextColor(getResources().getColor(R.color.white));
        } else if (tabClicked.getId() == R.id.view_button_map) {
            mapButton.setTextColor(getResources().getColor(R.color.white));
        }

        // Applied last so that it overrides the reset above when tabClicked is the list or map
        // button.
        tabClicked.setBackgroundResource(drawablePath);
    }

    @Override
    protected View addBottomBar() {

        // Tabs appear in the order added: locations, menu, rewards, news and offers.
        helperBottomBar = new HelperBottomBar(this);
        helperBottomBar.addTab(bottomBarRecordStoreLocator());
        helperBottomBar.addTab(bottomBarRecordMenu());
        helperBottomBar.addTab(bottomBarRecordRewards());
        helperBottomBar.addTab(bottomBarRecordNewsAndOffers());
        return helperBottomBar.drawBottomBar(getBarType());
    }

    @Override
    protected BottomBarTab bottomBarRecordNewsAndOffers() {
        HelperBottomBar.OnBottomBarClick onBottomBarClick = new HelperBottomBar.OnBottomBarClick() {
            @Override
            public void onClick() {
                //mark this news&offers as read via app
                GalberiaApplication.getAppliation().getDeviceResourceHandler().addToSharedPref(Constants.SHARED_PREF_READ_MARK_EVENT_TYPE,getResources().getString(R.string.str_read_via_app));
                Intent intent = new Intent(getString(R.string.INTENT_NEWS_OFFERS));
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        };
        BottomBarTab record = new BottomBarTab(R.drawable.news_icon, R.drawable.news_icon, getResources().getColor(R.color.color_tab_nonsel), getResources().getColor(R.color.color_tab_unselected), getString(R.string.news_and_offers), getResources().getColor(R.color.theme_button_yellow), onBottomBarClick, false);
        record.setNewsTab(true);
        // If the badge count lookup throws, the error is printed and the tab is returned without a
        // count.
        try{
            record.setBadgeCount(BadgeUtils.getUserNewsBadgeCount(this));
        }catch (Exception e) {
            e.printStackTrace();
        }
        return record;
    }


    @Override
    protected BottomBarTab bottomBarRecordRewards() {
        HelperBottomBar.OnBottomBarClick onBottomBarClick = new HelperBottomBar.OnBottomBarClick() {
            @Override
            public void onClick() {
                // The rewards tab opens whatever target launcherOnAuthFail supplies, with
                // CLEAR_TOP so activities above an existing instance of it are removed.
                Intent intent = new Intent(launcherOnAuthFail());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        };
        BottomBarTab record = new BottomBarTab(R.drawable.rewards_icon, R.drawable.rewards_icon, getResources().getColor(R.color.color_tab_nonsel), getResources().getColor(R.color.color_tab_unselected), getString(R.string.str_bottombar_rewards), getResources().getColor(R.color.theme_button_yellow), onBottomBarClick, false);
        record.setRewardTab(true);
        try{
            record.setBadgeCount(BadgeUtils.getUserRewardBadgeCount(this));
        }catch (Exception e) {
            e.printStackTrace();
        }
        return record;
    }

    @Override
    protected BottomBarTab bottomBarRecordStoreLocator() {
        // The locations tab has no click handler and passes true as the last argument, where every
        // other tab passes false.
        return new BottomBarTab(R.drawable.locations_sel, R.drawable.locations_sel, -1, Color.parseColor("#99ffffff"), getString(R.string.str_locations), getResources().getColor(R.color.color_bottom_bar), null, true);
    }

    @Override
    protected boolean finishOnAuthFail() {
        return false;
    }

    @Override
    protected DrawerRecord buildInfoRecord() {

        return new DrawerRecord(getString(R.string.text_Info), R.drawable.info_icon, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getString(R.string.INTENT_INFO_TAB));
                startActivity(intent);
            }
        });
    }

    @Override
    protected ArrayList<DrawerRecord> buildDrawerRecords() {
        // Entries are added in a fixed order, and several are gated on a logged-in user. For
        // example, a guest sees only Tutorial, Terms, Nutrition, Need help and Login.
        ArrayList<DrawerRecord> drawerRecords = new ArrayList<>();

        if (getResources().getBoolean(R.bool.doShowAccountHistory) && GalberiaApplication.getAppliation().getCurrentUser() != null) {
            drawerRecords.add(buildAccountHistoryRecord());
        }

        // Short-circuit evaluation means getCurrentCard is consulted only when a user is logged
        // in.
        if (GalberiaApplication.getAppliation().getCurrentUser() != null && GalberiaApplication.getAppliation().getCurrentCard().isEnablePromotionalCoupons()) {
            drawerRecords.add(buildPromoCodeRecord());
        }


        if (getResources().getBoolean(R.bool.doShowInviteCode)) {
            if (GalberiaApplication.getAppliation().getCurrentUser() != null) {
                drawerRecords.add(buildInviteFriendsRecord());
            }
        }

        // Adding Tutorials

        drawerRecords.add(drawerRecordTutorial());


        if (GalberiaApplication.getAppliation().getCurrentUser() != null) {
            drawerRecords.add(buildEditProfileRecord());
        }

        drawerRecords.add(drawerRecordTermsAndConditions());
        drawerRecords.add(drawerRecordNutrition());

        drawerRecords.add(buildNeedHelpRecord());

        // Exactly one of login or logout is appended, depending on whether a user is logged in.
        if(GalberiaApplication.getAppliation().getCurrentUser() == null )
            drawerRecords.add(buildLoginRecord());
        else
            drawerRecords.add(buildLogoutRecord());

        return drawerRecords;
    }

    protected DrawerRecord drawerRecordNutrition() {
        return new DrawerRecord(getString(R.string.str_nutrition), R.drawable.coupon_icon, false,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The nutrition screen opens only when Util reports internet access;
                        // otherwise a long toast shows the no-network message.
                        if (Util.hasInternetAccess(CustomMapActivity.this))
                            startActivity(new Intent(CustomMapActivity.this, NutritionActivity.class));
                        else {
                            Toast.makeText(CustomMapActivity.this, getString(R.string.no_network_access), Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    @Override
    protected HelperBottomBar.BarType getBarType() {
        return HelperBottomBar.BarType.Images_WithText;
    }

    @Override
    protected void checkLogin(boolean toCheck) {

    }

    @Override
    protected BaseAuthenticationActivity.InviteType getInviteFrinedType(InviteType previousType) {
        // previousType is ignored; the share popup is always returned.
        return BaseAuthenticationActivity.InviteType.SHARE_POPUP;
    }

    @Override
    protected DrawerRecord buildPromoCodeRecord() {
        return new DrawerRecord(getString(R.string.str_promo_code), R.drawable.coupon_icon,
                false, new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // As with nutrition, the coupon flow is opened only when online; otherwise the
                // no-network toast is shown.
                if (Util.hasInternetAccess(CustomMapActivity.this)) {
                    openCouponCode();
                } else {
                    Toast.makeText(CustomMapActivity.this,
                            getString(R.string.no_network_access), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    protected BottomBarTab bottomBarRecordMenu() {
        HelperBottomBar.OnBottomBarClick onBottomBarClick = new HelperBottomBar.OnBottomBarClick() {
            @Override
            public void onClick() {
                Intent menuIntent = new Intent(CustomMapActivity.this, MenuActivity.class);
                // REORDER_TO_FRONT brings an already running MenuActivity forward instead of
                // creating a second one.
                menuIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(menuIntent);
            }
        };
        return new BottomBarTab(R.drawable.order_icon, R.drawable.order_icon, getResources().getColor(R.color.color_tab_nonsel), getResources().getColor(R.color.color_tab_unselected), getString(R.string.str_bottombar_menu), getResources().getColor(R.color.theme_button_yellow), onBottomBarClick, false);
    }

    @Override
    public boolean isSearchPerformed() {
        return searchPerformed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void logoutUser() {
        // After the base logout, this clears the cached balance, resets the static flag on
        // CustomHomeActivity (a separate field from this instance's isFavLocationCalled), stores
        // false under "SHOW_INVITE_CODE", clears birthday fields and badge counts, and recreates
        // the React instance.
        super.logoutUser();
        mAppState.setBalanceDetails(null);
        CustomHomeActivity.isFavLocationCalled = false;
        deviceResourceHandler.addToSharedPref("SHOW_INVITE_CODE", false);
        MyApplication.getMyApplication().clearBirthDayFieldsAndBadgeCount();

        Utils.reCreateReactInstance();
    }

    @Override
    protected void setBadgeCounter() {
    }

    @Override
    protected void initDrawer(final DrawerLayout.DrawerListener drawerListener) {
        drawerLayout = findViewById(R.id.drawer_layout);

        // The drawer content is filled in before the optional listener is attached; a null
        // listener is skipped.
        refreshDrawerContent();

        if (drawerListener != null) {
            drawerLayout.addDrawerListener(drawerListener);
        }
    }


    @Override
    public void onLocationUpdate() {
        // The list fragment may not exist yet when a location update arrives, so the adapter
        // refresh is skipped in that case.
        if(storeListFragment!=null)
            storeListFragment.notifyListAdapter();
    }



    @Override
    protected void onPause() {
        super.onPause();
        if(Utils.getFavLocation()==null)
            isFavLocationCalled = false;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // All three conditions must hold: a user from MyApplication is logged in, no favorite
        // location exists, and no launch is pending.
        if(MyApplication.getMyApplication().getCurrentUser()!=null && Utils.getFavLocation()==null && !isFavLocationCalled)
            startFavoriteLocationActivity();
    }




    @Override
    protected void startLoginActivityForLoginOnly() {
        // A login-only request here opens the home intent action rather than a login screen.
        startActivity(new Intent(getString(R.string.INTENT_HOME)));
    }

    @Override
    protected void refreshDrawerContent() {
        super.refreshDrawerContent();

        // For guests, the avatar set by the base refresh is replaced with the guest image; the
        // layout must contain drawer_avatar.
        if (GalberiaApplication.getAppliation().getCurrentUser() == null) {
            ImageView imageView = (ImageView) findViewById(R.id.drawer_avatar);
            imageView.setImageResource(R.drawable.guest_user_img);
        }
    }

    public void onSearchClick(View view) {
        // INVISIBLE keeps the top bar's space in the layout while the search layout is shown. The
        // keypad is hidden and then shown again after focus moves to the edit text.
        topLayout.setVisibility(View.INVISIBLE);
        searchLayout.setVisibility(View.VISIBLE);

        Util.hideKeypad(CustomMapActivity.this, searchLocationEditText);
        searchLocationEditText.setVisibility(View.VISIBLE);
        searchLocationEditText.requestFocus();
        Util.showKeypad(CustomMapActivity.this, searchLocationEditText);
    }

    public void onSearchDoneClick(View view) {
        // Clearing the text fires the TextWatcher's empty branch, which resets the map search and
        // re-sorts locations before the search layout closes.
        searchLocationEditText.setText("");
        topLayout.setVisibility(View.VISIBLE);
        searchLayout.setVisibility(View.GONE);
        Util.hideKeypad(CustomMapActivity.this, searchLocationEditText);
    }

    @Override
    protected void performDefaultAction() {
        // Runs after the base setup, because searchLocationEditText, clearSearchButton and
        // mapFragment are used by the listeners attached below.
        super.performDefaultAction();
        topLayout = findViewById(R.id.top_layout);
        deviceResourceHandler = DeviceResourceHandler.getInstance(getApplicationContext());
        searchPerformed = false;
        searchLocationEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search IME action triggers performSearch; returning false leaves the
                // event unconsumed in every case.
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                    performSearch();
                return false;
            }
        });

        searchLocationEditText.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // With non-blank text the clear button is shown. When filtering is enabled, the
                // list is filtered with the untrimmed text.
                if (s.toString().trim().length() > 0) {
                    clearSearchButton.setVisibility(View.VISIBLE);

                    if(getResources().getBoolean(R.bool.enableLocationFiltering))
                    {
                        if(storeListFragment!=null)
                            storeListFragment.filter(s.toString());
                    }
                }
                // Every edit resets searchPerformed, so the new text does not count as searched
                // until performSearch runs again.
                searchPerformed = false;
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                // Runs when the field becomes blank, including after setText(""). It hides the
                // clear button, drops searched locations, repositions the map, removes the search
                // marker and re-sorts by distance.
                if (s.toString().trim().length() == 0) {
                    clearSearchButton.setVisibility(View.GONE);
                    mapFragment.resetSearchedLocations();

                    // Cleared before repositioning so the map can animate to the user again.
                    // arrangeMap is used when GPS is enabled; otherwise the map zooms out to show
                    // all locations.
                    mapFragment.isMapAnimatedForUser=false;
                    if (locationManager != null && locationManager.isGpsEnabled()) {
                        mapFragment.arrangeMap();
                    } else {
                        mapFragment.moveToShowAllLocations(false);
                    }

                    mapFragment.clearSearchMarker();
                    searchPerformed = false;
                    sortLocationsByDistance(mapFragment.getBusinessLocation());
                }

            }
        });
    }

    protected DrawerRecord drawerRecordTutorial() {
        return new DrawerRecord(getString(R.string.str_tutorial), R.drawable.program_details_icon, false,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(CustomMapActivity.this, TutorialActivity.class);
                        startActivity(intent);
                    }
                });
    }

}
