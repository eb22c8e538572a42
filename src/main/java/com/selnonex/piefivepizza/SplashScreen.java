/*
 * Launch screen built on the library's SplashActivity. onCreate restores the saved user from
 * shared prefs, drops the cached balance, and records any deep-link extras in the inherited
 * fromDeepLinking and deepLink fields. openHomeScreen then picks the destination from the launch
 * action, the deep link and whether a user is signed in. showForceUpdateNotification posts a
 * high-importance notification on a channel created when needed.
 */
package com.selnonex.piefivepizza;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import com.selnonex.piefivepizza.utilities.Utils;
import com.galberia.SplashActivity;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.User;
import com.galberia.services.Serializer;

public class SplashScreen extends SplashActivity {

    /**
     * True only when a user is signed in and no favorite location is saved.
     */
    private boolean isFavLocationRequired() {
        return MyApplication.getMyApplication().getCurrentUser() != null && Utils.getFavLocation() == null;
    }

    private void startFavoriteLocationActivity() {
        Intent intent = new Intent(this, FavoriteLocationActivity.class);
        // The extra tells the favorite location screen it was opened from the splash.
        intent.putExtra("isFromSplash", true);
        startActivity(intent);
    }

    @Override
    protected void launchHomeActivity() {
        super.launchHomeActivity();
        MyApplication.getMyApplication().setmReactInstanceManager();
    }


    /*Opens the screen the app was launched for*/
    @Override
    protected void openHomeScreen() {
        Intent intent;
        // The four shortcut actions each open their own screen with showWelcome. Any other action,
        // or no action, uses the same fallback: a deep link opens home with the link attached, a
        // signed-in user opens home, and otherwise the tutorial opens with CLEAR_TOP and
        // showWelcome.
        if(getIntent()!=null && getIntent().getAction()!=null){
            if(getIntent().getAction().equals(getString(R.string.INTENT_SHORTCUT_REWARDS))) {
                intent = new Intent(getString(R.string.INTENT_HOME));
                intent.putExtra("showWelcome",true);
            } else if (getIntent().getAction().equals(getString(R.string.INTENT_SHORTCUT_STORELOCATOR))) {
                intent = new Intent(getString(R.string.INTENT_STORE_LOCATOR));
                intent.putExtra("showWelcome",true);
            } else if (getIntent().getAction().equals(getString(R.string.INTENT_SHORTCUT_ORDER))) {
                intent = new Intent(SplashScreen.this, MenuActivity.class);
                intent.putExtra("showWelcome",true);
            } else if (getIntent().getAction().equals(getString(R.string.INTENT_SHORTCUT_NEWSOFFERS))) {
                intent = new Intent(getString(R.string.INTENT_NEWS_OFFERS));
                intent.putExtra("showWelcome",true);
            } else {
                if (!fromDeepLinking) {
                    if(GalberiaApplication.getAppliation().getCurrentUser() != null) {
                        intent = new Intent(getString(R.string.INTENT_HOME));
                    } else {
                        intent = new Intent(SplashScreen.this, TutorialActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("showWelcome",true);
                    }
                } else {
                    intent = new Intent(getString(R.string.INTENT_HOME));
                    intent.putExtra(getString(R.string.str_from_deep_linking), true);
                    intent.putExtra(getString(R.string.link_str), deepLink);
                }
            }
        } else {
            if (!fromDeepLinking) {
                if(GalberiaApplication.getAppliation().getCurrentUser() != null) {
                    intent = new Intent(getString(R.string.INTENT_HOME));
                } else {
                    intent = new Intent(SplashScreen.this, TutorialActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("showWelcome",true);
                }
            } else {
                intent = new Intent(getString(R.string.INTENT_HOME));
                intent.putExtra(getString(R.string.str_from_deep_linking), true);
                intent.putExtra(getString(R.string.link_str), deepLink);
            }
        }
        startActivity(intent );
        // Finishing removes the splash from the back stack, so Back from the chosen screen does
        // not return here.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadCurrentUserFromPrefs();
        // The cached current_balance entry is removed on every creation of this screen.
        GalberiaApplication.getAppliation().getDeviceResourceHandler().clearSharedPref("current_balance");
        // Deep-link fields are only overwritten when the launch intent carries extras; otherwise
        // they keep the values set by the base class.
        if(getIntent().getExtras() != null){
            fromDeepLinking = getIntent().getBooleanExtra(getString(R.string.str_from_deep_linking), false);
            deepLink = getIntent().getStringExtra(getString(R.string.link_str));
        }
    }

    /**
     * When no user string is stored, the application's current user is left as it is.
     */
    protected void loadCurrentUserFromPrefs() {
        String currentUserString = GalberiaApplication.getAppliation().getDeviceResourceHandler().getDataFromSharedPref("current_user");
        if (currentUserString != null) {
            User user = (User) Serializer.deserialize(currentUserString);
            GalberiaApplication.getAppliation().initCurrentUser(user);
        }
    }

    @SuppressLint("NewApi") @SuppressWarnings("deprecation")
    @Override
    protected void showForceUpdateNotification(String message, Intent intent, int  id) {
        @SuppressLint({ "NewApi", "LocalSuppress" }) int SDK_INT = android.os.Build.VERSION.SDK_INT;
        NotificationManager mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder mBuilder = new Notification.Builder(this);
        mBuilder.setWhen(System.currentTimeMillis()).setContentTitle(getString(R.string.galberia_app_name)).setContentText(message)
                .setSmallIcon(R.drawable.notification_icon).setLargeIcon(BitmapFactory.decodeResource(this.getResources(),R.mipmap.ic_launcher))
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, 0)).setAutoCancel(true);

        // Android 8.0 (API level 26) and up
        if (SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // On API 26 and above a notification needs a channel; creating one with an id that
            // already exists does not add a second channel, so this can run on every call.
            String channelName = getString(R.string.galberia_app_name);
            NotificationChannel channel = new NotificationChannel(getString(R.string.notification_channel_id), channelName, NotificationManager.IMPORTANCE_HIGH);
            mNotifyManager.createNotificationChannel(channel);
            mBuilder.setChannelId(getString(R.string.notification_channel_id));
        }

        Notification.BigTextStyle notificationStyle = new Notification.BigTextStyle(mBuilder).bigText(message);
        Notification notification = notificationStyle.build();

        // The id is the current time in milliseconds modulo 10000, so it is in 0..9999; for
        // example, a time ending in ...1234567 gives 4567. Notifications posted at different times
        // usually get separate ids instead of replacing each other.
        int notifyId = (int) (System.currentTimeMillis() % 10000);
        if (mNotifyManager != null) {
            mNotifyManager.notify(notifyId, notification);
        }
    }
}
