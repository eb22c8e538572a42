// Stand-in for the Facebook SDK's FacebookAuthorizationException, part of the Facebook sign-in service stand-in.
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {
    public FacebookAuthorizationException(String message) {
        super(message);
    }
}
