package com.galberia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.galberia.application.GalberiaApplication;
import com.galberia.application.MyVolley;
import com.galberia.constants.Constants;
import com.galberia.models.User;
import com.galberia.requests.UpdateUserRequest;
import com.galberia.services.DeviceResourceHandler;
import com.galberia.utilities.BadgeUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Receives the loyalty server's pushes and the device's push token. Data messages carry the text
 * in "payload", the title in "title", a subtext in "subtitle", and for a POS transaction the
 * transaction id in "t" with the user id in "u". Apps extend this class to shape their
 * notifications.
 */
public class GalberiaFirebaseMessagingService extends FirebaseMessagingService {

    private static final String PREF_GCM_TOKEN = "GCM_TOKEN";

    /**
     * The data key whose value is the unread news count the server counted for the badge. When a
     * push lacks it, a news push adds one to the stored count.
     */
    protected String badgeSource = "badge";

    /**
     * The token is kept for the next sign-in, which sends it with the credentials. With a user
     * signed in, the user record is updated with it at once.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        try {
            DeviceResourceHandler.getInstance(getApplicationContext()).addToSharedPref(PREF_GCM_TOKEN, token);
            User currentUser = GalberiaApplication.getAppliation().getCurrentUser();
            if (currentUser != null && currentUser.getAuthToken() != null) {
                HashMap<String, String> params = new HashMap<String, String>();
                UpdateUserRequest.putParamInMap(UpdateUserRequest.UpdateUser_Param_Android_token, token, params);
                MyVolley.getRequestQueue().add(new UpdateUserRequest<Object>(getApplicationContext(), params, null,
                        null, String.valueOf(System.currentTimeMillis()), null));
            }
        } catch (Exception e) {
            if (!GalberiaApplication.getAppliation().isRelease())
                e.printStackTrace();
        }
    }

    /**
     * Pushes are personal, so nothing is shown while no user is signed in. A message with data
     * goes to handleDataMessage; a plain notification message is shown as news.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        try {
            User currentUser = GalberiaApplication.getAppliation().getCurrentUser();
            if (currentUser == null) {
                return;
            }
            if (remoteMessage.getData() != null && remoteMessage.getData().size() > 0) {
                handleDataMessage(remoteMessage, currentUser);
            } else if (remoteMessage.getNotification() != null) {
                showNewsNotification(getApplicationContext(), remoteMessage.getNotification().getBody(),
                        remoteMessage.getNotification().getTitle(), null);
            }
        } catch (Exception e) {
            if (!GalberiaApplication.getAppliation().isRelease())
                e.printStackTrace();
        }
    }

    /**
     * A push with "t" is a POS transaction: it is stored for the rewards screens and shown as a
     * reward; any other push is news. Both mark the check-ins dirty and tell the open screens.
     */
    protected void handleDataMessage(RemoteMessage remoteMessage, User currentUser) {
        Map<String, String> data = remoteMessage.getData();
        String message = data.get("payload");
        String title = data.get("title");
        String subtitle = data.get("subtitle");
        String transactionId = data.get("t");
        String userId = data.get("u");

        updateBadgeCount(remoteMessage, badgeSource);

        GalberiaApplication.getAppliation().setCheckinDirty(true);
        if (transactionId == null) {
            showNewsNotification(getApplicationContext(), message, title, subtitle);
        } else {
            processRewardPush(getApplicationContext(), transactionId, userId);
            showRewardNotification(getApplicationContext(), message, transactionId, title, subtitle);
            sendBroadcast(new Intent(Constants.RECEIVER_CHECKIN_INTENT_FILTER));
        }
        sendBroadcast(new Intent(Constants.RECEIVER_PUSH_NOTIFICATION_INTENT_FILTER));
    }

    /**
     * Sets the news badge from the count under the badgeSource key. Without that key, a news push
     * (no "t") adds one to the stored count and a transaction push leaves it as it is.
     */
    protected void updateBadgeCount(RemoteMessage remoteMessage, String badgeSource) {
        Map<String, String> data = remoteMessage.getData();
        String count = (badgeSource != null && data != null) ? data.get(badgeSource) : null;
        if (count != null) {
            try {
                BadgeUtils.setUserNewsBadgeCount(getApplicationContext(), Integer.parseInt(count.trim()));
                return;
            } catch (NumberFormatException e) {
                if (!GalberiaApplication.getAppliation().isRelease())
                    e.printStackTrace();
            }
        }
        if (data == null || data.get("t") == null) {
            BadgeUtils.setUserNewsBadgeCount(getApplicationContext(),
                    BadgeUtils.getUserNewsBadgeCount(getApplicationContext()) + 1);
        }
    }

    /**
     * Stores the transaction push for the rewards screens: the flag, the transaction id that
     * TransactionDetailsActivity fetches, and the user it belongs to. TransactionDetailsActivity
     * clears all three.
     */
    protected void processRewardPush(Context context, String transactionId, String userId) {
        DeviceResourceHandler handler = DeviceResourceHandler.getInstance(context);
        handler.addToSharedPref(Constants.SHARED_PREF_IS_TRANSACTION_PUSH_RECEIVED, true);
        handler.addToSharedPref(Constants.SHARED_PREF_TRANSACTION_ID, transactionId);
        if (userId != null) {
            handler.addToSharedPref(Constants.SHARED_PREF_USER_ID, userId);
        }
    }

    /**
     * Opens the news screen, remembering that the news was opened from a push.
     */
    protected void showNewsNotification(Context context, String message, String title, String subtitle) {
        Intent intent = new Intent(context.getString(R.string.INTENT_NEWS_OFFERS))
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        DeviceResourceHandler handler = DeviceResourceHandler.getInstance(context);
        handler.addToSharedPref(Constants.SHARED_PREF_READ_MARK_EVENT_TYPE, context.getString(R.string.str_read_via_push));
        handler.addToSharedPref(Constants.SHARED_PREF_READ_MARK_MESSAGE, message);
        showNotification(context, message, intent, (int) (System.currentTimeMillis() % 10000), title, subtitle);
    }

    /**
     * Opens the home screen. A numeric transactionId is used as the notification id.
     */
    protected void showRewardNotification(Context context, String message, String transactionId, String title,
            String subtitle) {
        Intent intent = new Intent(context.getString(R.string.INTENT_HOME))
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int notificationId = (int) (System.currentTimeMillis() % 10000);
        if (transactionId != null) {
            try {
                notificationId = Integer.parseInt(transactionId);
            } catch (NumberFormatException e) {
                // Not a number: the time-based id stays.
            }
        }
        showNotification(context, message, intent, notificationId, title, subtitle);
    }

    /**
     * Posts the notification under messageId, titled title (the app name when empty), with
     * subtitle, when not empty, as the subtext.
     */
    protected void showNotification(Context ctx, String message, Intent intent, int messageId, String title,
            String subtitle) {
        NotificationManager notificationManager = (NotificationManager) ctx
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        Notification.Builder builder = new Notification.Builder(ctx);
        builder.setWhen(System.currentTimeMillis())
                .setContentTitle(TextUtils.isEmpty(title) ? ctx.getString(R.string.galberia_app_name) : title)
                .setContentText(message)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentIntent(PendingIntent.getActivity(ctx, messageId, intent, flags))
                .setAutoCancel(true);
        if (!TextUtils.isEmpty(subtitle)) {
            builder.setSubText(subtitle);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = ctx.getString(R.string.notification_channel_id);
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    ctx.getString(R.string.galberia_app_name), NotificationManager.IMPORTANCE_HIGH));
            builder.setChannelId(channelId);
        }
        notificationManager.notify(messageId, new Notification.BigTextStyle(builder).bigText(message).build());
    }
}
