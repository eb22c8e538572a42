// Stand-in for React Native's NativeModule (a Java module the JavaScript side calls by name), part of the React Native host stand-in.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
