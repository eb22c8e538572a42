package com.galberia.models;

import android.content.Context;

import com.android.volley.Response;
import com.galberia.application.MyVolley;
import com.galberia.requests.VersionRequest;

/**
 * The server's note about the newest app version: how to announce it ("popup" or a notification),
 * its text and whether the upgrade is forced.
 */
public class Version_Notes {

    private String notification_style;
    private String version_note;
    private boolean force_upgrade;

    /**
     * Queues a request for the version notes and returns it, so the caller can cancel it.
     */
    public static VersionRequest<Version_Notes> getServerVersion(Context context,
                                                                 Response.Listener<Version_Notes> listener,
                                                                 Response.ErrorListener errorListener) {
        VersionRequest<Version_Notes> request = new VersionRequest<Version_Notes>(context,
                listener, errorListener, String.valueOf(System.currentTimeMillis()));
        MyVolley.getRequestQueue().add(request);
        return request;
    }

    public String getNotificationStyle() {
        return notification_style;
    }

    public String getVersionNote() {
        return version_note;
    }

    public boolean isForceUpgrade() {
        return force_upgrade;
    }
}
