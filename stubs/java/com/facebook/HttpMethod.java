// Stand-in for the Facebook SDK's HttpMethod, part of the Facebook sign-in service stand-in.
package com.facebook;

public enum HttpMethod {
    GET,
    POST
}
