package com.galberia.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galberia.application.GalberiaApplication;
import com.galberia.application.MyVolley;
import com.galberia.models.User;
import com.galberia.requests.GetUserRequest;
import com.galberia.utilities.Util;

/**
 * Receives the daily alarm that BackgroundServiceUpdateUser schedules and fetches the signed-in
 * user again, so the saved user stays current.
 */
public class LoginDataUpdate extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (GalberiaApplication.getAppliation() == null
                    || GalberiaApplication.getAppliation().getCurrentUser() == null
                    || !Util.hasInternetAccess(context)) {
                return;
            }

            Response.Listener<User> listener = new Response.Listener<User>() {
                @Override
                public void onResponse(User user) {
                    // A user who signed out while the request was running is not saved back.
                    if (user != null && GalberiaApplication.getAppliation().getCurrentUser() != null) {
                        User.saveUpdatedUser(user);
                    }
                }
            };
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The saved user is kept as it is; the next alarm tries again.
                    if (!GalberiaApplication.getAppliation().isRelease() && error != null)
                        error.printStackTrace();
                }
            };
            MyVolley.getRequestQueue().add(new GetUserRequest<User>(context.getApplicationContext(), User.class,
                    listener, errorListener, String.valueOf(System.currentTimeMillis())));
        } catch (Exception e) {
            if (!GalberiaApplication.getAppliation().isRelease())
                e.printStackTrace();
        }
    }
}
