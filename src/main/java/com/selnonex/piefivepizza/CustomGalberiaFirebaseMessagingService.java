/*
 * Turns incoming push data messages into system notifications and app broadcasts.
 * handleDataMessage reads the payload fields and picks a news or reward path. Both paths end in
 * showNotification, which builds a high-importance, big-text notification carrying the news badge
 * count and posts it under an id the caller supplies. News pushes also store a read-mark event and
 * message in shared preferences. Every data message ends by marking check-ins dirty and sending
 * the push-notification broadcast.
 */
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

public class CustomGalberiaFirebaseMessagingService extends GalberiaFirebaseMessagingService {

    private static final String TAG = "FirebaseMessaging";


    @Override
    protected void showNewsNotification(Context context, String message, String title, String subtitle) {
        // CLEAR_TOP with SINGLE_TOP makes a tap on the notification reuse a news screen already on
        // the stack, clearing the activities above it, rather than stacking another copy.
        Intent intent = new Intent(context.getString(R.string.INTENT_NEWS_OFFERS)).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Store the read mark event type and message
        GalberiaApplication.getAppliation().getDeviceResourceHandler().addToSharedPref(Constants.SHARED_PREF_READ_MARK_EVENT_TYPE, getResources().getString(R.string.str_read_via_push));
        GalberiaApplication.getAppliation().getDeviceResourceHandler().addToSharedPref(Constants.SHARED_PREF_READ_MARK_MESSAGE, message);

        // The id is the current time in milliseconds cast to int, which keeps only its low 32
        // bits, so successive news pushes normally get distinct ids and each stays in the tray as
        // its own notification.
        showNotification(context, message, intent, (int) System.currentTimeMillis(), title, subtitle);
    }

    @Override
    protected void showRewardNotification(Context context, String message, String transactionId, String title, String subtitle) {
        Intent intent = new Intent(context.getString(R.string.INTENT_HOME))
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The time-based value is replaced when transactionId parses as an integer: "42" gives 42.
        // Non-numeric values keep the time-based one.
        int messageIdInt = (int) System.currentTimeMillis();

        if (transactionId != null) try {
            messageIdInt = Integer.parseInt(transactionId);
        } catch (Exception e) {
        }
        // Posting under an id already in use replaces that notification, so two reward pushes with
        // the same numeric transactionId show as one.
        showNotification(context, message, intent, messageIdInt, title, subtitle);
    }

    @Override
    protected void showNotification(Context ctx, String message, Intent intent, int messageId, String title, String subtitle) {
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder builder = new Notification.Builder(this);

        // The title falls back to the app name when it is empty. A non-empty subtitle becomes the
        // subtext.
        builder.setWhen(System.currentTimeMillis())
                .setContentTitle(TextUtils.isEmpty(title) ? getString(R.string.galberia_app_name) : title);
        if (!TextUtils.isEmpty(subtitle)) builder.setSubText(subtitle);
        builder.setContentText(message)
                .setSmallIcon(R.drawable.notification_icon)
                .setColor(ContextCompat.getColor(this, getNotificationColor()))
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                        R.mipmap.ic_launcher))
                .setContentIntent(PendingIntent.getActivity(ctx, 0, intent, 0))
                .setAutoCancel(true)
                .setNumber(BadgeUtils.getUserNewsBadgeCount(this));
        // Notification channels exist only from Android O. On those versions the channel is
        // created before the builder is tied to it, and creating one that already exists with the
        // same id does not add another. Older versions post without a channel.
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

        // BigTextStyle lets the full message show when the notification is expanded, while the
        // content text set above stays the collapsed line.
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
        // Data keys map as: payload to text, title to the title, subtitle to the subtext.
        String message = remoteMessage.getData().get("payload");

        //Update the badge count
        updateBadgeCount(remoteMessage, badgeSource);

        String title = remoteMessage.getData().get("title");
        String subtitle = remoteMessage.getData().get("subtitle");
        String u = remoteMessage.getData().get("u");
        String i = remoteMessage.getData().get("i");
        String t = remoteMessage.getData().get("t");
        String f = remoteMessage.getData().get("f");

        // There are three outcomes. With neither i nor t set, only a news notification is shown.
        // With i but no t, a news notification is shown and the check-in broadcast is sent. With t
        // set, the reward is processed, a reward notification is shown, the check-in broadcast is
        // sent and a rewards analytics event is recorded.
        if (i == null && t == null) {
            showNewsNotification(getApplicationContext(), message, title, subtitle);
        } else {
            if (t == null) {
                showNewsNotification(getApplicationContext(), message, title, subtitle);
                //Mark check-ins dirty and notify the check-in receivers
                GalberiaApplication.getAppliation().setCheckinDirty(true);
                Intent intent = new Intent(Constants.RECEIVER_CHECKIN_INTENT_FILTER);
                sendBroadcast(intent);
            } else {
                //Mark check-ins dirty and notify the check-in receivers
                GalberiaApplication.getAppliation().setCheckinDirty(true);
                processRewardPush(getApplicationContext(), t, u);
                // t is passed as transactionId, so a numeric t becomes the id argument for
                // showNotification.
                showRewardNotification(getApplicationContext(), message, t, title, subtitle);
                Intent intent = new Intent(Constants.RECEIVER_CHECKIN_INTENT_FILTER);
                sendBroadcast(intent);
                Analytic.sendFirebaseAnalyticsEvent(getString(R.string.ga_Screen_Rewards), null);
            }
        }

        // This runs after every branch, so each data message ends with check-ins marked dirty and
        // the push-notification broadcast sent, even when a branch already set the flag.
        GalberiaApplication.getAppliation().setCheckinDirty(true);
        Intent intent = new Intent(Constants.RECEIVER_PUSH_NOTIFICATION_INTENT_FILTER);
        sendBroadcast(intent);
    }

    /**
     * Returns a color resource id, not a color value. showNotification resolves it with
     * ContextCompat.getColor, and a subclass can override it to change the accent.
     */
    protected int getNotificationColor() {
        return R.color.notification_color;
    }
}
