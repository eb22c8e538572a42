package com.galberia.amazon;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.galberia.R;
import com.galberia.application.GalberiaApplication;

/**
 * Started by the feedback screen once the feedback values are saved. It starts
 * GalberiaBackgroundService, which uploads the media and sends the feedback, and keeps an ongoing
 * "uploading" notification up until that service sends the "AmazonUploadCancelReceiver" broadcast
 * or stops this service.
 */
public class AmazonNotificationService extends Service {

	public static final String ACTION_UPLOAD_CANCEL = "AmazonUploadCancelReceiver";

	private static final int NOTIFICATION_ID = 7101;

	private NotificationManager notificationManager;

	private final BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			cancelNotification();
			stopSelf();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		IntentFilter filter = new IntentFilter(ACTION_UPLOAD_CANCEL);
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(cancelReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(cancelReceiver, filter);
		}
	}

	/**
	 * Each start shows the notification again and starts the upload service, which reads the
	 * feedback values the screen saved.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			showUploadNotification();
		} catch (Exception e) {
			if (!GalberiaApplication.getAppliation().isRelease())
				e.printStackTrace();
		}
		startService(new Intent(this, GalberiaBackgroundService.class));
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		try {
			unregisterReceiver(cancelReceiver);
		} catch (Exception e) {
			if (!GalberiaApplication.getAppliation().isRelease())
				e.printStackTrace();
		}
		cancelNotification();
		super.onDestroy();
	}

	private void showUploadNotification() {
		if (notificationManager == null) {
			return;
		}
		Notification.Builder builder = new Notification.Builder(this);
		builder.setWhen(System.currentTimeMillis())
				.setContentTitle(getString(R.string.galberia_app_name))
				.setContentText(getString(R.string.str_Updating))
				.setSmallIcon(R.drawable.notification_icon)
				.setProgress(0, 0, true)
				.setOngoing(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = getString(R.string.notification_channel_id);
			// Same channel as the app's other notifications; creating it again changes nothing.
			NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.galberia_app_name),
					NotificationManager.IMPORTANCE_HIGH);
			notificationManager.createNotificationChannel(channel);
			builder.setChannelId(channelId);
		}
		notificationManager.notify(NOTIFICATION_ID, builder.build());
	}

	private void cancelNotification() {
		if (notificationManager != null) {
			notificationManager.cancel(NOTIFICATION_ID);
		}
	}
}
