/*
 * Background service that, each time it is created or started while the application has a current
 * user, schedules a repeating alarm that broadcasts to LoginDataUpdate. The first broadcast comes
 * about two seconds after scheduling, and later ones come once a day. Binding is not supported,
 * and any exception in scheduling is printed only in non-release builds.
 */
package com.galberia.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.Nullable;

import com.galberia.application.GalberiaApplication;

public class BackgroundServiceUpdateUser extends Service {

    /**
     * Binding is not supported; always returns null.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Scheduling happens both here and in onStartCommand. Because the same PendingIntent is
        // reused, AlarmManager replaces the earlier alarm rather than adding a second one.
        try {
            if (GalberiaApplication.getAppliation() != null) {
                if (GalberiaApplication.getAppliation().getCurrentUser() != null) {
                    startLoginDataUpdate();
                }
            }
        } catch (Exception ex) {
            if (!GalberiaApplication.getAppliation().isRelease())
                ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (GalberiaApplication.getAppliation() != null) {
                if (GalberiaApplication.getAppliation().getCurrentUser() != null) {
                    startLoginDataUpdate();
                }
            }
        } catch (Exception ex) {
            if (!GalberiaApplication.getAppliation().isRelease())
                ex.printStackTrace();
        }
        // Uses the default restart behaviour of Service.
        return super.onStartCommand(intent, flags, startId);
    }

    private void startLoginDataUpdate() {
        Log.e("startLoginDataUpdate", "startLoginDataUpdate");
        Intent alarmIntent = new Intent(this, LoginDataUpdate.class);
        // Request code 0 with an equal intent returns the same PendingIntent on every call, which
        // keeps only one alarm scheduled.
        PendingIntent pending = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
        AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
        // 1000 × 60 × 60 × 24 = 86,400,000 ms, one day, well within int range.
        int interval = 1000 * 60 * 60 * 24;
        // ELAPSED_REALTIME counts from boot and doesn't wake the device; the first trigger is 2000
        // ms after now.
        alarm.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 2000, interval, pending);
    }
}
