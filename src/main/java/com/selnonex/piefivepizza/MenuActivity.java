/*
 * Hosts a React Native screen inside the base drawer activity with a native bottom tab bar, and
 * keeps a React instance tied to this activity's lifecycle. onCreate reuses the application's
 * ReactInstanceManager when it already has a context, otherwise builds a local one, tells JS the
 * login state, and starts the "Olo" component in react_root. JS later calls hideTabBar, whose
 * hideBottomBar flag decides whether the bar is drawn, whether the drawer is locked and whether
 * back presses go to React. Drawer rows and tabs are rebuilt from whether a user is logged in and
 * from boolean resources. React permission requests keep their listener in mPermissionListener
 * until a result callback reports it handled.
 */
package com.selnonex.piefivepizza;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.drawerlayout.widget.DrawerLayout;

import com.RNFetchBlob.RNFetchBlobPackage;
import com.azendoo.reactnativesnackbar.SnackbarPackage;
import com.beefe.picker.PickerViewPackage;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.facebook.react.shell.MainReactPackage;
import com.gds.quickfirebase.QuickFirebasePackage;
import com.lwansbrough.RCTCamera.RCTCameraPackage;
import com.oblador.vectoricons.VectorIconsPackage;
import com.selnonex.piefivepizza.utilities.Utils;
import com.galberia.BaseDrawerActivity;
import com.galberia.application.Analytic;
import com.galberia.application.GalberiaApplication;
import com.galberia.constants.Constants;
import com.galberia.models.BottomBarTab;
import com.galberia.models.DrawerRecord;
import com.galberia.models.User;
import com.galberia.permissions.GalberiaPermissions;
import com.galberia.recreated.util.HelperBottomBar;
import com.galberia.utilities.BadgeUtils;
import com.galberia.utilities.Util;
import com.react.rnspinkit.RNSpinkitPackage;
import com.selnonex.piefivepizza.utilities.PieFiveConstants;

import java.util.ArrayList;
import java.util.List;

import react.OloRNBridge;
import react.OloRNBridgeReactPackage;

/**
 * This acts as an landing activity of react interface.
 */
public class MenuActivity extends BaseDrawerActivity implements PermissionAwareActivity,
        GalberiaPermissions.PermissionCallbacks {
    @Override
    protected void initDrawer(final DrawerLayout.DrawerListener drawerListener) {
        // The drawer is looked up before the listener is attached; a null listener leaves the
        // layout's existing listener in place.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        refreshDrawerContent();
        if (drawerListener != null) {
            drawerLayout.setDrawerListener(drawerListener);
        }
    }

    /**
     * Set true when the favorite-location screen is launched and reset in onPause while no
     * favorite exists, so a logged-in user is sent back to that screen on each return until a
     * favorite is saved.
     */
    public boolean isFavLocationCalled = false;
    /**
     * Listener supplied by React through requestPermissions; it stays stored until
     * onRequestPermissionsResult gets true from it.
     */
    private PermissionListener mPermissionListener;
    /**
     * Either the application's shared instance or one built in onCreate; onDestroy destroys it
     * only in the second case.
     */
    private ReactInstanceManager mReactInstanceManager;
    /**
     * Set by hideTabBar: while true, addBottomBar returns null, back goes to React and the drawer
     * stays locked closed.
     */
    private boolean hideBottomBar = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_react_menu, true);
        // If the shared instance already has a React context, that context is resumed with this
        // activity as host so existing JS state carries over.
        mReactInstanceManager = MyApplication.getMyApplication().getmReactInstanceManager();
        ReactContext context = mReactInstanceManager.getCurrentReactContext();
        if (context != null) {
            context.onHostResume(this);
        } else {
            // Fallback instance used when the shared one has no context: it loads the bundled
            // asset, has developer support off and starts RESUMED with this activity current. It
            // is not stored in the application, so onDestroy will see it differs and destroy it.
            mReactInstanceManager = ReactInstanceManager.builder()
                    .setApplication(this.getApplication())
                    .setBundleAssetName("index.android.bundle")
                    .setJSMainModulePath("index")
                    .addPackage(new MainReactPackage())
                    .addPackage(new QuickFirebasePackage())
                    .addPackage(new OloRNBridgeReactPackage())
                    .addPackage(new RNSpinkitPackage())
                    .addPackage(new VectorIconsPackage())
                    .addPackage(new RCTCameraPackage())
                    .addPackage(new SnackbarPackage())
                    .addPackage(new PickerViewPackage())
                    .addPackage(new RNFetchBlobPackage())
                    .setUseDeveloperSupport(false)
                    .setInitialLifecycleState(LifecycleState.RESUMED)
                    .setCurrentActivity(this)
                    .build();
        }

        // A freshly built instance may have no context yet; sendEvent catches any exception from
        // these bridge calls so onCreate still reaches startReactApplication.
        if (mReactInstanceManager != null) {
            OloRNBridge.viewWillAppear(mReactInstanceManager.getCurrentReactContext());

            sendEvent();
        }

        // Attaches the "Olo" JS component to react_root with no initial props; the same instance
        // chosen above drives it.
        ReactRootView mReactRootView = (ReactRootView) findViewById(R.id.react_root);
        mReactRootView.startReactApplication(mReactInstanceManager, "Olo", null);


    }

    /**
     * Tells JS the view appeared, then reports login state: userLoggedOut when GalberiaApplication
     * has no current user, loginUser otherwise. Any exception is printed and swallowed, so callers
     * never see a failure.
     */
    public void sendEvent() {
        try {
            Log.e(" sendEvent ", " sendEvent ");
            OloRNBridge.viewWillAppear(mReactInstanceManager.getCurrentReactContext());

            if (GalberiaApplication.getAppliation().getCurrentUser() == null) {
                OloRNBridge.viewWillAppear(mReactInstanceManager.getCurrentReactContext());
                Log.e("Logged Out", "Logged Out");
                OloRNBridge.userLoggedOut(mReactInstanceManager.getCurrentReactContext());

            } else {
                Log.e("loginUser", "loginUser");
                OloRNBridge.viewWillAppear(mReactInstanceManager.getCurrentReactContext());
                OloRNBridge.loginUser(mReactInstanceManager.getCurrentReactContext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected HelperBottomBar.BarType getBarType() {
        // Bar style passed to drawBottomBar by addBottomBar and hideTabBar.
        return HelperBottomBar.BarType.Image_Background_WithText_Background;
    }

    @Override
    public View addBottomBar() {
        // While JS has hidden the bar nothing is built; otherwise the four tabs are added in the
        // same order hideTabBar uses: locations, menu, rewards, news.
        if (hideBottomBar) {
            return null;
        }
        helperBottomBar = new HelperBottomBar(this);
        helperBottomBar.addTab(bottomBarRecordStoreLocator());
        helperBottomBar.addTab(bottomBarRecordMenu());
        helperBottomBar.addTab(bottomBarRecordRewards());
        helperBottomBar.addTab(bottomBarRecordNewsAndOffers());
        return helperBottomBar.drawBottomBar(getBarType());
    }

    @Override
    protected ArrayList<DrawerRecord> buildDrawerRecords() {
        // List order is drawer order. For a logged-out user it is tutorial, terms, nutrition, need
        // help, login; a logged-in user may also get account history, invite, edit profile and
        // promo code, and logout in place of login.
        ArrayList<DrawerRecord> drawerRecords = new ArrayList<>();
        if (getResources().getBoolean(R.bool.doShowAccountHistory) && GalberiaApplication.getAppliation().getCurrentUser() != null)
            drawerRecords.add(buildAccountHistoryRecord());
        if (getResources().getBoolean(R.bool.doShowInviteCode) && GalberiaApplication.getAppliation().getCurrentUser() != null) {
            drawerRecords.add(buildInviteFriendsRecord());
        }
        drawerRecords.add(drawerRecordTutorial());
        if (GalberiaApplication.getAppliation().getCurrentUser() != null)
            drawerRecords.add(buildEditProfileRecord());
        drawerRecords.add(drawerRecordTermsAndConditions());
        if (GalberiaApplication.getAppliation().getCurrentUser() != null) {
            // The card is only queried once a user exists; the promo row depends on the card's
            // promotional-coupon flag.
            if (GalberiaApplication.getAppliation().getCurrentCard().isEnablePromotionalCoupons()) {
                drawerRecords.add(buildPromoCodeRecord());
            }
        }
        drawerRecords.add(drawerRecordNutrition());
        // Need help record is always shown
        drawerRecords.add(buildNeedHelpRecord());
        // Exactly one of login or logout always ends the list.
        if (GalberiaApplication.getAppliation().getCurrentUser() == null) {
            drawerRecords.add(buildLoginRecord());
        } else {
            drawerRecords.add(buildLogoutRecord());
        }
        return drawerRecords;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
        // The listener is stored before the length check, so an empty array records it without
        // starting any request.
        mPermissionListener = listener;
        if (permissions.length > 0)
            requestPermissions(permissions, requestCode);
    }

    @Override
    public void onBackPressed() {
        // Back is handed to React only while the native bar is hidden; otherwise the base activity
        // handles it.
        if (mReactInstanceManager != null && hideBottomBar) {
            mReactInstanceManager.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();

        super.onPause();
        // Pauses React with this activity as host so JS receives the pause.
        if (mReactInstanceManager != null) {
            mReactInstanceManager.onHostPause(this);
        }

        // Clearing the flag here lets the next onResume relaunch the favorite-location screen
        // while none is saved.
        if (Utils.getFavLocation() == null) {
            isFavLocationCalled = false;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onHostDestroy runs for either instance; destroy() is skipped for the application's
        // shared instance so it outlives this activity.
        if (mReactInstanceManager != null) {
            mReactInstanceManager.onHostDestroy(this);
            if (mReactInstanceManager != MyApplication.getMyApplication().getmReactInstanceManager())
                mReactInstanceManager.destroy();
        }

    }

    protected void updateLocationIfPermitted() {
        // Only pushes location to JS when fine location is already granted; no permission request
        // is made here.
        if (checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            OloRNBridge.updateLocation(mReactInstanceManager.getCurrentReactContext());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A true return means the listener is done and is dropped; false keeps it for later
        // results.
        if (mPermissionListener != null && mPermissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            mPermissionListener = null;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key opens React's developer options dialog and consumes the event; other keys
        // go to the base class.
        if (keyCode == KeyEvent.KEYCODE_MENU && mReactInstanceManager != null) {
            mReactInstanceManager.showDevOptionsDialog();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only logged-in users without a saved favorite location are redirected, at most once
        // until onPause clears the flag.
        if (MyApplication.getMyApplication().getCurrentUser() != null) {
            if (Utils.getFavLocation() == null && !isFavLocationCalled) {
                startFavoriteLocationActivity();
            }
        }
        if (mReactInstanceManager != null) {
            // When JS does not handle back, MenuActivity.super.onBackPressed runs the base class's
            // handling directly, bypassing this class's override so the press is not sent back to
            // React.
            mReactInstanceManager.onHostResume(this, new DefaultHardwareBackBtnHandler() {
                @Override
                public void invokeDefaultOnBackPressed() {
                    MenuActivity.super.onBackPressed();
                }
            });
        }
        // Runs after the React host resume so the location update reaches a resumed context.
        updateLocationIfPermitted();
    }

    @Override
    protected boolean finishOnAuthFail() {
        // Returns false to the base class's auth-failure check.
        return false;
    }

    @Override
    protected void setBadgeCounter() {
        try {
            // With allowBadgeforOtherTab the rewards and news counts are set separately, otherwise
            // one count from User.fetchBadgeCount. If the bar was never built because it was
            // hidden, helperBottomBar is null and the resulting exception is caught here.
            if (getResources().getBoolean(R.bool.allowBadgeforOtherTab)) {
                helperBottomBar.setBadgeCountOnRewardTab(BadgeUtils.getUserRewardBadgeCount(this));
                helperBottomBar.setBadgeCount(BadgeUtils.getUserNewsBadgeCount(this));
            } else {
                helperBottomBar.setBadgeCount(User.fetchBadgeCount(this));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected DrawerRecord buildInfoRecord() {
        return new DrawerRecord(getString(R.string.text_Info), R.drawable.info_icon,
                false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent carries only an action taken from a string resource, so the system
                // resolves the target from intent filters.
                Intent intent = new Intent(getString(R.string.INTENT_INFO_TAB));
                startActivity(intent);
            }
        });
    }

    @Override
    protected DrawerRecord buildNeedHelpRecord() {
        return new DrawerRecord(getString(R.string.str_need_help), R.drawable.need_help_icon,
                false, new View.OnClickListener() {
            public void onClick(View v) {
                // Logs an analytics event named by the ga_Screen_Rewards string before opening the
                // email screen.
                Analytic.sendFirebaseAnalyticsEvent(MenuActivity.this.getString(R.string
                        .ga_Screen_Rewards), null);
                Util.startEmailActivity(MenuActivity.this);
            }
        });
    }

    @Override
    protected DrawerRecord buildLoginRecord() {
        return new DrawerRecord(getString(R.string.str_LoginSignup), R.drawable.logout_icon,
                false, new View.OnClickListener() {
            public void onClick(View v) {
                // The drawer is closed first so it is not left open when the user comes back.
                drawerLayout.closeDrawer(Gravity.LEFT);
                performLaunchOnAuthFail();
            }
        });
    }

    @Override
    protected BottomBarTab bottomBarRecordStoreLocator() {
        HelperBottomBar.OnBottomBarClick listener = new HelperBottomBar.OnBottomBarClick() {
            public void onClick() {
                Intent intent = new Intent(getString(R.string.INTENT_STORE_LOCATOR));
                // REORDER_TO_FRONT brings an existing store-locator activity forward instead of
                // stacking another.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        };
        return new BottomBarTab(R.drawable.location_icon,
                R.drawable.location_icon,
                getResources().getColor(R.color.color_tab_nonsel),
                getResources().getColor(R.color.color_tab_unselected),
                getString(R.string.str_locations),
                getResources().getColor(R.color.theme_button_yellow), listener, false);
    }

    @Override
    protected BottomBarTab bottomBarRecordRewards() {
        HelperBottomBar.OnBottomBarClick listener = new HelperBottomBar.OnBottomBarClick() {
            public void onClick() {
                // Opens whatever launcherOnAuthFail returns; CLEAR_TOP removes activities above an
                // existing instance of it.
                Intent intent = new Intent(launcherOnAuthFail());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        };

        BottomBarTab tab = new BottomBarTab(R.drawable.rewards_icon,
                R.drawable.location_icon,
                getResources().getColor(R.color.color_tab_nonsel),
                getResources().getColor(R.color.color_tab_unselected),
                getString(R.string.str_bottombar_rewards),
                getResources().getColor(R.color.theme_button_yellow), listener, false);
        // Marked as the rewards tab; the badge count is best-effort, and an exception leaves it
        // unset while the tab is still returned.
        tab.setRewardTab(true);
        try {
            tab.setBadgeCount(BadgeUtils.getUserRewardBadgeCount(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tab;
    }

    @Override
    protected BottomBarTab bottomBarRecordNewsAndOffers() {
        HelperBottomBar.OnBottomBarClick listener = new HelperBottomBar.OnBottomBarClick() {
            public void onClick() {
                // Stores in shared preferences that news was opened from the app before the news
                // screen starts.
                GalberiaApplication.getAppliation().getDeviceResourceHandler()
                        .addToSharedPref(Constants.SHARED_PREF_READ_MARK_EVENT_TYPE,
                                getResources().getString(R.string.str_read_via_app));
                Intent intent = new Intent(getString(R.string.INTENT_NEWS_OFFERS));
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        };
        BottomBarTab tab = new BottomBarTab(R.drawable.news_icon,
                R.drawable.news_icon,
                Color.BLACK,
                getResources().getColor(R.color.color_tab_unselected),
                getString(R.string.news_and_offers),
                getResources().getColor(R.color.theme_button_yellow),
                listener, false);
        // Marked as the news tab; like the rewards tab, a failed badge lookup is printed and
        // ignored.
        tab.setNewsTab(true);
        try {
            tab.setBadgeCount(BadgeUtils.getUserNewsBadgeCount(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tab;
    }

    /**
     * For react-native tab bar to hide if user click on any item from bottom tab bar
     *
     * @param hideBottomBar true or false
     */
    public void hideTabBar(boolean hideBottomBar) {
        // Showing rebuilds the tabs in the order addBottomBar uses and reveals the footer; hiding
        // clears the tabs so displayBottomBar sees zero and hides the footer. If no bar was ever
        // built, hiding changes only the flag and drawer lock.
        Log.e("hideTabBar", " " + hideBottomBar);
        this.hideBottomBar = hideBottomBar;
        if (!hideBottomBar) {
            helperBottomBar = new HelperBottomBar(this);
            helperBottomBar.addTab(bottomBarRecordStoreLocator());
            helperBottomBar.addTab(bottomBarRecordMenu());
            helperBottomBar.addTab(bottomBarRecordRewards());
            helperBottomBar.addTab(bottomBarRecordNewsAndOffers());
            displayBottomBar();
            // displayBottomBar only posts its visibility change to the UI thread, so this draw is
            // not ordered after it.
            helperBottomBar.drawBottomBar(getBarType());
        } else {
            if (helperBottomBar != null) {
                helperBottomBar.clearTabs();
                displayBottomBar();
            }
        }
        // The drawer lock follows the same flag, locked closed while the bar is hidden.
        actionDrawerLayout(this.hideBottomBar);
    }

    private void actionDrawerLayout(boolean hideBottomBar) {
        // The runnable reads the field when it runs, not this parameter, so if another call
        // changes the flag before it runs, the later value decides the lock mode.
        this.hideBottomBar = hideBottomBar;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (MenuActivity.this.hideBottomBar)
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                else drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        });

    }

    private DrawerRecord drawerRecordTutorial() {
        return new DrawerRecord(getString(R.string.str_tutorial), R.drawable.program_details_icon,
                false, new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MenuActivity.this, TutorialActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * to display bottom bar only when user make visible it bottom bar from react side.
     */
    private void displayBottomBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Footer visibility comes from the tab count: zero tabs hides it with GONE, any
                // other count shows it.
                int length = helperBottomBar.getTabs().size();
                if (length == 0)
                    findViewById(R.id.llParentFooter).setVisibility(View.GONE);
                else
                    findViewById(R.id.llParentFooter).setVisibility(View.VISIBLE);
            }
        });
    }


    private DrawerRecord drawerRecordTermsAndConditions() {
        return new DrawerRecord(getString(R.string.str_t_n_c), R.drawable.terms_icon,
                false, new View.OnClickListener() {
            public void onClick(View v) {
                // handle drawer item click here
                Intent intent = new Intent(MenuActivity.this, WebUrlActivity.class);
                // The URL travels as the "url" extra read from the current card.
                intent.putExtra("url", GalberiaApplication.getAppliation().getCurrentCard().getTermsAndConditionsUrl());
                startActivity(intent);
            }
        });
    }


    private void startFavoriteLocationActivity() {
        // Set before starting the activity so this activity's pause and resume cycle sees it.
        isFavLocationCalled = true;
        Intent intent = new Intent(this, FavoriteLocationActivity.class);
        // The extra "isFromInvite" is always sent as true from this screen.
        intent.putExtra("isFromInvite", true);
        startActivity(intent);
    }

    private DrawerRecord drawerRecordNutrition() {
        return new DrawerRecord(getString(R.string.str_nutrition), R.drawable.coupon_icon,
                false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nutrition opens only when Util reports internet access; otherwise a long toast
                // shows the no-network string.
                if (Util.hasInternetAccess(MenuActivity.this)) {
                    startActivity(new Intent(MenuActivity.this, NutritionActivity.class));
                } else {
                    Toast.makeText(MenuActivity.this, getString(R.string.no_network_access), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result arrives before onResume, so the React context is resumed here first, giving the
        // JS calls below a resumed host.
        ReactContext context = mReactInstanceManager.getCurrentReactContext();
        if (context != null) {
            context.onHostResume(this);
        }

        if (resultCode == RESULT_OK) {
            // Only REQUEST_CODE_FOR_POST_SSO with RESULT_OK triggers loginUser in JS. Any non-OK result,
            // whatever the request code, stores false under SHARE_PREF_FOR_POST_SSO.
            if (requestCode == PieFiveConstants.REQUEST_CODE_FOR_POST_SSO) {
                OloRNBridge.loginUser(mReactInstanceManager.getCurrentReactContext());
            }

        } else {
            // The flag is written through MyApplication's device resource handler as a boolean.
            MyApplication.getMyApplication().getDeviceResourceHandler().addToSharedPref("SHARE_PREF_FOR_POST_SSO", false);
        }

    }

    @Override
    protected void logoutUser() {
        // After the base logout, birthday fields and badge counts are cleared, CustomHomeActivity
        // starts in a new cleared task that removes this screen, and only then is the React
        // instance recreated.
        super.logoutUser();
        MyApplication.getMyApplication().clearBirthDayFieldsAndBadgeCount();
        startActivity(new Intent(MenuActivity.this, CustomHomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        Utils.reCreateReactInstance();
    }

    protected BottomBarTab bottomBarRecordMenu() {
        // Unlike the other tabs it has a distinct selected icon, no click listener and true as its
        // last argument.
        return new BottomBarTab(R.drawable.order_icon,
                R.drawable.order_sel,
                -1,
                Color.parseColor("#99ffffff"),
                getString(R.string.str_bottombar_menu),
                getResources().getColor(R.color.transparent),
                null, true);
    }
}
