// Stand-in for the Facebook SDK's ShareDialog, part of the Facebook sign-in service stand-in: show keeps the content in FacebookStandIn and calls back success with a new post id.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookStandIn;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public class ShareDialog {

    public enum Mode {
        AUTOMATIC
    }

    private final Activity activity;
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /** Every kind of content can be shared through the stand-in. */
    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    /** The user "posts" at once; the callback is told on the main thread after this call returns. */
    public void show(ShareContent content, Mode mode) {
        FacebookStandIn.recordShare(content);
        final String postId = FacebookStandIn.newPostId();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(new Sharer.Result(postId));
                }
            }
        });
    }
}
