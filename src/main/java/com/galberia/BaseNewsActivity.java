package com.galberia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.galberia.application.Analytic;
import com.galberia.application.GalberiaApplication;
import com.galberia.constants.Constants;
import com.galberia.utilities.Alert;

/**
 * A base activity of all activities in which the news is shown to customers.
 * Extend BaseDrawerActivity to inherit it's full design behaviors.
 *
 */
public abstract class BaseNewsActivity extends BaseDrawerActivity {

    /**
     * A receiver of push notifications, registered while this activity is resumed.
     */
    protected BroadcastReceiver pushReceiver = new BroadcastReceiver() {

        // Receives pushes only between onResume and onPause, while the receiver is registered.
        @Override
        public void onReceive(Context context, Intent intent) {

            // refresh the news list
            onPushNotificationReceived(intent);
        }
    };


    /**
     * The callback when the news notification is received. Will bring you the
     * intent containing the message sent from the server.
     *
     * @param intent the received intent
     */
    protected void onPushNotificationReceived(Intent intent) {
        // this implementation will refresh the news list once
        refreshNewsList(true);
        // The badge counter is refreshed after the list refresh has been requested.
        setBadgeCounter();
    }

    @Override
    protected boolean finishOnAuthFail()
    {
        return true;
    }

    /**
     * A routine that let subclasses define how the news list should be refresh (Swipe-reload
     * activate this method as well as Push-notification management routine when updating).
     *
     * @param isResume indicate whether this news screen is resumed from background or not
     */
    protected abstract void refreshNewsList(boolean isResume);

    @Override
    protected void onDestroy() {
        // Alert views tied to this activity are cleared before super.onDestroy.
        Alert.clearAlertView(this);

        super.onDestroy();
    }

    /**
     * When activity pauses, un-register the push receiver.
     */
    @Override
    protected void onPause() {
        super.onPause();

        try {
            // Unregistering a receiver that was never registered throws. That happens when
            // registration in onResume failed, and it is swallowed here.
            unregisterReceiver(pushReceiver);
        } catch (Exception e) {
            if (!GalberiaApplication.getAppliation().isRelease())
                e.printStackTrace();
        }
    }

    /**
     * When activity resumes, register the push receiver.
     */
    @Override
    protected void onResume() {
        super.onResume();

        try {
            registerReceiver(pushReceiver, new IntentFilter(Constants.RECEIVER_PUSH_NOTIFICATION_INTENT_FILTER));
        } catch (Exception e) {
            if (!GalberiaApplication.getAppliation().isRelease())
                e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        // report the screen to analytics
        super.onStart();
        Analytic.sendFirebaseAnalyticsEvent(getString(R.string.ga_Screen_Notifications), null);
    }

}
