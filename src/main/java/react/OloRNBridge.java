/*
 * Native module that lets React Native JavaScript read ordering configuration, query location
 * permission and GPS state, show or hide native UI, and open the app's settings or login screen.
 * Static methods let native code emit events to JavaScript with no payload. Configuration values
 * come from the application's current user and card, and the instance fields serve as fallbacks
 * whenever those are null or empty. The progress dialog field is shared across hud calls and is
 * only touched from the UI thread.
 */
package react;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.selnonex.piefivepizza.MenuActivity;
import com.galberia.R;
import com.galberia.application.GalberiaApplication;
import com.galberia.services.DeviceResourceHandler;
import com.galberia.utilities.Util;
import com.selnonex.piefivepizza.utilities.PieFiveConstants;

public class OloRNBridge extends ReactContextBaseJavaModule {

	/**
	 * These are the fallbacks returned by the getters below when the current user or card is
	 * missing or holds an empty value. All are empty strings except TAB_HEADER, which is always
	 * sent as "0".
	 */
	String BASE_URL = "";
	String OLO_PROVIDER =  "";
	String OLO_KEY = "";
	String USER_NAME = "";
	String ACCESS_TOKEN = "";
    String TAB_HEADER = "0";

	public OloRNBridge(ReactApplicationContext reactContext) {
        super(reactContext);

    }

    /**
     * Uses the signed-in user's token. If there is no user or the token is empty, it returns
     * ACCESS_TOKEN.
     */
    private String getAccessToken() {
        if( GalberiaApplication.getAppliation().getCurrentUser() != null &&
                !Util.isEmptyString(GalberiaApplication.getAppliation().getCurrentUser().getAccessToken()) ){
            return GalberiaApplication.getAppliation().getCurrentUser().getAccessToken();
        } else {
            return ACCESS_TOKEN;
        }
    }

    /**
     * Base URL, API key and provider key all follow the same rule. Each is read from the current
     * card, and each falls back on its own field when the card is null or that one value is empty.
     */
    private String getBaseUrl() {
        if( GalberiaApplication.getAppliation().getCurrentCard() != null &&
                !Util.isEmptyString(GalberiaApplication.getAppliation().getCurrentCard().getOloBaseUrl()) ){
            return GalberiaApplication.getAppliation().getCurrentCard().getOloBaseUrl();
        } else {
            return BASE_URL;
        }
    }

    private String getOloApiKeyAndroid() {
        if( GalberiaApplication.getAppliation().getCurrentCard() != null &&
                !Util.isEmptyString(GalberiaApplication.getAppliation().getCurrentCard().getOloApiKeyAndroid()) ){
            return GalberiaApplication.getAppliation().getCurrentCard().getOloApiKeyAndroid();
        } else {
            return OLO_KEY;
        }
    }

    private String getOloProviderKey() {
        if( GalberiaApplication.getAppliation().getCurrentCard() != null &&
                !Util.isEmptyString(GalberiaApplication.getAppliation().getCurrentCard().getOloProviderKey()) ){
            return GalberiaApplication.getAppliation().getCurrentCard().getOloProviderKey();
        } else {
            return OLO_PROVIDER;
        }
    }

    /**
     * Only the first name is checked for emptiness; the last name is appended after a space, so
     * "Ann" and "Lee" give "Ann Lee".
     */
    private String getOloUser() {
        if( GalberiaApplication.getAppliation().getCurrentUser() != null &&
                !Util.isEmptyString(GalberiaApplication.getAppliation().getCurrentUser().getFirstName())){
            return GalberiaApplication.getAppliation().getCurrentUser().getFirstName() + " " + GalberiaApplication.getAppliation().getCurrentUser().getLastName();
        } else {
            return USER_NAME;
        }
    }

    @Override
	public String getName() {
		// JavaScript finds this module under the returned name, so changing it breaks every JS
		// call site.
		return "OloRNBridge";
	}

    @ReactMethod
	public void getOloConfig(Callback callback){
		// The getters are re-evaluated on each call, so a login or card change is reflected the
		// next time JS asks. The callback receives one map of seven strings, and SHOW_NATIVE_HUD
		// is always "false".
		WritableMap data = Arguments.createMap();
        data.putString("BASE_URL",getBaseUrl());
        data.putString("OLO_PROVIDER", getOloProviderKey());
        data.putString("OLO_KEY", getOloApiKeyAndroid());
        data.putString("USER_NAME", getOloUser());
        data.putString("ACCESS_TOKEN", getAccessToken());
        data.putString("SHOW_NATIVE_HUD", "false");
        data.putString("TAB_HEADER", TAB_HEADER);
		callback.invoke(data);
	}

    /** Shows the progress dialog with the title and message on the current activity, or dismisses it. */
    @ReactMethod
    public void hud(final boolean setVisibility, final String title, final String message) {
        // With no current activity, the request is dropped without any reply to JS.
        final Activity activity = getCurrentActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Dismissing any existing dialog first keeps at most one dialog from this
                    // module on screen. Calling with false therefore only closes it.
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    if (setVisibility) {
                        mProgressDialog = ProgressDialog.show(activity, title, message);
                    }
                }
            });
        }
    }

    @ReactMethod
    public void hideTabBar(boolean status, boolean cartStatus) {
        Log.e("hideTabBar", "hideTabBar: " + status);
        try {
            // If the current activity is not a MenuActivity, the cast throws and the catch below
            // swallows it, so the call does nothing.
            MenuActivity activity = (MenuActivity) getCurrentActivity();
            if (activity != null) {
                // Hide the tab bar
                activity.hideTabBar(status);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Reports 0 when not granted or unknown, 1 when granted, 2 when the runtime permission still has to be requested
    @ReactMethod
    public void isLocationPermissionEnable(Callback callback) {
        // Starting at 0 means a null activity or any exception, including a failed cast, reports
        // 0.
        int status = 0;
        try {
            Activity activity = (MenuActivity) getCurrentActivity();
            if (activity != null) {
                // Below target 23, permissions are granted at install time, so only granted (1) or
                // not (0) is possible and 2 never occurs.
                if (activity.getApplicationInfo().targetSdkVersion < 23) {
                    if (PermissionChecker.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        status = 0;
                    } else {
                        status = 1;
                    }
                } else {
                    // On target 23 and above, a missing grant maps to 2, meaning JS should ask for
                    // it at runtime.
                    boolean permissionCheck = (ContextCompat.checkSelfPermission(getReactApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED);
                    if (permissionCheck) {
                        status = 1;
                    } else {
                        status = 2;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            status = 0;
        }
        // The callback is invoked once in every path, after the catch.
        callback.invoke(status);
    }

    /** Answers the signed-in user's favourite location ids; a guest has none. */
    @ReactMethod
    public void userFavLocations(Callback callback) {
        // With no signed-in user, an empty array is sent. Otherwise each favourite id is pushed in
        // the list's iteration order.
        WritableArray locations = Arguments.createArray();
        if (GalberiaApplication.getAppliation().getCurrentUser() != null) {
            for (String id : GalberiaApplication.getAppliation().getCurrentUser().getFavouriteLocations()) {
                locations.pushString(id);
            }
        }
        callback.invoke(locations);
    }

    @ReactMethod
    public void isLocationProviderEnabled() {
        try {
            Activity activity = (MenuActivity) getCurrentActivity();
            if (activity != null) {
                // Only the GPS provider is checked. If it is off, a one-button dialog is shown
                // whose button just dismisses it, and JS gets no result either way.
                LocationManager service = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

                if (!service
                        .isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                    AlertDialog.Builder mConfirmDialog = new AlertDialog.Builder(activity);
                    mConfirmDialog
                            .setMessage(activity.getString(R.string.map_msg_enable_gps_accurate_location))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void openSettings(){
        try {
            // Opens the system details page for this app's own package.
            Intent i = new Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getReactApplicationContext().getPackageName()));
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // NEW_TASK is needed because the intent is started from the application context rather
            // than an activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getReactApplicationContext().startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from native code, not JS. A null context skips the emit, and any exception is printed
     * and swallowed.
     */
    public static void loginUser(ReactContext reactContext) {
        try {
            Log.e("loginUser", "loginUser OloRNBridge" );
            if (reactContext != null) {
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("UserLoggedIn", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as loginUser, emitting "UserLoggedOut".
     */
    public static void userLoggedOut(ReactContext reactContext) {
        try {
            Log.e("userLoggedOut", "userLoggedOut OloRNBridge" );
            if (reactContext != null) {
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("UserLoggedOut", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern again, emitting "ViewWillAppear".
     */
    public static void viewWillAppear(ReactContext reactContext){
        try {
            Log.e("viewWillAppear", "viewWillAppear OloRNBridge" );
            if (reactContext != null) {
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("ViewWillAppear", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the emitters above, this one has no null check, so a null context throws inside the
     * try and is only printed.
     */
    @ReactMethod
    public static void updateLocation(ReactContext reactContext) {
        try {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("LocationProvided", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void showLoginPage(Boolean status) {
        // Returning before the preference write means the flag is set only when the intent is
        // actually started.
        final Activity activity = getCurrentActivity();
        if (activity == null) {
            return;
        }
        // Records in shared preferences that a post-SSO flow is under way, and the intent itself
        // also carries from_sso=true.
        DeviceResourceHandler.getInstance(getReactApplicationContext()).addToSharedPref("SHARE_PREF_FOR_POST_SSO", true);
        // The intent's action string is read from a resource, so the screen opened depends on that
        // resource's value.
        Intent intent = new Intent(activity.getString(com.selnonex.piefivepizza.R.string.INTENT_HOME)).putExtra("from_sso", true);
        // The opening activity gets REQUEST_CODE_FOR_POST_SSO back in its result callback.
        activity.startActivityForResult(intent, PieFiveConstants.REQUEST_CODE_FOR_POST_SSO);
    }

    @ReactMethod
    public void ssoFailure(){
        // Only logs; nothing is returned to JS and no state changes.
        Log.e("ssoFailure", "ssoFailure");
    }


    /**
     * Dialog shared by hud calls. It is read and written only inside runnables posted with
     * runOnUiThread, and is null when no dialog is shown.
     */
    ProgressDialog mProgressDialog=null;
}
