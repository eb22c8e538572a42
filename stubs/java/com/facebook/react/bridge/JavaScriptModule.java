// Stand-in for React Native's JavaScriptModule (a JavaScript-side interface Java calls into), part of the React Native host stand-in.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
