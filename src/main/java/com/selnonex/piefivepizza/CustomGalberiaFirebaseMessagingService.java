package com.selnonex.piefivepizza;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.galberia.GalberiaFirebaseMessagingService;
import com.galberia.application.Analytic;
import com.galberia.application.GalberiaApplication;
import com.galberia.constants.Constants;
import com.galberia.models.User;
import com.galberia.utilities.BadgeUtils;

/**
 * Builds this app's push notifications and routes data messages to either news or reward handling.
 */
public class CustomGalberiaFirebaseMessagingService extends GalberiaFirebaseMessagingService {

    private static final String TAG = "FirebaseMessaging";


    @Override
    protected void showNewsNotification(Context context, String message, String sound, String messageId) {
        // CLEAR_TOP with SINGLE_TOP delivers the intent to an existing news screen instead of
        // recreating it.
        Intent intent = new Intent(context.getString(R.string.INTENT_NEWS_OFFERS)).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Store the read mark event type and message
        GalberiaApplication.getAppliation().getDeviceResourceHandler().addToSharedPref(Constants.SHARED_PREF_READ_MARK_EVENT_TYPE, getResources().getString(R.string.str_read_via_push));
        GalberiaApplication.getAppliation().getDeviceResourceHandler().addToSharedPref(Constants.SHARED_PREF_READ_MARK_MESSAGE, message);

        // The current time in milliseconds cast to int keeps only the low 32 bits, so this value
        // can be negative.
        showNotification(context, message, intent, (int) System.currentTimeMillis(), sound, messageId);
    }

    @Override
    protected void showRewardNotification(Context context, String message, String splash_image, String sound, String messageId) {
        Intent intent = new Intent(context.getString(R.string.INTENT_HOME))
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The time-based value is replaced when splash_image parses as an integer: "42" gives 42.
        // Non-numeric values keep the time-based one.
        int messageIdInt = (int) System.currentTimeMillis();

        if (splash_image != null) try {
            messageIdInt = Integer.parseInt(splash_image);
        } catch (Exception e) {
        }
        showNotification(context, message, intent, messageIdInt, sound, messageId);
    }

    @Override
    protected void showNotification(Context ctx, String message, Intent intent, int messageId, String sound, String messageId2) {
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder builder = new Notification.Builder(this);

        // The title is the sound argument, falling back to the app name when it is empty. A
        // non-empty messageId2 becomes the subtext.
        builder.setWhen(System.currentTimeMillis())
                .setContentTitle(TextUtils.isEmpty(sound) ? getString(R.string.galberia_app_name) : sound);
        if (!TextUtils.isEmpty(messageId2)) builder.setSubText(messageId2);
        builder.setContentText(message)
                .setSmallIcon(R.drawable.notification_icon)
                .setColor(ContextCompat.getColor(this, getNotificationColor()))
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                        R.mipmap.ic_launcher))
                .setContentIntent(PendingIntent.getActivity(ctx, 0, intent, 0))
                .setAutoCancel(true)
                .setNumber(BadgeUtils.getUserNewsBadgeCount(this));
        // From Android O a channel is required. Creating an existing channel again does not change
        // its importance.
        if (currentapiVersion >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.galberia_app_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            String channelId = getString(R.string.notification_channel_id);
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
            builder.setChannelId(channelId);
        }

        Notification notification = new Notification.BigTextStyle(builder)
                .bigText(message)
                .build();

        // The posted id is the messageId argument supplied by the caller.
        int id = messageId;
        if (notificationManager != null) {
            notificationManager.notify(id, notification);
        }
    }

    @Override
    protected void handleDataMessage(RemoteMessage remoteMessage, User currentUser) {
        // Data keys map as: payload to text, title to the sound argument (the title), subtitle to
        // messageId (the subtext).
        String message = remoteMessage.getData().get("payload");

        //Update the badge count
        updateBadgeCount(remoteMessage, badgeSource);

        String sound = remoteMessage.getData().get("title");
        String messageId = remoteMessage.getData().get("subtitle");
        String u = remoteMessage.getData().get("u");
        String i = remoteMessage.getData().get("i");
        String t = remoteMessage.getData().get("t");
        String f = remoteMessage.getData().get("f");

        // With neither i nor t, the message is plain news. With only i, it is news plus a check-in
        // broadcast. With t, it is a reward push with an analytics event.
        if (i == null && t == null) {
            showNewsNotification(getApplicationContext(), message, sound, messageId);
        } else {
            if (t == null) {
                showNewsNotification(getApplicationContext(), message, sound, messageId);
                //Mark check-ins dirty and notify the check-in receivers
                GalberiaApplication.getAppliation().setCheckinDirty(true);
                Intent intent = new Intent(Constants.RECEIVER_CHECKIN_INTENT_FILTER);
                sendBroadcast(intent);
            } else {
                //Mark check-ins dirty and notify the check-in receivers
                GalberiaApplication.getAppliation().setCheckinDirty(true);
                processRewardPush(getApplicationContext(), t, u);
                // t is passed as splash_image, so a numeric t becomes the id argument for
                // showNotification.
                showRewardNotification(getApplicationContext(), message, t, sound, messageId);
                Intent intent = new Intent(Constants.RECEIVER_CHECKIN_INTENT_FILTER);
                sendBroadcast(intent);
                Analytic.sendFirebaseAnalyticsEvent(getString(R.string.ga_Screen_Rewards), null);
            }
        }

        // Whichever branch ran, every data message ends with the dirty flag set and a push
        // broadcast sent.
        GalberiaApplication.getAppliation().setCheckinDirty(true);
        Intent intent = new Intent(Constants.RECEIVER_PUSH_NOTIFICATION_INTENT_FILTER);
        sendBroadcast(intent);
    }

    /**
     * Color resource used for the notification accent.
     */
    protected int getNotificationColor() {
        return R.color.notification_color;
    }
}
