// Stand-in for the Facebook SDK's LoginManager, part of the Facebook sign-in service stand-in: a login signs in the identity set in FacebookStandIn (or is cancelled when none is set).
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookStandIn;
import com.facebook.Profile;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class LoginManager {

    /** How long a token stays valid: sixty days. */
    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /** The callback told of logins started through this manager. */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions, callback);
    }

    /** Signs out: no token and no profile. */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    /**
     * The sign-in itself, answered on the main thread after this call returns. With no identity
     * set the user "closes the dialog" and the callback gets onCancel. Otherwise the user grants
     * every permission asked for, plus those the same user granted before; the new token and the
     * profile become current, then the callback gets onSuccess.
     */
    public void logIn(Activity activity, final Collection<String> permissions, final FacebookCallback<LoginResult> resultCallback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String id = FacebookStandIn.getUserId();
                if (id == null || id.isEmpty()) {
                    if (resultCallback != null) {
                        resultCallback.onCancel();
                    }
                    return;
                }
                Set<String> granted = new HashSet<String>();
                if (permissions != null) {
                    granted.addAll(permissions);
                }
                AccessToken previous = AccessToken.getCurrentAccessToken();
                if (previous != null && id.equals(previous.getUserId())) {
                    granted.addAll(previous.getPermissions());
                }
                AccessToken token = new AccessToken(FacebookStandIn.newTokenString(id), id, granted,
                        new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS));
                AccessToken.setCurrentAccessToken(token);
                Profile.setCurrentProfile(new Profile(id, FacebookStandIn.getFirstName(), FacebookStandIn.getLastName()));
                if (resultCallback != null) {
                    resultCallback.onSuccess(new LoginResult(token));
                }
            }
        });
    }
}
