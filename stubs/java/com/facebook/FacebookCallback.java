// Stand-in for the Facebook SDK's FacebookCallback, part of the Facebook sign-in service stand-in.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
