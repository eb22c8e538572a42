/*
 * Finds the device location for one shared callback through Android's LocationManager. It first
 * reads last-known fixes and, when needed, starts GPS and network listeners that poll every 3
 * seconds with no minimum distance. initLocation creates the LocationManager, so it has to run
 * before getLastBestLocation. Both listeners pass each fix through isSignificantAccurate, which
 * updates the shared mcurrentBestLocation. On a fix under 100 m they store it in the application
 * object, notify the callback and unregister themselves.
 */
package com.galberia.services;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.galberia.application.GalberiaApplication;

@Deprecated
public class LocationDetetor {
    private static LocationDetetor mInstance = null;
    /**
     * Static and set only by the constructor, so the context from the first getInstance call stays
     * in use for the life of the instance.
     */
    private static Context mContext = null;
    /**
     * Age in whole minutes after which a less accurate fix no longer replaces the current best
     * one.
     */
    private static int LOCATION_CHANGE_INTERVAL_MINS = 10; // minutes
    /**
     * Maximum age in whole minutes for a cached fix to be reused without starting listeners when
     * fetching is not forced.
     */
    private static int LOCATION_UPDATE_TIME = 5; // minutes
    /**
     * Set by the listeners on a significant fix; nothing in this class clears them.
     */
    public boolean hasNetworkDataFound = false;
    public boolean hasGpsDataFound = false;
    /**
     * True when a provider is enabled but no last-known fix exists; left unchanged when both
     * providers are off.
     */
    public boolean forceGPSEnabled = false;
    public boolean isGPSEnabled = false;
    /**
     * Guards against registering the same listener twice; cleared only when removeUpdates
     * succeeds.
     */
    private boolean isGPSServiceRunning = false;
    private boolean isNewtworkServiceRunning = false;
    private LocationManager lm = null;
    /**
     * Fixes strictly under this many meters count as significant, both in isSignificantAccurate
     * and in the cache check in initLocation.
     */
    private float ACCURACY_IN_METERS = 100.0f;
    private Location mcurrentBestLocation = null;

    private IOnLocationChanged iOnLocationChanged;

    private LocationDetetor(Context context, IOnLocationChanged iOnLocationChanged) {
        mContext = context;
        this.iOnLocationChanged = iOnLocationChanged;
    }

    /**
     * Builds the instance on the first call; later calls keep the original context and only
     * replace the callback, so only the latest caller is notified.
     */
    public static LocationDetetor getInstance(Context context, IOnLocationChanged iOnLocationChanged) {
        if (mInstance == null) {
            mInstance = new LocationDetetor(context, iOnLocationChanged);
        } else {
            mInstance.iOnLocationChanged = iOnLocationChanged;
        }

        return mInstance;
    }

    /**
     * Returns true only for a fix under ACCURACY_IN_METERS, but any call may replace
     * mcurrentBestLocation, which initLocation later reads as the cached fix.
     */
    private Boolean isSignificantAccurate(Location location) {
        // Only a location more accurate than ACCURACY_IN_METERS is reported as significant
        if (location.getAccuracy() < ACCURACY_IN_METERS) {
            mcurrentBestLocation = location;
            return true;
        }

        // The first fix seen becomes the best even when inaccurate, so later comparisons have a
        // reference.
        if (mcurrentBestLocation == null) {
            mcurrentBestLocation = location;
            return false;
        }


        // Integer division to whole minutes: with a best fix at 80 m, a 150 m fix 15 minutes newer
        // is ignored, while one 9 min 59 s newer gives 9 and replaces it.
        long timeDelta = location.getTime() - mcurrentBestLocation.getTime();
        timeDelta /= (60 * 1000);//Mints
        // Keep the current best location if the new update is much newer but less accurate
        if (timeDelta >= LOCATION_CHANGE_INTERVAL_MINS
                && !(location.getAccuracy() <= mcurrentBestLocation.getAccuracy())) {
            return false;
        }

        mcurrentBestLocation = location;
        return false;
    }

    /**
     * A significant GPS fix is published and stops GPS updates; weaker fixes only feed
     * isSignificantAccurate and updates continue.
     */
    LocationListener gpsListener = new LocationListener() {
        /*
           * (non-Javadoc)
           *
           * @see
           * android.location.LocationListener#onLocationChanged(android.location
           * .Location)
           */
        @Override
        public void onLocationChanged(Location location) {
            Log.e("UserLocation", "" + location.getAccuracy());
            if (isSignificantAccurate(location)) {
                if (iOnLocationChanged != null && location != null) {
                    GalberiaApplication.getAppliation().setLocation(location);
                    iOnLocationChanged.gotLocation(location);
                }

                hasGpsDataFound = true;
                removeGPSProvider();
            }
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * android.location.LocationListener#onProviderDisabled(java.lang.String
         * )
         */
        @Override
        public void onProviderDisabled(String provider) {

        }

        /*
         * (non-Javadoc)
         *
         * @see
         * android.location.LocationListener#onProviderEnabled(java.lang.String
         * )
         */
        @Override
        public void onProviderEnabled(String provider) {

        }

        /*
         * (non-Javadoc)
         *
         * @see
         * android.location.LocationListener#onStatusChanged(java.lang.String,
         * int, android.os.Bundle)
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    };

    /**
     * Same flow as gpsListener for network fixes, setting hasNetworkDataFound and stopping network
     * updates.
     */
    LocationListener networkListener = new LocationListener() {
        /*
           * (non-Javadoc)
           *
           * @see
           * android.location.LocationListener#onLocationChanged(android.location
           * .Location)
           */
        @Override
        public void onLocationChanged(Location location) {
            Log.e("UserLocation", "" + location.getAccuracy());

            if (isSignificantAccurate(location)) {
                if (iOnLocationChanged != null) {
                    GalberiaApplication.getAppliation().setLocation(location);
                    iOnLocationChanged.gotLocation(location);
                }

                hasNetworkDataFound = true;
                removeNetworkProvider();
            }
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * android.location.LocationListener#onProviderDisabled(java.lang.String
         * )
         */
        @Override
        public void onProviderDisabled(String provider) {

        }

        /*
         * (non-Javadoc)
         *
         * @see
         * android.location.LocationListener#onProviderEnabled(java.lang.String
         * )
         */
        @Override
        public void onProviderEnabled(String provider) {

        }

        /*
         * (non-Javadoc)
         *
         * @see
         * android.location.LocationListener#onStatusChanged(java.lang.String,
         * int, android.os.Bundle)
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    };

    /**
     * If lm is still null, as on the first initLocation call, the exception is caught and
     * isGPSServiceRunning keeps its value; the trace prints only in non-release builds.
     */
    private void removeGPSProvider() {
        try {
            lm.removeUpdates(gpsListener);
            isGPSServiceRunning = false;
        } catch (Exception e) {

            if (!GalberiaApplication.getAppliation().isRelease())
                e.printStackTrace();
        }
    }

    private void removeNetworkProvider() {
        try {
            lm.removeUpdates(networkListener);
            isNewtworkServiceRunning = false;
        } catch (Exception e) {

            if (!GalberiaApplication.getAppliation().isRelease())
                e.printStackTrace();
        }
    }

    /**
     * Needs lm set by initLocation. getBestProvider with enabledOnly false may name a disabled
     * provider, and if that provider has no last-known fix the network provider's is tried. The
     * result, possibly null, overwrites mcurrentBestLocation and is stored in the application
     * object.
     */
    public Location getLastBestLocation() {
        Criteria mCriteria = new Criteria();
        mCriteria.setAccuracy(Criteria.ACCURACY_FINE);
        String provider = lm.getBestProvider(mCriteria, false);
        if (provider == null) {
            provider = LocationManager.NETWORK_PROVIDER;
        }

        mcurrentBestLocation = lm.getLastKnownLocation(provider);

        if (mcurrentBestLocation == null) {
            mcurrentBestLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        GalberiaApplication.getAppliation().setLocation(mcurrentBestLocation);

        return mcurrentBestLocation;
    }

    /**
     * Returns whether GPS or network is enabled. With forceFetchingLatLong, listeners start for
     * each enabled provider and the cached fix is reported at once. Otherwise a cached fix under 5
     * minutes old and under 100 m is reported instead of starting listeners.
     */
    public boolean initLocation(Boolean forceFetchingLatLong) {
        isGPSEnabled = false;
        // Clears the running flags so the registrations below start afresh on every call.
        removeLocationProviders();
        if(lm == null)
            lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

        boolean isNetworkEnabled = false;

        try {
            isNetworkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {

        }

        try {
            isGPSEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {

        }

        // With both providers off, mcurrentBestLocation keeps whatever an earlier call or listener
        // left in it.
        if (isGPSEnabled || isNetworkEnabled) {
            mcurrentBestLocation = getLastBestLocation();
            if (mcurrentBestLocation == null) {
                forceGPSEnabled = true;
            } else {
                forceGPSEnabled = false;
            }
        }

        if (forceFetchingLatLong) {

            if (isGPSEnabled && !isGPSServiceRunning) {
                isGPSServiceRunning = true;
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, gpsListener);
            }

            if (isNetworkEnabled && !isNewtworkServiceRunning) {
                isNewtworkServiceRunning = true;
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 0, networkListener);
            }

            // The flags were just set for each enabled provider, so this holds whenever any
            // provider is on. The callback may then fire twice: once with the cached fix and again
            // from a listener.
            if ((isNetworkEnabled && isNewtworkServiceRunning) || (isGPSEnabled && isGPSServiceRunning)) {
                if (iOnLocationChanged != null && mcurrentBestLocation != null) {
                    iOnLocationChanged.gotLocation(mcurrentBestLocation);
                }
            }


        } else {
            try {
                // With no cached fix, difference stays 0, but the null check below still sends
                // control to the listener branch.
                long difference = 0;
                if (mcurrentBestLocation != null) {
                    difference = (System.currentTimeMillis() - mcurrentBestLocation
                            .getTime());
                }

                // A fix taken 3 min 30 s ago gives 3, under LOCATION_UPDATE_TIME, so at 40 m
                // accuracy it is reported without starting listeners; at 7 minutes the listeners
                // start.
                difference /= (60 * 1000);// Converting to Mints


                // updated in last X minutes, so don't get a new update
                if (mcurrentBestLocation != null && difference < LOCATION_UPDATE_TIME && mcurrentBestLocation.getAccuracy() < ACCURACY_IN_METERS) {
                    if (iOnLocationChanged != null) {
                        iOnLocationChanged.gotLocation(mcurrentBestLocation);
                    }
                } else {
                    if (isGPSEnabled && !isGPSServiceRunning) {
                        isGPSServiceRunning = true;
                        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, gpsListener);
                    }

                    if (isNetworkEnabled && !isNewtworkServiceRunning) {
                        isNewtworkServiceRunning = true;
                        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 0, networkListener);
                    }
                }

            } catch (NullPointerException e) {

                if (!GalberiaApplication.getAppliation().isRelease())
                    e.printStackTrace();
            }


        }

        return (isGPSEnabled || isNetworkEnabled);

    }

    /**
     * Called at the start of initLocation; callers can also use it to stop both listeners.
     */
    public void removeLocationProviders() {
        removeGPSProvider();
        removeNetworkProvider();
    }


    public interface IOnLocationChanged {
        void gotLocation(Location location);
    }

}
