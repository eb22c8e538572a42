package com.galberia.utilities;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.galberia.application.GalberiaApplication;

/**
 * Location updates for the store screens. Updates start when it is made, with the last known fix
 * (if any) handed over right after, and come from the GPS and network providers that are switched on.
 * Screens stop updates in onStop and start them again in onStart. Callers create it only once the
 * location permission is held.
 */
public class LocationManager {

	/** Shortest time between two updates, in milliseconds. */
	private static final long UPDATE_INTERVAL_MS = 5000;
	/** Smallest move between two updates, in meters. */
	private static final float UPDATE_DISTANCE_M = 10;

	public interface LocationChangeCallBack {
		void onLocationChange(Location location);
	}

	private final Context context;
	private final LocationChangeCallBack callBack;
	private final android.location.LocationManager systemLocationManager;
	private boolean updating = false;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			deliver(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public LocationManager(Context context, LocationChangeCallBack callBack) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.callBack = callBack;
		this.systemLocationManager = (android.location.LocationManager) this.context
				.getSystemService(Context.LOCATION_SERVICE);
		startPeriodicUpdates();
	}

	/**
	 * True when the GPS provider is switched on.
	 */
	public boolean isGpsEnabled() {
		return isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
	}

	/**
	 * Registers for updates from each enabled provider and hands over the newest last known fix on
	 * the main thread.
	 * Does nothing while updates are already running.
	 */
	public void startPeriodicUpdates() {
		if (updating || systemLocationManager == null) {
			return;
		}
		updating = true;
		Location lastKnown = null;
		String[] providers = {android.location.LocationManager.GPS_PROVIDER,
				android.location.LocationManager.NETWORK_PROVIDER};
		for (String provider : providers) {
			if (!isProviderEnabled(provider)) {
				continue;
			}
			try {
				systemLocationManager.requestLocationUpdates(provider, UPDATE_INTERVAL_MS, UPDATE_DISTANCE_M,
						listener, Looper.getMainLooper());
				Location location = systemLocationManager.getLastKnownLocation(provider);
				if (location != null && (lastKnown == null || location.getTime() > lastKnown.getTime())) {
					lastKnown = location;
				}
			} catch (SecurityException e) {
				// Location permission was withdrawn; no updates from this provider.
				if (!GalberiaApplication.getAppliation().isRelease())
					e.printStackTrace();
			}
		}
		if (lastKnown != null) {
			// Posted, so the caller's constructor has returned and its field is set before the
			// callback runs.
			final Location fix = lastKnown;
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (updating) {
						deliver(fix);
					}
				}
			});
		}
	}

	/**
	 * Unregisters from all providers. Safe to call when updates are not running.
	 */
	public void stopPeriodicUpdates() {
		if (systemLocationManager != null) {
			systemLocationManager.removeUpdates(listener);
		}
		updating = false;
	}

	private boolean isProviderEnabled(String provider) {
		try {
			return systemLocationManager != null && systemLocationManager.isProviderEnabled(provider);
		} catch (Exception e) {
			return false;
		}
	}

	private void deliver(Location location) {
		if (callBack != null) {
			callBack.onLocationChange(location);
		}
	}
}
