// Stand-in for Google Play services' availability check: the map renderer stand-in needs no Play services, so they count as present.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /**
     * The maps and clustering stand-ins under stubs/ do all their work in process, so the
     * services are always reported as available.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
